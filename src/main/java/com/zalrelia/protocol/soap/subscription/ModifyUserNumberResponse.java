/*
 * Response body for modifyUserNumber: a ServiceResponseBody given only its element name and a null
 * first argument.
 */
package com.zalrelia.protocol.soap.subscription;

import com.zalrelia.xml.parlay.service.ServiceResponseBody;

/**
 * The CSAPI modifyUserNumberResponse.
 */
public final class ModifyUserNumberResponse
  extends ServiceResponseBody
{
  public ModifyUserNumberResponse() {
    super( null, "modifyUserNumberResponse" );
  }
}

/*
 * Names the CSAPI modifyUserNumberRequest element for ParlayRequest and adds no fields of its own.
 */
package com.zalrelia.protocol.soap.subscription;

import com.zalrelia.protocol.parlay.subscription.ParlayRequest;

/**
 * The CSAPI modifyUserNumberRequest.
 */
public final class ModifyUserNumber
  extends ParlayRequest
{
  public ModifyUserNumber() {
    super( null, "modifyUserNumberRequest" );
  }
}

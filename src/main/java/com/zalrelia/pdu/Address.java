/*
 * Rejects a non-null address longer than 20 characters and logs why; a null address counts as
 * valid.
 */
package com.zalrelia.pdu;

import com.zalrelia.Logger;

public class Address extends SMPPAddress
{
  public final boolean isValid()
  {
    if ((this.address != null) && (this.address.length() > 20)) {
      Logger.log("SMPPSMEAddress.isValid : invalid address !", 17179869184L);
      return false;
    }
    return true;
  }
}

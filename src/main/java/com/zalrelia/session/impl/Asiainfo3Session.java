/*
 * Runs the CMPP connect handshake for one session in either direction, using the connector that
 * CMPP3Session builds. login sends a connect packet and reads one reply. It marks the session
 * authenticated only when the reply is a connect response with the same sequence and a zero
 * status. accept reads the peer's connect packet, takes the session type from its version field,
 * checks the account and the authenticator, and writes a response. Both methods log every failure
 * and return false instead of throwing.
 */
package com.zalrelia.session.impl;

import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.cmpp.CMPPConnect;
import com.zalrelia.cmpp.CmppConnectResponse;
import com.zalrelia.cmpp.CmppPacket;
import com.zalrelia.cmpp.CmppStatusResponse;
import com.zalrelia.cmpp.CmppStatusText;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.cmpp.CmppConnection;
import com.zalrelia.Hex;

public final class Asiainfo3Session
  extends CMPP3Session
{
  public Asiainfo3Session(String accountID, String type)
  {
    super(accountID, type);
  }
  
  public final boolean login()
  {
    CMPPConnect cp_cnct = new CMPPConnect();
    // The payload is fixed at zero, and buildLoginAuth takes no Codec, so no per-login value goes
    // into the packet.
    cp_cnct.payload = 0;
    cp_cnct.sourceAddr = profile.getValue("\\account", null);
    cp_cnct.authenticator = profile.buildLoginAuth();
    // Here the version field marks direction rather than a protocol number: transmitter sends 0
    // and receiver sends 1, which accept maps back to the server types. Any other type fails
    // before anything is written.
    if (getType().endsWith("transmitter")) {
      cp_cnct.version = 0;
    } else if (getType().endsWith("receiver")) {
      cp_cnct.version = 1;
    } else {
      Logger.log("Asiainfo3Session(" + getName() + ").login : " + "session type(" + getType() + ") is not supported !", 
        36028797287399424L);
      
      return false;
    }
    // A session built when data is available always opens at sequence 1. Otherwise it uses the
    // current counter, and the reply must echo whichever value was chosen.
    cp_cnct.sequence = 
      (isBuildWhenDataAvailable() ? 1 : getSequence());
    if (!cp_cnct.isValid())
    {
      Logger.log("Asiainfo3Session(" + getName() + ").login : " + "invalid CMPP connect !", 
        36028797287399424L);
      
      return false;
    }
    try
    {
      ((CmppConnection)getConnector()).write(cp_cnct);
      

      CmppPacket p1 = (CmppPacket)((CmppConnection)getConnector()).read();
      if (p1 == null)
      {
        Logger.log("Asiainfo3Session(" + getName() + ").login : " + "fail to read packet !", 
          36028797287399424L);
        
        return false;
      }
      // -2147483647 is 0x80000001, the id the log message calls the connect response.
      if (p1.commandId != -2147483647)
      {
        Logger.log("Asiainfo3Session(" + getName() + ").login : " + "invalid connect response packet !", 
          36028797287399424L);
        
        return false;
      }
      if (p1.sequence != cp_cnct.sequence)
      {
        Logger.log("Asiainfo3Session(" + getName() + ").login : " + "sequence is not according to previous !", 
          36028797287399424L);
        
        return false;
      }
      // If read returns another class for this id, the ClassCastException reaches the catch and
      // login returns false.
      CmppStatusResponse cp_stus = (CmppStatusResponse)p1;
      if (cp_stus.status != 0)
      {
        Logger.log("Asiainfo3Session(" + getName() + ").login : " + CmppStatusText.statusText(cp_stus.status) + " !", 
          36028797287399424L);
        
        return false;
      }
      setAuthenticated(true);
      return true;
    }
    catch (Exception e)
    {
      Logger.log("Asiainfo3Session(" + getName() + ").login : " + e.getClass().getName() + "(" + e.getMessage() + ")", 
        36028797287399424L);
      

      Logger.log("Asiainfo3Session(" + getName() + ").login : " + "unexpected exit !", 
        36028797287399424L);
      return false;
    }
  }
  
  public final boolean accept()
  {
    try
    {
      CmppPacket p1 = (CmppPacket)((CmppConnection)getConnector()).read();
      if (p1 == null)
      {
        Logger.log("Asiainfo3Session(" + getName() + ").accept : " + "fail to read packet !", 
          36028797287399424L);
        
        return false;
      }
      if (p1.commandId != 1)
      {
        Logger.log("Asiainfo3Session(" + getName() + ").accept : " + "invalid connect packet !", 
          36028797287399424L);
        
        return false;
      }
      CMPPConnect cp_cnct = (CMPPConnect)p1;
      // If the peer starts above 1, the local counter moves one past the peer's value, so 0x10
      // makes the next sequence 0x11.
      if (cp_cnct.sequence != 1)
      {
        Logger.log("Asiainfo3Session(" + getName() + ").accept : " + "sequence starts at 0x" + Hex.toHex(cp_cnct.sequence), 
          9007199523176448L);
        

        setSequence(cp_cnct.sequence + 1);
      }
      switch (cp_cnct.version)
      {
      case 0: 
        setType("session.server.transmitter");
        break;
      case 1: 
        setType("session.server.receiver");
        break;
      default: 
        Logger.log("Asiainfo3Session(" + getName() + ").accept : " + "invalid version(" + cp_cnct.version + ") !", 
          36028797287399424L);
        
        return false;
      }
      CmppConnectResponse cp_rsps = new CmppConnectResponse(p1.sequence);
      cp_rsps.version = cp_cnct.version;
      cp_rsps.authenticator = profile.buildLoginAuth();
      // The first failing check decides the status: a wrong account gives 2 and a wrong
      // authenticator gives 3. Under a ManagerGateway owner, the status is -1 when
      // hasSessionWithinLimit is true and 0 otherwise. With any other owner, the status stays as
      // constructed.
      if (!Strings.equal(cp_cnct.sourceAddr, profile.getValue("\\account", null), false)) {
        cp_rsps.status = 2;
      } else if (!Strings.equal(cp_cnct.authenticator, cp_rsps.authenticator, false)) {
        cp_rsps.status = 3;
      } else if ((getOwner() instanceof ManagerGateway)) {
        cp_rsps.status = (((ManagerGateway)getOwner()).hasSessionWithinLimit(getSlot(), getType()) ? -1 : 0);
      }
      ((CmppConnection)getConnector()).write(cp_rsps);
      // The response is written before this check, so the peer receives the rejection status.
      if (cp_rsps.status != 0)
      {
        Logger.log("Asiainfo3Session(" + getName() + ").accept : " + "invalid status(" + cp_rsps.status + ") !", 
          36028797287399424L);
        

        return false;
      }
      setAuthenticated(true);
      return true;
    }
    catch (Exception e)
    {
      Logger.log("Asiainfo3Session(" + getName() + ").accept : " + e.getMessage(), 
        36028797287399424L);
      

      Logger.log("Asiainfo3Session(" + getName() + ").accept : " + "unexpected exit !", 
        36028797287399424L);
    }
    return false;
  }
}

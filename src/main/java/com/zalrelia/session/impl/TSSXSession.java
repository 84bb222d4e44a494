/*
 * Handles the connect handshake for a session on the default connector of Session. Sessions whose
 * type ends in receiver skip authentication in both directions. For other types, login sends a
 * connect packet whose payload and authenticator come from one fresh Codec. It accepts only a
 * connect response with the same sequence and status 0. accept reads the peer's connect packet,
 * recomputes the authenticator from the peer's payload, and writes a status response. It
 * authenticates only when that status is 0.
 */
package com.zalrelia.session.impl;

import com.zalrelia.Codec;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.cmpp.CMPPConnect;
import com.zalrelia.cmpp.CmppPacket;
import com.zalrelia.cmpp.CmppStatusResponse;
import com.zalrelia.cmpp.CmppStatusText;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.cmpp.CmppConnection;

public final class TSSXSession
  extends Session
{
  public TSSXSession(String accountID, String type)
  {
    super(accountID, type);
  }
  
  public final boolean login()
  {
    // A receiver is marked authenticated at once, without touching the connection.
    if (getType().endsWith("receiver"))
    {
      setAuthenticated(true);
      Logger.log("TSSXSession(" + getName() + ").login : " + "authentication was skipped for receiver !", 
        4503599895805952L);
      

      return true;
    }
    Codec crypt = new Codec();
    
    CMPPConnect cp_cnct = new CMPPConnect();
    // The Codec's text, converted to an int, is sent as the payload. The same Codec builds the
    // authenticator, so the two stay paired.
    cp_cnct.payload = Codec.toInt(crypt.getText());
    cp_cnct.sourceAddr = profile.getValue("\\account", null);
    cp_cnct.authenticator = profile.buildLoginAuthWithSequence(crypt);
    // Sessions built on data arrival start at sequence 1, and other sessions use the running
    // counter. The reply must echo the chosen value.
    cp_cnct.sequence = 
      (isBuildWhenDataAvailable() ? 1 : getSequence());
    if (!cp_cnct.isValid())
    {
      Logger.log("TSSXSession(" + getName() + ").login : " + "invalid CMPP connect !", 
        36028797287399424L);
      
      return false;
    }
    try
    {
      ((CmppConnection)getConnector()).write(cp_cnct);
      

      CmppPacket p1 = (CmppPacket)((CmppConnection)getConnector()).read();
      if (p1 == null)
      {
        Logger.log("TSSXSession(" + getName() + ").login : " + "fail to read packet !", 
          36028797287399424L);
        
        return false;
      }
      // -2147483647 is 0x80000001, the id the log message names as the connect response.
      if (p1.commandId != -2147483647)
      {
        Logger.log("TSSXSession(" + getName() + ").login : " + "invalid connect response packet !", 
          36028797287399424L);
        
        return false;
      }
      if (p1.sequence != cp_cnct.sequence)
      {
        Logger.log("TSSXSession(" + getName() + ").login : " + "sequence is not according to previous !", 
          36028797287399424L);
        
        return false;
      }
      // A non-matching reply class throws ClassCastException here, which the catch turns into
      // false.
      CmppStatusResponse cp_stus = (CmppStatusResponse)p1;
      if (cp_stus.status != 0)
      {
        Logger.log("TSSXSession(" + getName() + ").login : " + CmppStatusText.statusText(cp_stus.status) + " !", 
          36028797287399424L);
        
        return false;
      }
      setAuthenticated(true);
      return true;
    }
    catch (Exception e)
    {
      Logger.log("TSSXSession(" + getName() + ").login : " + e.getClass().getName() + "(" + e.getMessage() + ")", 
        36028797287399424L);
      

      Logger.log("TSSXSession(" + getName() + ").login : " + "unexpected exit !", 
        36028797287399424L);
      return false;
    }
  }
  
  public final boolean accept()
  {
    // As in login, a receiver type returns authenticated before reading any packet.
    if (getType().endsWith("receiver"))
    {
      setAuthenticated(true);
      Logger.log("TSSXSession(" + getName() + ").accept : " + "authentication was skipped for receiver !", 
        4503599895805952L);
      

      return true;
    }
    try
    {
      CmppPacket p1 = (CmppPacket)((CmppConnection)getConnector()).read();
      if (p1 == null)
      {
        Logger.log("TSSXSession(" + getName() + ").accept : " + "fail to read packet !", 
          36028797287399424L);
        
        return false;
      }
      if (p1.commandId != 1)
      {
        Logger.log("TSSXSession(" + getName() + ").accept : " + "invalid connect packet !", 
          36028797287399424L);
        
        return false;
      }
      CMPPConnect cp_cnct = (CMPPConnect)p1;
      if (cp_cnct.sequence != 1)
      {
        Logger.log("TSSXSession(" + getName() + ").accept : " + "sequence starts at 0x" + Hex.toHex(cp_cnct.sequence), 
          9007199523176448L);
        

        // If the peer opens above 1, the local counter moves one past it, so 0x30 sets the next
        // sequence to 0x31.
        setSequence(cp_cnct.sequence + 1);
      }
      Codec crypt = new Codec();
      // The Codec is seeded from the peer's payload, so the authenticator built next uses the
      // peer's value.
      crypt.setValue(cp_cnct.payload);
      
      // Only the sequence, authenticator and status are set on this response; no version is copied
      // from the connect packet.
      CmppStatusResponse cp_stus = new CmppStatusResponse(p1.sequence);
      cp_stus.authenticator = profile.buildLoginAuthWithSequence(crypt);
      // The first failing check decides the status: account mismatch gives 2 and authenticator
      // mismatch gives 3. Under a ManagerGateway owner, the status is -1 when
      // hasSessionWithinLimit is true, else 0. With any other owner, the status keeps its
      // constructed value.
      if (!Strings.equal(cp_cnct.sourceAddr, profile.getValue("\\account", null), false)) {
        cp_stus.status = 2;
      } else if (!Strings.equal(cp_cnct.authenticator, cp_stus.authenticator, false)) {
        cp_stus.status = 3;
      } else if ((getOwner() instanceof ManagerGateway)) {
        cp_stus.status = (((ManagerGateway)getOwner()).hasSessionWithinLimit(getSlot(), getType()) ? -1 : 0);
      }
      ((CmppConnection)getConnector()).write(cp_stus);
      // The response is written first, so the peer receives the rejection status even though this
      // method returns false.
      if (cp_stus.status != 0)
      {
        Logger.log("TSSXSession(" + getName() + ").accept : " + "invalid status(" + cp_stus.status + ") !", 
          36028797287399424L);
        

        return false;
      }
      setAuthenticated(true);
      return true;
    }
    catch (Exception e)
    {
      Logger.log("TSSXSession(" + getName() + ").accept : " + e.getMessage(), 
        36028797287399424L);
      

      Logger.log("TSSXSession(" + getName() + ").accept : " + "unexpected exit !", 
        36028797287399424L);
    }
    return false;
  }
}

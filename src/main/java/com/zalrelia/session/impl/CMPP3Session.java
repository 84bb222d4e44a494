/*
 * Performs the CMPP 3.0 connect handshake for a session whose connector is a CmppConnection built
 * with 0x30, the same value login puts in the version field. login sends a connect packet whose
 * payload and authenticator both come from one fresh Codec. It then requires a connect response
 * with the matching sequence and a zero status. accept rebuilds a Codec from the peer's payload,
 * recomputes the authenticator, answers with a status, and authenticates only on status 0.
 * Connections that are not a StreamConnection skip the exchange entirely and count as
 * authenticated.
 */
package com.zalrelia.session.impl;

import com.zalrelia.Codec;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.cmpp.CMPPConnect;
import com.zalrelia.cmpp.CmppConnectResponse;
import com.zalrelia.cmpp.CmppPacket;
import com.zalrelia.cmpp.CmppStatusResponse;
import com.zalrelia.cmpp.CmppStatusText;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.cmpp.CmppConnection;
import com.zalrelia.io.stream.StreamConnection;
import com.zalrelia.Hex;

public class CMPP3Session
  extends Session
{
  public CMPP3Session(String accountID, String type)
  {
    super(accountID, type, 
      new CmppConnection(0x30));
  }
  
  public boolean login()
  {
    // A new Codec per login supplies the value sent as payload and also feeds the authenticator,
    // so both describe the same login.
    Codec crypt = new Codec();
    
    CMPPConnect cp_cnct = new CMPPConnect();
    // protocol version 3.0
    cp_cnct.version = 48;
    cp_cnct.payload = Codec.toInt(crypt.getText());
    cp_cnct.sourceAddr = profile.getValue("\\account", null);
    cp_cnct.authenticator = profile.buildLoginAuthWithSequence(crypt);
    // When the session is built on data arrival, the sequence is always 1. Otherwise it is the
    // running counter, which the reply has to echo.
    cp_cnct.sequence = 
      (isBuildWhenDataAvailable() ? 1 : getSequence());
    // Validity is checked before the connection type, so an invalid packet fails even on a
    // connection that would skip authentication.
    if (!cp_cnct.isValid())
    {
      Logger.log("CMPP3Session(" + getName() + ").login : " + "invalid CMPP connect !", 
        36028797287399424L);
      
      return false;
    }
    try
    {
      CmppConnection connection = (CmppConnection)getConnector();
      // A connection that is not a StreamConnection is marked authenticated without writing or
      // reading anything.
      if (!((connection.getConnection() instanceof StreamConnection)))
      {
        setAuthenticated(true);
        
        Logger.log("CMPP3Session(" + getName() + ").login : " + "authentication was skipped !", 
          9007199523176448L);
        
        return true;
      }
      ((CmppConnection)getConnector()).write(cp_cnct);
      

      CmppPacket p1 = (CmppPacket)((CmppConnection)getConnector()).read();
      if (p1 == null)
      {
        Logger.log("CMPP3Session(" + getName() + ").login : " + "fail to read packet !", 
          36028797287399424L);
        
        return false;
      }
      // -2147483647 equals 0x80000001, the id the log message treats as the connect response.
      if (p1.commandId != -2147483647)
      {
        Logger.log("CMPP3Session(" + getName() + ").login : " + "invalid connect response packet !", 
          36028797287399424L);
        
        return false;
      }
      if (p1.sequence != cp_cnct.sequence)
      {
        Logger.log("CMPP3Session(" + getName() + ").login : " + "sequence is not according to previous !", 
          36028797287399424L);
        
        return false;
      }
      // A reply of another class with this id throws ClassCastException, which the catch turns
      // into false.
      CmppStatusResponse cp_stus = (CmppStatusResponse)p1;
      if (cp_stus.status != 0)
      {
        Logger.log("CMPP3Session(" + getName() + ").login : " + CmppStatusText.statusText(cp_stus.status) + " !", 
          36028797287399424L);
        
        return false;
      }
      setAuthenticated(true);
      return true;
    }
    catch (Exception e)
    {
      Logger.log("CMPP3Session(" + getName() + ").login : " + e.getMessage(), 
        36028797287399424L);
      

      Logger.log("CMPP3Session(" + getName() + ").login : " + "unexpected exit !", 
        36028797287399424L);
    }
    return false;
  }
  
  public boolean accept()
  {
    try
    {
      CmppConnection connection = (CmppConnection)
        getConnector();
      // As in login, non-stream connections skip the handshake, here before any packet is read.
      if (!((connection.getConnection() instanceof StreamConnection)))
      {
        setAuthenticated(true);
        
        Logger.log("CMPP3Session(" + getName() + ").accept : " + "authentication was skipped !", 
          9007199523176448L);
        
        return true;
      }
      CmppPacket p1 = (CmppPacket)((CmppConnection)getConnector()).read();
      if (p1 == null)
      {
        Logger.log("CMPP3Session(" + getName() + ").accept : " + "fail to read packet !", 
          36028797287399424L);
        
        return false;
      }
      if (p1.commandId != 1)
      {
        Logger.log("CMPP3Session(" + getName() + ").accept : " + "invalid connect packet !", 
          36028797287399424L);
        
        return false;
      }
      CMPPConnect cp_cnct = (CMPPConnect)p1;
      if (cp_cnct.sequence != 1)
      {
        Logger.log("CMPP3Session(" + getName() + ").accept : " + "sequence starts at 0x" + Hex.toHex(cp_cnct.sequence), 
          9007199523176448L);
        

        // A first sequence other than 1 moves the local counter one past it, so a peer opening at
        // 0x20 sets it to 0x21.
        setSequence(cp_cnct.sequence + 1);
      }
      Codec crypt = new Codec();
      // The Codec is seeded with the peer's payload, so the authenticator built next derives from
      // the value the peer sent.
      crypt.setValue(cp_cnct.payload);
      
      CmppConnectResponse cp_rsps = new CmppConnectResponse(p1.sequence);
      cp_rsps.version = cp_cnct.version;
      cp_rsps.authenticator = profile.buildLoginAuthWithSequence(crypt);
      // The first failing check decides the status: account mismatch gives 2 and authenticator
      // mismatch gives 3. Under a ManagerGateway owner, the status is -1 if hasSessionWithinLimit
      // returns true, else 0. With any other owner, the status keeps its constructed value.
      if (!Strings.equal(cp_cnct.sourceAddr, profile.getValue("\\account", null), false)) {
        cp_rsps.status = 2;
      } else if (!Strings.equal(cp_cnct.authenticator, cp_rsps.authenticator, false)) {
        cp_rsps.status = 3;
      } else if ((getOwner() instanceof ManagerGateway)) {
        cp_rsps.status = (((ManagerGateway)getOwner()).hasSessionWithinLimit(getSlot(), getType()) ? -1 : 0);
      }
      ((CmppConnection)getConnector()).write(cp_rsps);
      // The response has already been written, so the peer sees the rejection status before this
      // method returns false.
      if (cp_rsps.status != 0)
      {
        Logger.log("CMPP3Session(" + getName() + ").accept : " + "invalid status(" + cp_rsps.status + ") !", 
          36028797287399424L);
        

        return false;
      }
      setAuthenticated(true);
      return true;
    }
    catch (Exception e)
    {
      Logger.log("CMPP3Session(" + getName() + ").accept : " + e.getMessage(), 
        36028797287399424L);
      

      Logger.log("CMPP3Session(" + getName() + ").accept : " + "unexpected exit !", 
        36028797287399424L);
    }
    return false;
  }
}

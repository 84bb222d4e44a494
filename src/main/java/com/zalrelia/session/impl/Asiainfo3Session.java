package com.zalrelia.session.impl;

import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.packet.cmpp.CmppConnectPacket;
import com.zalrelia.packet.cmpp.CmppConnectResponse;
import com.zalrelia.packet.cmpp.CmppPacket;
import com.zalrelia.packet.cmpp.CmppStatusResponse;
import com.zalrelia.packet.cmpp.CmppStatusText;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.net.protocol.cmpp.CmppConnection;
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
    CmppConnectPacket cp_cnct = new CmppConnectPacket();
    cp_cnct.timestamp = 0;
    cp_cnct.sourceAddr = this.authenticator.getValue("\\account", null);
    cp_cnct.authenticator = this.authenticator.buildLoginAuth();
    if (getType().endsWith("transmitter")) {
      cp_cnct.version = 0;
    } else if (getType().endsWith("receiver")) {
      cp_cnct.version = 1;
    } else {
      Logger.log("Asiainfo3Session(" + getName() + ").login : " + "session type(" + getType() + ") is not supported !", 
        36028797287399424L);
      
      return false;
    }
    cp_cnct.sequence = 
      (isSequenceReset() ? 1 : nextSequence());
    if (!cp_cnct.isValid())
    {
      Logger.log("Asiainfo3Session(" + getName() + ").login : " + "invalid CMPP connect !", 
        36028797287399424L);
      
      return false;
    }
    try
    {
      ((CmppConnection)getConnection()).write(cp_cnct);
      

      CmppPacket p1 = (CmppPacket)((CmppConnection)getConnection()).read();
      if (p1 == null)
      {
        Logger.log("Asiainfo3Session(" + getName() + ").login : " + "fail to read packet !", 
          36028797287399424L);
        
        return false;
      }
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
      CmppStatusResponse cp_stus = (CmppStatusResponse)p1;
      if (cp_stus.status != 0)
      {
        Logger.log("Asiainfo3Session(" + getName() + ").login : " + CmppStatusText.describe(cp_stus.status) + " !", 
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
      CmppPacket p1 = (CmppPacket)((CmppConnection)getConnection()).read();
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
      CmppConnectPacket cp_cnct = (CmppConnectPacket)p1;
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
      cp_rsps.authenticator = this.authenticator.buildLoginAuth();
      if (!Strings.equal(cp_cnct.sourceAddr, this.authenticator.getValue("\\account", null), false)) {
        cp_rsps.status = 2;
      } else if (!Strings.equal(cp_cnct.authenticator, cp_rsps.authenticator, false)) {
        cp_rsps.status = 3;
      } else if ((getGateway() instanceof ManagerGateway)) {
        cp_rsps.status = (((ManagerGateway)getGateway()).isRejected(getAccountId(), getType()) ? -1 : 0);
      }
      ((CmppConnection)getConnection()).write(cp_rsps);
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

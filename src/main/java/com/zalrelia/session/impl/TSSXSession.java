package com.zalrelia.session.impl;

import com.zalrelia.Codec;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.packet.cmpp.CmppConnectPacket;
import com.zalrelia.packet.cmpp.CmppPacket;
import com.zalrelia.packet.cmpp.CmppStatusResponse;
import com.zalrelia.packet.cmpp.CmppStatusText;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.net.protocol.cmpp.CmppConnection;

public final class TSSXSession
  extends Session
{
  public TSSXSession(String accountID, String type)
  {
    super(accountID, type);
  }
  
  public final boolean login()
  {
    if (getType().endsWith("receiver"))
    {
      setAuthenticated(true);
      Logger.log("TSSXSession(" + getName() + ").login : " + "authentication was skipped for receiver !", 
        4503599895805952L);
      

      return true;
    }
    Codec crypt = new Codec();
    
    CmppConnectPacket cp_cnct = new CmppConnectPacket();
    cp_cnct.timestamp = Codec.toInt(crypt.getText());
    cp_cnct.sourceAddr = this.authenticator.getValue("\\account", null);
    cp_cnct.authenticator = this.authenticator.buildAuth(crypt);
    cp_cnct.sequence = 
      (isSequenceReset() ? 1 : nextSequence());
    if (!cp_cnct.isValid())
    {
      Logger.log("TSSXSession(" + getName() + ").login : " + "invalid CMPP connect !", 
        36028797287399424L);
      
      return false;
    }
    try
    {
      ((CmppConnection)getConnection()).write(cp_cnct);
      

      CmppPacket p1 = (CmppPacket)((CmppConnection)getConnection()).read();
      if (p1 == null)
      {
        Logger.log("TSSXSession(" + getName() + ").login : " + "fail to read packet !", 
          36028797287399424L);
        
        return false;
      }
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
      CmppStatusResponse cp_stus = (CmppStatusResponse)p1;
      if (cp_stus.status != 0)
      {
        Logger.log("TSSXSession(" + getName() + ").login : " + CmppStatusText.describe(cp_stus.status) + " !", 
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
    if (getType().endsWith("receiver"))
    {
      setAuthenticated(true);
      Logger.log("TSSXSession(" + getName() + ").accept : " + "authentication was skipped for receiver !", 
        4503599895805952L);
      

      return true;
    }
    try
    {
      CmppPacket p1 = (CmppPacket)((CmppConnection)getConnection()).read();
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
      CmppConnectPacket cp_cnct = (CmppConnectPacket)p1;
      if (cp_cnct.sequence != 1)
      {
        Logger.log("TSSXSession(" + getName() + ").accept : " + "sequence starts at 0x" + Hex.toHex(cp_cnct.sequence), 
          9007199523176448L);
        

        setSequence(cp_cnct.sequence + 1);
      }
      Codec crypt = new Codec();
      crypt.setValue(cp_cnct.timestamp);
      
      CmppStatusResponse cp_stus = new CmppStatusResponse(p1.sequence);
      cp_stus.authenticator = this.authenticator.buildAuth(crypt);
      if (!Strings.equal(cp_cnct.sourceAddr, this.authenticator.getValue("\\account", null), false)) {
        cp_stus.status = 2;
      } else if (!Strings.equal(cp_cnct.authenticator, cp_stus.authenticator, false)) {
        cp_stus.status = 3;
      } else if ((getGateway() instanceof ManagerGateway)) {
        cp_stus.status = (((ManagerGateway)getGateway()).isRejected(getAccountId(), getType()) ? -1 : 0);
      }
      ((CmppConnection)getConnection()).write(cp_stus);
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

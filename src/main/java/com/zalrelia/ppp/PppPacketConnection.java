package com.zalrelia.ppp;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Timer;
import com.zalrelia.adapter.modem.ModemAdapter;
import com.zalrelia.net.ConnectionException;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;
import com.zalrelia.ip.IpPacket;
import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.ppp2.PppFrame;

import java.io.IOException;

/**
 * modified PPPConnection for using with service.
 * 
 * This PPPConnection can dialup to PPP server.
 */
public final class PppPacketConnection extends PppConnection {
	
	/**
	 * set through the setters and cleared in finalize; this class reads neither.
	 */
	String username;
	String password;
	
  /**
   * if peer of remote has passed authentication.
   */
   boolean peerAuthDone;

  /**
   * if local of remote has passed authentication.
   */
   boolean configDone;

  /**
   * if negotiation of configuration of local has been done.
   */
   boolean negotiated;

  /**
   * any of these stops the negotiation.
   */
   boolean terminated, configFailed, authFailed;

   int localMru;

  /**
   * local ip address, assigned by the peer through an IPCP Configure-Nak.
   */
   int localAddress;

  /**
   * remote ip address, taken from the peer's IPCP Configure-Request.
   */
   int remoteAddress;

  /**
   * primary and secondary dns addresses, taken from an IPCP Configure-Nak.
   */
   int primaryDns, secondaryDns;

  /**
   * address-and-control-field and protocol-field compression accepted from the peer.
   */
   boolean acfcEnabled, pfcEnabled;

  /**
   * async-control-character-map.
   */
   int accm;

  /**
   * authentication-protocol.
   */
   int authProtocol;

  private CcpService ccpService;

  private PapService papService;

  private LcpService lcpService;

  private IpcpService ipcpService;

  // ---
  public PppPacketConnection() {
	super();
	
    // services are created after super(), so the connection handed to them already has its frames
    // and work packets.
    this.ccpService = new CcpService(this);
    this.papService = new PapService(this);
    this.lcpService = new LcpService(this);
    this.ipcpService = new IpcpService(this);

  }

  /**
   * frees the credentials and the services.
   */
  public final void finalize() {
    // credentials and services are cleared after the parent has dropped its work packets.
    super.finalize();

    this.username = null;
    this.password = null;

    this.ccpService = null;
    this.papService = null;
    this.lcpService = null;
    this.ipcpService = null;

  }

  // -----------------------------------------------------------------------
  // --Info
  // -----------------------------------------------------------------------

  final PapService getCcpHandler() {
    return this.papService;
  }

  final IpcpService getIpcpHandler() {
    return this.ipcpService;
  }

  public final void setUsername(String rUsername) {
    this.username = rUsername;
  }

  public final void setPassword(String rPassword) {
    this.password = rPassword;
  }

  public final int getLocalAddress() {
    return this.localAddress;
  }

  public final int getRemoteAddress() {
    return this.remoteAddress;
  }

  public final int getPrimaryDns() {
    return this.primaryDns;
  }

  public final int getSecondaryDns() {
    return this.secondaryDns;
  }

  public final boolean isLocalAuthDone() {
    return this.configDone;
  }

  public final boolean isPeerAuthDone() {
    return this.peerAuthDone;
  }

  public final boolean isNegotiated() {
    return this.negotiated;
  }

  // -----------------------------------------------------------------------
  // --Service
  // -----------------------------------------------------------------------

  /**
   * dialup.
   */
  public final boolean dialup(String rNumber) {
    Timer timer;
    ControlPacket packet;
    ModemAdapter pppModem;

    // without a ModemAdapter, dialup returns false before touching any modem.
    if (!(this.getAdapter() instanceof ModemAdapter)) {
      Logger.log("PPPPacketConnection.dialup : invalid adapter !",
          36029071896870912L);

      return false;
    }

    try {
      pppModem = (ModemAdapter) this.getAdapter();

      // info and modem state are reset before every dial.
      pppModem.resetInfo();

      pppModem.resetModem();

      //--dialup
      pppModem.dial(rNumber);

      // a failed dial returns false before any PPP traffic is sent.
      if (!pppModem.isConnected()) {
        Logger.log("PPPPacketConnection.dialup : fail to dialup number("
            + rNumber + ") !", 36029071896870912L);

        return false;
      }

      // 60000 ms, so negotiation gets 60 seconds in all. On expiry the result is negotiated,
      // false unless a packet set it.
      timer = new Timer(60000L);

      // each pass sends at most one pending request per service, reads at most one packet, then
      // checks the flags.
      while (!timer.isExpired()) {
        //-----------
        //--LCP
        //-----------
        if (!this.configDone && (packet = this.lcpService.nextRequest()) != null) {
          // LCP requests stop once configDone is set.
          this.write(packet);
        }

        //-----------
        //--PAP
        //-----------
        if (!this.peerAuthDone && (packet = papService.nextRequest()) != null) {
          // PAP requests stop once peerAuthDone is set.
          this.write(packet);
        }

        //-----------
        //--IPCP
        //-----------
        if (!this.negotiated && (packet = ipcpService.nextRequest()) != null) {
          // IPCP requests stop once negotiated is set.
          this.write(packet);
        }

        //--reading
        if (this.isReadable()) {
          // read may return null; processPacket logs that and ignores it.
          this.processPacket(this.read());
        }

        // success is checked before the stop flags, so if both are set in the same pass, the
        // result is true.
        if (this.negotiated)
          break;

        // this class only reads these flags. They are package-private, so other classes of this
        // package can set them.
        if (this.configFailed || this.terminated || this.authFailed) {
          Logger.log(
              "PPPPacketConnection.dialup : negotiation was terminated !",
              36029071896870912L);

          break;
        }

        // a 1 ms pause keeps the loop from spinning while no data is available.
        java.lang.Thread.sleep(1);
      }

      return this.negotiated;
    } catch (Exception exception) {
      // any exception from the modem, write, read or sleep ends dialup with false after its
      // message is logged.
      Logger.log("PPPPacketConnection.dialup : " + exception.getMessage(),
          36029071896870912L);

      Logger.log("PPPPacketConnection.dialup : unexpected exit !",
          36029071896870912L);

      return false;
    }
  }

  /**
   * process.
   */
  public final void processPacket(Packet packet) throws PacketException,
      ConnectionException, IOException {
    ControlPacket ctrlPacket;
    
    // null is logged and dropped; nothing is sent.
    if (packet == null) {
      Logger.log("PPPPacketConnection.processPacket : fail to read packet !",
          9007474132647936L);
      
      return;
    }

    // IP packets are dropped here. This test comes before ControlPacket and PppFrame.
    if (packet instanceof IpPacket) {
      Logger.log(
          "PPPPacketConnection.processPacket : ip packet will not be processed !",
          9007474132647936L);
    } else if (packet instanceof ControlPacket) {
      ctrlPacket = (ControlPacket) packet;

      // the service's return value is sent back as the reply; null means nothing to send. CHAP and
      // CBCP fall into the default branch.
      switch (ctrlPacket.protocol) {
        case 49185: { // LCP
          ctrlPacket = this.lcpService.processPacket(ctrlPacket);
          break;
        }

        case 49187: { // PAP
          ctrlPacket = this.papService.processPacket(ctrlPacket);
          break;
        }

        case 32801: { // IPCP
          ctrlPacket = this.ipcpService.processPacket(ctrlPacket);
          break;
        }

        case 33021: { // CCP
          ctrlPacket = this.ccpService.processPacket(ctrlPacket);
          break;
        }

        default: {
          Logger.log(
              "PPPPacketConnection.processPacket : protocol(0x"
                  + Hex.toHex(ctrlPacket.protocol)
                  + ") not supported !", 9007474132647936L);

          // null keeps the send below from running.
          ctrlPacket = null;
        }
      }

      //--send
      if (ctrlPacket != null)
        this.write(ctrlPacket);
    } else if (packet instanceof PppFrame) {
      // plain frames are ignored
    } else
      Logger.log("PPPPacketConnection.processPacket : packet("
          + packet.getClass().getName() + ") not supported !",
          36029071896870912L);
  }
  // -----------------------------------------------------------------------
}

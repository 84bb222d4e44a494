/*
 * Runs PAP authentication in both directions over the shared connection. After reset, fireRequest
 * sends this side's username and password up to four times, one per timer expiry, while
 * processPacket checks the peer's credentials and handles the peer's answer to this side's
 * request. Both directions set the same peerAuthDone flag, which stops further requests, and a
 * received Ack also starts the IPCP handler.
 */
package com.zalrelia.ppp;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.Timer;
import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.protocol.ppp.pap.PapAuthenticateAck;
import com.zalrelia.protocol.ppp.pap.PapAuthenticateNak;
import com.zalrelia.protocol.ppp.pap.PapAuthenticateRequest;
import com.zalrelia.protocol.ppp.pap.PapCodes;

public final class PapService extends IpcpBase {
  private int requestId;
  /**
   * Starts at -1, so before reset() fireRequest sends only if the timer reports expiry.
   */
  private int attempts = -1;
  private Timer timer = new Timer();

  public PapService(PppPacketConnection connection) {
    super(connection);
  }

  public final void finalize() {
    this.connection = null;
    this.timer      = null;
  }

  /**
   * Called from LcpService once both sides are configured; attempts 0 makes the next fireRequest
   * send at once, and the 5000 ms timeout paces resends.
   */
  protected final void reset() {
    this.attempts = 0;
    if (this.timer != null) { this.timer.setTimeout(5000L); }
  }

  protected final ControlPacket fireRequest() {

    if (this.connection.authFailed || this.connection.peerAuthDone) {
      return null;
    }

    // Trace: attempts goes from 1 to 4 over four sends; the next call sees 4 and marks authFailed,
    // returning null rather than a TerminateRequest.
    if (this.attempts > 3) {
      this.connection.authFailed = true;
      Logger.log("PAPService.fireRequest : fail to negotiate authentication !", 36029071896870912L);
      return null;
    }

    if (this.attempts == 0 || this.timer.isExpired()) {
      this.attempts += 1;
      this.timer.restart();
      Logger.log("PAPService.fireRequest : negotiate authentication !", 4503874505277440L);
      PapAuthenticateRequest request = new PapAuthenticateRequest(++this.requestId);
      request.setPeerId(this.connection.username);
      request.setPassword(this.connection.password);
      return request;
    }

    return null;
  }

  public final ControlPacket processPacket(ControlPacket packet) {

    ControlPacket returnPacket = null;

    if (PapCodes.isRequest(packet.code)) {

      if (packet instanceof PapAuthenticateRequest) {
        PapAuthenticateRequest request = (PapAuthenticateRequest) packet;
        boolean accepted = true;

        // An empty or null local username or password skips that check, so with both unset any
        // peer credentials are accepted.
        if ((this.connection.username != null) && (this.connection.username.length() > 0) && !Strings.matches(request.getPeerId(), this.connection.username.getBytes(), true)) { accepted = false; }
        if ((this.connection.password != null) && (this.connection.password.length() > 0) && !Strings.matches(request.getPassword(), this.connection.password.getBytes(), true)) { accepted = false; }

        if (accepted) {
          // Setting peerAuthDone here also stops this side's own requests in fireRequest.
          this.connection.peerAuthDone = true;
          returnPacket = new PapAuthenticateAck(request.identifier);
        } else {
          returnPacket = new PapAuthenticateNak(request.identifier);
        }
      } else { Logger.log("PAPService.processRequest : request(0x" + Hex.toHex(packet.code) + ") not supported !", 9007474132647936L); }

    } else if (PapCodes.isResponse(packet.code)) {

      if (packet instanceof PapAuthenticateAck) {
        this.connection.peerAuthDone = true;
        IpcpService ipcpHandler = this.connection.getIpcpHandler();
        // IPCP is started only on an Ack to this side's request, not when the peer's request is
        // accepted.
        if (ipcpHandler != null) { ipcpHandler.begin(); }
        Logger.log("PAPService.processAuthenticateAck : user was authenticated !", 4503874505277440L);
      } else if (packet instanceof PapAuthenticateNak) {
        // No retry is forced here; fireRequest resends when the timer expires.
        Logger.log("PAPService.processAuthenticateNak : fail to authenticate user !", 36029071896870912L);
      } else { Logger.log("PAPService.processResponse : response(0x" + Hex.toHex(packet.code) + ") not supported !", 9007474132647936L); }

    } else { Logger.log("PAPService.processPacket : response(0x" + Hex.toHex(packet.code) + ") not supported !", 9007474132647936L); }

    return returnPacket;
  }
}

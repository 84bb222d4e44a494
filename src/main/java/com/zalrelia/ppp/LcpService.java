/*
 * Drives LCP negotiation for one PppPacketConnection from both sides. fireRequest is called
 * repeatedly to send or resend this side's ConfigureRequest and, once the link is set up, to hand
 * over to PAP, while processPacket answers or absorbs each received LCP packet. The two meet
 * through fields: processPacket sets ackReceived when the peer acknowledges this side's request
 * and authRequired when this side acks a peer request naming PAP, and fireRequest moves on only
 * when both are set. Results such as acfcEnabled, pfcEnabled, accm and authProtocol are written
 * onto the shared connection.
 */
package com.zalrelia.ppp;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Timer;
import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.ppp2.PPPPacketList;
import com.zalrelia.ppp.options.AddressControlCompression;
import com.zalrelia.ppp.options.AsyncControlCharacterMap;
import com.zalrelia.ppp.options.AuthenticationProtocol;
import com.zalrelia.ppp.options.MaximumReceiveUnit;
import com.zalrelia.ppp.options.Option;
import com.zalrelia.ppp.options.PFCompression;
import com.zalrelia.protocol.ppp.lcp.CodeReject;
import com.zalrelia.protocol.ppp.lcp.ConfigureAck;
import com.zalrelia.protocol.ppp.lcp.ConfigureNak;
import com.zalrelia.protocol.ppp.lcp.ConfigureReject;
import com.zalrelia.protocol.ppp.lcp.ConfigureRequest;
import com.zalrelia.protocol.ppp.lcp.EchoReply;
import com.zalrelia.protocol.ppp.lcp.EchoRequest;
import com.zalrelia.protocol.ppp.lcp.LcpCodes;
import com.zalrelia.protocol.ppp.lcp.ProtocolReject;
import com.zalrelia.protocol.ppp.lcp.TerminateAck;
import com.zalrelia.protocol.ppp.lcp.TerminateRequest;

import java.util.Enumeration;
import java.util.Vector;

public final class LcpService extends IpcpBase {
  /**
   * Identifier of the last request sent; an incoming ConfigureAck must carry this value to be
   * accepted, so after a resend an Ack for an earlier request counts as not accepted.
   */
  private int requestId;

  /**
   * Number of ConfigureRequests sent so far; 0 means none yet, which makes fireRequest send one at
   * once without waiting for the timer.
   */
  private int attempts;
  /**
   * Resend interval in milliseconds; fireRequest restarts it on each send and resends only after
   * it expires.
   */
  private Timer timer = new Timer(5000L);

  private int echoPending;
  private int configureCount;

  /**
   * Cleared when the peer rejects MRU, so later requests leave out the MRU 1500 option and an Ack
   * carrying MRU no longer counts as valid.
   */
  private boolean mruEnabled = true;
  private boolean ackReceived;
  private boolean authRequired;

  public LcpService(PppPacketConnection connection) {
    super(connection);
  }

  public final void finalize() {
    this.connection = null;
    this.timer      = null;
  }

  /**
   * Returns the next packet to send, or null when nothing is due.
   */
  protected final ControlPacket fireRequest() {

    if (!this.connection.configFailed && !this.connection.configDone) {

      // Trace: sends happen while attempts goes from 1 to 4; on the next call attempts is 4, so a
      // TerminateRequest is returned at once without waiting for the timer, and configFailed stops
      // all further sends.
      if (this.attempts > 3) {
        //
        // TOO MANY ATTEMPTS => TERMINATE CALL !
        //
        this.connection.configFailed = true;
        Logger.log("LCPService.fireRequest : fail to negotiate configuration !", 36029071896870912L);
        return new TerminateRequest(++this.requestId);
      }

      if (this.attempts == 0 || this.timer.isExpired()) {
        //
        // FIRST ATTEMPT OR TIMEOUT => (RE-)SEND CONFIGURE REQUEST !
        //
        this.attempts += 1;
        this.timer.restart();

        Logger.log("LCPService.fireRequest : negotiate lcp configuration !", 4503874505277440L);
        ConfigureRequest request = new ConfigureRequest(++this.requestId);

        request.addPacket(new PFCompression());
        request.addPacket(new AddressControlCompression());
        // ACCM is taken from the connection, which processConfigureRequest overwrites with the
        // value the peer asked for.
        request.addPacket(new AsyncControlCharacterMap(this.connection.accm));

        if (this.mruEnabled) { request.addPacket(new MaximumReceiveUnit(1500)); }

        return request;
      }
    }

    //
    // BOTH SIDES CONFIGURED => START AUTHENTICATION !
    //
    if (this.authRequired && this.ackReceived && !this.connection.configDone) {
      // Setting configDone first keeps this block from running twice; the PAP handler is then
      // reset so its next fireRequest sends an authenticate request at once.
      this.connection.configDone = true;
      PapService papHandler = this.connection.getCcpHandler();
      if (papHandler != null) { papHandler.reset(); }
    }

    return null;
  }

  //
  // PROCESSING HELPERS
  //
  private PPPPacketList processConfigureRequest(ConfigureRequest request) {

    // Each option the peer asked for is sorted as known or unknown; known ones are applied to the
    // connection at once, even when the reply ends up a Reject.
    try {
      //
      // LOOP VARIABLES
      //
      Vector   validOptions = new Vector();
      Vector invalidOptions = new Vector();

      //
      // PARSE REQUESTED OPTIONS LIST
      //
      for (Enumeration e = request.getPackets(); e != null && e.hasMoreElements(); ) {
        Option option = (Option) e.nextElement();
        // Each option is reset by rewind and clear before it is echoed back in the reply.
        option.rewind();
        option.clear();

        if (option instanceof AddressControlCompression) {
          this.connection.acfcEnabled = true;
          validOptions.addElement(option);
        } else if (option instanceof PFCompression) {
          this.connection.pfcEnabled = true;
          validOptions.addElement(option);
        } else if (option instanceof MaximumReceiveUnit) {
          validOptions.addElement(option);
        } else if (option instanceof AuthenticationProtocol) {
          // authProtocol stays on the connection, so a later request without this option is judged
          // by the value from an earlier one.
          this.connection.authProtocol = ((AuthenticationProtocol) option).protocol;
          validOptions.addElement(option);
        } else if (option instanceof AsyncControlCharacterMap) {
          this.connection.accm = ((AsyncControlCharacterMap) option).accm;
          validOptions.addElement(option);
        } else {
          invalidOptions.addElement(option);
        }
      }

      //
      // BUILD RESPONSE
      //
      PPPPacketList response = null;

      //\\
      //\\ REPLY WITH ConfigureReject TO ADJUST OPTION LIST (INVALID OPTIONS RECEIVED)
      //\\
      if (invalidOptions.size() > 0) {
        // The Reject lists only the unknown options, so the peer can drop them and ask again.
        response = new ConfigureReject(request.identifier);
        for (int i = 0; i < invalidOptions.size(); i++) {
          response.addPacket((Option) invalidOptions.elementAt(i));
        }

        //\\
        //\\ REPLY WITH ConfigureAck TO FINISH CONFIGURE-REQUEST PROCESS (ALL OPTIONS ARE VALID, PAP REQUESTED)
        //\\
      } else if (this.connection.authProtocol == 0xC023) {
        // 0xC023 is the PPP protocol number for PAP. Example: a request with ACFC, MRU and
        // AuthenticationProtocol 0xC023 gets an Ack echoing those three options and sets
        // authRequired.
        response = new ConfigureAck(request.identifier);
        for (int i = 0; i < validOptions.size(); i++) {
          response.addPacket((Option) validOptions.elementAt(i));
        }
        //
        // AUTHENTICATION PROTOCOL IS CONFIGURED => REQUEST AUTHENTICATION !
        //
        this.authRequired = true;
        //\\
        //\\ REPLY WITH ConfigureNak TO REQUEST PAP AS AUTHENTICATION PROTOCOL
        //\\
      } else {
        // Reached when every option is known but PAP was not asked for, such as another protocol
        // value or no authentication option at all; the Nak proposes PAP instead.
        response = new ConfigureNak(request.identifier);
        response.addPacket(new AuthenticationProtocol(0xC023));
      }

      //
      // INCREMENT CONFIGURE-REQUEST COUNTER
      //
      this.configureCount += 1;

      //
      // CLEANUP VECTORS/AUX OBJECTS
      //
      validOptions.removeAllElements();
      invalidOptions.removeAllElements();

      //
      // SEND RESPONSE
      //
      return response;
    } catch (Exception e) {
      // On any exception the error is logged and null is returned, so no reply goes to the peer.
      Logger.log("LCPService.processConfigureRequest : " + e.getMessage(), 36029071896870912L);
      Logger.log("LCPService.processConfigureRequest : unexpected exit !", 36029071896870912L);
    }

    return null;
  }

  public final ControlPacket processPacket(ControlPacket packet) {

    ControlPacket returnPacket = null;

    if (LcpCodes.isRequest(packet.code)) {
      if (packet instanceof EchoRequest) {
        EchoRequest request = (EchoRequest) packet;
        // The reply copies the magic number and data from the request.
        returnPacket = new EchoReply(request.identifier);
        ((EchoReply) returnPacket).magicNumber = request.magicNumber;
        ((EchoReply) returnPacket).data = request.data;
      } else if (packet instanceof ConfigureRequest) {
        returnPacket = processConfigureRequest((ConfigureRequest) packet);
      } else if (packet instanceof TerminateRequest) {
        TerminateRequest request = (TerminateRequest) packet;
        returnPacket = new TerminateAck(request.identifier);
        // the peer closes the link: a negotiation under way ends (as IPCP's terminate does)
        this.connection.terminated = true;
        ((TerminateAck) returnPacket).data = request.data;
      } else { Logger.log("LCPService.processRequest : request(0x" + Hex.toHex(packet.code) + ") not supported !", 9007474132647936L); }

    } else if (LcpCodes.isResponse(packet.code)) {

      if (packet instanceof ConfigureAck) {
        ConfigureAck response = (ConfigureAck) packet;
        // accepted starts true and any failed check clears it, so an Ack with the right identifier
        // and no options counts as accepted.
        boolean accepted = true;
        // verify packet identifier...
        if (response.identifier != this.requestId) { accepted = false; }
        // parse packet options...
        for (Enumeration e = response.getPackets(); e != null && e.hasMoreElements(); ) {
          Option option = (Option) e.nextElement();
          boolean valid;

          if (option instanceof AddressControlCompression) {
            // ACFC and PFC count only if the peer's own ConfigureRequest already enabled them; if
            // this Ack arrives before that request, ackReceived stays false for it.
            valid = this.connection.acfcEnabled;
          } else if (option instanceof PFCompression) {
            valid = this.connection.pfcEnabled;
          } else if (option instanceof AsyncControlCharacterMap) {
            // ACCM must equal the connection's value, which a peer request may have changed since
            // this side's request was sent.
            valid = (((AsyncControlCharacterMap) option).accm == this.connection.accm);
          } else {
            // Any option other than the four this side sends is invalid; MRU must be the 1500
            // offered and MRU must still be enabled.
            valid = (option instanceof MaximumReceiveUnit && this.mruEnabled && ((MaximumReceiveUnit) option).mru == 1500);
          }

          if (!valid) { accepted = false; }
        }
        // Overwrites any earlier result, so a later Ack that fails the checks clears ackReceived
        // again.
        this.ackReceived = accepted;
      } else if (packet instanceof ConfigureNak) {
        Logger.log("LCPService.processConfigureNak : it is impossible !", 36029071896870912L);
      } else if (packet instanceof ConfigureReject) {
        ConfigureReject response = (ConfigureReject) packet;
        // parse packet options...
        for (Enumeration e = response.getPackets(); e != null && e.hasMoreElements(); ) {
          Option option = (Option) e.nextElement();
          // Only MRU can be dropped; a rejected MRU leaves the next request without it.
          if (option instanceof MaximumReceiveUnit) { this.mruEnabled = false; } else {
            Logger.log("LCPService.processConfigureReject : it is impossible !", 36029071896870912L);
          }
        }
      } else if (packet instanceof EchoReply) {
        // Floored at zero so a reply without a pending echo does not make the counter negative.
        if (this.echoPending > 0) {
          this.echoPending -= 1;
        }
        Logger.log("LCPService.processResponse : echo reply was received !", 4503874505277440L);
      } else if (packet instanceof ProtocolReject) {
        Logger.log("LCPService.processResponse : protocol was rejected !", 36029071896870912L);
      } else if (packet instanceof CodeReject) {
        Logger.log("LCPService.processResponse : code was rejected !", 36029071896870912L);
      } else { Logger.log("LCPService.processResponse : response(0x" + Hex.toHex(packet.code) + ") not supported !", 9007474132647936L); }

    } else { Logger.log("LCPService.processPacket : response(0x" + Hex.toHex(packet.code) + ") not supported !", 9007474132647936L); }

    return returnPacket;
  }
}

package com.zalrelia.ppp;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.ppp2.PPPPacketList;
import com.zalrelia.ppp.options.Option;
import com.zalrelia.protocol.ppp.raw.CcpCodes;
import com.zalrelia.protocol.ppp.raw.ConfigureAck;
import com.zalrelia.protocol.ppp.raw.ConfigureReject;
import com.zalrelia.protocol.ppp.raw.ConfigureRequest;
import com.zalrelia.protocol.ppp.raw.TerminateAck;
import com.zalrelia.protocol.ppp.raw.TerminateRequest;

import java.util.Enumeration;
import java.util.Vector;

public final class CcpService extends IpcpBase {

  public CcpService(PppPacketConnection connection) {
    super(connection);
  }

  /**
   * No CCP option is supported, so every received option is sent back in a ConfigureReject. A request
   * with no options gets an empty ConfigureAck.
   */
  private static PPPPacketList processConfigureRequest(ConfigureRequest request) {

    try {
      //
      // LOOP VARIABLES
      //
      Vector validOptions   = new Vector();
      Vector invalidOptions = new Vector();

      //
      // PARSE REQUESTED OPTIONS LIST (NO OPTION IS SUPPORTED)
      //
      for (Enumeration e = request.getPackets(); e != null && e.hasMoreElements(); ) {
        Option option = (Option) e.nextElement();
        // Each option has its mode and status reset before it is echoed back in the Reject.
        option.rewind();
        option.clear();
        invalidOptions.addElement(option);
      }

      //
      // BUILD RESPONSE
      //
      PPPPacketList response = null;

      //\\
      //\\ REPLY WITH ConfigureReject TO REFUSE OPTIONS (INVALID !)
      //\\
      if (invalidOptions.size() > 0) {
        response = new ConfigureReject(request.identifier);
        // The options keep the order in which they were received.
        for (int i = 0; i < invalidOptions.size(); i++) {
          response.addPacket((Option) invalidOptions.elementAt(i));
        }
        //\\
        //\\ REPLY WITH ConfigureAck TO FINISH CONFIGURE-REQUEST PROCESS (VALID)
        //\\
      } else {
        response = new ConfigureAck(request.identifier);
        for (int i = 0; i < validOptions.size(); i++) {
          response.addPacket((Option) validOptions.elementAt(i));
        }
      }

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
      // Any exception gives a null result, which is the same result as an unsupported packet.
      Logger.log("CCPService.processConfigureRequest : " + e.getMessage(), 36029071896870912L);
      Logger.log("CCPService.processConfigureRequest : unexpected exit !", 36029071896870912L);
    }

    return null;
  }

  public final ControlPacket processPacket(ControlPacket packet) {

    ControlPacket returnPacket = null;

    if (CcpCodes.isRequest(packet.code)) {

      if (packet instanceof ConfigureRequest) {
        returnPacket = CcpService.processConfigureRequest((ConfigureRequest) packet);
      } else if (packet instanceof TerminateRequest) {
        TerminateRequest request = (TerminateRequest) packet;
        Logger.log("CCPService.processTerminateRequest : CCP was terminated !", 4503874505277440L);
        // The TerminateAck carries the request's identifier and data back unchanged.
        returnPacket = new TerminateAck(request.identifier);
        ((TerminateAck) returnPacket).data = request.data;
      } else { Logger.log("CCPService.processRequest : request(0x" + Hex.toHex(packet.code) + ") not supported !", 9007474132647936L); }

    } else if (CcpCodes.isResponse(packet.code)) {
      // No CCP response is acted on, because this side never sends a CCP request.
      Logger.log("CCPService.processResponse : response(0x" + Hex.toHex(packet.code) + ") not supported !", 9007474132647936L);
    } else { Logger.log("CCPService.processPacket : response(0x" + Hex.toHex(packet.code) + ") not supported !", 9007474132647936L); }

    return returnPacket;
  }
}

/*
 * Translates between SMPP PDUs and message envelopes. getMessage turns incoming command 4 and 5
 * requests into envelopes, each stamped with an id built from a time value and a running counter.
 * getResponse answers each listed command id with a matching response PDU, running handleRequest
 * for commands 4 and 33, and for 5 when its status is 0, and returning the id getMessage last
 * assigned. getRequest builds outgoing PDUs from envelopes depending on the submit and deliver
 * masks, and setResponse passes responses to commands 4 and 5 back into the envelope.
 */
package com.zalrelia.smpp;

import com.zalrelia.Codec;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.BaseGateway;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.SessionRoles;
import com.zalrelia.session.SessionTypes;
import com.zalrelia.smpp.session.SmppSession;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.smpp.sm.PduHandler;
import com.zalrelia.smpp.sm.PduSender;
import com.zalrelia.smpp.sm.PduSerializer;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.packet.Packet;
import com.zalrelia.pdu.BindReceiverPacket;
import com.zalrelia.pdu.BindTransceiverResponse;
import com.zalrelia.pdu.BindTransmitterPacket;
import com.zalrelia.pdu.CancelPacket;
import com.zalrelia.pdu.DataResponsePacket;
import com.zalrelia.pdu.DeliverPacket;
import com.zalrelia.pdu.DeliveryResponsePacket;
import com.zalrelia.pdu.EnquireLinkPacket;
import com.zalrelia.pdu.Pdu;
import com.zalrelia.pdu.QueryResponsePacket;
import com.zalrelia.pdu.ReceiptPacket;
import com.zalrelia.pdu.ReplacePacket;
import com.zalrelia.pdu.SMPPDeliverSM;
import com.zalrelia.pdu.SubmitResponsePacket;
import com.zalrelia.pdu.UnbindPacket;

import java.io.File;

public final class SmppGateway
  extends BaseGateway
{
  /**
   * Pre-incremented for every generated id and OR-ed with Codec.timeBits of the current time; for
   * example time bits 0x50000 and counter 3 give 0x50003, which Hex.toHex then turns into text.
   */
  private int sequenceCounter;
  /**
   * Last id made by getMessage; getResponse writes it as the message id of receipt, submit and
   * delivery responses.
   */
  private int lastSequenceId;

  public SmppGateway(String name)
  {
    this("gateway.smpp", name);
  }

  private SmppGateway(String type, String name)
  {
    super(type, name);
  }

  public final Authenticator createAuthentication(Config config)
  {
    return new SmppAuthenticator(config);
  }

  public final AuthenticatedSession createSession(int id, String role)
  {
    SmppSession session;
    String name = new StringBuffer().append(getName()).append(".session[").append(Hex.toHex(id)).append("]").toString();
    // Roles that SessionRoles accepts get an SmppSession named after the gateway and the hex id,
    // with a subdirectory of that hex name under the gateway directory; other roles go to the base
    // class.
    if (SessionRoles.hasRole(role)) {
      session = new SmppSession(role, name);
      session.setId(id);
      String hexId = Hex.toHex(id);
      session.setDirectory(new File(getDirectory(), hexId));
      return session;
    }
    return super.createSession(id, role);
  }

  protected final int queryExportableMask()
  {
    int flags = 0;

    // bit 1: command 4 allowed, bit 2: command 5 allowed, for any configured session type
    for (int index = 0; index < SessionTypes.sessionTypes.length;
      ++index) {
      String type = SessionTypes.sessionTypes[index];
      // Types with no sessions are skipped; for example, one active type allowing command 4 and
      // another allowing command 5 give a mask of 3.
      if (countSessions(type) <= 0) {
        continue;
      }
      flags |= (SmppSession.isPduAllowedForType(type, 4)) ? 1 : 0;

      flags |= (SmppSession.isPduAllowedForType(type, 5)) ? 2 : 0;
    }

    return flags;
  }

  protected final Packet getRequest(Envelope envelope)
  {
    // An unprocessed envelope under the submit mask is marked processed and sent as a
    // DeliverPacket; a processed one falls through to the deliver branch.
    if ((isSubmitMaskSet()) && (!envelope.isProcessed())) {
      envelope.setProcessed(true);
      DeliverPacket request = new DeliverPacket();
      return (PduSender.readMessage(envelope, request)) ? request : null;
    }

    if (isDeliverMaskSet()) {
      // Every deliver-branch call makes a fresh id, which becomes the retry id of a processed
      // envelope, the report id of a report, or the message id otherwise; the envelope is then
      // marked unprocessed again.
      int sequence = Codec.timeBits(System.currentTimeMillis()) | ++this.sequenceCounter;
      if (envelope.isProcessed())
        envelope.setRetryId(Hex.toHex(sequence));
      // A report keeps the id of the message it reports and takes the sequence as its report id.
      else if (envelope.isReport())
        envelope.setReportMessageId(Hex.toHex(sequence));
      else {
        envelope.setMessageId(Hex.toHex(sequence));
        envelope.setDeliverNeededReport(isDeliverNeededReport());
      }
      envelope.setProcessed(false);
      SMPPDeliverSM request = new SMPPDeliverSM();
      return (PduSender.readMessage(envelope, request)) ? request : null;
    }

    // Reached when neither mask applies.
    Logger.log(new StringBuffer().append("SMPPGateway(").append(getName()).append(").getRequest : ").append("message is not exportable !").toString(), 36028798092705792L);

    return null;
  }

  protected final Envelope getMessage(Packet packet)
  {
    Envelope envelope;
    Pdu pdu = (Pdu)packet;
    // Commands 4 and 5 both get a new header id, kept as lastSequenceId for the response, and ask
    // for a report when bit 0 of registeredDelivery is set; only command 4 also copies the id to
    // the envelope's message id.
    if (pdu.commandId == 4)
    {
      DeliverPacket req = (DeliverPacket)packet;
      (envelope = new Envelope()).setBuilder(new MessageBuilder());
      envelope.setStatus(req.status);
      envelope.setGateway(getName());
      PacketHeader header = envelope.getHeader();
      header.setMessageId(Hex.toHex(this.lastSequenceId = (Codec.timeBits(System.currentTimeMillis()) | ++this.sequenceCounter)));
      // The id the submit_sm_resp gives back is also the message's own id; a receipt names it.
      envelope.setMessageId(header.getMessageId());
      envelope.setNeedReport((req.registeredDelivery & 0x1) != 0);
      // A failed conversion returns null, but lastSequenceId and the counter have already moved
      // on.
      return (PduSerializer.writeMessage(envelope, req)) ? envelope : null;
    }

    if (pdu.commandId == 5) {
      SMPPDeliverSM req = (SMPPDeliverSM)packet;
      (envelope = new Envelope()).setBuilder(new MessageBuilder());
      envelope.setStatus(req.status);
      envelope.setGateway(getName());
      PacketHeader header = envelope.getHeader();
      header.setMessageId(Hex.toHex(this.lastSequenceId = (Codec.timeBits(System.currentTimeMillis()) | ++this.sequenceCounter)));

      envelope.setNeedReport((req.registeredDelivery & 0x1) != 0);
      return (PduSerializer.writeMessage(envelope, req)) ? envelope : null;
    }

    Logger.log(new StringBuffer().append("SMPPGateway(").append(getName()).append(").getMessage : ").append("fail to get message from packet !").toString(), 36028798092705792L);

    return null;
  }

  protected final boolean setResponse(Envelope message, Packet packet)
  {
    Pdu pdu = (Pdu)packet;
    // -2147483644 is 0x80000004, command 4 with the top bit set, and -2147483643 is 0x80000005;
    // they match the ReceiptPacket and SubmitResponsePacket that getResponse builds for commands 4
    // and 5.
    if (pdu.commandId == -2147483644) {
      ReceiptPacket res = (ReceiptPacket)packet;
      return PduHandler.writeMessage(message, res);
    }

    if (pdu.commandId == -2147483643) {
      SubmitResponsePacket res = (SubmitResponsePacket)packet;
      return PduHandler.writeMessage(message, res);
    }

    Logger.log(new StringBuffer().append("SMPPGateway(").append(getName()).append(").setResponse : ").append("fail to set response of packet !").toString(), 36028798092705792L);

    return false;
  }

  protected final Packet getResponse(Packet packet)
  {
    Packet response;
    Pdu pdu = (Pdu)packet;

    // Each response copies the request's sequence; for commands 4 and 33 the status is 0 when
    // handleRequest succeeds and -1 otherwise, and the message id is whatever getMessage last
    // assigned.
    switch (pdu.commandId)
    {
    case 1:
      response = new BindReceiverPacket(pdu.sequence);
      break;
    case 2:
      response = new BindTransmitterPacket(pdu.sequence);
      break;
    case 3:
      response = new QueryResponsePacket(pdu.sequence);
      break;
    case 4:
      ((ReceiptPacket)(response = new ReceiptPacket(pdu.sequence))).status = ((handleRequest(pdu)) ? 0 : -1);

      ((ReceiptPacket)response).messageId = Hex.toHex(this.lastSequenceId);

      break;
    case 5:
      // If the request's status is 0, handleRequest decides; otherwise the request's own status is
      // copied.
      response = new SubmitResponsePacket(pdu.sequence);
      if (pdu.status == 0) {
        ((SubmitResponsePacket)response).status = ((handleRequest(pdu)) ? 0 : -1);
      } else {
        ((SubmitResponsePacket)response).status = pdu.status;
      }

      ((SubmitResponsePacket)response).messageId = Hex.toHex(this.lastSequenceId);

      break;
    case 6:
      response = new UnbindPacket(pdu.sequence);
      break;
    case 7:
      response = new ReplacePacket(pdu.sequence);
      break;
    case 8:
      response = new CancelPacket(pdu.sequence);
      break;
    case 9:
      response = new BindTransceiverResponse(pdu.sequence);
      break;
    case 21:
      response = new EnquireLinkPacket(pdu.sequence);
      break;
    case 33:
      ((DeliveryResponsePacket)(response = new DeliveryResponsePacket(pdu.sequence))).status = ((handleRequest(pdu)) ? 0 : -1);

      ((DeliveryResponsePacket)response).messageId = Hex.toHex(this.lastSequenceId);

      break;
    case 259:
      response = new DataResponsePacket(pdu.sequence);
      break;
    default:
      Logger.log(new StringBuffer().append("SMPPGateway(").append(getName()).append(").getResponse : ").append("invalid request !").toString(), 36028798092705792L);

      return null;
    }

    // The response carries over the request's index and address.
    response.index = pdu.index;
    response.setAddress(pdu.getAddress());
    return response;
  }
}

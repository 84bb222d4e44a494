package com.zalrelia.message;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.message.body.MessageBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * The message every gateway turns packets into and back, and that routers and assistants move
 * between gateways and queues: a short message or a status report with its source and
 * destination numbers, the gateway it came in through, the ids and times needed to pair a report
 * with the message it reports on, and its parts (packet header, transmit side, service, link,
 * report status, body). It is persisted in queue files and caches (Externalizable).
 */
public class Envelope implements Externalizable, com.zalrelia.Dumpable {

  private String id;

  private boolean report;

  private boolean needReport;

  // true while the message waits for the answer to its first (submit) attempt
  private boolean pending;

  // false only when the message went out as a deliver whose report the peer will not send
  private boolean deliverNeededReport = true;

  private boolean handled;

  private boolean cached;

  private boolean noResponse;

  // sent and waiting for the response
  private boolean transmitted;

  private int transmitCount;

  private int receiveCount;

  private String sourceAddress;

  private Vector destinations = new Vector();

  // gateway the message came in through, and the gateway a report must go back to
  private String origin;

  private String route;

  // id the peer knows the message by (pairs reports), id drawn for a retry, id of a report
  private String messageId;

  private String retryId;

  private String reportMessageId;

  private long atTime;

  private long validTime;

  private int receiveRetryCount;

  private int expiredRetryCount;

  private long createTime = System.currentTimeMillis();

  private PacketHeader header = new PacketHeader();

  private AddressInfo addressInfo = new AddressInfo();

  private ServiceInfo serviceInfo = new ServiceInfo();

  private LinkInfo linkInfo = new LinkInfo();

  private ReportStatus reportStatus = new ReportStatus();

  private MessageBuilder body;

  public Envelope() {
  }

  // ---------------------------------------------------------------------- identity and flags

  public final String getId() {
    return id;
  }

  public final void setId(String id) {
    this.id = id;
  }

  public final boolean isReport() {
    return report;
  }

  public final void setReport(boolean report) {
    this.report = report;
  }

  public final boolean isNeedReport() {
    return needReport;
  }

  public final void setNeedReport(boolean needReport) {
    this.needReport = needReport;
  }

  public final boolean needReport() { return isNeedReport(); }

  public final boolean isReportRequested() { return isNeedReport(); }

  public final boolean isReportRequired() { return isNeedReport(); }

  public final void setReportRequested(boolean needReport) { setNeedReport(needReport); }

  public final void setReportFlag(boolean report) { setReport(report); }

  public final boolean isExtended() { return isReport(); }

  public final boolean isPending() {
    return pending;
  }

  public final void setPending(boolean pending) {
    this.pending = pending;
  }

  public final void setOutbound(boolean pending) { setPending(pending); }

  public final void setSubmit(boolean pending) { setPending(pending); }

  public final void setSubmitFlag(boolean pending) { setPending(pending); }

  public final boolean isResponse() { return isPending(); }

  public final void setRequest(boolean pending) { setPending(pending); }

  public final boolean isRequested() { return isPending(); }

  public final void setRequested(boolean pending) { setPending(pending); }

  public final boolean isProcessed() { return isPending(); }

  public final void setProcessed(boolean pending) { setPending(pending); }

  public final boolean isReplyMode() { return isPending(); }

  public final void setReplyMode(boolean pending) { setPending(pending); }

  /**
   * False when the message went out as a deliver and the peer sends no report for it, so the
   * gateway reports it delivered itself.
   */
  public final boolean isDelivered() {
    return deliverNeededReport;
  }

  public final void setDeliverNeededReport(boolean deliverNeededReport) {
    this.deliverNeededReport = deliverNeededReport;
  }

  public final boolean isHandled() {
    return handled;
  }

  public final void setHandled(boolean handled) {
    this.handled = handled;
  }

  public final void setCached(boolean cached) {
    this.cached = cached;
  }

  public final void setNoResponse(boolean noResponse) {
    this.noResponse = noResponse;
  }

  /**
   * Marks the message sent (waiting for its response), or no longer waiting.
   */
  public final void setTransmitted(boolean transmitted) {
    this.transmitted = transmitted;
    if (transmitted) {
      transmitCount++;
    }
  }

  /**
   * True when the message was sent and its response did not come in time.
   */
  public final boolean isTransmitExpired() {
    return transmitted;
  }

  /**
   * How many times the message was sent.
   */
  public final int getTransmitNo() {
    return transmitCount;
  }

  /**
   * Ends the handling of a transmitted message.
   */
  public final void markTransmitted() {
    transmitted = false;
    handled = true;
  }

  /**
   * Counts a report received for the message.
   */
  public final void markReceived() {
    receiveCount++;
  }

  /**
   * True once a report came for every destination.
   */
  public final boolean isReceived() {
    return receiveCount >= Math.max(1,destinations.size());
  }

  /**
   * Drops the content and the destinations of a message nobody will handle.
   */
  public final void discard() {
    body = null;
    destinations.removeAllElements();
  }

  /**
   * True when the message was made more than timeout ms ago.
   */
  public final boolean isExpired(long timeout) {
    return System.currentTimeMillis() - createTime > timeout;
  }

  public final int getReceiveRetryCount() {
    return receiveRetryCount;
  }

  public final void setReceiveRetryCount(int receiveRetryCount) {
    this.receiveRetryCount = receiveRetryCount;
  }

  public final int getExpiredRetryCount() {
    return expiredRetryCount;
  }

  public final void setExpiredRetryCount(int expiredRetryCount) {
    this.expiredRetryCount = expiredRetryCount;
  }

  // ---------------------------------------------------------------------- addresses

  public final String getSourceAddress() {
    return sourceAddress;
  }

  public final void setSourceAddress(String sourceAddress) {
    this.sourceAddress = sourceAddress;
  }

  public final String getSource() { return getSourceAddress(); }

  public final void setSource(String sourceAddress) { setSourceAddress(sourceAddress); }

  public final String getSender() { return getSourceAddress(); }

  public final String getSenderId() { return getSourceAddress(); }

  public final void setSenderId(String sourceAddress) { setSourceAddress(sourceAddress); }

  public final String srcTermId() { return getSourceAddress(); }

  public final void setSrcTermId(String sourceAddress) { setSourceAddress(sourceAddress); }

  public final String getSourceTermId() { return getSourceAddress(); }

  public final void setSourceTermId(String sourceAddress) { setSourceAddress(sourceAddress); }

  public final String getSourceTerminal() { return getSourceAddress(); }

  public final void setSourceTerminal(String sourceAddress) { setSourceAddress(sourceAddress); }

  public final String getSourceNumber() { return getSourceAddress(); }

  public final int getDestinationCount() {
    return destinations.size();
  }

  public final String getDestinationAt(int index) {
    return (String)destinations.elementAt(index);
  }

  /**
   * Adds a number; an empty one (or none) is no number and is not added.
   */
  public final void addDestination(String destination) {
    if (destination != null && destination.length() > 0) {
      destinations.addElement(destination);
    }
  }

  public final void clearDestinations() {
    destinations.removeAllElements();
  }

  /**
   * The first destination, or null.
   */
  public final String getDestination() {
    return destinations.isEmpty() ? null : (String)destinations.elementAt(0);
  }

  /**
   * Makes the given number the only destination.
   */
  public final void setDestination(String destination) {
    destinations.removeAllElements();
    addDestination(destination);
  }

  public final int getItemCount() { return getDestinationCount(); }

  public final String getChunk(int index) { return getDestinationAt(index); }

  public final void addChunk(String destination) { addDestination(destination); }

  public final void clearItems() { clearDestinations(); }

  public final int destCount() { return getDestinationCount(); }

  public final String destTermIdAt(int index) { return getDestinationAt(index); }

  public final String destTermId() { return getDestination(); }

  public final void setDestTermId(String destination) { addDestination(destination); }

  public final void nextDest() { clearDestinations(); }

  public final int getRecipientCount() { return getDestinationCount(); }

  public final void clearRecipients() { clearDestinations(); }

  public final String getDestinationTerminal() { return getDestination(); }

  public final void setDestinationTerminal(String destination) { addDestination(destination); }

  public final int getDestCount() { return getDestinationCount(); }

  public final void resetDest() { clearDestinations(); }

  public final String getDestinationAddress() { return getDestination(); }

  public final void setDestinationAddress(String destination) { addDestination(destination); }

  public final int getPendingCount() { return getDestinationCount(); }

  public final void clearPending() { clearDestinations(); }

  /**
   * Gateway the message came in through.
   */
  public final String getOrigin() {
    return origin;
  }

  public final void setOrigin(String origin) {
    this.origin = origin;
  }

  public final void setGateway(String origin) { setOrigin(origin); }

  public final void setGatewayName(String origin) { setOrigin(origin); }

  public final void setNodeName(String origin) { setOrigin(origin); }

  public final void setSystemId(String origin) { setOrigin(origin); }

  public final void setOwner(String origin) { setOrigin(origin); }

  public final String srcAddr() { return getOrigin(); }

  public final String destAddr() { return getDestination(); }

  public final String getSourceHost() { return getOrigin(); }

  public final String getDestinationHost() { return getDestination(); }

  public final String getSourceNode() { return getOrigin(); }

  public final String getSourceService() { return getDestination(); }

  /**
   * A message made inside the center, not received through a gateway.
   */
  public final boolean isLocal() {
    return origin == null || origin.length() <= 0;
  }

  /**
   * Gateway a report must go back to; unset unless a route was given.
   */
  public final String getRoute() {
    return route;
  }

  // ---------------------------------------------------------------------- ids

  public final String getMessageId() {
    return messageId;
  }

  public final void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public final String msgId() { return getMessageId(); }

  public final void setMsgId(String messageId) { setMessageId(messageId); }

  public final void setRequestId(String messageId) { setMessageId(messageId); }

  public final String getMessageRef() { return getMessageId(); }

  public final String getLocalId() { return getMessageId(); }

  public final void setLocalId(String messageId) { setMessageId(messageId); }

  /**
   * Id drawn for a second (deliver) attempt, the first id being kept.
   */
  public final void setRetryId(String retryId) {
    this.retryId = retryId;
  }

  public final void setReplyId(String retryId) { setRetryId(retryId); }

  public final String getReportMessageId() {
    return reportMessageId;
  }

  public final void setReportMessageId(String reportMessageId) {
    this.reportMessageId = reportMessageId;
  }

  public final String reportMsgId() { return getReportMessageId(); }

  public final void setReportMsgId(String reportMessageId) { setReportMessageId(reportMessageId); }

  public final String getReportId() { return getReportMessageId(); }

  public final void setReportId(String reportMessageId) { setReportMessageId(reportMessageId); }

  /**
   * True when the transmit side holds the id the peer gave the message (a report then refers to
   * that id).
   */
  public final boolean hasAltAddr() {
    String value = addressInfo.getMessageId();
    return value != null && value.length() > 0;
  }

  public final boolean hasResponse() { return hasAltAddr(); }

  // ---------------------------------------------------------------------- times

  /**
   * Time the message is scheduled for (0 or less: none).
   */
  public final long getAtTime() {
    return atTime;
  }

  public final void setAtTime(long atTime) {
    this.atTime = atTime;
  }

  public final long atTime() { return getAtTime(); }

  public final long getScheduleTime() { return getAtTime(); }

  public final long getSchedule() { return getAtTime(); }

  public final void setSchedule(long atTime) { setAtTime(atTime); }

  public final void setDelayTime(long atTime) { setAtTime(atTime); }

  public final void setCalleeAddress(long atTime) { setAtTime(atTime); }

  /**
   * Time the message stops being valid (0 or less: never).
   */
  public final long getValidTime() {
    return validTime;
  }

  public final void setValidTime(long validTime) {
    this.validTime = validTime;
  }

  public final long validTime() { return getValidTime(); }

  public final long getExpireTime() { return getValidTime(); }

  public final long getExpiration() { return getValidTime(); }

  public final void setExpiration(long validTime) { setValidTime(validTime); }

  public final void setCallerAddress(long validTime) { setValidTime(validTime); }

  public final boolean isValidityExpired() {
    return validTime > 0L && System.currentTimeMillis() > validTime;
  }

  // ---------------------------------------------------------------------- parts

  public final PacketHeader getHeader() {
    return header;
  }

  public final void setHeader(PacketHeader header) {
    this.header = header;
  }

  public final PacketHeader header() { return getHeader(); }

  public final PacketHeader getPacketHeader() { return getHeader(); }

  /**
   * Status of the packet the message was made from.
   */
  public final void setStatus(int status) {
    header.setStatus(status);
  }

  public final AddressInfo getAddressInfo() {
    return addressInfo;
  }

  public final void setAddressInfo(AddressInfo addressInfo) {
    this.addressInfo = addressInfo;
  }

  public final AddressInfo addressInfo() { return getAddressInfo(); }

  public final AddressInfo getResponse() { return getAddressInfo(); }

  public final AddressInfo getResult() { return getAddressInfo(); }

  public final int getPriority() {
    return addressInfo.getPriority();
  }

  public final int getRetryCount() {
    return addressInfo.getRetryCount();
  }

  public final void setRetryCount(int retryCount) {
    addressInfo.setRetryCount(retryCount);
  }

  /**
   * Result the peer answered with (0 = accepted).
   */
  public final int getFailureCode() {
    return addressInfo.getResult();
  }

  public final int getResultCode() { return getFailureCode(); }

  /**
   * Time the message was submitted.
   */
  public final long getSentTime() {
    return addressInfo.getSubmitTime();
  }

  public final void setSentTime(long time) {
    addressInfo.setSubmitTime(time);
  }

  public final ServiceInfo getServiceInfo() {
    return serviceInfo;
  }

  public final ServiceInfo serviceInfo() { return getServiceInfo(); }

  public final LinkInfo getLinkInfo() {
    return linkInfo;
  }

  public final LinkInfo linkInfo() { return getLinkInfo(); }

  public final LinkInfo getFeePayer() { return getLinkInfo(); }

  public final String getAltNumber() { return linkInfo.getValue(); }

  public final void setAltNumber(String value) { linkInfo.setValue(value); }

  public final ReportStatus getReportStatus() {
    return reportStatus;
  }

  public final ReportStatus reportStatus() { return getReportStatus(); }

  public final ReportStatus getReport() { return getReportStatus(); }

  /**
   * State of the report (DELIVRD, EXPIRED ...).
   */
  public final String getState() {
    return reportStatus.getStat();
  }

  public final void setState(String state) {
    reportStatus.setStat(state);
  }

  public final void setStatus(String state) { setState(state); }

  public final void setReportStatus(String state) { setState(state); }

  public final String getKey() { return getState(); }

  /**
   * Time of the report.
   */
  public final long getDeadline() {
    return reportStatus.getDoneTime();
  }

  public final void setDeadline(long time) {
    reportStatus.setDoneTime(time);
  }

  public final void setReportTime(long time) { setDeadline(time); }

  public final void setTimestamp(long time) { setDeadline(time); }

  public final long getReportTime() { return getDeadline(); }

  public final MessageBuilder getBody() {
    return body;
  }

  public final void setBody(MessageBuilder body) {
    this.body = body;
  }

  public final MessageBuilder body() { return getBody(); }

  public final void setBuilder(MessageBuilder body) { setBody(body); }

  public final MessageBuilder getMessageBody() { return getBody(); }

  public final void setMessage(MessageBuilder body) { setBody(body); }

  public final MessageBuilder getContent() { return getBody(); }

  public final MessageBuilder getExtensions() { return getBody(); }

  public final void setExtensions(MessageBuilder body) { setBody(body); }

  public final MessageBuilder getSlot() { return getBody(); }

  public final void setSlot(MessageBuilder body) { setBody(body); }

  // ---------------------------------------------------------------------- copy, dump, external form

  /**
   * A deep copy, made through the external form.
   */
  public final Envelope getCopy() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      writeExternal(out);
      out.close();
      Envelope copy = new Envelope();
      copy.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      return copy;
    }
    catch(IOException e) {
      throw new IllegalStateException("fail to copy envelope(" + id + ") : " + e.getMessage());
    }
  }

  public void dump(PrintWriter writer) {
    writer.println((report ? "report(" : "message(") + id + ") from gateway(" + origin + ") at " + new java.util.Date(createTime));
    writer.println("\tsource = " + sourceAddress);
    for (int i = 0; i < destinations.size(); i++) {
      writer.println("\tdestination[" + i + "] = " + destinations.elementAt(i));
    }
    // A message paired with its report carries the report's state, so the state is printed for it too.
    writer.println("\tmessage id = " + messageId + (report ? ", report id = " + reportMessageId : "") + (report || reportStatus.getStat() != null ? ", state = " + reportStatus.getStat() : ""));
    if (body != null && body.getContent() != null) {
      byte[] content = body.getContent();
      writer.println("\ttext = " + com.zalrelia.codec.SmsCharsetType.decodeText(body.getCharset(),content));
    }
    writer.flush();
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    ObjectSerializer.write(out,id);
    out.writeBoolean(report);
    out.writeBoolean(needReport);
    out.writeBoolean(pending);
    out.writeBoolean(deliverNeededReport);
    out.writeBoolean(handled);
    out.writeBoolean(cached);
    out.writeBoolean(noResponse);
    out.writeBoolean(transmitted);
    out.writeInt(transmitCount);
    out.writeInt(receiveCount);
    ObjectSerializer.write(out,sourceAddress);
    out.writeInt(destinations.size());
    for (int i = 0; i < destinations.size(); i++) {
      ObjectSerializer.write(out,destinations.elementAt(i));
    }
    ObjectSerializer.write(out,origin);
    ObjectSerializer.write(out,route);
    ObjectSerializer.write(out,messageId);
    ObjectSerializer.write(out,retryId);
    ObjectSerializer.write(out,reportMessageId);
    out.writeLong(atTime);
    out.writeLong(validTime);
    out.writeInt(receiveRetryCount);
    out.writeInt(expiredRetryCount);
    out.writeLong(createTime);
    header.writeExternal(out);
    addressInfo.writeExternal(out);
    serviceInfo.writeExternal(out);
    linkInfo.writeExternal(out);
    reportStatus.writeExternal(out);
    out.writeBoolean(body != null);
    if (body != null) {
      body.writeExternal(out);
    }
  }

  public void readExternal(ObjectInput in) throws IOException {
    id = (String)Deserializer.read(in);
    report = in.readBoolean();
    needReport = in.readBoolean();
    pending = in.readBoolean();
    deliverNeededReport = in.readBoolean();
    handled = in.readBoolean();
    cached = in.readBoolean();
    noResponse = in.readBoolean();
    transmitted = in.readBoolean();
    transmitCount = in.readInt();
    receiveCount = in.readInt();
    sourceAddress = (String)Deserializer.read(in);
    destinations.removeAllElements();
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      destinations.addElement(Deserializer.read(in));
    }
    origin = (String)Deserializer.read(in);
    route = (String)Deserializer.read(in);
    messageId = (String)Deserializer.read(in);
    retryId = (String)Deserializer.read(in);
    reportMessageId = (String)Deserializer.read(in);
    atTime = in.readLong();
    validTime = in.readLong();
    receiveRetryCount = in.readInt();
    expiredRetryCount = in.readInt();
    createTime = in.readLong();
    header.readExternal(in);
    addressInfo.readExternal(in);
    serviceInfo.readExternal(in);
    linkInfo.readExternal(in);
    reportStatus.readExternal(in);
    body = null;
    if (in.readBoolean()) {
      body = new MessageBuilder();
      body.readExternal(in);
    }
  }
}

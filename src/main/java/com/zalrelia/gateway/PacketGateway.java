/*
 * Abstract gateway that exchanges packets with a peer through a receiver, a transmitter and two
 * keyed packet caches, one for received and one for transmitted envelopes. The lifecycle hooks run
 * in order: prepare wires the four components to directories and config, prepared starts them,
 * preprocess checks the caches, postprocess restarts a stopped receiver or transmitter, and
 * preclosed shuts everything down. Incoming packets go through handleRequest and answers to sent
 * packets through handleResponse. Both pair a message with its status report in the received cache
 * under the peer's message id, guarded by one shared monitor. Subclasses supply the packet
 * conversions, and retryRequest puts a sent envelope back into the transmitted cache with a
 * growing delay.
 */
package com.zalrelia.gateway;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Timer;
import com.zalrelia.TimeUtil2;
import com.zalrelia.config.Config;
import com.zalrelia.router.RouteMap;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.core.PacketCache;
import com.zalrelia.core.Session;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.filter.map.ProhibitMap;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.PacketSession;
import com.zalrelia.session.SessionRoles;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Subclasses override getRequest, setResponse, getResponse and getMessage; the versions here only
 * log and return null or false, so handleRequest and handleResponse fail until those are
 * overridden.
 */
public abstract class PacketGateway extends ManagerGateway {

  // guards pairing of reports and transmitted messages in the received cache
  private Boolean lock = new Boolean(true);

  /**
   * Base retry delay in ms: the n-th retry waits n times this. The default is 60000, and prepare
   * replaces it with options\internal_retry seconds times 1000 when that is positive.
   */
  private long retryInterval = 60000L;

  /**
   * Set in prepare from whether the option node exists, and reported by putStatistics.
   */
  private boolean autoSelfControl;

  private boolean scheduleSupported;

  private boolean deliverNeededReport;

  private boolean retrieveStatusReport;

  /**
   * Stays null unless the config has a routeMap child; route then returns null.
   */
  private RouteMap routeMap;

  /**
   * Stays null unless the config has a prohibitMap child; isProhibited then returns false.
   */
  private ProhibitMap prohibitMap;

  /**
   * restartReceiver replaces this object, so a reference taken earlier from getReceiver may point
   * to a receiver that was shut down.
   */
  private PacketGatewayReceiver receiver;

  /**
   * restartTransmitter replaces this object in the same way as the receiver.
   */
  private GatewayTransmitter transmitter;

  /**
   * transmittedCache is keyed by the hex form of a packet's address id, or by "retry@" plus the
   * envelope id; receivedCache is keyed by the peer's message id that a message and its report
   * share.
   */
  private PacketCache receivedCache,transmittedCache;


  /**
   * Each component is named after the gateway with a suffix and owned by it; none is started here,
   * which prepared does.
   */
  public PacketGateway(String type,String name) {
    super(type,name);
    receiver = new PacketGatewayReceiver(name + ".receiver");
    receiver.setOwner(this);
    transmitter = new GatewayTransmitter(name + ".transmitter");
    transmitter.setOwner(this);
    receivedCache = new PacketCache(name + ".receivedCache");
    receivedCache.setOwner(this);
    transmittedCache = new PacketCache(name + ".transmittedCache");
    transmittedCache.setOwner(this);
  }

  /**
   * Calls the superclass first, then detaches each component by clearing its owner before dropping
   * the reference.
   */
  public void finalize() {
    super.finalize();
    lock = null;
    this.routeMap = null;
    this.prohibitMap = null;
    if (receiver != null) {
      receiver.setOwner((Session)null);
      receiver = null;
    }
    if (transmitter != null) {
      transmitter.setOwner((Session)null);
      transmitter = null;
    }
    if (receivedCache != null) {
      receivedCache.setOwner((Session)null);
      receivedCache = null;
    }
    if (transmittedCache != null) {
      transmittedCache.setOwner((Session)null);
      transmittedCache = null;
    }
  }

  public final boolean isAutoSelfControl() {
    return autoSelfControl;
  }

  public final boolean isScheduleSupported() {
    return scheduleSupported;
  }

  public final boolean isDeliverNeededReport() {
    return deliverNeededReport;
  }

  /**
   * Checks the sender, then every destination, then the origin, and returns true on the first one
   * found in the prohibit map; with no map loaded nothing is prohibited.
   */
  public final boolean isProhibited(Envelope envelope) {
    if (this.prohibitMap != null) {
      if (this.prohibitMap.contains(envelope.getSender())) {
        return true;
      }
      for (int i = 0; i < envelope.getItemCount(); i++) {
        if (this.prohibitMap.contains(envelope.getDestinationAt(i))) {
          return true;
        }
      }
      if (this.prohibitMap.contains(envelope.getOrigin())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns whatever the route map finds for the number and country, or null when no route map was
   * loaded.
   */
  public final String route(String msisdn,String country) {
    if (this.routeMap != null) {
      return this.routeMap.findDestination(msisdn,country);
    }
    return null;
  }

  public final PacketGatewayReceiver getReceiver() {
    return receiver;
  }

  public final GatewayTransmitter getTransmitter() {
    return transmitter;
  }

  public final PacketCache getReceivedCache() {
    return receivedCache;
  }

  public final PacketCache getTransmittedCache() {
    return transmittedCache;
  }

  /**
   * The Timer of interval ms decides when takeExpiredOutput hands the entry back out.
   */
  public final void storeTransmitted(String key,Envelope envelope,long interval) {
    transmittedCache.store(key,envelope,new Timer(interval));
  }

  private Envelope getTransmitted(String key) {
    return transmittedCache.get(key);
  }

  public final Envelope getTransmittedById(long id) {
    return transmittedCache.getById(id);
  }

  /**
   * Takes one transmitted entry that is due: a message whose response timed out, a retry or a
   * scheduled message whose delay has passed, or one older than timeout ms (negative: none by age).
   */
  public final Envelope takeExpiredOutput(long timeout) {
    return transmittedCache.takeExpired(timeout);
  }

  /**
   * No timer is stored, so per takeExpiredInput the entry leaves the cache only by age.
   */
  private void storeReceived(String key,Envelope envelope) {
    receivedCache.store(key,envelope,null);
  }

  /**
   * Used for reports and messages waiting for each other; the timer makes them come due through
   * takeExpiredInput.
   */
  private void storeReceivedWithTimeout(String key,Envelope envelope,long interval) {
    receivedCache.store(key,envelope,new Timer(interval));
  }

  private Envelope getReceived(String key) {
    return receivedCache.get(key);
  }

  public final Envelope getReceivedById(long id) {
    return receivedCache.getById(id);
  }

  /**
   * Takes one received entry that is due: a report or a message whose wait timed out, or one
   * kept without a timer that is older than timeout ms (negative: none by age).
   */
  public final Envelope takeExpiredInput(long timeout) {
    return receivedCache.takeExpired(timeout);
  }

  /**
   * Sends the response packet again as is, with no cache bookkeeping; a packet without an address
   * is logged and refused, and one with a negative id is refused without logging.
   */
  public final boolean retryResponse(Packet response) {
    Address address = null;
    if ((address = response.getAddress()) == null) {
      Logger.log("PacketGateway(" + getName() + ").retryResponse : fail to get address of response !",9007200328482816L);
      return false;
    }
    long id = address.getId();
    if (id < 0) {
      return false;
    }
    transmitter.transmitPacket(response);
    return true;
  }

  /**
   * Finds the sent envelope under the same hex key that handleResponse uses, resets its
   * transmitted and pending flags, bumps its retry count and stores it again under "retry@" plus
   * its id. It becomes due after count times retryInterval: with the default 60000, the first
   * retry waits 60000 ms and the third 180000 ms.
   */
  public final boolean retryRequest(Packet request) {
    Address address = null;
    if ((address = request.getAddress()) == null) {
      Logger.log("PacketGateway(" + getName() + ").retryRequest : fail to get address of request !",9007200328482816L);
      return false;
    }
    long id = address.getId();
    // A negative id marks an enquire packet, which has no envelope to resubmit.
    if (id < 0) {
      Logger.log("PacketGateway(" + getName() + ").retryRequest : enquire packet cannot be retry !",9007200328482816L);
      return false;
    }
    String key = Hex.toHex(id);
    Envelope envelope = getTransmitted(key);
    if (envelope == null) {
      Logger.log("PacketGateway(" + getName() + ").retryRequest : fail to get message(0x" + key + ") !",36028798092705792L);
      return false;
    }
    envelope.setTransmitted(false);
    // a retry is submitted again, not taken for a deliver (getRequest reads the pending flag)
    envelope.setPending(false);
    transmitter.interrupt();
    AddressInfo info = envelope.getAddressInfo();
    int count = info.getRetryCount() + 1;
    info.setRetryCount(count);
    storeTransmitted("retry@" + envelope.getId(),envelope,count * retryInterval);
    Logger.log("Message(" + envelope.getId() + ")@" + getName() + " : retry " + (count * retryInterval) + "ms later !",8589934592L);
    return true;
  }

  /**
   * Adds the sent counts of packet sessions that are active, not connected and of a writer type. A
   * transceiver session counts half: a transmitter at 4 and a transceiver at 6 give 4 + 3 = 7. A
   * single session reporting -1 makes the whole result -1.
   */
  public int countPendingRetries() {
    int count = 0;
    for (int i = 0; i < getSessionCount(); i++) {
      AuthenticatedSession session = getSession(i);
      if (session instanceof PacketSession && session.isActive() && !session.isConnected() && SessionRoles.isWriterType(session.getType())) {
        int sentCount = ((PacketSession)session).getSentCount();
        if (sentCount == -1) {
          return -1;
        }
        String type = session.getType();
        count += (type.endsWith("transceiver")) ? sentCount / 2 : sentCount;
      }
    }
    return count;
  }

  // running sequence of the messages this gateway makes
  private final com.zalrelia.SequenceGenerator sequencer = new com.zalrelia.SequenceGenerator();

  /**
   * Next running sequence (1 .. 0x7fffffff, then 1 again) for a message this gateway makes.
   */
  protected final int nextSequence() {
    return sequencer.get();
  }

  /**
   * Makes sure the packet has an Address, creating and attaching one when it has none, and stamps
   * it with this gateway's name; always returns true. The three methods below do the same for
   * submit, deliver and report packets.
   */
  protected boolean fillEnquireAddress(Packet enquire) {
    Address address = null;
    if ((address = enquire.getAddress()) == null) {
      address = new Address();
      enquire.setAddress(address);
    }
    address.setName(getName());
    return true;
  }

  protected boolean fillSubmitAddress(Packet submit) {
    Address address = null;
    if ((address = submit.getAddress()) == null) {
      address = new Address();
      submit.setAddress(address);
    }
    address.setName(getName());
    return true;
  }

  protected boolean fillDeliverAddress(Packet deliver) {
    Address address = null;
    if ((address = deliver.getAddress()) == null) {
      address = new Address();
      deliver.setAddress(address);
    }
    address.setName(getName());
    return true;
  }

  protected boolean fillReportAddress(Packet report) {
    Address address = null;
    if ((address = report.getAddress()) == null) {
      address = new Address();
      report.setAddress(address);
    }
    address.setName(getName());
    return true;
  }

  /**
   * A missing routeMap child is not an error and leaves no map. Every route must have a non-empty
   * value naming an assistant that config.find("assistant","authenticate",dest) locates. The first
   * bad route returns false before any map is built, so the RouteMap is created only after all
   * routes pass.
   */
  private boolean loadRouteMap(Config config) {
    Config root = null;
    if ((root = config.getChild("routeMap")) == null) {
      return true;
    }
    Enumeration routeIt = root.getChildren("route");
    while (routeIt.hasMoreElements()) {
      Config route = (Config)routeIt.nextElement();
      String dest = null;
      if ((dest = route.getValue()) == null || dest.length() <= 0) {
        Logger.log("PacketGateway(" + getName() + ").loadRouteMap : route destination is NULL !",36028798092705792L);
        return false;
      }
      Config assistant = config.find("assistant","authenticate",dest);
      if (assistant == null) {
        Logger.log("PacketGateway(" + getName() + ").loadRouteMap : invalid route destination(" + dest + ") !",36028798092705792L);
        return false;
      }
    }
    routeMap = new RouteMap();
    routeMap.loadRoutes(root);
    Logger.log("PacketGateway(" + getName() + ").loadRouteMap : route map was loaded !",4503600701112320L);
    return true;
  }

  /**
   * Creates the receive and transmit directories under workingDir. The receiver shares the receive
   * directory with the received cache, and the transmitter shares the transmit directory with the
   * transmitted cache.
   */
  protected boolean prepare(Config config,File workingDir) {
    File receivedDir = new File(workingDir,"receive");
    if (!receivedDir.exists() && !receivedDir.mkdir()) {
      Logger.log("PacketGateway(" + getName() + ").prepare : fail to create receive directory !",36028798092705792L);
      return false;
    }
    receiver.setDirectory(receivedDir);
    Config receiverConfig = null;
    // A missing receive section is added to the caller's config with default queue settings, so
    // the config object is changed by this call; the index and transmit sections below get the
    // same treatment.
    if ((receiverConfig = config.getChild("receive")) == null) {
      receiverConfig = new Config("receive");
      receiverConfig.setAttribute("type","queue.direct.priority");
      receiverConfig.setAttribute("cache","8");
      receiverConfig.setAttribute("size","8192");
      config.addChild(receiverConfig);
    }
    receiver.setConfig(receiverConfig);
    receivedCache.setDirectory(receivedDir);
    Config cacheConfig = null;
    if ((cacheConfig = receiverConfig.getChild("index")) == null) {
      cacheConfig = new Config("index");
      cacheConfig.setAttribute("type","index.mixed");
      cacheConfig.setAttribute("cache","8");
      cacheConfig.setAttribute("size","8192");
      receiverConfig.addChild(cacheConfig);
    }
    receivedCache.setConfig(cacheConfig);

    File transmitDir = new File(workingDir,"transmit");
    if (!transmitDir.exists() && !transmitDir.mkdir()) {
      Logger.log("PacketGateway(" + getName() + ").prepare : fail to create transmit directory !",36028798092705792L);
      return false;
    }
    transmitter.setDirectory(transmitDir);
    Config transmitterConfig = null;
    if ((transmitterConfig = config.getChild("transmit")) == null) {
      transmitterConfig = new Config("transmit");
      transmitterConfig.setAttribute("type","queue.direct.priority");
      transmitterConfig.setAttribute("cache","8");
      transmitterConfig.setAttribute("size","8192");
      config.addChild(transmitterConfig);
    }
    transmitter.setConfig(transmitterConfig);
    transmittedCache.setDirectory(transmitDir);
    if ((cacheConfig = transmitterConfig.getChild("index")) == null) {
      cacheConfig = new Config("index");
      cacheConfig.setAttribute("type","index.mixed");
      cacheConfig.setAttribute("cache","8");
      cacheConfig.setAttribute("size","8192");
      transmitterConfig.addChild(cacheConfig);
    }
    transmittedCache.setConfig(cacheConfig);
    // A bad route map stops preparation, while a missing prohibit map simply leaves prohibitMap
    // null.
    if (!loadRouteMap(config)) {
      Logger.log("PacketGateway(" + getName() + ").prepare : fail to load route map !",36028798092705792L);
      return false;
    }
    Config prohibitConfig = null;
    if ((prohibitConfig = config.getChild("prohibitMap")) != null) {
      this.prohibitMap = new ProhibitMap();
      this.prohibitMap.load(prohibitConfig);
      Logger.log("PacketGateway(" + getName() + ").prepare : prohibit map was loaded !",4503600701112320L);
    }
    int retry = -1;
    // The option is in seconds: 30 gives 30000 ms. Zero, a negative value or a missing option
    // keeps the current interval.
    if ((retry = config.getInt("\\options\\internal_retry",-1)) > 0) {
      retryInterval = (retry * 1000L);
    }
    // Only the presence of each node counts, so a node whose value reads false still turns the
    // flag on.
    autoSelfControl = (config.findNode("\\options\\auto_self_control") != null);
    scheduleSupported = (config.findNode("\\options\\schedule_supported") != null);
    deliverNeededReport = (config.findNode("\\options\\deliver_needed_report") != null);
    retrieveStatusReport = (config.findNode("\\options\\retrieve_status_report") != null);
    // Superclass preparation runs last, after all of this gateway's components are configured.
    return super.prepare(config,workingDir);
  }

  /**
   * Starts both caches before the receiver and the transmitter, and returns false at the first one
   * that fails, before the superclass hook runs.
   */
  protected boolean prepared() {
    if (!receivedCache.startup()) {
      Logger.log("PacketGateway(" + getName() + ").prepared : fail to startup received cache !",36028798092705792L);
      return false;
    }
    if (!transmittedCache.startup()) {
      Logger.log("PacketGateway(" + getName() + ").prepared : fail to startup transmitted cache !",36028798092705792L);
      return false;
    }
    if (!receiver.startup()) {
      Logger.log("PacketGateway(" + getName() + ").prepared : fail to startup receiver !",36028798092705792L);
      return false;
    }
    if (!transmitter.startup()) {
      Logger.log("PacketGateway(" + getName() + ").prepared : fail to startup transmitter !",36028798092705792L);
      return false;
    }
    return super.prepared();
  }

  /**
   * A stopped cache is treated as fatal here, whereas postprocess restarts a stopped receiver or
   * transmitter.
   */
  protected boolean preprocess() {
    if (!receivedCache.isRunning()) {
      Logger.log("PacketGateway(" + getName() + ").preprocess : received cache stopped unexpectedly !",36028798092705792L);
      return false;
    }
    if (!transmittedCache.isRunning()) {
      Logger.log("PacketGateway(" + getName() + ").preprocess : transmitted cache stopped unexpectedly !",36028798092705792L);
      return false;
    }
    return super.preprocess();
  }

  /**
   * Builds a fresh receiver that keeps the old one's config and directory, then starts it; the
   * field points to the new object even when its startup fails.
   */
  private boolean restartReceiver() {
    Logger.log("ManagerGateway(" + getName() + ").restartReceiver : beging to restart receiver !",9007200328482816L);
    receiver.shutdown();
    Logger.log("ManagerGateway(" + getName() + ").restartReceiver : receiver was shutdown !",18014399583223808L);
    Config receiverConfig = receiver.getConfig();
    File receivedDir = receiver.getDirectory();
    receiver = new PacketGatewayReceiver(getName() + ".receiver");
    receiver.setOwner(this);
    receiver.setConfig(receiverConfig);
    receiver.setDirectory(receivedDir);
    if (!receiver.startup()) {
      Logger.log("ManagerGateway(" + getName() + ").restartReceiver : fail to startup receiver !",36028798092705792L);
      return false;
    }
    Logger.log("ManagerGateway(" + getName() + ").restartReceiver : receiver startup !",4503600701112320L);
    return true;
  }

  /**
   * Same pattern as restartReceiver, applied to the transmitter.
   */
  private boolean restartTransmitter() {
    Logger.log("ManagerGateway(" + getName() + ").restartTransmitter : beging to restart transmitter !",9007200328482816L);
    transmitter.shutdown();
    Logger.log("ManagerGateway(" + getName() + ").restartTransmitter : transmitter was shutdown !",18014399583223808L);
    Config transmitterConfig = transmitter.getConfig();
    File transmitDir = transmitter.getDirectory();
    transmitter = new GatewayTransmitter(getName() + ".transmitter");
    transmitter.setOwner(this);
    transmitter.setConfig(transmitterConfig);
    transmitter.setDirectory(transmitDir);
    if (!transmitter.startup()) {
      Logger.log("ManagerGateway(" + getName() + ").restartTransmitter : fail to startup transmitter !",36028798092705792L);
      return false;
    }
    Logger.log("ManagerGateway(" + getName() + ").restartTransmitter : transmitter startup !",4503600701112320L);
    return true;
  }

  /**
   * Restarts only the components that are no longer running; a failed restart returns false and
   * skips the superclass hook.
   */
  protected final boolean postprocess() {
    if (!receiver.isRunning()) {
      if (!restartReceiver()) {
        Logger.log("PacketGateway(" + getName() + ").postprocess : fail to restart receiver !",36028798092705792L);
        return false;
      }
    }
    if (!transmitter.isRunning()) {
      if (!restartTransmitter()) {
        Logger.log("PacketGateway(" + getName() + ").postprocess : fail to restart transmitter !",36028798092705792L);
        return false;
      }
    }
    return super.postprocess();
  }

  /**
   * The superclass closes first, then each component is shut down if it is still set.
   */
  protected void preclosed() {
    super.preclosed();
    if (receiver != null) {
      receiver.shutdown();
      Logger.log("PacketGateway(" + getName() + ").preclosed : receiver was shutodwn !",4503600701112320L);
    }
    if (transmitter != null) {
      transmitter.shutdown();
      Logger.log("PacketGateway(" + getName() + ").preclosed : transmitter was shutodwn !",4503600701112320L);
    }
    if (receivedCache != null) {
      receivedCache.shutdown();
      Logger.log("PacketGateway(" + getName() + ").preclosed : received cache was shutodwn !",4503600701112320L);
    }
    if (transmittedCache != null) {
      transmittedCache.shutdown();
      Logger.log("PacketGateway(" + getName() + ").preclosed : transmitted cache was shutodwn !",4503600701112320L);
    }
  }

  /**
   * Per retryRequest, an override reads the envelope's pending flag to tell a retry from a
   * deliver.
   */
  protected Packet getRequest(Envelope envelope) {
    Logger.log("PacketGateway(" + getName() + ").getRequest : function not supported !",36028798092705792L);
    return null;
  }

  /**
   * The type is written into the envelope's AddressInfo before dispatch, even for an unsupported
   * type; only type 1 reaches getRequest.
   */
  protected final Packet getRequestByType(int type,Envelope envelope) {
    envelope.getAddressInfo().setType(type);
    switch (type) {
      case 1:
        return getRequest(envelope);
    }
    Logger.log("PacketGateway(" + getName() + ").getRequest : request type(" + type + ") not supported !",36028798092705792L);
    return null;
  }

  protected boolean setResponse(Envelope envelope,Packet response) {
    Logger.log("PacketGateway(" + getName() + ").setResponse : function not supported !",36028798092705792L);
    return false;
  }

  protected Packet getResponse(Packet request) {
    Logger.log("PacketGateway(" + getName() + ").getResponse : function not supported !",36028798092705792L);
    return null;
  }

  protected Envelope getMessage(Packet request) {
    Logger.log("PacketGateway(" + getName() + ").getMessage : function not supported !",36028798092705792L);
    return null;
  }

  /**
   * The subclass turns the packet into an envelope. A non-zero header status queues it to the
   * receiver with code 5 for a report or 4 otherwise, and still returns true. A normal message is
   * queued with code 0, or 4 when prohibited. A report goes on to be paired with its message.
   */
  protected final boolean handleRequest(Packet request) {
    Envelope message = getMessage(request);
    if (message == null) {
      Logger.log("PacketGateway(" + getName() + ").setRequest : fail to get message from packet(" + Hex.toHex(request.commandId) + ") !",36028798092705792L);
      return false;
    }
    PacketHeader header = message.getHeader();
    if (header.getStatus() != 0) {
      receiver.enqueueMessage(message,message.isReport() ? 5 : 4);
      Logger.log("PacketGateway(" + getName() + ").setRequest : packet(0x" + Hex.toHex(request.commandId) + ") error(" + request.status + ") !",9007200328482816L);
      return true;
    }
    if (!message.isReport()) {
      boolean prohibited = isProhibited(message);
      if (prohibited) {
        Logger.log("Message(" + message.getId() + ")@" + getName() + " : message(0x" + Hex.toHex(request.commandId) + ") was prohibited !",8589934592L);
      }
      receiver.enqueueMessage(message,prohibited ? 4 : 0);
      Logger.log("Message(" + message.getId() + ")@" + getName() + " : normal message(0x" + Hex.toHex(request.commandId) + ") received !",8589934592L);
      return true;
    }
    // The report names the peer's id of the message it reports (AddressInfo, as the converters fill it).
    String transmitId = message.getAddressInfo().getMessageId();
    // The lookup and the store happen under one lock, as in handleResponse, so a report and its
    // message arriving together cannot both be cached without either finding the other.
    if (transmitId != null && transmitId.length() > 0) {
      Envelope transmitRecord = null;
      synchronized (lock) {
        transmitRecord = getReceived(transmitId);
        if (transmitRecord == null) {
          message.setCached(true);
          // No message is waiting yet, so the report is kept for 60 * 60 * 1000 = 3600000 ms, an
          // hour, for handleResponse to find.
          storeReceivedWithTimeout(transmitId,message,60L * 60L * 1000L);
          Logger.log("Message(" + message.getId() + ")@" + getName() + " : report(" + transmitId + ") cached !",8589934592L);
          return true;
        }
      }
      receiver.recordSuccess();
      // The entry under this id is itself a report, so this is a second report; it is refused and
      // the first one stays cached.
      if (transmitRecord.isReport()) {
        Logger.log("Message(" + message.getId() + ")@" + getName() + " : duplicated report !",8589934592L);
        return false;
      }
      // When the record still does not count as received after marking, a copy is kept under the
      // same id without a timer. A failure to copy is only logged, and the merge goes on.
      transmitRecord.markReceived();
      if (!transmitRecord.isReceived()) {
        try {
          storeReceived(transmitId,transmitRecord.getCopy());
          Logger.log("SimpleMessage(" + transmitRecord.getId() + ")@" + getName() + " : message(" + transmitId + ") was kept !",8589934592L);
        }
        catch(Exception e) {
          Logger.log("PacketGateway(" + getName() + ").setRequest : " + e.getMessage(),36028798092705792L);
          Logger.log("Message(" + transmitRecord.getId() + ")@" + getName() + " : fail to keep reporting !",8589934592L);
        }
      }
      transmitRecord.setHandled(true);
      String transmitSender = null;
      // The report's sender is taken only when the waiting record has none.
      if ((transmitSender = transmitRecord.getSender()) == null || transmitSender.length() <= 0) {
        if ((transmitSender = message.getSender()) != null && transmitSender.length() > 0) {
          transmitRecord.setSenderId(message.getSenderId());
        }
      }
      // The report's items replace the record's items only when the report carries any.
      if (message.getItemCount() > 0) {
        transmitRecord.clearItems();
        for (int i = 0; i < message.getItemCount(); i++) {
          transmitRecord.addChunk(message.getChunk(i));
        }
      }
      // A zero deadline in the report leaves the record's deadline as it was; the state is always
      // copied, and a zero sent time falls back to now.
      long timeData = 0L;
      if ((timeData = message.getDeadline()) != 0L) {
        transmitRecord.setDeadline(timeData);
      }
      transmitRecord.setState(message.getState());
      if ((timeData = message.getSentTime()) == 0L) {
        timeData = System.currentTimeMillis();
      }
      transmitRecord.setSentTime(timeData);
      // The merged record, not the report, is queued to the receiver with code 1.
      receiver.enqueueMessage(transmitRecord,1);
      Logger.log("Message(" + transmitRecord.getId() + ")@" + getName() + " : reported(R," + transmitId + "," + transmitRecord.getTransmitNo() + ") !",8589934592L);
      return true;
    }
    // A report without the peer's message id cannot be paired and is refused.
    Logger.log("Message(" + message.getId() + ")@" + getName() + " : fail to get transmit id !",8589934592L);
    return false;
  }

  /**
   * Finds the sent envelope by the hex form of the response's address id and lets the subclass
   * apply the response. It then branches: a failure is queued to the transmitter with code 5 or 4
   * and counted as a failure. A sent report or a message needing no report is marked transmitted,
   * and any other message is reported or paired with its report.
   */
  protected final boolean handleResponse(Packet response) {
    Address address = null;
    if ((address = response.getAddress()) == null) {
      Logger.log("PacketGateway(" + getName() + ").setResponse : fail to get address of packet !",36028798092705792L);
      return false;
    }
    String transmitId = Hex.toHex(address.getId());
    Envelope transmitRecord = null;
    if ((transmitRecord = getTransmitted(transmitId)) == null) {
      Logger.log("PacketGateway(" + getName() + ").setResponse : fail to get transmitted message(" + transmitId + ") !",36028798092705792L);
      return false;
    }
    if (!setResponse(transmitRecord,response)) {
      Logger.log("PacketGateway(" + getName() + ").setResponse : fail to set response(0x" + Hex.toHex(response.commandId) + ") !",36028798092705792L);
      return false;
    }
    if (transmitRecord.getFailureCode() != 0) {
      transmitter.enqueueMessage(transmitRecord,transmitRecord.isReport() ? 5 : 4);
      Logger.log("Message(" + transmitRecord.getId() + ")@" + getName() + " : " + (transmitRecord.isReport() ? "report" : "message") + " failed(" + transmitRecord.getFailureCode() + ") !",8589934592L);
      transmitter.recordFailure();
      return true;
    }
    transmitter.recordSuccess();
    if (transmitRecord.isReport()) {
      transmitRecord.markTransmitted();
      Logger.log("Message(" + transmitRecord.getId() + ")@" + getName() + " : report(" + transmitRecord.getReportMessageId() + ") transmitted !",8589934592L);
      return true;
    }
    if (!transmitRecord.isNeedReport()) {
      transmitRecord.markTransmitted();
      Logger.log("Message(" + transmitRecord.getId() + ")@" + getName() + " : message(" + transmitRecord.getAddressInfo().getMessageId() + "|NR) " + (transmitRecord.getFailureCode() != 0 ? "rejected !" : "transmitted !"),8589934592L);
      return true;
    }
    // Here a report is made locally from the record itself, with status DELIVRD and the current
    // time, and queued to the transmitter with code 1 without waiting for the peer.
    if (!transmitRecord.isDelivered()) {
      transmitRecord.setHandled(true);
      transmitRecord.setStatus("DELIVRD");
      transmitRecord.setSentTime(System.currentTimeMillis());
      transmitter.enqueueMessage(transmitRecord,1);
      Logger.log("Message(" + transmitRecord.getId() + ")@" + getName() + " : reported(NM," + transmitRecord.getAddressInfo().getMessageId() + "," + transmitRecord.getTransmitNo() + ") !",8589934592L);
      return true;
    }
    // A message that needs a report waits in the received cache under its message id until the
    // report arrives. If the report is already there, it is merged now.
    // The peer's id from the response (AddressInfo), which its report will name.
    String waitId = transmitRecord.getAddressInfo().getMessageId();
    if (waitId != null && waitId.length() > 0) {
      Envelope waitRecord = null;
      synchronized (lock) {
        waitRecord = getReceived(waitId);
        if (waitRecord == null) {
          // The wait uses the receiver's expiration rather than the fixed hour used for an early
          // report.
          storeReceivedWithTimeout(waitId,transmitRecord,receiver.getExpiration());
          Logger.log("Message(" + transmitRecord.getId() + ")@" + getName() + " : message(" + waitId + ") waiting !",8589934592L);
          receiver.recordWaiting();
          return true;
        }
      }
      // The entry under this id is a message rather than a report, so the same message id arrived
      // twice and the second is refused.
      if (!waitRecord.isReport()) {
        Logger.log("Message(" + transmitRecord.getId() + ")@" + getName() + " : duplicated message !",8589934592L);
        return false;
      }
      // From here the merge mirrors handleRequest with the roles swapped: the waiting report
      // supplies the sender, items, deadline, state and sent time.
      transmitRecord.markReceived();
      if (!transmitRecord.isReceived()) {
        try {
          storeReceived(waitId,transmitRecord.getCopy());
          Logger.log("SimpleMessage(" + transmitRecord.getId() + ")@" + getName() + " : message(" + waitId + ") was kept !",8589934592L);
        }
        catch(Exception e) {
          Logger.log("PacketGateway(" + getName() + ").setResponse : " + e.getMessage(),36028798092705792L);
          Logger.log("Message(" + transmitRecord.getId() + ")@" + getName() + " : fail to keep reporting !",8589934592L);
        }
      }
      transmitRecord.setHandled(true);
      String sender = null;
      if ((sender = transmitRecord.getSender()) == null || sender.length() <= 0) {
        if ((sender = waitRecord.getSender()) != null && sender.length() > 0) {
          transmitRecord.setSenderId(waitRecord.getSenderId());
        }
      }
      if (waitRecord.getItemCount() > 0) {
        transmitRecord.clearItems();
        for (int i = 0; i < waitRecord.getItemCount(); i++) {
          transmitRecord.addChunk(waitRecord.getChunk(i));
        }
      }
      long arg = 0L;
      if ((arg = waitRecord.getDeadline()) != 0L) {
        transmitRecord.setDeadline(arg);
      }
      transmitRecord.setState(waitRecord.getState());
      if ((arg = waitRecord.getSentTime()) == 0L) {
        arg = System.currentTimeMillis();
      }
      transmitRecord.setSentTime(arg);
      // Unlike in handleRequest, the merged record goes to the transmitter's queue, with code 1.
      transmitter.enqueueMessage(transmitRecord,1);
      Logger.log("Message(" + transmitRecord.getId() + ")@" + getName() + " : reported(T," + waitId + "," + transmitRecord.getTransmitNo() + ") !",8589934592L);
      return true;
    }
    // A response that carried no peer message id leaves nothing to pair a report with.
    Logger.log("Message(" + transmitRecord.getId() + ")@" + getName() + " : fail to get transmit id !",8589934592L);
    return false;
  }

  /**
   * Adds the four option flags as "true" or "false" strings after the superclass entries.
   */
  public final void putStatistics(Properties statistics) {
    super.putStatistics(statistics);
    statistics.put("auto self control",autoSelfControl ? "true" : "false");
    statistics.put("schedule supported",scheduleSupported ? "true" : "false");
    statistics.put("deliver needed report",deliverNeededReport ? "true" : "false");
    statistics.put("retrieve status report",retrieveStatusReport ? "true" : "false");
  }

  /**
   * Prints a timestamped header and the gateway state, then the transmitter, receiver, transmitted
   * index and received index, each followed by a separator. Components that are null are skipped,
   * and assistants and sessions come last.
   */
  public final void dump(PrintWriter writer) {
    writer.println("Status of gateway (name=\"" + getName() + "\") at " + TimeUtil2.format(System.currentTimeMillis()));
    writer.println("-------------------------------------------------------------------------------");
    dumpState(writer);
    if (transmitter != null) {
      transmitter.print(writer);
      writer.println();
      writer.println("-------------------------------------------------------------------------------");
    }
    if (receiver != null) {
      receiver.print(writer);
      writer.println();
      writer.println("-------------------------------------------------------------------------------");
    }
    if (transmittedCache != null) {
      transmittedCache.dump("tIndex",writer);
      writer.println();
      writer.println("-------------------------------------------------------------------------------");
    }
    if (receivedCache != null) {
      receivedCache.dump("rIndex",writer);
      writer.println();
      writer.println("-------------------------------------------------------------------------------");
    }
    dumpAssistantsAndSessions(writer);
    dumpSessions(writer);
  }
}

/*
 * Maps CMPP 3.0 packets to and from the gateway's Envelope model on top of CmppGateway.
 * buildSubmit and buildDeliver turn outgoing envelopes into Cmpp3Submit and Deliver3 packets,
 * getMessage turns incoming submits and delivers back into envelopes, and getResponse builds the
 * matching connect, submit or deliver reply. A single flag, set in prepare and false until then,
 * decides whether registeredDelivery keeps its high bits; when it is off, all four conversion
 * paths mask the field to its low four bits. Terminal-type bytes travel through the envelope's
 * MessageSender under keys prefixed "CMPP.".
 */
package com.zalrelia.gateway4;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.h.convert.CmppConverter;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.packet.Packet;
import com.zalrelia.cmpp.CMPPSubmitResponse;
import com.zalrelia.cmpp.CmppConnectResponse;
import com.zalrelia.cmpp.CmppDeliver;
import com.zalrelia.cmpp.CmppMessage;
import com.zalrelia.cmpp.CmppPacket;
import com.zalrelia.cmpp.Cmpp3Submit;
import com.zalrelia.cmpp.Cmpp3SubmitResponse;
import com.zalrelia.cmpp.Deliver3;
import com.zalrelia.cmpp.DeliverReport;
import com.zalrelia.cmpp.DeliverResponse;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.SessionRoles;
import com.zalrelia.session.impl.CMPP3Session;

import java.io.File;

/**
 * CMPP协议3.0网关实现。
 *
 */
public class Cmpp3Gateway extends CmppGateway {

  /**
   * True when the config holds any value at \options\extend_registered_delivery. When it is false,
   * 0x21 is trimmed to 0x01 on every conversion.
   */
  private boolean extendRegisteredDelivery;

  /**
   * 创建接口的实例。
   * @param prefix 参数。
   */
  public Cmpp3Gateway(String prefix) {
    // The public form fixes the gateway name; subclasses use the protected constructor to pass in
    // their own.
    this("gateway.cmpp3", prefix);
  }

  /**
   * 创建接口的实例。
   * @param name 名称。
   * @param prefix 参数。
   */
  protected Cmpp3Gateway(String name, String prefix) {
    super(name, prefix);
  }

  /**
   * 处理认证，返回会话实例。
   * @param id 会话ID。
   * @param roles 连接角色（发送者，接收者或者收发者）。
   * @return 会话。
   */
  public AuthenticatedSession createSession(int id, String roles) {
    String name = getName() + ".session[" + Hex.toHex(id) + "]";
    // Every role gets a CMPP3Session: the 2.0 session of CmppGateway would frame 2.0 packets,
    // which this gateway's 3.0 getMessage cannot take. Other types fall through to CmppGateway.
    if (SessionRoles.hasRole(roles)) {
      CMPP3Session session = new CMPP3Session(roles, name);
      session.setId(id);
      String mask = Hex.toHex(id);
      // The session's work directory is a subdirectory of the gateway home, named by the session
      // id in hex.
      File workPath = new File(getHome(), mask);
      session.setHome(workPath);
      return session;
    } else return super.createSession(id, roles);
  }

  /**
   * 初始化网关配置信息。
   * @param conf 配置文件对象。
   * @param workPath 工作目录。
   * @return 如果成功，返回true，否则返回false。
   */
  protected final boolean prepare(final Config conf, File workPath) {
    // Only presence matters, so the key turns the extension on whatever value it holds.
    extendRegisteredDelivery = conf.get("\\options\\extend_registered_delivery") != null;
    return super.prepare(conf, workPath);
  }

  /**
   * 构建CMPP协议的短消息的对象
   * @param env 消息封装的对象。
   * @return 实现CMPP协议的短消息的对象，如果构建失败，返回null。
   */
  protected final CmppMessage buildSubmit(Envelope env) {
    Cmpp3Submit submit = new Cmpp3Submit();
    submit.linkId = env.getLinkInfo().getLinkId();
    // CMPP短消息扩展
    MessageBuilder slot = env.getSlot();
    if (slot != null) {
      MessageSender sender = (MessageSender) slot.getSender(false);
      // The terminal type is copied only when the sender carries the "CMPP" marker that getMessage
      // sets. A missing key gives 0.
      if (sender != null && sender.has("CMPP", false)) {
        submit.destTerminalType = sender.getByte("CMPP.dest_terminal_type", (byte)0x0);
      }
    }
    // If the converter fails, the partly filled packet is dropped and null is returned, so no
    // masking happens.
    if (!CmppConverter.fillSubmitRequest(env, submit)) return null;
    if (!extendRegisteredDelivery) {
      // Masking runs after the converter, so whatever registeredDelivery it wrote gets trimmed.
      submit.registeredDelivery &= 0x0000000F;
    }
    return submit;
  }

  /**
   * 构建CMPP协议的Deliver对象。
   * @param env 消息封装的对象。
   * @return Deliver对象，如果构建失败，返回null。
   */
  protected final CmppDeliver buildDeliver(Envelope env) {
    Deliver3 deliver = new Deliver3();
    deliver.linkId = env.getLinkInfo().getLinkId();
    MessageBuilder slot = env.getSlot();
    if (slot != null) {
      MessageSender sender = (MessageSender) slot.getSender(false);
      // Mirrors buildSubmit on the source side. A missing "CMPP.src_terminal_type" key yields 0,
      // which matches getMessage leaving the key out when the byte is 0.
      if (sender != null && sender.has("CMPP", false)) {
        deliver.terminalType = sender.getByte("CMPP.src_terminal_type", (byte)0x0);
      }
    }
    if (!CmppConverter.fillDeliverRequest(env, deliver)) return null;
    if (!extendRegisteredDelivery) {
      deliver.registeredDelivery &= 0x0000000F;
    }
    return deliver;
  }

  /**
   * 转换CMPP协议的Submit请求或Deliver请求为抽象的消息对象。
   * @param packet 网络报文对象。
   * @return 抽象的消息对象，转换失败时，返回null。
   */
  protected final Envelope getMessage(Packet packet) {
    CmppPacket cmpp = (CmppPacket) packet;
    // Command 4 is read as a 3.0 submit and 5 as a deliver. The casts require the incoming packets
    // for those ids to be Cmpp3Submit and Deliver3 objects.
    if (cmpp.commandId == 4) {
      Cmpp3Submit submit = (Cmpp3Submit) packet;
      Envelope env = new Envelope();
      env.setSlot(new MessageBuilder());
      // 设置消息的提交结果。
      env.setStatus(submit.status);
      // The packet itself is trimmed before conversion, so fillSubmitMessage reads the masked
      // registeredDelivery.
      if (!extendRegisteredDelivery) {
      submit.registeredDelivery &= 0x0000000F;
      }
      env.setOrigin(getName());
      PacketHeader header = env.getHeader();
      // Writes a fresh id into the shared sequence field, which getResponse reads as the msgId of
      // a submit reply.
      sequence = sequencer.nextId();
      header.setMessageId(Hex.toHex(sequence));
      // The id the SUBMIT_RESP gives back is also the message's own id here; a report names it.
      env.setMessageId(header.getMessageId());
      LinkInfo info = env.getLinkInfo();
      info.setLinkId(submit.linkId);
      // CMPP短消息扩展
      MessageBuilder slot = env.getSlot();
      if (slot != null) {
        MessageSender sender = (MessageSender) slot.getSender(true);
        if (sender != null) {
          sender.put("CMPP", true);
          // Marks the sender as CMPP and always records the destination terminal type, zero
          // included.
          sender.put("CMPP.dest_terminal_type", submit.destTerminalType);
        }
      }
      // A submit the converter rejects yields null.
      if (CmppConverter.fillSubmitMessage(env, submit)) {
        return env;
      } else return null;
    } else if (cmpp.commandId == 5) {
      Deliver3 deliver = (Deliver3) packet;
      Envelope env = new Envelope();
      env.setSlot(new MessageBuilder());
      // 设置消息的提交结果。
      env.setStatus(deliver.status);
      if (!extendRegisteredDelivery) {
        deliver.registeredDelivery &= 0x0000000F;
      }
      env.setOrigin(getName());
      LinkInfo info = env.getLinkInfo();
      info.setLinkId(deliver.linkId);
      // CMPP短消息扩展
      MessageBuilder slot = env.getSlot();
      if (slot != null) {
        MessageSender sender = (MessageSender) slot.getSender(true);
        if (sender != null) {
          sender.put("CMPP", true);
          byte terminalType = deliver.terminalType;
          // A zero source terminal type is not recorded, and buildDeliver then falls back to 0 for
          // the missing key.
          if (terminalType != 0x00) sender.put("CMPP.src_terminal_type", terminalType);
        }
      }
      if (CmppConverter.fillDeliverMessage(env, deliver)) {
        return env;
      } else return null;
    } else {
      // Any command other than 4 or 5 is logged and yields null.
      Logger.log("CMPP3Gateway(" + getName() + ").getMessage : "
          + "fail to get message from packet !",
          36028798092705792L);
    }
    return null;
  }

  /**
   * 根据协议请求消息包，构建应答包。
   * @param packet 请求包。
   * @return 应答包。
   */
  protected final Packet getResponse(Packet packet) {
    // Connect, submit and deliver get their reply here. Other commands go to CmppGateway and skip
    // the index and address copy below.
    CmppPacket request = (CmppPacket) packet;
    CmppPacket response = null;
    switch(request.commandId) {
      case 1:
        response = new CmppConnectResponse(request.sequence);
        break;
      case 4:
        response = new Cmpp3SubmitResponse(request.sequence);
        // A request that already carries a non-zero status is answered with that status and is not
        // handled. In that case msgId is left unset. Otherwise handleRequest decides: true gives
        // result 0 and false gives 9, and msgId is taken from the sequence field.
        if (request.status == 0) {
          ((CMPPSubmitResponse)response).result = handleRequest(request) ? 0x00000000 : 9;
          ((CMPPSubmitResponse)response).msgId = sequence;
        } else {
          ((CMPPSubmitResponse)response).result = request.status;
        }
        break;
      case 5:
        response = new DeliverReport(request.sequence);
        // Uses the same status rule as a submit, but the reply's msgId is the deliver's own msgId
        // in both cases.
        if (request.status == 0) {
          ((DeliverResponse)response).result = handleRequest(request) ? 0x00000000 : 9;
        } else {
          ((DeliverResponse)response).result = request.status;
        }
        ((DeliverResponse)response).msgId = ((CmppDeliver) request).msgId;
        break;
      default:
        return super.getResponse(packet);
    }
    // Every reply built in this method carries the request's queue index and address.
    response.index = request.index;
    response.setAddress(request.getAddress());
    return response;
  }

}

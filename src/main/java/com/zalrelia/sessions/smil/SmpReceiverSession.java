package com.zalrelia.sessions.smil;

import com.zalrelia.Logger;
import com.zalrelia.core.auth.ProfileImpl;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.ssmp.session.SsmpSession;
import com.zalrelia.io.adapter.ConnectionAdapter;
import com.zalrelia.db.statement.jsm.JssmpConnection;
import com.zalrelia.db.statement.jsm.SubmitTableBase;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.ssmp.DeliverPacket;
import com.zalrelia.packet.ssmp.PacketTypes;
import com.zalrelia.packet.ssmp.SubmitPacket;

/**
 * <strong>JSSMP</strong>会话实现类。
 * <br>
 * 可派生本类实现具体<code>SMIL</code>表的会话逻辑。
 */
public class SmpReceiverSession extends SmilTableSession {

    /** 机构接入码。 */
    private String serviceCode;
    /** 企业代码。 */
    private String enterpriseCode;
    /** 前导。 */
    private String prefix;

    /**
     * 构造方法。
     *
     * @param name session-id。
     * @param type session-type。
     */
    public SmpReceiverSession(final String name, final String type) {
        // With no connection supplied, the session wraps a new JssmpConnection of its own.
        super(name, type, new ConnectionAdapter(new JssmpConnection()));
    }

    /**
     * 构造方法。
     *
     * @param name session-id。
     * @param type session-type。
     * @param c JssmpConnection实例。
     */
    public SmpReceiverSession(final String name, final String type, final JssmpConnection c) {
        super(name, type, new ConnectionAdapter(c));
    }

    /**
     * 析构方法。
     */
    public void finalize() {
        // The parent is finalized first, and then the three profile fields are cleared.
        super.finalize();
        serviceCode = null;
        enterpriseCode = null;
        prefix = null;
    }

    /**
     * 载入指定用户的参数。
     * <br>设置 serviceCode、enterpriseCode、prefix 参数。
     *
     * @return true=当前会话对应用户的配置信息加载成功，false=失败。
     */
    public final boolean loadUserProfiles() {
        Authenticator profile = null;
        // getProfile must return a ProfileImpl or null. Any other type throws ClassCastException.
        if ((profile = (ProfileImpl) getAuthenticator()) == null) {
            Logger.log("JSSMPSession(" + getId() + ").loadUserProfiles : fail to get authenticate !", 36028797287399424L);
        } else {
            // 载入参数.
            enterpriseCode = ((Authenticator) profile).getParameter("\\enterprise_code", null);
            prefix = ((Authenticator) profile).getParameter("\\prefix", null);
            serviceCode = ((Authenticator) profile).getParameter("\\service_code", null);
            return true;
        }
        return false;
    }

    /**
     * 获得是否可以打开对应连接。
     * <br>设置 serverType。
     *
     * @return true=成功，false=失败。
     */
    public final boolean login() {
        SubmitTableBase table = null;
        // The connection must be a SubmitTableBase. If it is null, the method logs and returns
        // false.
        if ((table = (SubmitTableBase) getConnection()) == null) {
            Logger.log("JSSMPSession(" + getId() + ").login : connection is null !", 36028797287399424L);
        } else {
            // getType must not be null, or the equals calls below throw NullPointerException.
            String type = getType();
            // 客户端发送者.
            if (type.equals("session.client.transmitter")) {
                // -2147483645 is 0x80000003, which is 3 with the high bit set. Likewise,
                // -2147483644 below is 0x80000004.
                table.setCommand(-2147483645);
            } else if (type.equals("session.client.receiver")) {
                // 客户端接收者.
                table.setCommand(4);
            } else if (type.equals("session.server.transmitter")) {
                // 服务端发送者.
                table.setCommand(3);
            } else if (type.equals("session.server.receiver")) {
                // 服务端接收者.
                table.setCommand(-2147483644);
            } else {
                // An unsupported session type returns false without calling super.login, so no
                // table is opened.
                Logger.log("JSSMPSession(" + getId() + ").login : type(" + type + ") is not supported !", 36028797287399424L);
                return false;
            }
            // The server type is set before super.login runs, so the parent's open logic already
            // sees it.
            return super.login();
        }
        return false;
    }

    /**
     * 判断是否为发送者请求。
     *
     * @param p Packet 包。
     * @return true=是，false=否。
     */
    public final boolean isSendable(final Packet p) {
        return PacketTypes.isSendable(p.commandId);
    }

    /**
     * 判断是否为接收者请求。
     *
     * @param p Packet 包。
     * @return true=是，false=否。
     */
    public final boolean isReceivable(final Packet p) {
        return PacketTypes.isReceivable(p.commandId);
    }

    /**
     * 判断是否为发收者类型请求。
     *
     * @param p Packet 包。
     * @return true=是，false=否。
     */
    public final boolean isHandled(final Packet p) {
        return PacketTypes.isHandled(p.commandId);
    }

    /**
     * 是否是提交类型。
     * 类型值为 2 或 0x80000002。
     *
     * @param p Packet 包。
     * @return true=是，false=否。
     */
    public final boolean isSupported(final Packet p) {
        switch (p.commandId) {
            case 2:
                return true;
            // -2147483646 is 0x80000002, which is 2 with the high bit set.
            case -2147483646:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * 是否是推送类型。
     * <br>类型值为 5 或 0x80000005。
     *
     * @param p Packet 包。
     * @return true=是，false=否。
     */
    public final boolean isAcceptable(final Packet p) {
        switch (p.commandId) {
            case 5:
                return true;
            // -2147483643 is 0x80000005, which is 5 with the high bit set.
            case -2147483643:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * 判断对应类型会话是否允许处理包。
     *
     * @param p Packet 包。
     * @return true=允许，false=不允许。
     */
    public final boolean isExportable(final Packet p) {
        return SsmpSession.matchesClientType(getType(), p.commandId);
    }

    /**
     * 判读对应类型会话是否不允许处理包。
     *
     * @param p Packet 包。
     * @return true=拒绝，false=不拒绝。
     */
    public final boolean isImportable(final Packet p) {
        return SsmpSession.matchesServerType(getType(), p.commandId);
    }

    /**
     * 处理上行包。
     * <br> 根据类型分别调用 encodeSubmit、encodeDeliver 方法转码处理
     *
     * @param p Packet 包。
     * @return true=正常，false=异常。
     */
    protected final boolean preprocess(final Packet p) {
        // A packet of type 3 must be a SubmitPacket and one of type 4 a DeliverPacket, or the cast
        // throws. It is rewritten in place before the parent handles it.
        switch (p.commandId) {
            case 3:
                SsmpSession.encodeFields(prefix, serviceCode, enterpriseCode, (SubmitPacket) p);
                break;
            case 4:
                SsmpSession.encodeFields(prefix, serviceCode, enterpriseCode, (DeliverPacket) p);
                break;
            default:
                break;
        }
        return super.preprocess(p);
    }

    /**
     * 处理下行包。
     * <br>根据类型分别调用 decodeSubmit、decodeDeliver 方法转码处理
     *
     * @param p Packet 包。
     * @return true=正常，false=异常。
     */
    protected final boolean postprocess(Packet p) {
        // This mirrors handleInbound: decode in place for types 3 and 4, then hand off to the
        // parent. Every other type passes through unchanged.
        switch (p.commandId) {
            case 3:
                SsmpSession.decodeFields(prefix, serviceCode, enterpriseCode, (SubmitPacket) p);
                break;
            case 4:
                SsmpSession.decodeFields(prefix, serviceCode, enterpriseCode, (DeliverPacket) p);
                break;
            default:
                break;
        }
        return super.postprocess(p);
    }
}

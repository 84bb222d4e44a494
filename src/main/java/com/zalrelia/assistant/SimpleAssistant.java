/*
 * Common base for assistants. It holds a numeric assistant id, a counter used to build ids unique
 * within this assistant, and the authenticating user read from configuration. It finds the
 * configuration for each session type and counts the live sessions of a type in the owning
 * ManagerGateway that belong to this assistant's slot. The static loadAssistant reads a ".type"
 * entry, adds the "assistant." prefix when missing, creates the subclass that matches exactly, and
 * applies config, home, flux and interval. An unknown type or a failure during construction yields
 * null.
 */
package com.zalrelia.assistant;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.core.Session;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.assistant.datagram.PppSocketDatagramAccepter;
import com.zalrelia.core.assistant.datagram.PppSocketDatagramConnecter;
import com.zalrelia.core.assistant.datagram.SocketDatagramAccepter;
import com.zalrelia.core.assistant.datagram.SocketDatagramConnecter;
import com.zalrelia.core.assistant.gateway.PacketCollectorAssistant;
import com.zalrelia.core.assistant.gateway.PacketDistributor;
import com.zalrelia.core.assistant.gateway.ReceiverExpiredMessageAssistant;
import com.zalrelia.core.assistant.gateway.ReceiverExpiredPacketAssistant;
import com.zalrelia.core.assistant.gateway.ReceiverExpiredReport;
import com.zalrelia.core.assistant.gateway.ReceiverFailedMessageAssistant;
import com.zalrelia.core.assistant.gateway.ReceiverFailedReportAssistant;
import com.zalrelia.core.assistant.gateway.ReceiverNormalMessageAssistant;
import com.zalrelia.core.assistant.gateway.ReceiverNormalReport;
import com.zalrelia.core.assistant.gateway.TransmitterExpiredMessage;
import com.zalrelia.core.assistant.gateway.TransmitterExpiredPacketAssistant;
import com.zalrelia.core.assistant.gateway.TransmitterExpiredReportAssistant;
import com.zalrelia.core.assistant.gateway.TransmitterFailedMessageAssistant;
import com.zalrelia.core.assistant.gateway.TransmitterFailedReportAssistant;
import com.zalrelia.core.assistant.gateway.TransmitterNormalMessageAssistant;
import com.zalrelia.core.assistant.gateway.TransmitterNormalReport;
import com.zalrelia.core.assistant.jdbc.JdbcApi2Connecter;
import com.zalrelia.core.assistant.jdbc.JdbcApiConnecter;
import com.zalrelia.core.assistant.stream.ModemStreamAccepter;
import com.zalrelia.core.assistant.stream.ModemStreamConnecter;
import com.zalrelia.core.assistant.stream.PipeStreamAccepter;
import com.zalrelia.core.assistant.stream.PipeStreamConnecter;
import com.zalrelia.core.assistant.stream.PppSocketStreamConnecter;
import com.zalrelia.core.assistant.stream.SocketStreamAccepter;
import com.zalrelia.core.assistant.stream.SocketStreamConnecter;
import com.zalrelia.router.DirectRouter;
import com.zalrelia.router.DiscardRouter;
import com.zalrelia.router.DumpRouter;
import com.zalrelia.router.MappedRouter;
import com.zalrelia.router.SmsCombinatorRouter;
import com.zalrelia.router.SmsServiceRouter;
import com.zalrelia.router.SmsSplitterRouter;
import com.zalrelia.ppp.deamon.PppDeamon;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.session.AuthenticatedSession;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * <p>Title: SimpleAssistant</p>
 * <p>Description: 简单助手</p>
 */
public abstract class SimpleAssistant extends Session
{
    /**
     * Increased by nextId. Only its low 16 bits reach the generated id.
     */
    private int counter;
    /**
     * Numeric id, separate from the String id given to the constructor. countSessionsByName
     * compares it with session slots, and nextId places it in the high 16 bits.
     */
    private int assistantId;

    /*用户*/
    private String user;

    /**
     * 构造
     * @param name 名称
     * @param id 编号
     */
    public SimpleAssistant(String name, String id)
    {
        super(name, id);
    }

    @Override
    public void finalize()
    {
        super.finalize();
        this.user =  null;
    }

    /**
     * GET助手编号
     * @return 助手编号
     */
    public final int getId()
    {
        return this.assistantId;
    }

    /**
     * SET助手编号
     * @param id 助手编号
     */
    public final void setId(int id)
    {
        this.assistantId =  id;
    }

    /**
     * GET用户
     * @return 用户
     */
    public final String getUser()
    {
        return this.user;
    }

    /**
     * GET不重复的编号
     * @return 编号
     */
    protected final int nextId()
    {
        int id =  0;
        // The assistant id fills the high 16 bits and the incremented counter the low 16. With
        // assistantId 0x12 and the counter moving to 0x34, the id is 0x00120034. When the counter
        // reaches 0x10000 the low bits are 0000 again, so ids repeat every 65536 calls. Bits of
        // assistantId above 16 are shifted out.
        id =  (((this.assistantId << 16)  & 0xFFFF0000));
        id =  (id  | (((++this.counter)  & 0x7FFFFFFF) & 0x0000FFFF));
        return id;
    }

    /**
     * 准备助手
     * @param reader 配置项
     * @param home 主目录
     * @return 准备结果, [true 成功], [false 失败]
     */
    protected boolean prepare(Config reader, File home)
    {
        // Reads the user from the ".authenticate" entry, defaulting to "whoami", before the
        // superclass prepares. getUserProfile and acceptSession use this value.
        this.user =  reader.getString("\\.authenticate", "whoami");
        return super.prepare(reader, home);
    }

    /**
     * GET用户授权资料
     * @return 用户授权资料
     */
    public final Authenticator getUserProfile()
    {
        // Looks the profile up in the owner. The result is null when there is no owner.
        Session manager =  this.getOwner();
        if (manager != null)
        {
            return manager.findUserProfile(this.user);
        }
        return null;
    }

    /**
     * GET会话个数
     * @param type 会话类型
     * @return 个数
     */
    public final int getSessionCount(String type)
    {
        int count =  0;
        Config node =  this.findSessionConfig(type);
        if (node != null)
        {
            // A missing ".count" gives 0, which ConnectionAssistant stores and needsSession reads
            // as not needed.
            count =  node.getInt("\\.count", 0);
        }
        return count;
    }

    /**
     * 在配置区域搜索独立的会话配置
     * @param type 会话类型
     * @return 会话配置
     */
    public final Config findSessionConfig(String type)
    {
        Config root =  this.getConfig();
        if (root == null)
        {
            return null;
        }

        // First looks for a "session" child whose type matches exactly. If none matches, it drops
        // "session" and one separator character and tries again: "session.sms" becomes "sms".
        Config node =  root.findChild("session", "type", type);
        if (node !=  null)
        {
            return node;
        }

        if (type.startsWith("session"))
        {
            type =  type.substring("session".length() +  1);
        }

        // 去掉"session"前缀后再次查找
        return root.findChild("session", "type", type);
    }

    /**
     * GET指定会话名称的现有个数
     * @param name 会话名称
     * @return 会话个数
     */
    public final int countSessionsByName(String name)
    {
        int count =  0;
        // The owner is cast to ManagerGateway. With no owner, the loop never runs and the count is
        // 0.
        ManagerGateway manager =  (ManagerGateway)this.getOwner();
        for (int i = 0;((manager != null) && i < manager.getSessionCount()); i++)
        {
            AuthenticatedSession session =  manager.getSession(i);
            // A session counts only when it is active, sits in this assistant's slot (the numeric
            // id) and has exactly the given type.
            if (session != null && session.isActive() &&
                session.getSlot() == this.assistantId &&
                name.equals(session.getType()))
            {
                // 状态有效、且所有者一致、会话名称匹配
                count++;
            }
        }
        return count;
    }

    /**
     * GET助手状态
     * @param p 属性集合
     */
    public void fillProperties(Properties p)
    {
        super.fillProperties(p);
        // Adds the user read in prepare to the superclass's properties.
        p.put("user", this.user);
    }

    /**
     * 打印属性
     * @param w 打印器
     */
    public void print(PrintWriter w)
    {
        // Prints only the hex of the numeric id, for example "assistant[...]" with that hex
        // inside.
        String name =  "assistant[" +  Hex.toHex(this.assistantId) +  "]";
        w.print(name);
    }

    /**
     * 加载助手
     * @param name 助手名称
     * @param id 助手编号
     * @param reader 配置读取器
     * @param home 主目录
     * @return 动作助手
     */
    public static SimpleAssistant loadAssistant(String name, int id,Config reader, File home)
    {
        // The ".type" entry is required. A missing or empty value logs and returns null before
        // anything is built.
        String type =  reader.getString("\\.type", null);
        if ((type ==  null) || (type.length() <=  0))
        {
            Logger.log("SimpleAssistant.loadAssistant : invalid type !", 36028797555834880L);
            return null;
        }

        // 类型未以"assistant"开头时补全前缀
        if (!type.startsWith("assistant"))
        {
            // Adds the prefix when it is missing: "router.direct" becomes
            // "assistant.router.direct". A type already starting with "assistant" is left as it
            // is.
            type =  "assistant." +  type;
        }
        // Drops the first four characters of the hex text of id. The rest goes inside the brackets
        // of every instance name built below.
        String subname =  Hex.toHex(id).substring(0x00000004);

        try
        {
            SimpleAssistant assistant =  null;
            // Each type is matched exactly and case-sensitively. Each branch appends its own role
            // label and the bracketed subname to the given name.
            if (type.equals("assistant.mute"))
            {
                assistant =  new MuteAssistant(name +  ".mute[" +  subname +  "]");
            }

            else if (type.equals("assistant.connection.jdbc.connecter.api"))
            {
                assistant =  new JdbcApiConnecter(name +  ".connecter[" +  subname +  "]");
            }

            else if (type.equals("assistant.connection.jdbc.connecter.api2"))
            {
                assistant =  new JdbcApi2Connecter(name +  ".connecter[" +  subname +  "]");
            }
            else if (type.equals("assistant.connection.stream.connecter.socket"))
            {
                assistant =  new SocketStreamConnecter(name +  ".connecter[" +  subname +  "]");
            }
            else if (type.equals("assistant.connection.stream.accepter.socket"))
            {
                assistant =  new SocketStreamAccepter(name +  ".accepter[" +  subname +  "]");
            }

            else if (type.equals("assistant.connection.datagram.connecter.socket"))
            {
                assistant =  new SocketDatagramConnecter(name +  ".connecter[" +  subname +  "]");
            }
            else if (type.equals("assistant.connection.datagram.accepter.socket"))
            {
                assistant =  new SocketDatagramAccepter(name +  ".accepter[" +  subname +  "]");
            }

            else if (type.equals("assistant.connection.stream.connecter.pppsocket"))
            {
                assistant =  new PppSocketStreamConnecter(name +  ".connecter[" +  subname +  "]");
            }

            else if (type.equals("assistant.connection.datagram.connecter.pppsocket"))
            {
                assistant =  new PppSocketDatagramConnecter(name +  ".connecter[" +  subname +  "]");
            }
            else if (type.equals("assistant.connection.datagram.accepter.pppsocket"))
            {
                assistant =  new PppSocketDatagramAccepter(name +  ".accepter[" +  subname +  "]");
            }

            else if (type.equals("assistant.connection.stream.connecter.modem"))
            {
                assistant =  new ModemStreamConnecter(name +  ".connecter[" +  subname +  "]");
            }

            else if (type.equals("assistant.connection.stream.accepter.modem"))
            {
                assistant =  new ModemStreamAccepter(name +  ".accepter[" +  subname +  "]");
            }
            else if (type.equals("assistant.connection.stream.connecter.pipe"))
            {
                assistant =  new PipeStreamConnecter(name +  ".connecter[" +  subname +  "]");
            }
            else if (type.equals("assistant.connection.stream.accepter.pipe"))
            {
                assistant =  new PipeStreamAccepter(name +  ".accepter[" +  subname +  "]");
            }

            else if (type.equals("assistant.collector.packet"))
            {
                assistant =  new PacketCollectorAssistant(name +  ".collector[" +  subname +  "]");
            }
            else if (type.equals("assistant.distributor.packet"))
            {
                assistant =  new PacketDistributor(name +  ".distributor[" +  subname +  "]");
            }

            else if (type.equals("assistant.receiver.packet.expired"))
            {
                assistant =  new ReceiverExpiredPacketAssistant(name +  ".PGREP[" +  subname +  "]");
            }
            else if (type.equals("assistant.transmitter.packet.expired"))
            {
                assistant =  new TransmitterExpiredPacketAssistant(name +  ".PGTEP[" +  subname +  "]");
            }

            else if (type.equals("assistant.receiver.message.normal"))
            {
                assistant =  new ReceiverNormalMessageAssistant(name +  ".PGRNM[" +  subname +  "]");
            }
            else if (type.equals("assistant.receiver.message.failed"))
            {
                assistant =  new ReceiverFailedMessageAssistant(name +  ".PGRFM[" +  subname +  "]");
            }
            else if (type.equals("assistant.receiver.message.expired"))
            {
                assistant =  new ReceiverExpiredMessageAssistant(name +  ".PGREM[" +  subname +  "]");
            }
            else if (type.equals("assistant.receiver.report.normal"))
            {
                assistant =  new ReceiverNormalReport(name +  ".PGRNR[" +  subname +  "]");
            }
            else if (type.equals("assistant.receiver.report.failed"))
            {
                assistant =  new ReceiverFailedReportAssistant(name +  ".PGRFR[" +  subname +  "]");
            }
            else if (type.equals("assistant.receiver.report.expired"))
            {
                assistant =  new ReceiverExpiredReport(name +  ".PGRER[" +  subname +  "]");
            }

            else if (type.equals("assistant.transmitter.message.normal"))
            {
                assistant =  new TransmitterNormalMessageAssistant(name +  ".PGTNM[" +  subname +  "]");
            }
            else if (type.equals("assistant.transmitter.message.failed"))
            {
                assistant =  new TransmitterFailedMessageAssistant(name +  ".PGTFM[" +  subname +  "]");
            }
            else if (type.equals("assistant.transmitter.message.expired"))
            {
                assistant =  new TransmitterExpiredMessage(name +  ".PGTEM[" +  subname +  "]");
            }
            else if (type.equals("assistant.transmitter.report.normal"))
            {
                assistant =  new TransmitterNormalReport(name +  ".PGTNR[" +  subname +  "]");
            }
            else if (type.equals("assistant.transmitter.report.failed"))
            {
                assistant =  new TransmitterFailedReportAssistant(name +  ".PGTFR[" +  subname +  "]");
            }
            else if (type.equals("assistant.transmitter.report.expired"))
            {
                assistant =  new TransmitterExpiredReportAssistant(name +  ".PGTER[" +  subname +  "]");
            }

            else if (type.equals("assistant.router.direct"))
            {
                assistant =  new DirectRouter(name +  ".router[" +  subname +  "]");
            }
            else if (type.equals("assistant.router.sms.splitter"))
            {
                assistant =  new SmsSplitterRouter(name +  ".router[" +  subname +  "]");
            }
            else if (type.equals("assistant.router.sms.combinator"))
            {
                assistant =  new SmsCombinatorRouter(name +  ".router[" +  subname +  "]");
            }
            else if (type.equals("assistant.router.mapped"))
            {
                assistant =  new MappedRouter(name +  ".router[" +  subname +  "]");
            }
            else if (type.equals("assistant.router.dump"))
            {
                assistant =  new DumpRouter(name +  ".router[" +  subname +  "]");
            }
            else if (type.equals("assistant.router.discard"))
            {
                assistant =  new DiscardRouter(name +  ".router[" +  subname +  "]");
            }
            else if (type.equals("assistant.router.service.sms"))
            {
                assistant =  new SmsServiceRouter(name +  ".router[" +  subname +  "]");
            }

            else if (type.equals("assistant.deamon.ppp"))
            {
                assistant =  new PppDeamon(name +  ".deamon[" +  subname +  "]");
            }
            else
            {
                // An unsupported type logs and returns null without touching the config.
                Logger.log("SimpleAssistant.loadAssistant : assistant(" +  type +  ") is not supported !", 36028797555834880L);
                return null;
            }

            // Config, home, flux and interval are applied only after construction succeeds, in
            // this order.
            assistant.setConfig(reader);
            assistant.setHome(home);
            // Flux defaults to -1 when ".flux" is missing.
            assistant.setFlux(reader.getInt("\\.flux", -1));
            // The ".interval" entry is in seconds and becomes milliseconds: 5 gives 5000, and the
            // default of 1 gives 1000.
            assistant.setInterval(reader.getLong("\\.interval", 1L) *  1000L);
            return assistant;
        }
        catch(Exception ex)
        {
            // An exception from a constructor or from the setters is logged, and the method then
            // falls through to return null.
            Logger.log("SimpleAssistant.loadAssistant : " +  ex.getMessage(), 36028797555834880L);
        }
        Logger.log("SimpleAssistant.loadAssistant : unexpected exit !", 36028797555834880L);
        return null;
    }
}

/*
 * ConnectionAssistant for accepters, whose background thread is an AccepterThread. acceptSession
 * turns the adapter from getAdapter into a ConnectableSession registered with a ManagerGateway. It
 * creates the session with a fresh nextId, sets its owner and user, loads its user profiles, opens
 * the adapter, accepts, and attaches the session's configuration. On a failure it unwinds in
 * reverse: it closes the connector, logs out, then closes the adapter itself. print writes a
 * fixed-width summary line.
 */
package com.zalrelia.assistant;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.ConnecterOption;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.session.ConnectableSession;

import java.io.PrintWriter;

/**
 * <p>Title: SimpleAccepter</p>
 * <p>Description: 简单的客户端受理者</p>
 */
public abstract class SimpleAccepter extends ConnectionAssistant
{
    /**
     * 构造
     * @param name 名称
     * @param id 编号
     * @param sessions 会话列表
     */
    public SimpleAccepter(String name, String id, ConnecterOption[] sessions)
    {
        super(name, id, sessions);
    }

    @Override
    protected final ConnectionThread createThread()
    {
        Logger.log("SimpleAccepter(" +  this.getName() +  ").createThread : " +  "accepter thread was created !", 4503600164241408L);
        // This override is final, so every accepter uses an AccepterThread. It runs from the
        // ConnectionAssistant constructor.
        return new AccepterThread(this);
    }

    /**
     * 受理请求
     * @param manager 会话管理器
     * @param type 会话类型
     * @return 会话接口
     */
    final ConnectableSession acceptSession(ManagerGateway manager, String type)
    {
        // A null adapter, as the base getAdapter returns, ends the method with null and nothing
        // created or closed.
        Adapter adapter =  this.getAdapter();
        if (adapter !=  null)
        {
            // nextId gives an id unique within this assistant: with assistant id 2, the fifth call
            // gives 0x00020005.
            ConnectableSession session =  (ConnectableSession)manager.createSession(this.nextId(), type);
            if (session !=  null)
            {
                session.setOwner(manager);
                session.setUser(this.getUser());
                if (!session.loadUserProfiles())
                {
                    Logger.log("SimpleAccepter(" +  this.getName() +  ").accept : " +  "fail to load user profiles of session !", 36028797555834880L);
                }
                else
                {
                    boolean loaded =  session.openAdapter(adapter);
                    if (!loaded)
                    {
                        Logger.log("SimpleAccepter(" +  this.getName() +  ").accept : " +  "fail to open session(" +  type +  ") !", 36028797555834880L);
                    }
                    else
                    {
                        boolean readied =  session.accept();
                        if ((readied))
                        {
                            // The lookup uses the session's own type, which findSessionConfig also
                            // tries with its "session" prefix removed.
                            Config reader =  this.findSessionConfig(session.getType());
                            if ((reader ==  null))
                            {
                                Logger.log("SimpleAccepter(" +  this.getName() +  ").accept : " +  "fail to find config of session(" +  session.getType() +  ") !", 36028797555834880L);
                            }
                            else
                            {
                                session.setConfig(reader);
                                // This is the only successful exit. The adapter stays open and now
                                // belongs to the session.
                                return session;
                            }
                        }
                        else
                        {
                            Logger.log("SimpleAccepter(" +  this.getName() +  ").accept : " +  "fail to accept session(" +  type +  ") !", 36028797555834880L);
                        }
                        // Reached when accept fails or no config is found. The connector is closed
                        // only on this path because only here was the adapter opened.
                        session.closeConnector();
                    }
                }

                // Runs after every failure once the session exists, including a failure to load
                // user profiles.
                session.logoutIfAuthenticated(false);
            }
            else
            {
                Logger.log("SimpleAccepter(" +  this.getName() +  ").accept : " +  "fail to create session(" +  type +  ") !", 36028797555834880L);
            }

            // 未被会话接管的连接在此关闭
            try
            {
                // The adapter is closed on every failed path, including when no session could be
                // created. An exception from close is logged and swallowed, and the result is
                // still null.
                adapter.close();
            }
            catch (Exception ex)
            {
                Logger.log("SimpleAccepter(" +  this.getName() +  ").accept : " +  ex.getMessage(), 36028797555834880L);
            }
        }
        return null;
    }

    /**
     * 打印属性
     * @param w 打印器
     */
    public void print(PrintWriter w)
    {
        String name =  "a" +  Hex.toHex(this.getId());
        // Pads with spaces up to 10 characters. A longer text is printed whole, not cut.
        for (;((name.length() <  0x0000000A)); name =  name +  " ")
        {
            // 补齐空格
        }
        w.print(name);

        name =  this.getType();
        // Keeps the text after the last dot: "x.y.socket" becomes "accepter.socket". A type with
        // no dot is kept whole, since lastIndexOf gives -1 and the substring starts at 0.
        name =  "accepter." +  name.substring(name.lastIndexOf('.') + 0x00000001);
        // Pads up to 20 characters.
        for (;((name.length() <  0x00000014)); name =  name +  " ")
        {
            // 补齐空格
        }
        w.print(name);

        Config root =  this.getConfig();
        if (root !=  null)
        {
            // Prints "UNKNOW" when there is no authenticate entry, padded to 15 characters. The
            // column is left out when the assistant has no config.
            name =  "A : " +  root.getString("\\.authenticate", "UNKNOW");
            for (;((name.length() <  0x0000000F)); name =  name +  " ")
            {
                // 补齐空格
            }
            w.print(name);
        }
    }
}

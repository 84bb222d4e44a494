/*
 * Abstract text-line session that adds three timers to a connectable session: a message timeout,
 * an enquire timeout and an operation timeout held by an error counter. prepare loads their limits
 * from configuration. preprocess restarts all three while the worker is not yet running; once it
 * runs, preprocess ends processing when the message or operation timer expires. readLine and
 * writeLine pass strings through the TextAdapter connector, and resetMessage, resetEnquire and the
 * record methods restart the timers as traffic and errors occur.
 */
package com.zalrelia.session;

import com.zalrelia.Logger;
import com.zalrelia.SequenceGenerator;
import com.zalrelia.Timer;
import com.zalrelia.config.Config;
import com.zalrelia.net.ConnectionException;
import com.zalrelia.io.adapter.TextAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 *   通用操作控制台型Session虚基类型
 *   --内部包含错误计数器和超时计时;
 */
public abstract class ConsoleSession extends ConnectableSession
{
    /**
     * Restarted by resetMessage, which also counts a sent message; its expiry stops preprocess.
     */
    private MessageTimer messageTimeout;                // 报文超时计时
    /**
     * Only checked through isEnquireExpired; preprocess does not test it.
     */
    private Timer enquireTimeout;                       // 最后一次ENQUIRE时间
    private ErrorCounter errorCounter;                  // 操作错误计数
    
    /**
     *   构造函数
     */
    public ConsoleSession(String type, String focate,
        TextAdapter connector)
    {
        super(type, focate, connector);
        new SequenceGenerator();
        messageTimeout = new MessageTimer();
        enquireTimeout = new ConcurrentCounter();
        errorCounter = new ErrorCounter();
    }

    /**
     *   析构函数
     */
    public void finalize()
    {
        super.finalize();
        messageTimeout = null;
        enquireTimeout = null;
        errorCounter = null;
    }
    
    /** 记录报文并重置报文超时计时 */
    protected final void resetMessage()
    {
        messageTimeout.countSent();
        messageTimeout.reset();
    }

    /** 检测是否达到ENQUIRE预留限制时间 */
    public final boolean isEnquireExpired()
    {
        return enquireTimeout.isExpired();
    }
    
    /** 重置ENQUIRE时间 */
    public final void resetEnquire()
    {
        enquireTimeout.reset();
    }

    /** 记录指令操作错误 */
    public final void recordOperationError()
    {
        // Restarting the timer before counting means each recorded error also postpones the
        // operation timeout that preprocess checks.
        errorCounter.reset();
        errorCounter.countOperationError();
    }
    
    /** 记录报文错误 */
    public final void recordMessageError()
    {
        errorCounter.reset();
        errorCounter.countMessageError();
    }
    
    /** 从连接器中读入一行数据 */
    public final String readLine() throws ConnectionException, IOException
    {
        // Relies on the connector being the TextAdapter passed to the constructor.
        return ((TextAdapter) getConnector()).readString();
    }

    /** 写入一行数据 */
    public final void writeLine(String text)
        throws ConnectionException, IOException
    {
        ((TextAdapter) getConnector()).writeString(text);
        Logger.log("FTPSession(" + getName() + ").writeLine : " + text,
        4503599895805952L);
    }

    /**
     *   解析当前Session配置信息
     */
    protected boolean prepare(Config config, File home)
    {
        // Values are seconds converted to milliseconds: "\\timeout.message" set to 30 gives 30000,
        // and a missing key gives -1 * 1000 = -1000.
        messageTimeout.setTimeout(config
            .getInt("\\timeout.message", -1) * 1000L);
        enquireTimeout.setTimeout(config
           .getInt("\\timeout.enquire", -1) * 1000L);
        errorCounter.setTimeout(config
            .getInt("\\timeout.operation", -1) * 1000L);
        return super.prepare(config, home);
    }

    /**
     *   预处理函数
     */
    protected boolean preprocess()
    {
        // Before the worker runs, all three timers are restarted at one shared timestamp, so they
        // count from the same instant.
        if (!isRunning())
        {
            long millies = System.currentTimeMillis();
            messageTimeout.resetAt(millies);
            enquireTimeout.resetAt(millies);            
            errorCounter.resetAt(millies);
        }
        else
        {
            // Either expired timer returns false before the base preprocess runs.
            if (messageTimeout.isExpired())
            {
                Logger.log("ConsoleSession(" + getName() + ").preprocess : " +
                "no message for a long time !",
                36028797287399424L);
                return false;
            }
            if (errorCounter.isExpired())
            {
                Logger.log("ConsoleSession(" + getName() + ").preprocess : " +
                "no operation for a long time !",
                36028797287399424L);
                return false;
            }
        }
        return super.preprocess();
    }

    /** 返回描述信息 */
    public final void fillProperties(Properties descrip)
    {
        super.fillProperties(descrip);
        // Millisecond limits are shown in whole seconds, so 30000 prints "30s" and an unset -1000
        // prints "-1s".
        descrip.put("message timeout",
            Long.toString(messageTimeout.getTimeout() / 1000) + "s");
        descrip.put("enquire timeout", 
            Long.toString(enquireTimeout.getTimeout() / 1000) + "s");
        descrip.put("operation timeout", 
            Long.toString(errorCounter.getTimeout() / 1000) + "s");
    }  
}

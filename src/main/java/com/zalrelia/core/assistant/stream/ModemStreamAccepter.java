package com.zalrelia.core.assistant.stream;

import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.adapter.modem.ModemAdapter;
import com.zalrelia.assistant.SimpleAccepter;
import com.zalrelia.config.Config;
import com.zalrelia.device.serial.SerialPort;
import com.zalrelia.device.serial.SerialPorts;
import com.zalrelia.gateway.ConnecterOption;

import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>Title: ModemStreamAccepter</p>
 * <p>Description: 调制解调器受理助手 (type "assistant.connection.stream.accepter.modem"): waits for
 * calls on the modem of &lt;modem&gt;&lt;local port="COMn" baud="..."/&gt;&lt;/modem&gt;, set up
 * with the &lt;initiation&gt;&lt;command&gt; strings, and answers each one for a server session.
 * Its device is the modem; an answered call belongs to its session (hanging up when the session
 * closes it). One call at a time: the accepter keeps the modem that its session holds, answers
 * nothing while it is held and opens the modem again for the next call only once the session has
 * closed it (the call hung up).</p>
 */
public final class ModemStreamAccepter extends SimpleAccepter
{
    /** longest wait (ms) for a call in one accept, so a closing device is noticed */
    private static final long RING_TIMEOUT = 1000L;

    /** the modem whose call a session holds, null while the device waits for a call */
    private ModemAdapter taken;

    /**
     * 构造
     * @param name 名称
     */
    public ModemStreamAccepter(String name)
    {
        super("assistant.connection.stream.accepter.modem", name, ConnecterOption.forRole("session.server."));
    }

    protected String getDeviceName()
    {
        Config config = this.getConfig();
        return "modem(" + ((config != null) ? config.getString("\\modem\\local.port", null) : "") + ")";
    }

    /**
     * 打开设备: 打开端口、初始化并复位调制解调器
     * @return 结果, [true 成功], [false 失败]
     */
    public boolean openDevice()
    {
        Config config = this.getConfig();
        String port = (config != null) ? config.getString("\\modem\\local.port", null) : null;
        int baud = (config != null) ? config.getInt("\\modem\\local.baud", 9600) : 9600;
        if (!SerialPorts.portExists(port) || !SerialPorts.isValidBaud(baud))
        {
            Logger.log("ModemStreamAccepter(" + this.getName() + ").openDevice : " + "invalid port(" + port + ") or baud(" + baud + ") !", 36028797555834880L);
            return false;
        }
        Vector commands = new Vector();
        Config list = config.getChild("\\modem\\initiation");
        for (Enumeration e = (list != null) ? list.getChildren("command") : null; e != null && e.hasMoreElements(); )
        {
            String command = ((Config) e.nextElement()).getValue();
            if (command != null && command.length() > 0)
            {
                commands.addElement(command);
            }
        }
        SerialPort serialPort = null;
        ModemAdapter modem = null;
        try
        {
            serialPort = new SerialPort(port, baud);
            serialPort.initialize(commands);
            modem = new ModemAdapter(serialPort);
            modem.resetModem();
            this.setDevice(modem);
            return true;
        }
        catch (Exception ex)
        {
            Logger.log("ModemStreamAccepter(" + this.getName() + ").openDevice : " + ex.getMessage(), 36028797555834880L);
            try
            {
                if (modem != null)
                {
                    modem.close();
                }
                else if (serialPort != null)
                {
                    serialPort.close();
                }
            }
            catch (Exception ex2)
            {
                Logger.log("ModemStreamAccepter(" + this.getName() + ").openDevice : " + ex2.getMessage(), 36028797555834880L);
            }
        }
        return false;
    }

    /**
     * 关闭设备: closes the modem.
     */
    public void closeDevice()
    {
        Object device = this.getDevice();
        this.setDevice(null);
        if (device instanceof ModemAdapter)
        {
            try
            {
                ((ModemAdapter) device).close();
            }
            catch (Exception ex)
            {
                Logger.log("ModemStreamAccepter(" + this.getName() + ").closeDevice : " + ex.getMessage(), 36028797555834880L);
            }
        }
    }

    /**
     * 应答一个来电(最多等待RING_TIMEOUT)
     * @return 适配器, or null when no call came or the modem is still on a call
     */
    public Adapter getAdapter()
    {
        Object device = this.getDevice();
        if (!(device instanceof ModemAdapter))
        {
            return null;
        }
        ModemAdapter modem = (ModemAdapter) device;
        if (modem == this.taken)
        {
            // 仍被会话占用; 挂机后释放设备, 由连接线程重新打开
            if (modem.isClosed())
            {
                this.setDevice(null);
            }
            return null;
        }
        try
        {
            if (modem.answer(RING_TIMEOUT))
            {
                this.taken = modem;
                return modem;
            }
        }
        catch (Exception ex)
        {
            Logger.log("ModemStreamAccepter(" + this.getName() + ").getAdapter : " + ex.getMessage(), 36028797555834880L);
            this.closeDevice();
        }
        return null;
    }
}

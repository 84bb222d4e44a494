/*
 * Dials a modem call for each client session. openDevice only reads and checks the configuration
 * and touches no hardware: it stores port, baud and initiation commands in fields and makes the
 * dialed number the device. Each getAdapter then opens the serial port, runs the commands, wraps
 * it in a ModemAdapter, resets and dials that number, returning the modem only if the call
 * connected. getAdapter therefore needs a successful openDevice first. On any failure whatever was
 * opened is closed and null is returned.
 */
package com.zalrelia.core.assistant.stream;

import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.adapter.modem.ModemAdapter;
import com.zalrelia.assistant.SimpleConnecter;
import com.zalrelia.config.Config;
import com.zalrelia.device.serial.SerialPort;
import com.zalrelia.device.serial.SerialPorts;
import com.zalrelia.gateway.ConnecterOption;

import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>Title: ModemStreamConnecter</p>
 * <p>Description: 调制解调器连接助手 (type "assistant.connection.stream.connecter.modem"): each
 * client session gets a call dialed to &lt;modem&gt;&lt;remote&gt;number&lt;/remote&gt;&lt;/modem&gt;
 * from the modem on &lt;modem&gt;&lt;local port="COMn" baud="..."/&gt;&lt;/modem&gt;, set up with
 * the &lt;initiation&gt;&lt;command&gt; strings; its device is the number. The session's adapter
 * is the connected modem; closing it hangs up.</p>
 */
public final class ModemStreamConnecter extends SimpleConnecter
{
    /**
     * Written by openDevice and read by every later getAdapter; closeDevice leaves them in place.
     */
    private String port;
    private int baud;
    private Vector commands;

    /**
     * 构造
     * @param name 名称
     */
    public ModemStreamConnecter(String name)
    {
        super("assistant.connection.stream.connecter.modem", name, ConnecterOption.forRole("session.client."));
    }

    protected String getDeviceName()
    {
        Config config = this.getConfig();
        if (config == null)
        {
            return "modem";
        }
        return "modem(" + config.getString("\\modem\\local.port", null) + ":" + config.getString("\\modem\\remote", null) + ")";
    }

    /**
     * 打开设备: 读取端口、波特率、号码与初始化命令
     * @return 结果, [true 成功], [false 参数无效]
     */
    public boolean openDevice()
    {
        Config config = this.getConfig();
        if (config == null)
        {
            return false;
        }
        this.port = config.getString("\\modem\\local.port", null);
        // The baud defaults to 9600 when the config omits it, and must still pass isValidBaud.
        this.baud = config.getInt("\\modem\\local.baud", 9600);
        String number = config.getString("\\modem\\remote", null);
        // A non-empty number is required because it becomes the device that getAdapter dials.
        if (!SerialPorts.portExists(this.port) || !SerialPorts.isValidBaud(this.baud) || number == null || number.length() <= 0)
        {
            Logger.log("ModemStreamConnecter(" + this.getName() + ").openDevice : " + "invalid port, baud or number !", 36028797555834880L);
            return false;
        }
        // A new list on each open keeps commands from an earlier configuration from carrying over.
        // For example, three command children, one of them empty, yield two commands in their
        // config order.
        this.commands = new Vector();
        Config list = config.getChild("\\modem\\initiation");
        for (Enumeration e = (list != null) ? list.getChildren("command") : null; e != null && e.hasMoreElements(); )
        {
            String command = ((Config) e.nextElement()).getValue();
            if (command != null && command.length() > 0)
            {
                this.commands.addElement(command);
            }
        }
        // The number String is the device; after closeDevice sets null, the instanceof check in
        // getAdapter returns null.
        this.setDevice(number);
        return true;
    }

    public void closeDevice()
    {
        this.setDevice(null);
    }

    /**
     * 拨号建立一个新连接
     * @return 适配器, null when the device is not open or the call failed
     */
    public Adapter getAdapter()
    {
        Object device = this.getDevice();
        if (!(device instanceof String))
        {
            return null;
        }
        ModemAdapter modem = null;
        SerialPort serialPort = null;
        try
        {
            // Every call opens its own port, so each connected session holds one serial port until
            // it closes its modem.
            serialPort = new SerialPort(this.port, this.baud);
            serialPort.initialize(this.commands);
            modem = new ModemAdapter(serialPort);
            modem.resetModem();
            modem.dial((String) device);
            // dial can return without a connection, so isConnected decides whether the session
            // gets the modem.
            if (modem.isConnected())
            {
                return modem;
            }
            Logger.log("ModemStreamConnecter(" + this.getName() + ").getAdapter : " + "fail to dial " + device + " !", 36028797555834880L);
            // A call that did not connect still holds the port, so the modem is closed before null
            // is returned.
            modem.close();
        }
        catch (Exception ex)
        {
            Logger.log("ModemStreamConnecter(" + this.getName() + ").getAdapter : " + ex.getMessage(), 36028797555834880L);
            try
            {
                // Once the modem wraps the port, the modem is closed; only the bare port is closed
                // when the failure came before the wrap.
                if (modem != null)
                {
                    modem.close();
                }
                else if (serialPort != null)
                {
                    serialPort.close();
                }
            }
            catch (Exception closing)
            {
                // A failure while closing is only logged, and null is still returned.
                Logger.log("ModemStreamConnecter(" + this.getName() + ").getAdapter : " + closing.getMessage(), 36028797555834880L);
            }
        }
        return null;
    }
}

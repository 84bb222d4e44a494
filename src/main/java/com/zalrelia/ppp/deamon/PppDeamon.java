/*
 * Dials PPP over a serial modem. prepare reads the port, baud, phone number, initialization
 * commands, thread count and reconnect delay (seconds times 1000, so the default of 60 becomes
 * 60000 ms) from the config. prepared loads the credentials and makes sure DeamonManager's
 * channels exist. openDevice, called by the connection thread when its timer expires, opens the
 * port, dials, starts the IP threads, registers with DeamonManager and stores the connection as
 * the device. closeDevice undoes these steps, and threadsAlive lets the connection thread notice
 * dead IP threads.
 */
package com.zalrelia.ppp.deamon;

import com.zalrelia.Logger;
import com.zalrelia.adapter.modem.ModemAdapter;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.config.Config;
import com.zalrelia.ppp.PppPacketConnection;
import com.zalrelia.device.serial.SerialPort;
import com.zalrelia.device.serial.SerialPorts;
import com.zalrelia.html.util.AddressFormat;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * PPP拨号守护进程
 */
public final class PppDeamon extends SimpleDeamon
{
	private int		baud;		/* 波特率 */
	private String	port;		/* 端口号 */
	
	private String	phoneNumber;	/* 电话号码 */
	private String	account;		/* 帐号 */
	private String	password;		/* 密码 */
	private Vector	commands;		/* 初始化命令 */
	
	/**
	 * Read from config with a default of 3. This many IpDeamonThreads are started for each
	 * successful dial. A value of 0 makes threadsAlive false right after dialing.
	 */
	private int		threadCount;			/* 守护线程数量 */
	private IpDeamonThread[] connections;			/* 主动数据收发线程 */
	/**
	 * Package-private because IpDeamonThread synchronizes its connection reads on it.
	 */
	Object lock = new Object();						/* 数据同步锁 */
	
	public PppDeamon(String name)
	{
		this("assistant.deamon.ppp", name);
	}
	
	private PppDeamon(String type, String name)
	{
		super(type, name);
	}
	
	public final void finalize()
	{
		super.finalize();
		connections = null;
		
		account = null;
		password = null;
		phoneNumber = null;
		lock = null;
		
		if (commands != null)
		{
			commands.removeAllElements();
			commands = null;
		}
	}
	
	/**
	 * 获取本地地址
	 * 
	 * @return 本地地址
	 */
	public final int getAddress()
	{
		// Returns 0 without a connection. DeamonManager.findDeamon never matches a non-zero
		// address against that 0.
		PppPacketConnection connection = (PppPacketConnection)getDevice();
		if (connection != null)
			return connection.getLocalAddress();
		
		return 0;
	}
	
	/**
	 * 测试IP数据包收发线程是否都处于运行状态
	 * 
	 * @return 是否都处于运行状态
	 */
	final boolean threadsAlive()
	{
		// True only when the array exists, is non-empty and every thread reports running. A null
		// array, before dialing or after closeDevice, gives false.
		for (int i = 0; (connections != null) &&
				(i < connections.length); i++)
			if (!connections[i].isRunning())
				return false;
		
		return (connections != null) && (connections.length > 0);
	}
	
	/**
	 * 创建连接线程
	 */
	protected final DeamonThread createThread()
	{
    	// Called from SimpleDeamon's field initializer before this class's own fields, including
    	// lock, are assigned. It must not read them.
    	return new PppDeamonThread(this);
	}
	
	/**
	 * 获取设备名
	 * 
	 * @return 设备名
	 */
	protected final String getDeviceName()
	{
		StringBuffer buffer = new StringBuffer();
		// Port COM1, baud 9600 and phone 123 give "port=COM1;baud=9600;remote=123". The remote
		// part is left out when the phone number is empty.
		buffer.append("port=").append(port).append(";baud=").append(baud);
		if ((phoneNumber != null) && (phoneNumber.length() > 0))
			buffer.append(";remote=").append(phoneNumber);
		return buffer.toString();
	}
	
	/**
	 * 载入助手参数
	 * 
	 * @param config 配置参数
	 * @param dataPath 数据目录
	 * 
	 * @return 是否处理成功
	 */
	protected final boolean prepare(Config config, File dataPath)
	{
		// 读取主机端口号
		port = config.getString("\\modem\\local.port", null);
    	// The startsWith check is case-sensitive, so "com1" is rejected along with a missing port.
    	if ((port == null) ||
    			(port.startsWith("COM") == false))
    	{
			Logger.log("PPPDeamon(" + getName() + ").prepare : " +
				"invalid port(" + port + ") !",
				36028797555834880L);
			return false;
    	}
    	
    	// 读取主机波特率
    	baud = config.getInt("\\modem\\local.baud", 9600);
    	// A missing key gives 9600, which must still pass SerialPorts.isValidBaud.
    	if (SerialPorts.isValidBaud(baud) == false)
    	{
			Logger.log("PPPDeamon(" + getName() + ").prepare : " +
				"invalid baud(" + baud + ") !",
				36028797555834880L);
			return false;
    	}
    	
    	// 读取电话号码
    	phoneNumber = config.getString("\\modem\\remote", null);
    	// An empty phone number is rejected, so openDevice always has a number to dial.
    	if ((phoneNumber == null) || (phoneNumber.length() <= 0))
    	{
			Logger.log("PPPDeamon(" + getName() + ").prepare : " +
				"invalid phone number !",
				36028797555834880L);
			return false;
    	}
    	
    	// 读取设备初始化命令
    	Config commandList = config.getChild("\\modem\\initiation");
    	// Without the initiation section, commands stays null and openDevice skips
    	// serialPort.initialize. Empty command values are dropped, and the rest keep their config
    	// order.
    	if (commandList != null)
    	{
    		// 创建命令列表
    		commands = new Vector();
    		
    		// 遍历命令列表
    		for (Enumeration e = commandList.getChildren("command"); e.hasMoreElements(); )
    		{
    			Config command = (Config)e.nextElement();
    			if (command != null)
    			{
    				// 读取命令
    				String s = command.getValue();
    				if ((s != null) && (s.length() > 0))
    					commands.addElement(s);
    			}
    		}
    	}
    	
		// 读取超时时间
		config.getInt("\\modem.timeout", 30);
		// 读取线程数量
		threadCount = config.getInt("\\modem.thread", 3);
		// 读取定时器间隔
		setDelay(config.getInt("\\modem.delay", 60) * 1000L);
		
		return super.prepare(config, dataPath);
	}
	
	/**
	 * 助手准备，读取认证信息并初始化数据通道
	 * 
	 * @return 是否准备成功
	 */
	protected final boolean prepared()
	{
		// 读取认证信息
		Authenticator authentication = getUserProfile();
		// A missing authenticator is only logged. account and password then stay null and are
		// passed to the connection unchanged.
		if (authentication != null)
		{
			account = authentication.getValue("\\account", null);
			password = authentication.getValue("\\password", null);
		}
		else
			Logger.log("PPPDeamon(" + getName() + ").prepared : " +
				"fail to get authentication !",
				9007199791611904L);
		
		// 初始化数据通道
		if (!DeamonManager.initializeSocket())
		{
			Logger.log("PPPDeamon(" + getName() + ").prepared : " +
				"fail to initialize socket !",
				36028797555834880L);
			// initializeSocket creates only missing channels, so with several daemons each channel
			// is still built once.
			return false;
		}
		
		// super.prepared starts the connection thread, so the channels exist before the first
		// openDevice.
		return super.prepared();
	}
	
	/**
	 * 打开设备连接
	 * 
	 * @return 是否打开设备成功
	 */
	public final boolean openDevice()
	{
		// 判断设备是否存在
		if (!SerialPorts.portExists(port))
		{
			Logger.log("PPPDeamon(" + getName() + ").openDevice : " +
				"port(" + port + ") does not exist !",
				36028797555834880L);
			return false;
		}
		
		// Both are declared outside the try so the catch block can tell which of them was created
		// before the failure.
		SerialPort serialPort = null;
		PppPacketConnection connection = null;
		try
		{
			// 创建端口对象
			serialPort = new SerialPort(port, baud);
			
			// 初始化设备
			if (commands != null)
				serialPort.initialize(commands);
			
			// 创建连接并拨号
			connection = new PppPacketConnection();
			// Modem, user name and password must be set before dialup uses them.
			connection.setAdapter(new ModemAdapter(serialPort));
			connection.setUsername(account);
			connection.setPassword(password);
			
			// 拨号
			if (connection.dialup(phoneNumber))
			{
				// 创建进程
				connections = new IpDeamonThread[threadCount];
				// If any thread fails to start, the earlier ones are shut down, the array is
				// cleared and the connection is closed before returning false. The registry and
				// the device are not touched in that case.
				for (int i = 0; i < connections.length; i++)
				{
					connections[i] = new IpDeamonThread(this);
					if (!connections[i].startup())
					{
						Logger.log("PPPPacketConnection.startDeamon : " +
								"fail to startup deamon thread !",
								4503600164241408L);
						for (int j = 0; j < i; j++)
							connections[j].shutdown();
						connections = null;
						connection.close();
						return false;
					}
				}
				
				// 注册进程
				DeamonManager.registerDeamon(this);
				Logger.log("PPPDeamon(" + getName() + ").openDevice : " +
					"connection was registered !",
					4503600164241408L);
				
				// 设置连接
				setDevice(connection);
				
				// 成功
				Logger.log("PPPDeamon(" + getName() + ").openDevice : " +
					"successfully dialup !",
					4503600164241408L);
				Logger.log("PPPDeamon(" + getName() + ").openDevice : " +
					"address " + AddressFormat.format(connection.getLocalAddress()) + " assigned, peer " + AddressFormat.format(connection.getRemoteAddress()) + " !",
					4503600164241408L);
				return true;
			}
			// 拨号失败
			else
				Logger.log("PPPDeamon(" + getName() + ").openDevice : " +
					"fail to dialup(" + phoneNumber + ") !",
					36028797555834880L);
			
			// 关闭连接
			connection.close();
		}
		catch (Exception e)
		{
			Logger.log("PPPDeamon(" + getName() + ").openDevice : " +
				e.getMessage(),
				36028797555834880L);
			Logger.log("PPPDeamon(" + getName() + ").openDevice : " +
				"unexpected exit !",
				36028797555834880L);
			// A connection already stored as the device is left for closeDevice. Any other
			// connection is closed here, and errors from its close are ignored.
			if ((connection != null) && (getDevice() != connection))
			{
				try
				{
					connection.close();
				}
				catch (Exception ce)
				{
				}
			}
			// a modem that failed to initialize has no connection to close it
			else if ((connection == null) && (serialPort != null))
				serialPort.close();
		}
		
		return false;
	}
	
	/**
	 * 关闭设备连接
	 */
	public final void closeDevice()
	{
		try
		{
			// 关闭守护进程
			if (connections != null)
				for (int i = 0; i < connections.length; i++)
				{
					// The log line runs for every slot, including null ones.
					if (connections[i] != null)
						connections[i].shutdown();
					Logger.log("PPPDeamon(" + getName() + ").closeDevice : " +
							"deamon thread was shutdown !",
							4503600164241408L);
				}
			// Clearing the array makes threadsAlive false from here on.
			connections = null;
				
			// 关闭连接
			PppPacketConnection connection = (PppPacketConnection)getDevice();
			// The daemon is unregistered before the connection closes, so findDeamon and
			// getBindAddress stop choosing it first. The device itself is not cleared here;
			// PppDeamonThread clears it with close() afterwards.
			if (connection != null)
			{
				// 取消注册
				DeamonManager.unregisterDeamon(this);
				Logger.log("PPPDeamon(" + getName() + ").closeDevice : " +
					"connection has been unregistered !",
					4503600164241408L);
				
				// 关闭连接
				connection.close();
				Logger.log("PPPDeamon(" + getName() + ").closeDevice : " +
					"connection was closed !",
					4503600164241408L);
			}
		}
		catch (Exception e)
		{
			Logger.log("PPPDeamon(" + getName() + ").closeDevice : " +
				e.getMessage(),
				36028797555834880L);
			Logger.log("PPPDeamon(" + getName() + ").closeDevice : " +
				"unexpected exit !",
				36028797555834880L);
		}
	}
	
	/**
	 * 保存属性列表
	 * 
	 * @param properties 属性列表
	 */
	public final void fillProperties(Properties properties)
	{
		super.fillProperties(properties);
		// Baud is always written; port and phone number only when non-empty.
		properties.put("baud", Integer.toString(baud));
		if ((port != null) && (port.length() > 0))
			properties.put("port", port);
		if ((phoneNumber != null) && (phoneNumber.length() > 0))
			properties.put("phone number", phoneNumber);
		
		// 保存连接
		PppPacketConnection connection = (PppPacketConnection)getDevice();
		if (connection != null)
		{
			// The property names map to isLocalAuthDone, isPeerAuthDone and isNegotiated in that
			// order.
			properties.put("LCP negotiated",
				Boolean.toString(connection.isLocalAuthDone()));
			properties.put("PAP negotiated",
				Boolean.toString(connection.isPeerAuthDone()));
			properties.put("IPCP negotiated",
				Boolean.toString(connection.isNegotiated()));
			
			properties.put("local address", AddressFormat.format(
				connection.getLocalAddress()));
			properties.put("remote address", AddressFormat.format(
				connection.getRemoteAddress()));
			properties.put("primary DNS address", AddressFormat.format(
				connection.getPrimaryDns()));
			properties.put("secondary DNS address", AddressFormat.format(
				connection.getSecondaryDns()));
		}
	}
	
	/**
	 * 打印助手状况
	 * 
	 * @param out 输出流
	 */
	public final void print(PrintWriter out)
	{
		super.print(out);
		
		// P
		StringBuffer buffer = new StringBuffer();
		buffer.append("P : ");
		if ((port != null) && (port.length() > 0))
			buffer.append(port);
		else
			buffer.append("COM");
		// Each field is padded to 20 characters so the status columns line up.
		while (buffer.length() < 20)
			buffer.append(' ');
		out.print(buffer.toString());
		// N
		String s = "N : " + phoneNumber;
		while (s.length() < 20)
			s += " ";
		out.print(s);
		// LCP|PAP|IPCP
		s = "LCP|PAP|IPCP : ";
		PppPacketConnection connection = (PppPacketConnection)getDevice();
		if (connection != null)
		{
			s += (connection.isLocalAuthDone() ? "Y":"N");
			s += (connection.isPeerAuthDone() ? "Y":"N");
			s += (connection.isNegotiated() ? "Y":"N");
		}
		while (s.length() < 9)
			s += " ";
		out.println(s);
		
		// The second status row is indented by 19 spaces. Without a connection, every address is
		// shown as the format of 0.
		out.print("                   ");
		// L : 0.0.0.0
		s = "L : " + AddressFormat.format((connection != null ? connection.getLocalAddress():0));
		while (s.length() < 20)
			s += " ";
		out.print(s);
		// P : 0.0.0.0
		s = "P : " + AddressFormat.format((connection != null ? connection.getPrimaryDns():0));
		while (s.length() < 20)
			s += " ";
		out.print(s);
		// S : 0.0.0.0
		s = "S : " + AddressFormat.format((connection != null ? connection.getSecondaryDns():0));
		while (s.length() < 20)
			s += " ";
		out.print(s);
	}
}

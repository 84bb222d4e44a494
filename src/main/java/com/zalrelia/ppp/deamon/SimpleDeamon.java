/*
 * Base class for daemons that own one device object and one connection thread. The thread comes
 * from the overridable createThread. With the default null, every thread step is skipped. prepared
 * starts the thread, process reports failure once it stops, and preclosed shuts it down and then
 * calls closeDevice. Subclasses set the device through setDevice, and close clears it.
 */
package com.zalrelia.ppp.deamon;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.assistant.SimpleAssistant;

import java.util.Properties;

/**
 * SimpleDeamon屏蔽了连接相关操作，提供了创建连接线程接口。
 * 连接线程维护设备连接状态，设备未连接时按定时器间隔尝试打开设备。
 */
public abstract class SimpleDeamon extends SimpleAssistant
{
	/**
	 * The initializer runs during this constructor, after super(name, description) but before any
	 * subclass field is assigned. An override of createThread therefore sees only default subclass
	 * state.
	 */
	private DeamonThread	thread	= createThread();	// 连接线程
	/**
	 * Typed as Object; PppDeamon stores a PppPacketConnection here and casts it back when read.
	 */
	private Object			device;					// 连接设备
	
	public SimpleDeamon(String name, String description)
	{
		super(name, description);
	}
    
    public void finalize()
    {
        super.finalize();
        thread = null;
        device = null;
    }
	
    /**
     * 创建设备连接线程
     */
    protected DeamonThread createThread()
    {
    	return null;
    }
    
    /**
     * 设置定时器间隔
     */
    protected final void setDelay(long delay)
    {
    	// Ignored when createThread returned null.
    	if (thread != null)
    		thread.setDelay(delay);
    }
    
	/**
	 * 关闭设备连接
	 */
	public final void close()
	{
		// Only forgets the device and resets the thread's timer. Resources must already be
		// released, for example by closeDevice.
		device = null;			// 清空连接设备
		// 重置连接线程的定时器
		if (thread != null)
			thread.stopTimer();
	}
	
	/**
	 * 获取设备连接
	 * 
	 * @return 连接设备
	 */
	public final Object getDevice()
	{
		return device;
	}
	
	/**
	 * 设置设备连接
	 * 
	 * @param device 连接设备
	 */
	public final void setDevice(Object device)
	{
		this.device = device;
	}
	
	/**
	 * 获取设备名
	 * 
	 * @return 设备名
	 */
	protected String getDeviceName()
	{
		return "";
	}
	
	/**
	 * 打开设备连接
	 * 
	 * @return 是否打开设备成功
	 */
	public boolean openDevice()
	{
		return true;
	}
	
	/**
	 * 关闭设备连接
	 */
	public void closeDevice()
	{
		// 此处不做任何操作
		return;
	}
	
	/**
	 * 助手准备，启动连接线程
	 * 
	 * @return 是否准备成功
	 */
	protected boolean prepared()
	{
		// 启动连接线程
		if (thread != null)
		{
			// The thread is named after the daemon before it starts.
			thread.setName(getName());
			if (!thread.startup())
			{
				Logger.log("SimpleDeamon(" + getName() + ").prepared : " +
					"fail to startup thread !",
					36028797555834880L);
				return false;
			}
			// The interval is applied only after a successful startup.
			thread.setInterval(getInterval());
		}
		
		return super.prepared();
	}

	/**
	 * 检测连接线程状态后处理
	 * 
	 * @return 是否处理成功
	 */
	protected final boolean process()
	{
		// A stopped connection thread makes this pass fail instead of deferring to super.process.
		if ((thread != null) && (!thread.isRunning()))
		{
			Logger.log("SimpleDeamon(" + getName() + ").process : " +
				"connection thread stopped unexpectedly !",
				36028797555834880L);
			return false;
		}
		
		return super.process();
	}
	
	/**
	 * 释放资源
	 */
	protected final void preclosed()
	{
		// 停止助手
		super.preclosed();
		// 停止连接线程
		if (thread != null)
			thread.shutdown();
		// 关闭连接设备
		closeDevice();
	}
	
	/**
	 * 保存属性列表
	 * 
	 * @param properties 属性列表
	 */
	public void fillProperties(Properties properties)
	{
		super.fillProperties(properties);
		properties.put("id", Hex.encode(getId()));
		// The device's class name is reported only while a device is set.
		if (device != null)
			properties.put("device", device.getClass().getName());
	}
}

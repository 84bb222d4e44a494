/*
 * Runs the reconnect loop for one SimpleDeamon. On each preprocess pass it checks whether the
 * daemon has a device; if not and the timer has expired, it asks the daemon to open one, and on
 * failure closes it and logs. The timer period starts at 1000 ms and is changed through setDelay.
 */
package com.zalrelia.ppp.deamon;

import com.zalrelia.Logger;
import com.zalrelia.Timer;
import com.zalrelia.WorkerThread;

/**
 * DeamonThread是SimpleDeamon的连接线程，设备未连接时，
 * 定时器到达后通知SimpleDeamon打开设备。
 */
public class DeamonThread extends WorkerThread
{
	private SimpleDeamon		deamon;
	private Timer				timer;
	
	public DeamonThread(SimpleDeamon deamon)
	{
		// 设置属性
		this.deamon = deamon;
		// Default period, used until the daemon's prepare calls setDelay.
		timer = new Timer(1000L);
	}
    
    public void finalize()
    {
        super.finalize();
        deamon = null;
        timer = null;
    }
	
    /**
     * 重置定时器
     */
	protected final void stopTimer()
	{
		if (timer != null)
			timer.reset();
	}
	
    /**
     * 设置定时器间隔
     */
    protected final void setDelay(long delay)
    {
        if (timer != null)
        	timer.setPeriod(delay);
    }
    
	/**
	 * 获取关联的守护进程
	 * 
	 * @return 守护进程
	 */
	public final SimpleDeamon getDeamon()
	{
		return deamon;
	}
	
	/**
	 * 连接预处理
	 * 
	 * @return 是否预处理成功
	 */
	protected boolean preprocess()
	{
		// 获取连接
		Object device = deamon.getDevice();
		
		// The device is read once. A successful open in this pass therefore still sets the
		// interval to 0 below, and the connected interval applies from the next pass. The timer is
		// reset on every pass that has a device, so isExpired is consulted only on passes without
		// one.
		if (device != null)
			timer.reset();// 重置定时器
		else if (timer.isExpired())
		{
			// 重置定时器
			timer.reset();
			// 定时器到达,打开设备
			if (!deamon.openDevice())
			{
				// 关闭设备
				deamon.closeDevice();
				
				// 记录打开失败
				Logger.log("DeamonThread(" + getName() + ").preprocess : " +
					"fail to open device(" + deamon.getDeviceName() + ") !",
					36028797555834880L);
			}
		}
		
		// 设置休眠时间
		setInterval(device != null ? deamon.getInterval():0);
		return super.preprocess();
	}
}

/*
 * Adds a health check in front of DeamonThread's reconnect logic. When the daemon has a device but
 * any IP thread has stopped, it closes the device and clears it through close(), so the base
 * preprocess in the same pass takes its no-device branch.
 */
package com.zalrelia.ppp.deamon;

import com.zalrelia.Logger;

/**
 * PPP连接守护线程
 */
public final class PppDeamonThread extends DeamonThread
{
	public PppDeamonThread(PppDeamon deamon)
	{
		super(deamon);
	}
	
	/**
	 * 连接预处理
	 * 
	 * @return 是否预处理成功
	 */
	protected final boolean preprocess()
	{
		// 获取守护进程
		PppDeamon deamon = (PppDeamon)getDeamon();
		// getDeamon returns the daemon given to the constructor; it is null only after finalize
		// has cleared it.
		if (deamon == null)
		{
			Logger.log("PPPDeamonThread(" + getName() + ").preprocess : " +
				"fail to get ppp deamon !",
				36028797555834880L);
			return false;
		}
		
		// 检测连接程序
		if ((deamon.getDevice() != null) && (!deamon.threadsAlive()))
		{
			// 停止服务
			deamon.closeDevice();
			Logger.log("PPPDeamonThread(" + getName() + ").preprocess : " +
				"ppp service stopped unexpectedly !",
				36028797555834880L);
			
			//断开连接
			deamon.close();
			Logger.log("PPPDeamonThread(" + getName() + ").preprocess : " +
				"ppp device was closed and cleared !",
				36028797555834880L);
		}
		
		// After the recovery above the device is null and close() has just reset the timer. The
		// base class then waits for the timer to expire before it reopens.
		return super.preprocess();
	}
}

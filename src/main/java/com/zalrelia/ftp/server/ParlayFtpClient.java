/*
 * FTP client session that reads the enterprise and service codes from its authenticator before
 * loading user profiles, and in prepared hands its configuration to the worker thread. prepared
 * needs a config and a worker that is a ClientThread. It then sets the scan interval from
 * directory.scan in seconds, plus the request and response directories, and finally defers to the
 * parent.
 */
package com.zalrelia.ftp.server;

import com.zalrelia.Logger;
import com.zalrelia.core.auth.MpcpRequestHandler;
import com.zalrelia.config.Config;

/**
 * Parlay FTP协议客户端会话类。
 * 本类提供getEnterpriseCode和getServiceCode函数，
 * 继承了FtpClientSession类的所有功能。
 */
public final class ParlayFtpClient extends FtpClientSession {
	private String enterpriseCode;
	private String serviceCode;

	/**
	 * 构造函数。
	 */
	public ParlayFtpClient(final String name, final String settingFile) {
		super(name, settingFile);
	}

	/**
	 * 得到认证信息中的企业代码。
	 * 
	 * @return 企业代码。
	 */
	public final String getEnterpriseCode() {
		return this.enterpriseCode;
	}

	/**
	 * 得到认证信息中的业务代码。
	 * 
	 * @return 业务代码。
	 */
	public final String getServiceCode() {
		return this.serviceCode;
	}

	public final boolean loadUserProfiles() {
		// 取得认证处理器。
		this.handler= (MpcpRequestHandler)getAuthenticator(); 
		// The cast above throws if the authenticator is of another type; only a null result is
		// logged and turned into false here.
		if (this.handler == null) {
			Logger.log("ParlayFTPClient(" + getName() + ").loadUserProfiles : fail to get authenticate !", 36028797287399424L);
			return false;
		}
		// Both codes stay null when their key is absent, because null is the default passed to
		// getValue.
		this.enterpriseCode = ((MpcpRequestHandler)this.handler).getValue("\\enterprise_code", null);
		this.serviceCode = ((MpcpRequestHandler)this.handler).getValue("\\service_code", null);
		// The codes are read before the parent loads profiles, so they are already set by the time
		// that runs.
		return super.loadUserProfiles();
	}

	protected final boolean prepared() {
		Config config = getConfig();
		if (config == null) {
			Logger.log("ParlayFTPClient(" + getName() + ").prepared : invalid config of client !", 36028797287399424L);
			return false;
		}
		if (!(this.thread instanceof ClientThread)) {
			Logger.log("ParlayFTPClient(" + getName() + ").prepared : invalid thread of client !", 36028797287399424L);
			return false;
		}
		
		// 配置和设定工作线程。
		int interval_secs = config.getInt("\\directory.scan", 1);
		if (interval_secs > 0)
			((ClientThread)this.thread).setInterval(interval_secs * 1000L);
		((ClientThread)this.thread).setRequestDirectory(config.getString("\\directory\\request", null));
		config.getString("\\directory\\request", null);
		((ClientThread)this.thread).setResponseDirectory(config.getString("\\directory\\response", null));
		return super.prepared();
	}
}

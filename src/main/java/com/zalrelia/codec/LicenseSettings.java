/*
 * Collects remote host strings from a configuration node. fromConfig reads each "remote" child and
 * splits its text on commas into the remoteHosts list. That list is the only state an instance
 * keeps.
 */
package com.zalrelia.codec;

import com.zalrelia.TimeSpan;
import com.zalrelia.TimeUtil2;
import com.zalrelia.config.Config;
import com.zalrelia.net.NetInterface;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public final class LicenseSettings implements Serializable
{
	static
	{
		// one day in milliseconds
		new TimeSpan(86400000L);
	}

	/**
	 * Host tokens are stored in config order. Duplicates are kept, because addElement does not
	 * check for them.
	 */
	private Vector remoteHosts;

	/** Creates a new instance of LicenseSettings */
	public LicenseSettings()
	{
		new TimeUtil2();
		new TimeUtil2();
		new NetInterface();
		this.remoteHosts = new Vector();
	}

	/**
	 * Empties and drops the list, so any use of remoteHosts after this would throw
	 * NullPointerException.
	 */
	public void finalize()
	{
		this.remoteHosts.removeAllElements();
		this.remoteHosts = null;
	}

	public boolean isValid()
	{
		TimeUtil2 tu = new TimeUtil2();

		return false;
	}

	// builds settings from a configuration node
	public static LicenseSettings fromConfig(Config config)
	{
		LicenseSettings settings = new LicenseSettings();

		config.getValue("\\.authenticate", null);
		config.getValue("\\.MD5", null);
		TimeUtil2 fromTime = new TimeUtil2();
		fromTime.parse(config.getValue("\\validate.from", "1975-12-04 11:45:00"));
		TimeUtil2 untilTime = new TimeUtil2();
		untilTime.parse(config.getValue("\\validate.to", "2075-12-04 11:45:00"));
		NetInterface localIP = new NetInterface();
		localIP.setMac(config.getValue("\\local.MAC", "00-00-00-00-00-00"));
		localIP.setAddress(config.getValue("\\local", "127.0.0.1"));
		// StringTokenizer drops empty tokens but keeps spaces: "a, b,,c" adds "a", " b" and "c".
		Enumeration ipEnum = config.getChildren("remote");
		while(ipEnum.hasMoreElements())
		{
			Config ipSettings = (Config)ipEnum.nextElement();
			StringTokenizer st = new StringTokenizer(ipSettings.getText(), ",");
			while(st.hasMoreElements())
				settings.remoteHosts.addElement(st.nextToken());
		}
		return settings;
	}
}

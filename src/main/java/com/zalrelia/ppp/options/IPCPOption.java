package com.zalrelia.ppp.options;

/**
 * Base of the IPCP configuration options (protocol 0x8021).
 */
public class IPCPOption extends Option {
	public IPCPOption() {
	}

	public IPCPOption(int code) {
		super(code);
	}

	public IPCPOption(Option option) {
		super(option);
	}
}

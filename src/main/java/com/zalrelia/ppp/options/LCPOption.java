package com.zalrelia.ppp.options;

/**
 * Base of the LCP configuration options (protocol 0xC021).
 */
public class LCPOption extends Option {
	public LCPOption() {
	}

	public LCPOption(int code) {
		super(code);
	}

	public LCPOption(Option option) {
		super(option);
	}
}

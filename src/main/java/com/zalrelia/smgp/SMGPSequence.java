/*
 * Builds 10-byte sequence ids from a configured value, the current timestamp and a running number
 * taken from SequenceGenerator.
 */
package com.zalrelia.smgp;

import com.zalrelia.SequenceGenerator;
import com.zalrelia.codec.Base36Codec;

public final class SMGPSequence extends SequenceGenerator {
	private int value;

	/**
	 * Tries a decimal parse first. On any exception it falls back to base 36, and that result is
	 * narrowed to an int.
	 */
	public SMGPSequence(String s) {
		try {
			value = Integer.parseInt(s);
		} catch (Exception ex) {
			value = (int) Base36Codec.parseBase36(s);
		}
	}

	// 10 bytes: 3 bytes of value, 4 bytes of timestamp, 3 bytes of running number
	public final byte[] toBytes() {
		byte[] b = new byte[10];
		// Only the low 24 bits of value are kept. For example, 70000 (0x011170) becomes the bytes
		// 01 11 70.
		b[0] = (byte) (value >> 16);
		b[1] = (byte) (value >> 8);
		b[2] = (byte) value;

		refresh();
		// timestamp() is read after refresh(), narrowed to an int and stored big-endian in bytes 3
		// to 6.
		int ts = (int) timestamp();
		b[3] = (byte) (ts >> 24);
		b[4] = (byte) (ts >> 16);
		b[5] = (byte) (ts >> 8);
		b[6] = (byte) ts;

		// Each call takes a new number. Only its low 24 bits are kept: 0x01020304 becomes 02 03
		// 04.
		int seq = super.nextSequence();
		b[7] = (byte) (seq >> 16);
		b[8] = (byte) (seq >> 8);
		b[9] = (byte) seq;

		return b;
	}
}

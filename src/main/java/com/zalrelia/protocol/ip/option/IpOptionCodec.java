package com.zalrelia.protocol.ip.option;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Codec of the option list of an IP or TCP header (both use the same type-length-data form). The
 * encoded list is padded with zeros (end of list) to a multiple of 4 bytes, as the header length
 * counts 32-bit words.
 */
public final class IpOptionCodec {

	/**
	 * Encodes the IpOption entries of the vector; other entries are skipped.
	 */
	public static byte[] encode(Vector options) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		for (int i = 0; options != null && i < options.size(); i++) {
			if (!(options.elementAt(i) instanceof IpOption)) continue;
			IpOption option = (IpOption) options.elementAt(i);
			output.write(option.getType());
			if (option.getType() > 1) {
				byte[] data = option.getData();
				int length = (data != null) ? data.length : 0;
				output.write(length + 2);
				if (length > 0) output.write(data, 0, length);
			}
		}
		while ((output.size() % 4) != 0) output.write(0);
		return output.toByteArray();
	}

	/**
	 * Decodes the options up to the end of the list (type 0) or of the bytes; a length running
	 * past the bytes ends the list.
	 */
	public static Vector decode(byte[] bytes) {
		Vector options = new Vector();
		int i = 0;
		while (bytes != null && i < bytes.length) {
			int type = bytes[i] & 0xFF;
			if (type == 0) break;
			if (type == 1) {
				options.addElement(new IpOption(type, null));
				i++;
				continue;
			}
			if (i + 1 >= bytes.length) break;
			int length = bytes[i + 1] & 0xFF;
			if (length < 2 || i + length > bytes.length) break;
			byte[] data = new byte[length - 2];
			System.arraycopy(bytes, i + 2, data, 0, data.length);
			options.addElement(new IpOption(type, data));
			i += length;
		}
		return options;
	}
}

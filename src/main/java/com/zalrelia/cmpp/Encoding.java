/*
 * Maps a msg_fmt byte to a short label: 0, 3, 4, 8 and 15 have names, and any other value gives
 * "reserved"; Deliver3.dump prints it beside msg_fmt.
 */
package com.zalrelia.cmpp;

/**
 * Name: Encoding
 */

public final class Encoding
{
	//[CMPP标准规定]:
	//0：纯ASCII字符串  3：写卡操作(短消息内容为16进制串二进制SIM卡卡指令)  4：二进制信息(8bit)  8: UCS2编码  15：含GB汉字  

	public Encoding()
	{
	}

	public static String encodingName(byte state)
	{
		String ret;
		switch (state)
		{
		case 0: // '\0'
			ret = "ascii";
			break;

		case 3: // '\003'
			ret = "stk";
			break;

		case 4: // '\004'
			ret = "binary";
			break;

		case 8: // '\b'
			ret = "ucs2";
			break;

		case 15: // '\017'
			ret = "gb2312";
			break;

		default:
			ret = "reserved";
			break;
		}
		return ret;
	}
}

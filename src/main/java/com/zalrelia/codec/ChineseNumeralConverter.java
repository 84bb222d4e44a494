/*
 * Replaces Chinese numeral characters in a string with ASCII digits, one character at a time, and
 * copies every other character unchanged. One method handles the common numeral forms and the
 * other handles the formal financial forms.
 */
package com.zalrelia.codec;

public final class ChineseNumeralConverter
{
	/**
	 * Only the ten single-digit characters are mapped, so place-value characters are copied
	 * through: "二十五" becomes "2十5". A null value throws NullPointerException at value.length().
	 */
	public static String numeralsToDigits(String value)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0 ; i < value.length(); i ++)
		{
			char n = value.charAt(i);
			switch (n)
			{
				case 0x96f6:	//零
					sb.append('0');
					break;
				case 0x4e00:	//一
					sb.append('1');
					break;
				case 0x4e8c:	//二
					sb.append('2');
					break;
				case 0x4e09:	//三
					sb.append('3');
					break;
				case 0x56db:	//四
					sb.append('4');
					break;
				case 0x4e94:	//五
					sb.append('5');
					break;
				case 0x516d:	//六
					sb.append('6');
					break;
				case 0x4e03:	//七
					sb.append('7');
					break;
				case 0x516b:	//八
					sb.append('8');
					break;
				case 0x4e5d:	//九
					sb.append('9');
					break;
				default:	//other characters
					sb.append(n);
					break;
			}
		}

		return sb.toString();
	}

	/**
	 * This is the same scan for the financial forms. 零 appears in both sets, so "壹零玖" becomes
	 * "109" here as well.
	 */
	public static String financialNumeralsToDigits(String value)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0 ; i < value.length(); i ++)
		{
			char n = value.charAt(i);
			switch (n)
			{
				case 0x96f6:	//零
					sb.append('0');
					break;
				case 0x58f9:	//壹
					sb.append('1');
					break;
				case 0x8d30:	//贰
					sb.append('2');
					break;
				case 0x53c1:	//叁
					sb.append('3');
					break;
				case 0x8086:	//肆
					sb.append('4');
					break;
				case 0x4f0d:	//伍
					sb.append('5');
					break;
				case 0x9646:	//陆
					sb.append('6');
					break;
				case 0x67d2:	//柒
					sb.append('7');
					break;
				case 0x634c:	//捌
					sb.append('8');
					break;
				case 0x7396:	//玖
					sb.append('9');
					break;
				default:	//other characters
					sb.append(n);
					break;
			}
		}

		return sb.toString();
	}
}

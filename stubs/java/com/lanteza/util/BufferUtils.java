// Replacement for a library of the media server: big-endian numbers to and from bytes, and hex strings
package com.lanteza.util;

import java.util.HexFormat;

public class BufferUtils
{
	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len);
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buf[offset + i] = (byte)value;
			value >>= 8;
		}
	}

	public static byte[] longToByteArray(long value)
	{
		byte[] buf = new byte[8];
		longToByteArray(value, buf, 0, 8);
		return buf;
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return (int)byteArrayToLong(buf, offset, len);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buf[offset + i] & 0xFF);
		return value;
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf)
	{
		return encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		return HexFormat.of().formatHex(buf, offset, offset + len);
	}

	public static byte[] decodeHexString(String hex)
	{
		return HexFormat.of().parseHex(hex);
	}
}

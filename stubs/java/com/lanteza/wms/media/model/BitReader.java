// Replacement for a library of the media server: reads bits, Exp-Golomb codes and RBSP bytes of codec headers
package com.lanteza.wms.media.model;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class BitReader
{
	private byte[] buf;
	private int pos;
	private int end;

	public BitReader(byte[] buf, int offset, int len)
	{
		this.buf = buf;
		this.pos = offset * 8;
		this.end = (offset + len) * 8;
	}

	public int bits(int n)
	{
		if (pos + n > end)
			throw new IllegalStateException("BitReader: read past end");
		int value = 0;
		for (int i = 0; i < n; i++, pos++)
			value = (value << 1) | ((buf[pos >> 3] >> (7 - (pos & 7))) & 1);
		return value;
	}

	public long bitsLong(int n)
	{
		return n > 16 ? ((long)bits(n - 16) << 16) | bits(16) : bits(n);
	}

	public boolean flag()
	{
		return bits(1) == 1;
	}

	public void skip(int n)
	{
		pos += n;
	}

	public int bitsLeft()
	{
		return end - pos;
	}

	public int ue()
	{
		int zeros = 0;
		while (bits(1) == 0)
			zeros++;
		return (int)((1L << zeros) - 1 + bitsLong(zeros));
	}

	public int se()
	{
		int v = ue();
		return (v & 1) == 1 ? (v + 1) / 2 : -(v / 2);
	}

	/** The bytes of a NAL unit with the emulation prevention bytes (00 00 03) taken out. */
	public static byte[] unescape(byte[] buf, int offset, int len)
	{
		byte[] out = new byte[len];
		int n = 0, zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			if (zeros >= 2 && buf[i] == 3)
			{
				zeros = 0;
				continue;
			}
			zeros = buf[i] == 0 ? zeros + 1 : 0;
			out[n++] = buf[i];
		}
		return Arrays.copyOf(out, n);
	}

	/** The inverse of unescape: inserts 03 after two zeros when the next byte is 0 to 3. */
	public static byte[] escape(byte[] rbsp)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + 8);
		int zeros = 0;
		for (byte b : rbsp)
		{
			if (zeros >= 2 && (b & 0xFF) <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			zeros = b == 0 ? zeros + 1 : 0;
			out.write(b);
		}
		return out.toByteArray();
	}
}

// Stand-in for the native transcoder engine: a bit writer (fixed-width, exp-Golomb) and NAL unit framing
package com.lanteza.engine;

import java.io.ByteArrayOutputStream;

class EngineBits
{
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private int current = 0;
	private int count = 0;

	EngineBits u(int bits, long value)
	{
		for(int i=bits-1; i>=0; i--)
		{
			current = (current << 1) | (int)((value >>> i) & 1);
			if (++count == 8)
			{
				out.write(current);
				current = 0;
				count = 0;
			}
		}
		return this;
	}

	EngineBits ue(long value)
	{
		int len = 64-Long.numberOfLeadingZeros(value+1);
		u(len-1, 0);
		return u(len, value+1);
	}

	EngineBits se(long value)
	{
		return ue(value > 0 ? 2*value-1 : -2*value);
	}

	EngineBits bytes(byte[] data)
	{
		for(byte b : data)
			u(8, b & 0xFF);
		return this;
	}

	/**
	 * Pads with zero bits to the byte boundary.
	 */
	byte[] toBytes()
	{
		while(count != 0)
			u(1, 0);
		return out.toByteArray();
	}

	/**
	 * rbsp_trailing_bits: a stop bit, then zero bits to the byte boundary.
	 */
	byte[] trailing()
	{
		return u(1, 1).toBytes();
	}

	/**
	 * A NAL unit: its header bytes, then the payload with emulation prevention bytes.
	 */
	static byte[] nal(byte[] rbsp, int... header)
	{
		ByteArrayOutputStream nal = new ByteArrayOutputStream();
		for(int h : header)
			nal.write(h);
		int zeros = 0;
		for(byte b : rbsp)
		{
			if (zeros >= 2 && (b & 0xFF) <= 3)
			{
				nal.write(3);
				zeros = 0;
			}
			nal.write(b);
			zeros = b == 0 ? zeros+1 : 0;
		}
		return nal.toByteArray();
	}
}

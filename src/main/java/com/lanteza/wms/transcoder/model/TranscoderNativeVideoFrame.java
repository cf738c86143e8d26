package com.lanteza.wms.transcoder.model;

import com.lanteza.util.BufferUtils;

/**
 * A picture of width x height pixels, 4 bytes each (B, G, R, x). As an overlay it is drawn at
 * dstX/dstY (or placed by dstAlign, the overlay align bits) at dstWidth x dstHeight (0 means its
 * own size) with opacity 0-100.
 */
public class TranscoderNativeVideoFrame
{
	public int width = 0;
	public int height = 0;
	public byte[] bytes = null;
	public long timecode = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;
	public int opacity = 100;

	public boolean isGood()
	{
		// Example: a 1280x720 frame needs at least 3,686,400 bytes. A longer array also passes.
		return width > 0 && height > 0 && bytes != null && bytes.length >= width*height*4;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getDstWidth()
	{
		// A dstWidth of 0 or below falls back to the frame's own width.
		return dstWidth > 0 ? dstWidth : width;
	}

	public int getDstHeight()
	{
		return dstHeight > 0 ? dstHeight : height;
	}

	public long getTimecode()
	{
		return timecode;
	}

	/**
	 * Record: [4 width][4 height][4 dstX][4 dstY][4 dstWidth][4 dstHeight][4 dstAlign][4 opacity]
	 * [8 timecode][4 n][n bytes]; without pixels n is 0.
	 */
	public int getSerializationSize(boolean withPixels)
	{
		// 44 is eight 4-byte ints, plus the 8-byte timecode, plus the 4-byte length. Example: a
		// 2x2 frame with pixels is 44+16=60.
		return 44+(withPixels && bytes != null ? bytes.length : 0);
	}

	public int serialize(byte[] buf, int offset, boolean withPixels)
	{
		// The field order here must match the read order in deserialize.
		int[] values = {width, height, dstX, dstY, dstWidth, dstHeight, dstAlign, opacity};
		for(int value : values)
		{
			BufferUtils.intToByteArray(value, buf, offset, 4);
			offset += 4;
		}
		BufferUtils.longToByteArray(timecode, buf, offset, 8);
		offset += 8;
		// n is written as 0 both when pixels are left out and when bytes is null.
		int n = withPixels && bytes != null ? bytes.length : 0;
		BufferUtils.intToByteArray(n, buf, offset, 4);
		offset += 4;
		if (n > 0)
			System.arraycopy(bytes, 0, buf, offset, n);
		return offset+n;
	}

	/**
	 * Fills frame in place (nothing for a null frame, as when an overlay is cleared); the pixels
	 * are kept as they are when the record carries none.
	 */
	public static int deserialize(TranscoderNativeVideoFrame frame, byte[] buf, int offset, boolean withPixels)
	{
		// A null frame reads nothing and returns offset unchanged.
		if (frame == null)
			return offset;
		int[] values = new int[8];
		for(int i=0; i<values.length; i++)
		{
			values[i] = BufferUtils.byteArrayToInt(buf, offset, 4);
			offset += 4;
		}
		frame.width = values[0];
		frame.height = values[1];
		frame.dstX = values[2];
		frame.dstY = values[3];
		frame.dstWidth = values[4];
		frame.dstHeight = values[5];
		frame.dstAlign = values[6];
		frame.opacity = values[7];
		frame.timecode = BufferUtils.byteArrayToLong(buf, offset, 8);
		offset += 8;
		int n = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		// With withPixels false, the n bytes are skipped rather than read, and the frame's old
		// bytes stay.
		if (n > 0 && withPixels)
		{
			frame.bytes = new byte[n];
			System.arraycopy(buf, offset, frame.bytes, 0, n);
		}
		// Advancing by n in both cases keeps offset on the next record, whether or not the pixels
		// were read.
		return offset+n;
	}
}

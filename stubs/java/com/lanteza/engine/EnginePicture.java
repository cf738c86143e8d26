// Stand-in for the native transcoder engine: a picture of B, G, R, x bytes and the scaling and overlay drawing on it
package com.lanteza.engine;

import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;

class EnginePicture
{
	int width;
	int height;
	byte[] bytes;
	long timecode = 0;
	int frameType = 0;

	EnginePicture(int width, int height)
	{
		this.width = width;
		this.height = height;
		this.bytes = new byte[width*height*4];
	}

	void fill(int[] bgr)
	{
		for(int i=0; i<bytes.length; i+=4)
		{
			bytes[i] = (byte)bgr[0];
			bytes[i+1] = (byte)bgr[1];
			bytes[i+2] = (byte)bgr[2];
			bytes[i+3] = (byte)0xFF;
		}
	}

	/**
	 * The mean B, G and R of a grid of sample pixels.
	 */
	int[] mean()
	{
		long[] sum = new long[3];
		int n = 0;
		int step = Math.max(1, width*height/1024);
		for(int p=0; p<width*height; p+=step, n++)
			for(int c=0; c<3; c++)
				sum[c] += bytes[p*4+c] & 0xFF;
		return new int[] {(int)(sum[0]/n), (int)(sum[1]/n), (int)(sum[2]/n)};
	}

	/**
	 * Draws the part (sx, sy, sw, sh) of the srcWidth pixels wide picture src, scaled (nearest
	 * pixel), into (dx, dy, dw, dh) of this one, clipped to it. With alpha, the 4th byte of each
	 * source pixel is its alpha, weighted by opacity (0-100).
	 */
	void draw(byte[] src, int srcWidth, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh, boolean alpha, int opacity)
	{
		if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0)
			return;
		for(int y=Math.max(0, dy); y<Math.min(height, dy+dh); y++)
		{
			int srcRow = sy+(int)((long)(y-dy)*sh/dh);
			for(int x=Math.max(0, dx); x<Math.min(width, dx+dw); x++)
			{
				int s = (srcRow*srcWidth+sx+(int)((long)(x-dx)*sw/dw))*4;
				int d = (y*width+x)*4;
				int a = alpha ? (src[s+3] & 0xFF)*opacity/100 : 255;
				for(int c=0; c<3; c++)
					bytes[d+c] = (byte)(((src[s+c] & 0xFF)*a+(bytes[d+c] & 0xFF)*(255-a))/255);
				bytes[d+3] = (byte)0xFF;
			}
		}
	}

	/**
	 * Draws an overlay at dstWidth x dstHeight. dstAlign places it (left 0x01, hcenter 0x02,
	 * right 0x04, top 0x10, vcenter 0x20, bottom 0x40) with dstX/dstY as the distance from that
	 * edge; without it dstX/dstY is the top left corner.
	 */
	void drawOverlay(TranscoderNativeVideoFrame overlay)
	{
		int w = overlay.getDstWidth();
		int h = overlay.getDstHeight();
		int align = overlay.dstAlign;
		int x = (align & 0x02) != 0 ? (width-w)/2+overlay.dstX : (align & 0x04) != 0 ? width-w-overlay.dstX : overlay.dstX;
		int y = (align & 0x20) != 0 ? (height-h)/2+overlay.dstY : (align & 0x40) != 0 ? height-h-overlay.dstY : overlay.dstY;
		draw(overlay.bytes, overlay.width, 0, 0, overlay.width, overlay.height, x, y, w, h, true, overlay.opacity);
	}

	/**
	 * Copies this picture into frame, scaled to the size preset in frame (its own size when none
	 * is), with its timecode.
	 */
	void toFrame(TranscoderNativeVideoFrame frame)
	{
		int w = frame.width > 0 ? frame.width : width;
		int h = frame.height > 0 ? frame.height : height;
		EnginePicture scaled = new EnginePicture(w, h);
		scaled.draw(bytes, width, 0, 0, width, height, 0, 0, w, h, false, 100);
		frame.width = w;
		frame.height = h;
		frame.bytes = scaled.bytes;
		frame.timecode = timecode;
	}

	/**
	 * A flat level derived from the bytes of a compressed frame.
	 */
	static int[] level(byte[] buf, int offset, int len)
	{
		long sum = 0;
		for(int i=0; i<len; i++)
			sum += buf[offset+i] & 0xFF;
		return new int[] {(int)(sum & 0xFF), (int)((sum >> 8) & 0xFF), len & 0xFF};
	}
}

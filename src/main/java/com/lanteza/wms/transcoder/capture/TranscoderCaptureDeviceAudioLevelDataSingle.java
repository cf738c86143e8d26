package com.lanteza.wms.transcoder.capture;

import com.lanteza.util.BufferUtils;

public class TranscoderCaptureDeviceAudioLevelDataSingle
{
	private static final Class<TranscoderCaptureDeviceAudioLevelDataSingle> CLASS = TranscoderCaptureDeviceAudioLevelDataSingle.class;
	@SuppressWarnings("unused")
	private static final String CLASSNAME = "TranscoderCaptureDeviceAudioLevelDataSingle";
	
	public long timecode = 0;
	public int averageLeft = 0;
	public int averageRight = 0;
	public int peakLeft = 0;
	public int peakRight = 0;
	
	public String toString()
	{
		return String.format("{TranscoderCaptureDeviceAudioLevelDataSingle: timecode=%d, averageLeft=%d, averageRight=%d, peakLeft=%d, peakRight=%d}", 
				this.timecode, this.averageLeft, this.averageRight, this.peakLeft, this.peakRight);
	}
	
	/**
	 * Returns a new array of startOffset+24 bytes, leaving the first startOffset bytes zero for
	 * the caller to fill. Layout: 8-byte timecode, then averageLeft, averageRight, peakLeft,
	 * peakRight as 4 bytes each; with startOffset 4 the timecode sits at 4..11 and peakRight at
	 * 24..27.
	 */
	public byte[] toBuffer(int startOffset)
	{
		byte[] buffer = new byte[startOffset+8+16];
		int offs = startOffset;
		BufferUtils.longToByteArray(this.timecode, buffer, offs, 8);
		offs += 8;
		BufferUtils.intToByteArray(this.averageLeft, buffer, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(this.averageRight, buffer, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(this.peakLeft, buffer, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(this.peakRight, buffer, offs, 4);
		// Leaves offs at the end of the written data, equal to the buffer length.
		offs += 4;
		return buffer;
	}
};

package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Estimates the source audio and video bitrates (bits per second) from the sizes of the packets
 * over the first WINDOW ms of media time, then stops calculating. It calculates only after init,
 * so a calculator that was never initialised does nothing.
 */
public class TranscoderSessionBitrateCalculator
{
	public static final long WINDOW = 5000;

	private Object lock = new Object();
	private boolean calculating = false;
	private long videoBitrate = 0;
	private long audioBitrate = 0;
	/**
	 * Index 0 holds video (type 9) and index 1 holds audio (type 8).
	 */
	private long[] firstTimecode = new long[2];
	private long[] lastTimecode = new long[2];
	private long[] bytes = new long[2];

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		synchronized (lock)
		{
			for (int i = 0; i < 2; i++)
			{
				// -1 marks that no packet of this kind has been seen yet. lastTimecode is not
				// reset.
				firstTimecode[i] = -1;
				bytes[i] = 0;
			}
			calculating = true;
		}
	}

	public boolean isCalculating()
	{
		synchronized (lock)
		{
			return calculating;
		}
	}

	public void setCalculating(boolean calculating)
	{
		synchronized (lock)
		{
			this.calculating = calculating;
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		int type = packet.getType();
		if (type != 8 && type != 9)
			return;

		int i = type == 9 ? 0 : 1;
		long timecode = packet.getAbsTimecode();
		synchronized (lock)
		{
			if (!calculating)
				return;
			if (firstTimecode[i] < 0)
				firstTimecode[i] = timecode;
			lastTimecode[i] = timecode;
			bytes[i] += packet.getSize();

			// Either track reaching WINDOW ends both. The other track's rate uses whatever it has
			// seen so far, which may be 0.
			if (timecode - firstTimecode[i] >= WINDOW)
			{
				videoBitrate = bitrate(0);
				audioBitrate = bitrate(1);
				calculating = false;
			}
		}
	}

	private long bitrate(int i)
	{
		long duration = lastTimecode[i] - firstTimecode[i];
		// Returns 0 when a track had no packets or spans no time, which avoids dividing by zero.
		if (firstTimecode[i] < 0 || duration <= 0)
			return 0;
		// Example: 625,000 bytes over 5000 ms gives 625000*8*1000/5000 = 1,000,000 bps.
		return (bytes[i] * 8 * 1000) / duration;
	}

	public long getVideoBitrate()
	{
		synchronized (lock)
		{
			return videoBitrate;
		}
	}

	public long getAudioBitrate()
	{
		synchronized (lock)
		{
			return audioBitrate;
		}
	}
}

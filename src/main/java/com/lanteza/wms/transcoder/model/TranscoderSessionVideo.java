/*
 * Holds the shared video state of one transcoder session: a bounded queue of incoming packets, a
 * FIFO of decoded frames waiting for the scaler, per-frame counts of pending encodes, and the
 * decoder and encoder frame counters. Work is paced by two windows: a stage may take its next
 * frame only while its sent count minus its current count is below its total, so producers raise
 * the sent counts and completions advance the current counts. Every queue, map and counter is read
 * and written under the single lock object, while frame listeners are guarded by their own set and
 * notified from a copy. Encode sessions and output frame sizes are kept in maps keyed by name and
 * by frame size.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSessionVideo
{
	/**
	 * Values stored in decoderFilter through setDecoderFilter; only a move from VIDEO_SEND_KEY or
	 * VIDEO_SEND_NONE back to VIDEO_SEND_ALL has an effect inside this class.
	 */
	public static final int VIDEO_SEND_ALL = 0;
	public static final int VIDEO_SEND_KEY = 1;
	public static final int VIDEO_SEND_NONE = 0xFF;

	/**
	 * Tracks one encoder frame number and how many encodes of it are still outstanding;
	 * markEncoderFrameDone counts inProcess down and drops the holder when it reaches zero.
	 */
	class EncoderFrameHolder
	{
		long encoderNextFrame = 0;

		int inProcess = 0;
	}


	// Sync
	private Object lock = new Object();

	// for internal use
	private int encoderCount = 0;
	private int passThroughCount = 0;

	private MediaCodecInfoVideo codecInfo = null;

	private ICodecConfigInfoVideo decoderConfigInfo = null;

	/**
	 * FIFO of packets waiting for the decoder, capped by addPacket at the session's
	 * getMaxPacketsWaiting(); peekPacket and popPacket work on the head.
	 */
	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>(); // video packets
	private boolean packetInProcess = false;

	/**
	 * Decoder window: getDecoderNextFrame hands out decoderSentFrames only while decoderSentFrames
	 * - decoderCurrentFrame < decoderTotalFrames, so the default total of 1 allows one frame in
	 * flight at a time.
	 */
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	private long decoderTotalFrames = 1;
	private int decoderCodec = -1;
	/**
	 * Filled by addScalerDecodedFrame and drained in arrival order by popScalerDecodedFrame.
	 */
	private List<TranscoderDecodedFrame> decodedFrames = new LinkedList<TranscoderDecodedFrame>();	// decoder/scaler
	/**
	 * Keyed by encoder frame number; an entry stays only while some encode of that frame is still
	 * pending.
	 */
	private Map<Long, EncoderFrameHolder> encoderFrames = new HashMap<Long, EncoderFrameHolder>(); // scaler/encoder

	/**
	 * Encoder window with the same rule as the decoder counters: getEncoderNextFrame and
	 * isScalerWorkWaiting both require encoderSentFrames - encoderCurrentFrame <
	 * encoderTotalFrames.
	 */
	private long encoderCurrentFrame = 0;
	private long encoderSentFrames = 0;
	private long encoderTotalFrames = 1;

	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;

	private int decoderFilter = VIDEO_SEND_ALL;
	/**
	 * Starts true and is set back to true by setDecoderFilter; clearing it is left to callers of
	 * setWaitForKeyFrame.
	 */
	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = true;
	/**
	 * Remembers whether the packet list was full at the last addPacket call, so the full and
	 * recovered messages are logged once per transition rather than once per packet.
	 */
	private boolean isPacketFull = false;

	private TranscoderSession transcoderSession = null;
	private Map<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder> encoderFrameSizes = new HashMap<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodes = new HashMap<String, TranscoderSessionVideoEncode>();

	/**
	 * Guarded by its own monitor rather than lock, so listeners can be added or removed while
	 * another thread holds lock.
	 */
	private Set<ITranscoderVideoDecoderNotify> frameListeners = new HashSet<ITranscoderVideoDecoderNotify>();

	public TranscoderSessionVideo(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
	}

	public void addFrameListener(ITranscoderVideoDecoderNotify listener)
	{
		synchronized (frameListeners)
		{
			frameListeners.add(listener);
		}
	}

	public boolean removeFrameListener(ITranscoderVideoDecoderNotify listener)
	{
		synchronized (frameListeners)
		{
			return frameListeners.remove(listener);
		}
	}

	/**
	 * Returns a copy of the listeners, or null when there are none, so callers iterate without
	 * holding the set's monitor and a listener may add or remove listeners during a notification.
	 */
	private List<ITranscoderVideoDecoderNotify> getLocalFrameListeners()
	{
		List<ITranscoderVideoDecoderNotify> list = null;
		synchronized (frameListeners)
		{
			if (frameListeners.size() > 0)
			{
				list = new ArrayList<ITranscoderVideoDecoderNotify>();
				list.addAll(frameListeners);
			}
		}
		return list;
	}

	/**
	 * An exception from one listener is logged and the remaining listeners are still called; the
	 * three notify methods below follow the same pattern for their stages.
	 */
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo stream, long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> list = getLocalFrameListeners();
		if (list != null)
		{
			for (ITranscoderVideoDecoderNotify listener : list)
			{
				try
				{
					listener.onBeforeDecodeFrame(this, stream, frameNumber);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error("TranscoderSessionVideo.notifyOnBeforeDecodeFrame ", e);
				}
			}
		}
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo stream, long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> list = getLocalFrameListeners();
		if (list != null)
		{
			for (ITranscoderVideoDecoderNotify listener : list)
			{
				try
				{
					listener.onAfterDecodeFrame(this, stream, frameNumber);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error("TranscoderSessionVideo.notifyOnAfterDecodeFrame ", e);
				}
			}
		}
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo stream, long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> list = getLocalFrameListeners();
		if (list != null)
		{
			for (ITranscoderVideoDecoderNotify listener : list)
			{
				try
				{
					listener.onBeforeScaleFrame(this, stream, frameNumber);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error("TranscoderSessionVideo.notifyOnBeforeScaleFrame ", e);
				}
			}
		}
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo stream, long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> list = getLocalFrameListeners();
		if (list != null)
		{
			for (ITranscoderVideoDecoderNotify listener : list)
			{
				try
				{
					listener.onAfterScaleFrame(this, stream, frameNumber);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error("TranscoderSessionVideo.notifyOnAfterScaleFrame ", e);
				}

			}
		}
	}

	public TranscoderSessionVideoEncode addEncodeSession(String encodeName)
	{
		// The encode is built outside the lock. An existing entry with the same name is replaced.
		TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode(encodeName);
		synchronized (lock)
		{
			this.encodes.put(encodeName, encode);
		}
		return encode;
	}

	public TranscoderSessionVideoEncode getEncode(String encodeName)
	{
		synchronized (lock)
		{
			return this.encodes.get(encodeName);
		}
	}

	/**
	 * Returns a new list built from the map's values; changes to it don't reach the map, and
	 * encodes added later are not seen in it.
	 */
	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		List<TranscoderSessionVideoEncode> list = new ArrayList<TranscoderSessionVideoEncode>();
		synchronized (lock)
		{
			list.addAll(encodes.values());
		}
		return list;

	}

	/**
	 * Callers holding this monitor exclude every method here that locks on it, which lets them
	 * join several calls, such as getEncoderNextFrame then incEncoderSentFrames, into one atomic
	 * step.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Registers how many encodes of frame nextFrame are pending; a second call for the same frame
	 * replaces the earlier holder and its count.
	 */
	public void addEncoderFrameCounter(long nextFrame, int inProcess)
	{
		synchronized (lock)
		{
			EncoderFrameHolder encoderFrameHolder = new EncoderFrameHolder();
			encoderFrameHolder.encoderNextFrame = nextFrame;
			encoderFrameHolder.inProcess = inProcess;
			encoderFrames.put(new Long(nextFrame), encoderFrameHolder);
		}
	}

	/**
	 * Advances decoderCurrentFrame, not an encoder counter, which opens one slot of the decoder
	 * window checked by getDecoderNextFrame.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			decoderCurrentFrame++;
		}
	}

	/**
	 * Example: after addEncoderFrameCounter(7, 3), the third markEncoderFrameDone(7) brings
	 * inProcess to 0, advances encoderCurrentFrame by one and removes the holder. A call for a
	 * frame that was never registered, or was already removed, changes nothing.
	 */
	public void markEncoderFrameDone(long nextFrame)
	{
		Long nextFrameLong = new Long(nextFrame);
		synchronized (lock)
		{
			EncoderFrameHolder encoderFrameHolder = encoderFrames.get(nextFrameLong);
			if (encoderFrameHolder != null)
			{
				encoderFrameHolder.inProcess--;
				if (encoderFrameHolder.inProcess <= 0)
				{
					encoderCurrentFrame++;
					encoderFrames.remove(nextFrameLong);
				}
			}
		}
	}

	/**
	 * Returns null when no decoded frame is queued.
	 */
	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		TranscoderDecodedFrame obj = null;
		synchronized (lock)
		{
			if (decodedFrames.size() > 0)
				obj = decodedFrames.remove(0);
		}
		return obj;
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame obj)
	{
		synchronized (lock)
		{
			decodedFrames.add(obj);
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		List<TranscoderVideoFrameSizeHolder> list = new ArrayList<TranscoderVideoFrameSizeHolder>();
		synchronized (lock)
		{
			list.addAll(encoderFrameSizes.values());
		}
		return list;
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			return encoderFrameSizes.get(frameSize);
		}
	}

	/**
	 * Creates a fresh holder each time and replaces any existing one for an equal frame size, so
	 * later lookups no longer see the earlier holder's state.
	 */
	public TranscoderVideoFrameSizeHolder addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		TranscoderVideoFrameSizeHolder scalerFrameSize = null;
		synchronized (lock)
		{
			scalerFrameSize = new TranscoderVideoFrameSizeHolder(frameSize);
			encoderFrameSizes.put(frameSize, scalerFrameSize);
		}
		return scalerFrameSize;
	}

	/**
	 * Returns -1 when the window is full. Example: with total 1, sent 5 and current 5, 0 < 1 so 5
	 * is returned; after incDecoderSentFrames makes sent 6, 1 < 1 fails and -1 is returned until
	 * the current count reaches 6.
	 */
	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			if (decoderSentFrames - decoderCurrentFrame < decoderTotalFrames)
				return decoderSentFrames;
			return -1L;
		}
	}

	public long getEncoderNextFrame()
	{
		synchronized (lock)
		{
			if (encoderSentFrames - encoderCurrentFrame < encoderTotalFrames)
				return encoderSentFrames;
			return -1L;
		}
	}

	/**
	 * True only when a decoded frame is queued and the encoder window has room, so queued frames
	 * report no scaler work while the encoder window is full.
	 */
	public boolean isScalerWorkWaiting()
	{
		synchronized (lock)
		{
			return (decodedFrames.size() > 0 && encoderSentFrames - encoderCurrentFrame < encoderTotalFrames);
		}
	}

	/**
	 * Decoder work needs input, meaning a queued packet, a packet already in process, or a session
	 * whose isEncoder() is true, and also room in the decoder window.
	 */
	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			return (transcoderSession.isEncoder() || packetInProcess || packets.size() > 0) && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames;
		}
	}

	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		addPacket(packet, -1);
	}

	/**
	 * Drops the packet when the list already holds getMaxPacketsWaiting() entries. Example: with a
	 * limit of 3 and size 3 the packet is discarded and one warning is logged; further drops log
	 * nothing until a packet is accepted again, which logs one info line. A negative index
	 * appends; otherwise LinkedList.add inserts at that position and throws
	 * IndexOutOfBoundsException when index exceeds the size.
	 */
	public void addPacket(TranscoderAMFPacketHolder packet, int index)
	{
		synchronized (lock)
		{
			int size = packets.size();
			if (size < transcoderSession.getMaxPacketsWaiting())
			{
				if (isPacketFull)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).info("TranscoderSessionVideo.addPacket[" + transcoderSession.getContextStr() + "] Video packet list is OK: size:" + size);
				}
				isPacketFull = false;
				if (index < 0)
					packets.add(packet);
				else
					packets.add(index, packet);
			}
			else
			{
				if (!isPacketFull)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).warn(
							"TranscoderSessionVideo.addPacket[" + transcoderSession.getContextStr() + "] Video packet list is full: size:" + size + " limit:" + transcoderSession.getMaxPacketsWaiting());
				}
				isPacketFull = true;
			}
		}
	}

	/**
	 * Returns the head without removing it, or null when the list is empty.
	 */
	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized (lock)
		{
			if (packets.size() > 0)
				return packets.get(0);
			return null;
		}
	}

	/**
	 * Removes and returns the head, or returns null when the list is empty.
	 */
	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized (lock)
		{
			if (packets.size() > 0)
				return packets.remove(0);
			return null;
		}
	}

	public int getPacketCount()
	{
		synchronized (lock)
		{
			return packets.size();
		}
	}

	public long getDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			return decoderCurrentFrame;
		}
	}

	public void setDecoderCurrentFrame(long decoderCurrentFrame)
	{
		synchronized (lock)
		{
			this.decoderCurrentFrame = decoderCurrentFrame;
		}
	}

	/**
	 * Returns the value after the increment, so the caller gets the new count from the same locked
	 * step; the other inc methods do the same.
	 */
	public long incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			decoderCurrentFrame++;
			return decoderCurrentFrame;
		}
	}

	public long getDecoderSentFrames()
	{
		synchronized (lock)
		{
			return decoderSentFrames;
		}
	}

	public void setDecoderSentFrames(long decoderSentFrames)
	{
		synchronized (lock)
		{
			this.decoderSentFrames = decoderSentFrames;
		}
	}

	public long incDecoderSentFrames()
	{
		synchronized (lock)
		{
			decoderSentFrames++;
			return decoderSentFrames;
		}
	}

	public long getDecoderTotalFrames()
	{
		synchronized (lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized (lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}

	public int getEncoderCount()
	{
		synchronized (lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized (lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getDecoderCodec()
	{
		synchronized (lock)
		{
			return decoderCodec;
		}
	}

	public void setDecoderCodec(int decoderCodec)
	{
		synchronized (lock)
		{
			this.decoderCodec = decoderCodec;
		}
	}

	public long getEncoderCurrentFrame()
	{
		synchronized (lock)
		{
			return encoderCurrentFrame;
		}
	}

	public void setEncoderCurrentFrame(long encoderCurrentFrame)
	{
		synchronized (lock)
		{
			this.encoderCurrentFrame = encoderCurrentFrame;
		}
	}

	public long incEncoderCurrentFrame()
	{
		synchronized (lock)
		{
			encoderCurrentFrame++;
			return encoderCurrentFrame;
		}
	}

	public long getEncoderSentFrames()
	{
		synchronized (lock)
		{
			return encoderSentFrames;
		}
	}

	public void setEncoderSentFrames(long encoderSentFrames)
	{
		synchronized (lock)
		{
			this.encoderSentFrames = encoderSentFrames;
		}
	}

	public long incEncoderSentFrames()
	{
		synchronized (lock)
		{
			encoderSentFrames++;
			return encoderSentFrames;
		}
	}

	public long getEncoderTotalFrames()
	{
		synchronized (lock)
		{
			return encoderTotalFrames;
		}
	}

	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		synchronized (lock)
		{
			this.encoderTotalFrames = encoderTotalFrames;
		}
	}

	public ICodecConfigInfoVideo getDecoderConfigInfo()
	{
		synchronized (lock)
		{
			return decoderConfigInfo;
		}
	}

	public void setDecoderConfigInfo(ICodecConfigInfoVideo decoderConfigInfo)
	{
		synchronized (lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized (lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized (lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public int getPassThroughCount()
	{
		synchronized (lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized (lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public int getDecoderWidth()
	{
		synchronized (lock)
		{
			return decoderWidth;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized (lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public int getDecoderHeight()
	{
		synchronized (lock)
		{
			return decoderHeight;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized (lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized (lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized (lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized (lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized (lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public int getDecoderFilter()
	{
		synchronized (lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int videoFilter)
	{
		synchronized (lock)
		{
			// switching back to all frames from a key-only or no-video filter needs a key frame first
			if (videoFilter == TranscoderSessionVideo.VIDEO_SEND_ALL && (decoderFilter == TranscoderSessionVideo.VIDEO_SEND_KEY || decoderFilter == TranscoderSessionVideo.VIDEO_SEND_NONE))
				waitForKeyFrame = true;
			// Any other change, such as VIDEO_SEND_ALL to VIDEO_SEND_ALL or VIDEO_SEND_KEY to
			// VIDEO_SEND_NONE, stores the new value without touching waitForKeyFrame.
			decoderFilter = videoFilter;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized (lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized (lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}
}

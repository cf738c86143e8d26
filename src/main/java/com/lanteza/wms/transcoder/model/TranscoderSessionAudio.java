/*
 * Keeps one transcoding session's audio state, shared by the decoder and its encoders under a
 * single lock: a bounded queue of incoming packets, decoder frame counters, per-frame encoder
 * counts, named encode sessions and frame listeners. The decoder may run ahead of
 * decoderCurrentFrame by at most decoderTotalFrames sent frames. incDecoderSentFrames advances the
 * sent count. For each frame, encoders register a count with addEncoderFrameCounter, and
 * markEncoderFrameDone moves decoderCurrentFrame on once that count reaches zero. Frame listeners
 * are guarded by their own list's monitor, not by lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionAudio 
{
	public final static int AUDIO_SEND_NONE = 255;
	/**
	 * AUDIO_SEND_ALL is the starting value of decoderFilter.
	 */
	public final static int AUDIO_SEND_ALL = 0x0;
	
	/**
	 * Counts the encoders still working on one frame; markEncoderFrameDone decrements inProcess.
	 */
	class EncoderFrameHolder
	{
		long encoderNextFrame = 0;
		int  inProcess = 0;
	}
	
	/**
	 * Guards every field except frameListeners; getLock exposes it so callers can group several
	 * calls into one atomic step.
	 */
	private Object lock = new Object();
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoAudio codecInfo = null;

	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	
	/**
	 * Size of the window by which sent frames may lead the current frame; at 1, only one frame can
	 * be outstanding at a time.
	 */
	private long decoderTotalFrames = 1;

	private int decoderCodec = -1;
	private int decoderFilter = AUDIO_SEND_ALL;
	
	private TranscoderSession transcoderSession = null;
	
	/**
	 * Keyed by frame number; an entry lives until its count reaches zero.
	 */
	private Map<Long,EncoderFrameHolder> encoderFrames = new HashMap<Long,EncoderFrameHolder>();
	
	/**
	 * Makes addPacket log only when the queue switches between full and not full, not on every
	 * packet.
	 */
	private boolean isPacketFull = false;
	
	private Map<String,TranscoderSessionAudioEncode> encodes = new HashMap<String,TranscoderSessionAudioEncode>();
	private List<ITranscoderAudioFrameNotify> frameListeners = new ArrayList<ITranscoderAudioFrameNotify>();
	
	public TranscoderSessionAudio(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
	}
	
	/**
	 * The encode is created outside the lock; an existing encode with the same name is replaced.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String encodeName)
	{
		TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode(encodeName);
		synchronized(lock)
		{
			encodes.put(encodeName, encode);			
		}
		return encode;
	}

	public TranscoderSessionAudioEncode getEncode(String encodeName)
	{
		synchronized(lock)
		{
			return encodes.get(encodeName);			
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate without holding lock.
	 */
	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		List<TranscoderSessionAudioEncode> list = new ArrayList<TranscoderSessionAudioEncode>();
		synchronized(lock)
		{
			list.addAll(encodes.values());			
		}
		return list;
	}

	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Removes from the head, so packets leave in arrival order; returns null when the queue is
	 * empty.
	 */
	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			if (packets.size() > 0)
				return packets.remove(0);
		}
		return null;
	}

	/**
	 * Once the queue holds getMaxPacketsWaiting packets, new packets are dropped rather than
	 * queued, and a warning is logged once for each full stretch.
	 */
	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized(lock)
		{
			int size = packets.size();
			if (size < transcoderSession.getMaxPacketsWaiting())
			{
				if (isPacketFull)
					WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).info("TranscoderSessionAudio.addPacket["+transcoderSession.getContextStr()+"] Audio packet list is OK: size:"+size);

				isPacketFull = false;
				packets.add(packet);
			}
			else
			{
				if (!isPacketFull)
					WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).warn("TranscoderSessionAudio.addPacket["+transcoderSession.getContextStr()+"] Audio packet list is full: size:"+size+" limit:"+transcoderSession.getMaxPacketsWaiting());

				isPacketFull = true;
			}
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			if (packets.size() > 0)
				return packets.get(0);
		}
		return null;
	}
	
	public int getPacketCount()
	{
		synchronized(lock)
		{
			return packets.size();
		}
	}	
	
	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}
	
	/**
	 * Example with a window of 1: current 0 and sent 0 gives 0 < 1, so frame 0 is returned; after
	 * incDecoderSentFrames, sent is 1 and 1-0 is not < 1, so -1 is returned until the current
	 * frame advances.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			if (decoderSentFrames-decoderCurrentFrame < decoderTotalFrames)
				return decoderSentFrames;
			
			return -1;
		}
	}
	
	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// For an encoder session this is true even with an empty packet queue, provided the
			// window has room.
			return (transcoderSession.isEncoder() || packets.size() > 0) && decoderSentFrames-decoderCurrentFrame < decoderTotalFrames;
		}
	}
	

	public long getDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return decoderCurrentFrame;
		}
	}
	
	public void setDecoderCurrentFrame(long value)
	{
		synchronized(lock)
		{
			decoderCurrentFrame = value;
		}
	}	

	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return ++decoderCurrentFrame;
		}
	}
	
	/**
	 * Advances the current frame directly, without consulting or clearing encoderFrames.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			++decoderCurrentFrame;
		}
	}
	
	/**
	 * Frames with no registered counter are ignored. Example: a count of 2 needs two calls; the
	 * second drops it to 0, advances decoderCurrentFrame and removes the entry.
	 */
	public void markEncoderFrameDone(long encoderNextFrame)
	{
		Long key = new Long(encoderNextFrame);
		synchronized(lock)
		{
			EncoderFrameHolder holder = encoderFrames.get(key);
			if (holder != null)
			{
				--holder.inProcess;
				if (holder.inProcess <= 0)
				{
					++decoderCurrentFrame;
					encoderFrames.remove(key);					
				}
			}
		}
	}
	
	public int getDecoderCodec()
	{
		synchronized(lock)
		{
			return decoderCodec;
		}
	}	
	
	public void setDecoderCodec(int decoderCodec)
	{
		synchronized(lock)
		{
			this.decoderCodec = decoderCodec;
		}
	}	
	
	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}
	
	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}
	
	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}
	
	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}
	
	public int getEncoderCount()
	{	
		synchronized(lock)
		{
			return encoderCount;		
		}
	}
	
	public void setDecoderAudioInfo(int decoderChannels,int decoderSampleRate)
	{	
		synchronized(lock)
		{
			this.decoderChannels = decoderChannels;
			this.decoderSampleRate = decoderSampleRate;
		}
	}

	public int getDecoderChannels()
	{	
		synchronized(lock)
		{
			return decoderChannels;		
		}
	}

	public int getDecoderSampleRate()
	{	
		synchronized(lock)
		{
			return decoderSampleRate;		
		}
	}

	
	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{
			return ++decoderSentFrames;
		}
	}	
	
	/**
	 * Replaces any counter already stored for the same frame; a count of 0 or less makes the next
	 * markEncoderFrameDone advance at once.
	 */
	public void addEncoderFrameCounter(long encoderFrame,int count)
	{
		synchronized(lock)
		{
			EncoderFrameHolder holder = new EncoderFrameHolder();
			holder.encoderNextFrame = encoderFrame;
			holder.inProcess = count;
			encoderFrames.put(new Long(encoderFrame),holder);
		}
	}
	
	public int getPassThroughCount()
	{	
		synchronized(lock)
		{
			return passThroughCount;		
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{	
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;		
		}
	}
	
	public int getDecoderFilter()
	{	
		synchronized(lock)
		{
			return decoderFilter;		
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{	
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;		
		}
	}
	
	/**
	 * Adding the same listener twice has no effect.
	 */
	public void addFrameListener(ITranscoderAudioFrameNotify frameListener)
	{
		synchronized (frameListeners)
		{
			if (!frameListeners.contains(frameListener))
				frameListeners.add(frameListener);	
		}
	}
	
	public void removeFrameListener(ITranscoderAudioFrameNotify frameListener)
	{
		synchronized (frameListeners)
		{
			frameListeners.remove(frameListener);	
		}
	}
	
	/**
	 * Returns a copy, or null when no listener is registered, so callers must check for null.
	 */
	public List<ITranscoderAudioFrameNotify> getFrameListeners()
	{
		List<ITranscoderAudioFrameNotify> list = null;
		synchronized (frameListeners)
		{
			if (frameListeners.size() > 0)
			{
				list = new ArrayList<ITranscoderAudioFrameNotify>();
				list.addAll(frameListeners);
			}
		}
		return list;
	}
	
	/**
	 * Hands the frame to the session's audio decoder worker and returns its result.
	 */
	public boolean updateAudioFrame(TranscoderNativeAudioFrame nativeFrame)
	{
		return transcoderSession.getAudioDecoderWorker().updateAudioFrame(nativeFrame);
	}
	
}

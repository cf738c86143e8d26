package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Video encode state of one destination, shared with listeners. Its fields are guarded by lock,
 * which the session replaces with the encoder worker's lock.
 */
public class TranscoderSessionVideoEncode
{
	private Object lock = new Object();
	private String name = null;
	private MediaCodecInfoVideo codecInfo = null;
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;

	/**
	 * Listeners have their own monitor, separate from lock, so registering one never waits on the
	 * field lock.
	 */
	private Set<ITranscoderVideoEncoderNotify> frameListeners = new HashSet<ITranscoderVideoEncoderNotify>();

	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Set this before the encode is shared, so that every guarded getter and setter uses the same
	 * lock.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void addFrameListener(ITranscoderVideoEncoderNotify listener)
	{
		synchronized (frameListeners)
		{
			frameListeners.add(listener);
		}
	}

	public boolean removeFrameListener(ITranscoderVideoEncoderNotify listener)
	{
		synchronized (frameListeners)
		{
			// False when the listener was not registered.
			return frameListeners.remove(listener);
		}
	}

	/**
	 * A snapshot, so listeners can be added or removed during a callback; null when there are none.
	 */
	private List<ITranscoderVideoEncoderNotify> getLocalFrameListeners()
	{
		List<ITranscoderVideoEncoderNotify> list = null;
		synchronized (frameListeners)
		{
			if (frameListeners.size() > 0)
				list = new ArrayList<ITranscoderVideoEncoderNotify>(frameListeners);
		}
		return list;
	}

	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, TranscoderVideoEncodeFrameContext frameContext)
	{
		// A failing listener is logged and skipped, so the other listeners still run and the
		// exception does not reach the caller.
		List<ITranscoderVideoEncoderNotify> list = getLocalFrameListeners();
		if (list != null)
		{
			for (ITranscoderVideoEncoderNotify listener : list)
			{
				try
				{
					// Listeners run with no lock held, so they may call back into this object.
					listener.onBeforeEncodeFrame(this, destinationVideo, frameContext);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error("TranscoderSessionVideoEncode.notifyOnBeforeEncodeFrame[" + name + "] ", e);
				}
			}
		}
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, TranscoderVideoEncodeFrameContext frameContext)
	{
		// The same contract as notifyOnBeforeEncodeFrame.
		List<ITranscoderVideoEncoderNotify> list = getLocalFrameListeners();
		if (list != null)
		{
			for (ITranscoderVideoEncoderNotify listener : list)
			{
				try
				{
					listener.onAfterEncodeFrame(this, destinationVideo, frameContext);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error("TranscoderSessionVideoEncode.notifyOnAfterEncodeFrame[" + name + "] ", e);
				}
			}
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

	public void setSetup(boolean setup)
	{
	}

	public void setEncoderWidth(int encoderWidth)
	{
	}

	public void setEncoderHeight(int encoderHeight)
	{
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
	}

	/**
	 * The runtime skip count set by the behind filter; it adds to the destination's own.
	 */
	public int getSkipFrameCount()
	{
		synchronized (lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized (lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public int getFramesSkipped()
	{
		synchronized (lock)
		{
			return framesSkipped;
		}
	}

	public void setFramesSkipped(int framesSkipped)
	{
		synchronized (lock)
		{
			this.framesSkipped = framesSkipped;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized (lock)
		{
			return keyFramesOnly;
		}
	}
}

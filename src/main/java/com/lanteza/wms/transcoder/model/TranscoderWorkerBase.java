package com.lanteza.wms.transcoder.model;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Base of the transcoder workers. Producers queue work under lock and call runIfNeeded, which
 * schedules run() when the worker is active, idle and has work. So at most one run() of a worker
 * is in progress. run() clears isRunning under lock before it returns. The workers run on an
 * executor of their own, not on the vhost handler pool, because the scaler waits for runners that
 * it queues on that pool.
 */
public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory()
	{
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, "TranscoderWorker");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Not null from construction: the session hands it to the encode sessions before init, and
	 * subclasses may replace it with a shared session lock in their init.
	 */
	protected Object lock = new Object();
	protected boolean active = false;
	protected boolean isRunning = false;
	protected int maxCycleCount = 10;
	protected volatile long frameCount = 0;
	protected String contextStr = null;
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected ITranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected TranscoderUsageTracker transcoderUsageTracker = new TranscoderUsageTracker();

	/**
	 * Subclasses may set contextStr before calling this; it is kept then.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
		if (contextStr == null)
			contextStr = liveStreamTranscoder.getContextStr();
		synchronized (lock)
		{
			active = true;
		}
	}

	protected abstract boolean isWorkWaiting();

	public void runIfNeeded()
	{
		synchronized (lock)
		{
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				executor.execute(this);
			}
		}
	}

	public String getContextStr()
	{
		return contextStr;
	}

	protected void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	public Object getLock()
	{
		return lock;
	}

	public boolean isActive()
	{
		synchronized (lock)
		{
			return active;
		}
	}

	public void setActive(boolean active)
	{
		synchronized (lock)
		{
			this.active = active;
		}
	}

	public boolean isRunning()
	{
		synchronized (lock)
		{
			return isRunning;
		}
	}

	/**
	 * Stops the worker from being scheduled again. Returns true while a run() is still in
	 * progress, so the caller waits for it before destroy.
	 */
	public boolean deactivate()
	{
		synchronized (lock)
		{
			active = false;
			return isRunning;
		}
	}

	public void destroy()
	{
		setActive(false);
	}

	/**
	 * Returns the count before the increment, so the first frame is number 0.
	 */
	public long incFrameCount()
	{
		return frameCount++;
	}

	/**
	 * An encoder is in use once it is active and has encoded a frame; a pass-through encoder never
	 * counts one.
	 */
	public boolean isEncoderInUse()
	{
		return isActive() && frameCount > 0;
	}
}

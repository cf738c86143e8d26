package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Hands a grabbed frame to its result callback. It runs on the vhost handler pool, so a slow
 * callback does not hold up the worker that grabbed the frame.
 */
public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder holder = null;
	private TranscoderNativeVideoFrame videoFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder holder, TranscoderNativeVideoFrame videoFrame)
	{
		this.holder = holder;
		this.videoFrame = videoFrame;
	}

	public void run()
	{
		// Any exception from the callback is logged and dropped, so it never escapes to the pool
		// thread.
		try
		{
			// A null result makes the grab a no-op, and the frame is not delivered anywhere.
			if (holder.result != null)
				holder.result.onGrabFrame(videoFrame);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error("TranscoderFrameGrabRunner.run ", e);
		}
	}
}

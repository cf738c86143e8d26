package com.lanteza.wms.transcoder.model;

/**
 * Receives a grabbed video frame, on a thread of the vhost handler pool.
 */
public interface ITranscoderFrameGrabResult
{
	/**
	 * Runs off the grabbing worker's thread, so a slow callback does not stall it.
	 */
	public void onGrabFrame(TranscoderNativeVideoFrame videoFrame);
}

package com.lanteza.wms.transcoder.model;

import java.util.List;

/**
 * A queue of frame grab requests, drained by the worker that owns the frames. A width and height
 * of 0 ask for the frame at its own size.
 */
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult result);

	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height);

	/**
	 * Returns the pending requests and empties the queue, so each request is served once.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}

package com.lanteza.wms.transcoder.model;

/**
 * One pending frame grab: where the result goes and the size asked for (0 keeps the frame's own
 * size).
 */
public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult result = null;
	public int width = 0;
	public int height = 0;

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult result)
	{
		this.result = result;
	}

	/**
	 * Values are stored as given. The one-argument form leaves both at 0, which keeps the frame's
	 * own size.
	 */
	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult result, int width, int height)
	{
		this.result = result;
		this.width = width;
		this.height = height;
	}
}

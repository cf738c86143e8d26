package com.lanteza.wms.transcoder.model;

/**
 * What an encoder is about to encode, given to the encode frame listeners: the frame type
 * (0 encoder decides, 1 key, 2 inter).
 */
public class TranscoderVideoEncodeFrameContext
{
	private long frameType = 0;

	public TranscoderVideoEncodeFrameContext(TranscoderEncodeFrameHolder frameHolder, long encoderFrameNumber, long frameType, long frameSizeIndex, long encoderIndex)
	{
		this.frameType = frameType;
	}

	public long getFrameType()
	{
		return frameType;
	}
}

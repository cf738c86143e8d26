package com.lanteza.wms.transcoder.model;

/**
 * What an encoder is about to encode, given to the encode frame listeners. A listener may change
 * the frame type (0 encoder decides, 1 key, 2 inter) before the frame is encoded.
 */
public class TranscoderVideoEncodeFrameContext
{
	public final TranscoderEncodeFrameHolder frameHolder;
	public final long encoderFrameNumber;
	public final long frameSizeIndex;
	public final long encoderIndex;
	private long frameType = 0;

	public TranscoderVideoEncodeFrameContext(TranscoderEncodeFrameHolder frameHolder, long encoderFrameNumber, long frameType, long frameSizeIndex, long encoderIndex)
	{
		this.frameHolder = frameHolder;
		this.encoderFrameNumber = encoderFrameNumber;
		this.frameType = frameType;
		this.frameSizeIndex = frameSizeIndex;
		this.encoderIndex = encoderIndex;
	}

	public long getFrameType()
	{
		return frameType;
	}

	public void setFrameType(long frameType)
	{
		this.frameType = frameType;
	}
}

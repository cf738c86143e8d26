package com.lanteza.wms.transcoder.model;

/**
 * Frame hooks of a video encoder, registered with TranscoderSessionVideoEncode.addFrameListener.
 */
public interface ITranscoderVideoEncoderNotify
{
	/**
	 * The before and after hooks take the same arguments, so a listener can pair them by
	 * frameContext.
	 */
	public void onBeforeEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, TranscoderVideoEncodeFrameContext frameContext);

	public void onAfterEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, TranscoderVideoEncodeFrameContext frameContext);
}

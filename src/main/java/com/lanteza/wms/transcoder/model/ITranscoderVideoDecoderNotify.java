package com.lanteza.wms.transcoder.model;

/**
 * Frame hooks of the video decoder and scaler, registered with
 * TranscoderSessionVideo.addFrameListener.
 */
public interface ITranscoderVideoDecoderNotify
{
	/**
	 * The hooks come in before/after pairs for decode and for scale. frameNumber identifies the
	 * frame in each call.
	 */
	public void onBeforeDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber);

	public void onAfterDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber);

	public void onBeforeScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber);

	public void onAfterScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber);
}

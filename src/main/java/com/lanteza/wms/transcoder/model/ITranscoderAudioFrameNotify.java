package com.lanteza.wms.transcoder.model;

/**
 * Called for each decoded audio frame; a listener may change the frame and write it back with
 * TranscoderSessionAudio.updateAudioFrame during the call.
 */
public interface ITranscoderAudioFrameNotify
{
	public void onAudioFrame(TranscoderSessionAudio sessionAudio, TranscoderNativeAudioFrame audioFrame);
}

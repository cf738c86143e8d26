package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureParameterSession
{
	public TranscoderCaptureParameterSession(TranscoderCaptureManager captureManager, long deviceId, long implementation, long nativeSessionId)
	{
	}
}

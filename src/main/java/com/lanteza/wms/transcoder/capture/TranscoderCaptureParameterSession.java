package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureParameterSession
{
	private TranscoderCaptureManager captureManager = null;
	private long deviceId = 0;
	private long implementation = 0;
	private long nativeSessionId = 0;

	public TranscoderCaptureParameterSession(TranscoderCaptureManager captureManager, long deviceId, long implementation, long nativeSessionId)
	{
		this.captureManager = captureManager;
		this.deviceId = deviceId;
		this.implementation = implementation;
		this.nativeSessionId = nativeSessionId;
	}
}

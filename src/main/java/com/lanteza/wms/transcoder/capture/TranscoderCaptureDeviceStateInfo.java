package com.lanteza.wms.transcoder.capture;

/**
 * Both fields start at 0, which reads as an inactive state with an OK status.
 */
public class TranscoderCaptureDeviceStateInfo
{
	public int state = 0;		// ITranscoderSessionNative.CAPTUREDEVICE_ACTIVESTATE_ACTIVE or 0
	public long status = 0;		// written by the engine; 0 = OK
}

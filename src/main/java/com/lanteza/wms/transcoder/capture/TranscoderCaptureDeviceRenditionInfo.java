package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureDeviceRenditionInfo
{
	public int id = 0;		// a CAPTUREDEVICE_RENDITIONIDS_ four-character code

	public String toString()
	{
		// Printed in hex because id is a four-character code; the default 0 prints as 0x0.
		return "{TranscoderCaptureDeviceRenditionInfo: id=0x"+Integer.toHexString(id)+"}";
	}
}

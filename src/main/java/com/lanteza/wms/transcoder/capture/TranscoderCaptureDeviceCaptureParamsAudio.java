package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureDeviceCaptureParamsAudio
{
}

package com.lanteza.wms.transcoder.capture;

/**
 * Decoder-side counters. Every field starts at 0, so an unused instance serializes to all zeros.
 */
public class TranscoderVideoDecoderCaptureInfo {
	private static final Class<TranscoderVideoDecoderCaptureInfo> CLASS = TranscoderVideoDecoderCaptureInfo.class;
	private static final String CLASSNAME = "TranscoderVideoDecoderCaptureInfo";
	
	public long droppedFrames=0;
	public long frameCountTotal=0;
	public long frameSyncCount=0;
	public int frameWidth=0;
	public int frameHeight=0;
	public long lastTimecode=0;
	public long lastFrameIndex=0;
	public long lastKeyTimecode=0;
	
	public String toJSON() {
		return String.format(
			"{\"droppedFrames\":%d,\"frameCountTotal\":%d,\"frameSyncCount\":%d,\"frameWidth\":%d,\"frameHeight\":%d,\"lastTimecode\":%d,\"lastFrameIndex\":%d,\"lastKeyTimecode\":%d}",
			droppedFrames, frameCountTotal, frameSyncCount, 
			frameWidth, frameHeight, lastTimecode,
			lastFrameIndex, lastKeyTimecode);
	}
	
	/**
	 * Only the fields that change per frame, for polling. The format fields and key-frame fields
	 * come from toJSON.
	 */
	public String toJSONDynamic() {
		return String.format(
				"{\"droppedFrames\":%d,\"frameCountTotal\":%d,\"lastTimecode\":%d}",
				droppedFrames, frameCountTotal, lastTimecode);
		}
}

/*
 * Holds counters, the last frame size and the last timecodes for decoded capture video, and writes
 * them out as JSON text.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderVideoDecoderCaptureInfo
{
	private static final Class<TranscoderVideoDecoderCaptureInfo> CLASS = TranscoderVideoDecoderCaptureInfo.class;
	private static final String CLASSNAME = "TranscoderVideoDecoderCaptureInfo";

	public long droppedFrames = 0;         
	public long frameCountTotal = 0;       
	public long frameSyncCount = 0;        
	public int frameWidth = 0;           
	public int frameHeight = 0;          
	public long lastTimecode = 0;          
	public long lastFrameIndex = 0;        
	public long lastKeyTimecode = 0;       
	
	/**
	 * Writes all eight fields in declaration order as JSON integers; with no fields set, every
	 * value is 0.
	 */
	public String toJSON()
	{
		return String.format(
			  "{" 
			+ "\"droppedFrames\":%d," 
			+ "\"frameCountTotal\":%d," 
			+ "\"frameSyncCount\":%d,"
			+ "\"frameWidth\":%d,"
			+ "\"frameHeight\":%d,"
			+ "\"lastTimecode\":%d,"
			+ "\"lastFrameIndex\":%d,"
			+ "\"lastKeyTimecode\":%d"
			+ "}"
			, droppedFrames 
			, frameCountTotal 
			, frameSyncCount
			, frameWidth
			, frameHeight
			, lastTimecode
			, lastFrameIndex
			, lastKeyTimecode
			);
	}
	
	/**
	 * Writes only three of the fields. For example, 2 dropped frames, 300 total frames and
	 * timecode 5000 give {"droppedFrames":2,"frameCountTotal":300,"lastTimecode":5000}.
	 */
	public String toJSONDynamic()
	{
		return String.format(
				  "{" 
				+ "\"droppedFrames\":%d," 
				+ "\"frameCountTotal\":%d," 
				+ "\"lastTimecode\":%d"
				+ "}"
				, droppedFrames 
				, frameCountTotal 
				, lastTimecode
				);
	}
}

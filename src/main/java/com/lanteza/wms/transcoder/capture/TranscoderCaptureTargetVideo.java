/*
 * Describes the video output a capture should aim for: target width and height, a key-frame
 * interval, a target frame rate as a numerator/denominator pair, and a frame-rate divisor, with a
 * bit-flag field for size and one for rate. It is a plain holder; the setters store values
 * unchanged and toString prints every field after the class name.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureTargetVideo {
	private static final Class<TranscoderCaptureTargetVideo> CLASS = TranscoderCaptureTargetVideo.class;
	private static final String CLASSNAME = "TranscoderCaptureTargetVideo";
	
	/**
	 * Each flag is a single bit, so they can be ORed together in sizeFlags; SIZEFLAG_DOWNSCALE |
	 * SIZEFLAG_UPSCALE is 3.
	 */
	public static final long SIZEFLAG_DOWNSCALE = 0x00000001; 
	public static final long SIZEFLAG_UPSCALE = 0x00000002; 
	/**
	 * The rate flags reuse bit values 1 and 2 from the size flags, so a flag only means something
	 * when tested against its own field, frameRateFlags for these.
	 */
	public static final long RATEFLAG_AUTOADJFRAMERATEDIVISOR = 0x00000001;
	public static final long RATEFLAG_SETFRAMERATEDIVISOR = 0x00000002;
	
	public long width;
	public long height;
	public long sizeFlags;			// see TranscoderCaptureTargetVideo.SIZEFLAG_DOWNSCALE or SIZEFLAG_UPSCALE
	public long keyFrameInterval;
	/**
	 * Target rate is frameRateTargetEnum / frameRateTargetDen, e.g. 30000 and 1001 for about 29.97
	 * frames per second; both start at 0.
	 */
	public long frameRateTargetEnum;
	public long frameRateTargetDen;
	public long frameRateFlags;		// see TranscoderCaptureTargetVideo.RATEFLAG_AUTOADJFRAMERATEDIVISOR or RATEFLAG_SETFRAMERATEDIVISOR
	/**
	 * Starts at 0 here, unlike the session info's divisor, which defaults to 1.
	 */
	public long frameRateDivisor;

	@Override
	public String toString() {
		// %d takes each long as is, so the flag fields print in decimal; sizeFlags with both bits
		// set shows as 3.
		return String.format("{%s: width:%d, height:%d, sizeFlags:%d, keyFrameInterval:%d, frameRateTargetEnum:%d, frameRateTargetDen:%d, frameRateFlags:%d, frameRateDivisor:%d}", 
			CLASSNAME, width, height, sizeFlags, keyFrameInterval, frameRateTargetEnum, frameRateTargetDen, frameRateFlags, frameRateDivisor);
	}
	
	public long getWidth() {
		return width;
	}
	public void setWidth(long width) {
		this.width = width;
	}
	public long getHeight() {
		return height;
	}
	public void setHeight(long height) {
		this.height = height;
	}
	public long getSizeFlags() {
		return sizeFlags;
	}
	public void setSizeFlags(long sizeFlags) {
		this.sizeFlags = sizeFlags;
	}
	public long getKeyFrameInterval() {
		return keyFrameInterval;
	}
	public void setKeyFrameInterval(long keyFrameInterval) {
		this.keyFrameInterval = keyFrameInterval;
	}
	public long getFrameRateTargetEnum() {
		return frameRateTargetEnum;
	}
	public void setFrameRateTargetEnum(long frameRateTargetEnum) {
		this.frameRateTargetEnum = frameRateTargetEnum;
	}
	public long getFrameRateTargetDen() {
		return frameRateTargetDen;
	}
	public void setFrameRateTargetDen(long frameRateTargetDen) {
		this.frameRateTargetDen = frameRateTargetDen;
	}
	public long getFrameRateFlags() {
		return frameRateFlags;
	}
	public void setFrameRateFlags(long frameRateFlags) {
		this.frameRateFlags = frameRateFlags;
	}
	public long getFrameRateDivisor() {
		return frameRateDivisor;
	}
	public void setFrameRateDivisor(long frameRateDivisor) {
		this.frameRateDivisor = frameRateDivisor;
	}
}

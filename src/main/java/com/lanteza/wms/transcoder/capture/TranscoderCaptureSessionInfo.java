/*
 * Holds a snapshot of one capture session's state as public mutable fields: a running flag and
 * rendition index, then a video block and an audio block with input, counters, timecodes,
 * timescale and format values. Callers write the fields directly and read them back through the
 * fields or the getters; only the frame-rate numerator, denominator and divisor also have setters.
 * toJSON turns the snapshot into a flat JSON object whose set of keys is chosen by three flags,
 * and toString gives a shorter key=value form. No method checks or changes the values, so every
 * number is exactly what the writer stored.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureSessionInfo {
	private static final Class<TranscoderCaptureSessionInfo> CLASS = TranscoderCaptureSessionInfo.class;
	private static final String CLASSNAME = "TranscoderCaptureSessionInfo";
	
	public boolean running;
	public long renditionIndex;
	
	public boolean videoEnable;
	public int videoInput;
	public long videoFrameCountTotal;					// total number of video frames received
	public long videoFrameCountModeSwitch;
	public long videoLastTimecode;
	public long videoTimescale;
	public long videoLastFrameIndex;
	public long videoLastKeyTimecode;
	public long videoLastGOPDuration;
	public long videoDroppedFrames;
	public long videoColorSpace;
	public long videoFrameWidth;						
	public long videoFrameHeight;						
	public boolean videoProgressive;
	public boolean video3D;
	
	/**
	 * Starts at 1, the value that by its meaning keeps every frame, while the rational pair below
	 * starts at 0 until a writer fills it in.
	 */
	public long videoFrameRateDivisor = 1;				// divisor used to reduce frame rate, e.g. 2 would drop every other frame
	public long videoFrameRateEnum = 0;					// rational frame rate enumeration
	public long videoFrameRateDen = 0;					// rational frame rate denominator
	public long videoKeyFrameIntervalAdjusted = 0;

	/**
	 * Held apart from the numerator/denominator pair and from the divisor; nothing in this class
	 * keeps them in step, so a writer changing one has to update the others.
	 */
	public double videoFrameRate;
	
	public boolean audioEnable;
	public int audioInput;
	public long audioFrameCountTotal;
	public long audioFrameCountModeSwitch;
	public long audioLastTimecode;
	public long audioTimescale;
	public long audioSampleRate;
	public long audioChannels;
	public long audioBytesPerSample;
	
	/**
	 * With bAll true every key is written whatever the other two flags say, so this gives the same
	 * text as toJSON(true, false, false).
	 */
	public String toJSON() {
		return this.toJSON(true, true, true);
	}
	
	/**
	 * Each guarded line appends "name":value and a comma, using Java string conversion, so
	 * booleans print as true/false and numbers unquoted. bAll takes every field, bFormat adds the
	 * ten format fields (video input, width, height, progressive, 3D, divisor, numerator,
	 * denominator, audio sample rate and channels), and bCounters adds five. For example,
	 * toJSON(false, false, true) yields only videoFrameCountTotal, videoLastTimecode,
	 * videoDroppedFrames, audioFrameCountTotal and audioLastTimecode, in that order.
	 */
	public String toJSON(boolean bAll, boolean bFormat, boolean bCounters) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");
		if (bAll) buffer.append("\"running\":" + this.running + ",");
		if (bAll) buffer.append("\"renditionIndex\":" + this.renditionIndex + ",");
		// video
		if (bAll) buffer.append("\"videoEnable\":" + this.videoEnable + ",");
		if (bAll||bFormat) buffer.append("\"videoInput\":" + this.videoInput + ",");
		if (bAll||bCounters) buffer.append("\"videoFrameCountTotal\":" + this.videoFrameCountTotal + ",");
		if (bAll) buffer.append("\"videoFrameCountModeSwitch\":" + this.videoFrameCountModeSwitch + ",");
		if (bAll||bCounters) buffer.append("\"videoLastTimecode\":" + this.videoLastTimecode + ",");
		if (bAll) buffer.append("\"videoTimescale\":" + this.videoTimescale + ",");
		if (bAll) buffer.append("\"videoLastFrameIndex\":" + this.videoLastFrameIndex + ",");
		if (bAll) buffer.append("\"videoLastKeyTimecode\":" + this.videoLastKeyTimecode + ",");
		if (bAll) buffer.append("\"videoLastGOPDuration\":" + this.videoLastGOPDuration + ",");
		if (bAll||bCounters) buffer.append("\"videoDroppedFrames\":" + this.videoDroppedFrames + ",");
		if (bAll) buffer.append("\"videoColorSpace\":" + this.videoColorSpace + ",");
		if (bAll||bFormat) buffer.append("\"videoFrameWidth\":" + this.videoFrameWidth + ",");
		if (bAll||bFormat) buffer.append("\"videoFrameHeight\":" + this.videoFrameHeight + ",");
		if (bAll||bFormat) buffer.append("\"videoProgressive\":" + this.videoProgressive + ",");
		if (bAll||bFormat) buffer.append("\"video3D\":" + this.video3D + ",");
		if (bAll||bFormat) buffer.append("\"videoFrameRateDivisor\":" + this.videoFrameRateDivisor + ",");
		if (bAll||bFormat) buffer.append("\"videoFrameRateEnum\":" + this.videoFrameRateEnum + ",");
		if (bAll||bFormat) buffer.append("\"videoFrameRateDen\":" + this.videoFrameRateDen + ",");
		if (bAll) buffer.append("\"videoKeyFrameIntervalAdjusted\":" + this.videoKeyFrameIntervalAdjusted + ",");
		// A double, so it prints in Java double form, e.g. 30.0 rather than 30.
		if (bAll) buffer.append("\"videoFrameRate\":" + this.videoFrameRate + ",");
		// audio
		if (bAll) buffer.append("\"audioEnable\":" + this.audioEnable + ",");
		if (bAll) buffer.append("\"audioInput\":" + this.audioInput + ",");
		if (bAll||bCounters) buffer.append("\"audioFrameCountTotal\":" + this.audioFrameCountTotal + ",");
		if (bAll) buffer.append("\"audioFrameCountModeSwitch\":" + this.audioFrameCountModeSwitch + ",");
		if (bAll||bCounters) buffer.append("\"audioLastTimecode\":" + this.audioLastTimecode + ",");
		if (bAll) buffer.append("\"audioTimescale\":" + this.audioTimescale + ",");
		if (bAll||bFormat) buffer.append("\"audioSampleRate\":" + this.audioSampleRate + ",");
		if (bAll||bFormat) buffer.append("\"audioChannels\":" + this.audioChannels + ",");
		if (bAll) buffer.append("\"audioBytesPerSample\":" + this.audioBytesPerSample + ",");
		// remove last comma and complete
		if (buffer.charAt(buffer.length()-1) == ',')
			buffer.setLength(buffer.length()-1);
		// Every appended key ends with a comma, so the one after the last key is cut above to keep
		// the object valid; with all three flags false nothing was appended, the last character is
		// the opening brace, the cut is skipped and the result is {}.
		buffer.append("}");
		return buffer.toString();
	}
	
	/**
	 * Log form that lists most but not all fields: videoInput, audioInput,
	 * videoFrameCountModeSwitch, videoLastFrameIndex, videoLastKeyTimecode, videoLastGOPDuration
	 * and videoDroppedFrames are left out, so use toJSON() when all of them are needed. The last
	 * entry has no trailing separator before the closing brace.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("{TranscoderCaptureSessionInfo: ");
		buffer.append("running=" + this.running + ", ");
		buffer.append("renditionIndex=" + this.renditionIndex + ", ");
		
		buffer.append("videoEnable=" + this.videoEnable + ", ");
		buffer.append("videoFrameCountTotal=" + this.videoFrameCountTotal + ", ");
		buffer.append("videoLastTimecode=" + this.videoLastTimecode + ", ");
		buffer.append("videoTimescale=" + this.videoTimescale + ", ");
		buffer.append("videoColorSpace=" + this.videoColorSpace + ", ");
		buffer.append("videoFrameWidth=" + this.videoFrameWidth + ", ");
		buffer.append("videoFrameHeight=" + this.videoFrameHeight + ", ");
		buffer.append("videoProgressive=" + this.videoProgressive + ", ");
		buffer.append("video3D=" + this.video3D + ", ");
		buffer.append("videoFrameRateDivisor=" + this.videoFrameRateDivisor + ", ");
		buffer.append("videoFrameRateEnum=" + this.videoFrameRateEnum + ", ");
		buffer.append("videoFrameRateDen=" + this.videoFrameRateDen + ", ");
		buffer.append("videoKeyFrameIntervalAdjusted=" + this.videoKeyFrameIntervalAdjusted + ", ");
		buffer.append("videoFrameRate=" + this.videoFrameRate + ", ");
		
		buffer.append("audioEnable=" + this.audioEnable + ", ");
		buffer.append("audioFrameCountTotal=" + this.audioFrameCountTotal + ", ");
		buffer.append("audioFrameCountModeSwitch=" + this.audioFrameCountModeSwitch + ", ");
		buffer.append("audioLastTimecode=" + this.audioLastTimecode + ", ");
		buffer.append("audioTimescale=" + this.audioTimescale + ", ");
		buffer.append("audioSampleRate=" + this.audioSampleRate + ", ");
		buffer.append("audioChannels=" + this.audioChannels + ", ");
		buffer.append("audioBytesPerSample=" + this.audioBytesPerSample);
		
		buffer.append("}");
		return buffer.toString();
	}
	
	/**
	 * Accessors add no logic; each returns the public field as it stands, so reading the field
	 * directly gives the same value.
	 */
	public boolean isRunning() {
		return running;
	}
	public long getRenditionIndex() {
		return renditionIndex;
	}
	public boolean isVideoEnable() {
		return videoEnable;
	}
	public long getVideoFrameCountTotal() {
		return videoFrameCountTotal;
	}
	public long getVideoFrameCountModeSwitch() {
		return videoFrameCountModeSwitch;
	}
	public long getVideoLastTimecode() {
		return videoLastTimecode;
	}
	public long getVideoTimescale() {
		return videoTimescale;
	}
	public long getVideoColorSpace() {
		return videoColorSpace;
	}
	public long getVideoFrameWidth() {
		return videoFrameWidth;
	}
	public long getVideoFrameHeight() {
		return videoFrameHeight;
	}
	public boolean isVideoProgressive() {
		return videoProgressive;
	}
	public boolean isVideo3D() {
		return video3D;
	}
	public double getVideoFrameRate() {
		return videoFrameRate;
	}
	public boolean isAudioEnable() {
		return audioEnable;
	}
	public long getAudioFrameCountTotal() {
		return audioFrameCountTotal;
	}
	public long getAudioFrameCountModeSwitch() {
		return audioFrameCountModeSwitch;
	}
	public long getAudioLastTimecode() {
		return audioLastTimecode;
	}
	public long getAudioTimescale() {
		return audioTimescale;
	}
	public long getAudioSampleRate() {
		return audioSampleRate;
	}
	public long getAudioChannels() {
		return audioChannels;
	}
	public long getAudioBytesPerSample() {
		return audioBytesPerSample;
	}
	public long getVideoFrameRateEnum() {
		return videoFrameRateEnum;
	}
	/**
	 * Setters store the value unchanged with no range check, so a zero denominator or divisor is
	 * kept as given.
	 */
	public void setVideoFrameRateEnum(long frameRateEnum) {
		this.videoFrameRateEnum = frameRateEnum;
	}
	public long getVideoFrameRateDen() {
		return videoFrameRateDen;
	}
	public void setVideoFrameRateDen(long frameRateDen) {
		this.videoFrameRateDen = frameRateDen;
	}
	public long getVideoFrameRateDivisor() {
		return videoFrameRateDivisor;
	}
	public void setVideoFrameRateDivisor(long frameRateDivisor) {
		this.videoFrameRateDivisor = frameRateDivisor;
	}
	public long getVideoKeyFrameIntervalAdjusted() {
		return videoKeyFrameIntervalAdjusted;
	}
}

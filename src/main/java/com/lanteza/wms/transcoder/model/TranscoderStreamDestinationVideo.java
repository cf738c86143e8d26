/*
 * Holds the video encoding settings for one transcoder destination and is the hand-off point
 * between callers that change a running encode and the code that consumes those changes. Frame
 * size, key-frame, profile and pixel-format fields are plain values. Init reads a few tuning
 * options from the destination's properties and derives the pixel format from the codec. Crop,
 * padding, rectangles, overlays and frame grabs are guarded by this class's own lock. Producers
 * queue work with the add and grab calls, and the consumer drains it through the getAndClear and
 * checkAndClear methods, which hand each change out once.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{

	/*
	 * 		Frame Size properties
	 */
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Starts at -1 and, unlike the other size fields, is read and written under the lock.
	 */
	private long frameSizeIndex = -1;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	
	private String profile = "baseline";
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	
	// "YV12"
	private int fourcc = 842094169;

	private int skipFrameCount = 0;
	
	/**
	 * Each rectangle is an int array read as four values, at indexes 0 to 3, by toString. The
	 * setters keep the caller's array itself, so changing it later changes what the getters
	 * return.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Dirty flags raised by setPadding and setDstRect and cleared only by the matching
	 * checkAndClear call. A consumer polling them picks up each set once, even when the same value
	 * or null was set.
	 */
	private boolean paddingChanged = false;
	private int[] dstRect = null;
	private boolean dstRectChanged = false;
	
	 /*
	   *  Encoding parameters
	   */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	/*
	 * Other initialization options
	 */
	private boolean logEncodingParameters = false;
	/**
	 * Overlay images stay until replaced, while pending overlays hold changes not yet taken by the
	 * consumer. A null value in the pending map means the overlay at that index was cleared.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Separate from the base class lock, which init replaces with the destination's lock. Every
	 * synchronized method declared in this class uses this per-instance object instead.
	 */
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> pendingGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination streamDestination)
	{
		destination = streamDestination;
	}

	/**
	 * Only the codec decides the result: codec 8 gets the second format and every other codec,
	 * including -1 and -2, the first. Implementation is accepted but not read.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		// "YV12" by default, "I420" for codec 8
		int fourcc = 842094169;
		switch (codec)
		{
	    case 8:
	      fourcc = 808596553;
	      break;
	    default:
	      break;
		}
	    return fourcc;
	}

	private boolean copyCEA608CaptionsFromSourceStream = true;
	private long scaleMode = 1;
	/**
	 * Read in init from the vbrMaxBitrateFactor property and left at 110 when the property is
	 * absent.
	 */
	private int vbrMaxBitrateFactor = 110;
	@Override
	public void init(TranscoderStreamDestination streamDestination)
	{
		super.init(streamDestination);
		WMSProperties props = streamDestination.getProperties();
		// Each option keeps its field default when its property is absent.
		logEncodingParameters = props.getPropertyBoolean("logVideoEncodingParameters", logEncodingParameters);
		copyCEA608CaptionsFromSourceStream = props.getPropertyBoolean("copyCEA608CaptionsFromSourceStream", copyCEA608CaptionsFromSourceStream);
		scaleMode = props.getPropertyLong("scalerMainConceptScaleMode", scaleMode);
		vbrMaxBitrateFactor = props.getPropertyInt("vbrMaxBitrateFactor", vbrMaxBitrateFactor);
		// Derived from the codec and implementation present at this moment. A setCodec call after
		// init leaves fourcc unchanged unless setFourcc is also called.
		fourcc = encoderToFourcc(codec, implementation);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{TranscodingStreamDestinationVideo: ");
		// -1 prints as PassThru, and every other codec, -2 included, goes through the codec-name
		// lookup.
		sb.append("codec=\"" + (codec == -1 ? "PassThru" : FLVUtils.videoCodecToString(codec)) + "\", ");
		sb.append("implementation=\"" + implementation + "\", ");
		sb.append("fourcc: \"" + TranscoderStreamUtils.fourccToString(fourcc) + "\", ");
		sb.append("bitrate=" + bitrate + ", ");
		sb.append("profile=\"" + profile + "\", ");
		sb.append("keyFrameIntervalFollowSource=\"" + keyFrameIntervalFollowSource + "\", ");
		sb.append("keyFrameIntervalMaxInterval=\"" + keyFrameIntervalMaxInterval + "\", ");
		sb.append("keyFrameIntervalMinInterval=\"" + keyFrameIntervalMinInterval + "\", ");
		sb.append("frameSizeFitMode=\"" + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + "\", ");
		sb.append("frameSizeSize=" + frameSizeWidth + "x" + frameSizeHeight + ", ");
		sb.append("displaySize=" + displayWidth + "x" + displayHeight + ", ");
		sb.append("frameSize=" + frameWidth + "x" + frameHeight + "");

		if (crop != null)
			sb.append("crop=" + crop[0] + "," + crop[1] + "," + crop[2] + "," + crop[3] + "");
		if (padding != null)
			sb.append("padding=" + padding[0] + "," + padding[1] + "," + padding[2] + "," + padding[3] + "");
		if (srcRect != null)
			sb.append("srcRect=" + srcRect[0] + "," + srcRect[1] + "," + srcRect[2] + ","+ srcRect[3] + "");
		if (dstRect != null)
			sb.append("dstRect=" + dstRect[0] + "," + dstRect[1] + "," + dstRect[2] + ","+ dstRect[3] + "");
		sb.append("}");

		return sb.toString();
	}
	
	  public int getFrameSizeFitMode()
	  {
	    return frameSizeFitMode;
	  }
	  public void setFrameSizeFitMode(int frameSizeFitMode)
	  {
	    this.frameSizeFitMode = frameSizeFitMode;
	  }
	  public int getFrameSizeWidth()
	  {
	    return frameSizeWidth;
	  }
	  public void setFrameSizeWidth(int frameSizeWidth)
	  {
	    this.frameSizeWidth = frameSizeWidth;
	  }
	  public int getFrameSizeHeight()
	  {
	    return frameSizeHeight;
	  }
	  public void setFrameSizeHeight(int frameSizeHeight)
	  {
	    this.frameSizeHeight = frameSizeHeight;
	  }
	  public int getDisplayWidth()
	  {
	    return displayWidth;
	  }
	  public void setDisplayWidth(int displayWidth)
	  {
	    this.displayWidth = displayWidth;
	  }
	  public int getDisplayHeight()
	  {
	    return displayHeight;
	  }
	  public void setDisplayHeight(int displayHeight)
	  {
	    this.displayHeight = displayHeight;
	  }
	  public int getFrameWidth()
	  {
	    return frameWidth;
	  }
	  public void setFrameWidth(int frameWidth)
	  {
	    this.frameWidth = frameWidth;
	  }
	  public int getFrameHeight()
	  {
	    return frameHeight;
	  }
	  public void setFrameHeight(int frameHeight)
	  {
	    this.frameHeight = frameHeight;
	  }
	  
	  public String getProfile()
	  {
	    return profile;
	  }
	  public void setProfile(String profile)
	  {
	    this.profile = profile;
	  }

	  public boolean isKeyFrameIntervalFollowSource()
	  {
	    return keyFrameIntervalFollowSource;
	  }
	  public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	  {
	    this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	  }
	  public int getKeyFrameIntervalMaxInterval()
	  {
	    return keyFrameIntervalMaxInterval;
	  }
	  public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	  {
	    this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	  }
	  public int getKeyFrameIntervalMinInterval()
	  {
	    return keyFrameIntervalMinInterval;
	  }
	  public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	  {
	    this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	  }

	  public int getFourcc()
	  {
	    return fourcc;
	  }

	  public void setFourcc(int fourcc)
	  {
	    this.fourcc = fourcc;
	  }

	public int getSkipFrameCount() {
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount) {
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval() {
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval) {
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop() {
		synchronized (lock) {	
			return (crop != null);
		}
	}

	public int[] getCrop() {
		synchronized (lock) {	
			return crop;
		}
	}

	public void setCrop(int[] crop) {
		synchronized (lock) {	
			this.crop = crop;
		}
	}
	
	public boolean checkAndClearDidPaddingChange() {
		synchronized (lock) {
			// Read and reset happen under one lock, so a setPadding cannot slip between them and
			// two callers cannot both see true for one change.
			boolean changed = paddingChanged;
			paddingChanged = false;
			return changed;
		}
	}
	
	public boolean isPadding() {
		synchronized (lock) {	
			return (padding != null);
		}
	}

	public int[] getPadding() {
		synchronized (lock) {	
			return padding;
		}
	}

	public void setPadding(int[] padding) {
		synchronized (lock) {	
			this.padding = padding;
			this.paddingChanged = true;
		}
	}

	public boolean isSrcRect() {
		synchronized (lock) {	
			return (srcRect != null);
		}
	}

	public int[] getSrcRect() {
		synchronized (lock) {	
			return srcRect;
		}
	}

	public void setSrcRect(int[] srcRect) {
		synchronized (lock) {	
			this.srcRect = srcRect;
		}
	}

	
	public boolean isDstRect() {
		synchronized (lock) {	
			return (dstRect != null);
		}
	}
	
	public int[] getDstRect() {
		synchronized (lock) {	
			return dstRect;
		}
	}

	public void setDstRect(int[] dstRect) {
		synchronized (lock) {	
			this.dstRect = dstRect;
			this.dstRectChanged = true;
		}
	}
	
	public boolean checkAndClearDidDstRectChange() {
		synchronized (lock) {
			boolean changed = dstRectChanged;
			dstRectChanged = false;
			return changed;
		}
	}
	
	
	public boolean isLogEncodingParameters() {
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters) {
		this.logEncodingParameters = logEncodingParameters;
	}

	@Override
	public void addOverlayImage(int index, TranscoderVideoOverlayFrame frame) {		
		synchronized (lock) {	
			// A repeated index replaces the earlier image.
			overlayImages.put(new Integer(index), frame);
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages() {
		// Returns null rather than an empty map when no images are stored, and otherwise a copy.
		// Callers can iterate without holding the lock but must check for null.
		Map<Integer, TranscoderVideoOverlayFrame> map = null;
		synchronized (lock) {
			if (overlayImages.size() > 0) {
				map = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				map.putAll(overlayImages);
			}
		}
		return map;
	}

	@Override
	public void addOverlay(int index, TranscoderVideoOverlayFrame frame) {
		synchronized (lock) {	
			pendingOverlays.put(new Integer(index), frame);
		}
	}
	
	@Override
	public void clearOverlay(int index) {
		synchronized (lock) {	
			// Stores a null entry rather than removing the key, so the clear reaches the consumer
			// as an index mapped to null.
			pendingOverlays.put(new Integer(index), null);
		}
	}

	@Override
	public boolean isOverlayAvailable() {
		synchronized (lock) {			
			// True for queued clears as well as new frames, since both are entries in the pending
			// map.
			return (pendingOverlays.size() > 0);
		}
	}
	
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays() {	
		// The copy is built outside the lock but filled inside it together with the clear, so each
		// pending change is returned to exactly one caller. With nothing pending the result is
		// empty, never null.
		Map<Integer, TranscoderVideoOverlayFrame> map = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock) {			
			map.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return map;
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult result) {
		synchronized (lock) {	
			// Requests queue in call order and duplicates are kept, so each result callback gets
			// its own entry.
			pendingGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height) {
		synchronized (lock) {	
			pendingGrabs.add(new TranscoderFrameGrabHolder(result, width, height));
		}
	}	
	
	public boolean isFrameGrabAvailable() {
		synchronized (lock) {			
			return (pendingGrabs.size() > 0);
		}
	}
	
	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs() {	
		// Drains the grab queue the same way as pending overlays and keeps request order in the
		// returned list.
		List<TranscoderFrameGrabHolder> list = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock) {			
			list.addAll(pendingGrabs);
			pendingGrabs.clear();
		}
		return list;
	}

	public long getFrameSizeIndex() {
		synchronized (lock) {			
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeIndex) {
		synchronized (lock) {			
			this.frameSizeIndex = frameSizeIndex;
		}
	}
	
	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		// Defaults to true and is first set from a property in init.
		synchronized (lock) {			
			return copyCEA608CaptionsFromSourceStream;
		}
	}

	public void setCopyCEA608CaptionsFromSourceStream(boolean copyCEA608CaptionsFromSourceStream)
	{
		synchronized (lock) {	
			this.copyCEA608CaptionsFromSourceStream = copyCEA608CaptionsFromSourceStream;
		}
	}
	/**
	 * Not synchronized, like the other tuning values read in init.
	 */
	public long getScaleMode() {
		return scaleMode;
	}
	public void setScaleMode(long scaleMode) {
		this.scaleMode = scaleMode;
	}
	public int getVBRMaxBitrateFactor() {
		return vbrMaxBitrateFactor;
	}
	public void setVBRMaxBitrateFactor(int vbrMaxBitrateFactor) {
		this.vbrMaxBitrateFactor = vbrMaxBitrateFactor;
	}
	
	/**
	 * Not guarded by the lock and null until set, since nothing in this class creates one.
	 */
	private TranscoderVideoFrameSizeHolder frameSizeHolder = null;
	public TranscoderVideoFrameSizeHolder getFrameSizeHolder() {
		return frameSizeHolder;
	}
	public void setFrameSizeHolder(TranscoderVideoFrameSizeHolder frameSizeHolder) {
		this.frameSizeHolder = frameSizeHolder;
	}

}

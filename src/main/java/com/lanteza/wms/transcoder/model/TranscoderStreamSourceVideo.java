package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Decode-side video settings, plus thread-safe queues of decode overlays and frame grabs handed to
 * the scaler thread, and the per-frame info (SEI, extra data) the decoder keeps by timecode for
 * the encoders.
 */
public class TranscoderStreamSourceVideo implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	/**
	 * Frame infos kept; older ones are trimmed, as the encoders ask only for frames in flight.
	 */
	private static final int FRAMEINFO_MAX = 120;

	/**
	 * A single lock covers the overlay, grab and frame-info queues and logStop.
	 */
	private Object lock = new Object();
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private int implementation = 0;
	private int gpuid = -1;
	private boolean deinterlace = false;
	/**
	 * Takes effect only when deinterlace is also set.
	 */
	private boolean deinterlaceDoubleRate = false;
	// "YV12"
	private int fourcc = 842094169;
	private boolean logDecodingParameters = false;
	private boolean logStop = false;
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private List<TranscoderFrameGrabHolder> pendingGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	/**
	 * Sorted by timecode, so trimming drops the lowest, i.e. oldest, timecodes first. At 30 fps,
	 * 120 entries cover about 4 seconds.
	 */
	private TreeMap<Long, TranscoderVideoFrameInfo> frameInfos = new TreeMap<Long, TranscoderVideoFrameInfo>();

	public void init(TranscoderStreamSource source)
	{
		WMSProperties props = source.getProperties();
		logDecodingParameters = props.getPropertyBoolean("logVideoDecodingParameters", logDecodingParameters);
		deinterlaceDoubleRate = props.getPropertyBoolean("deinterlaceDoubleRate", deinterlaceDoubleRate);
	}

	/**
	 * The live map that the template loader fills.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getGPUID()
	{
		return gpuid;
	}

	public void setGPUID(int gpuid)
	{
		this.gpuid = gpuid;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	/**
	 * Double rate (one frame per field) only applies while deinterlacing.
	 */
	public boolean isDeinterlaceDoubleRate()
	{
		return deinterlace && deinterlaceDoubleRate;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public boolean isLogStop()
	{
		synchronized(lock)
		{
			return logStop;
		}
	}

	public void setLogStop(boolean logStop)
	{
		synchronized(lock)
		{
			this.logStop = logStop;
		}
	}

	public void putFrameInfo(long timecode, TranscoderVideoFrameInfo frameInfo)
	{
		synchronized(lock)
		{
			// A repeated timecode replaces the earlier info. Nothing is trimmed here;
			// trimFrameInfo does that.
			frameInfos.put(timecode, frameInfo);
		}
	}

	/**
	 * Drops the oldest frame infos beyond FRAMEINFO_MAX.
	 */
	public void trimFrameInfo()
	{
		synchronized(lock)
		{
			// For example, with 125 entries the 5 with the lowest timecodes are removed.
			while (frameInfos.size() > FRAMEINFO_MAX)
				frameInfos.pollFirstEntry();
		}
	}

	/**
	 * The info of the decoded frame with this timecode, or null.
	 */
	public TranscoderVideoFrameInfo getFrameInfo(long timecode)
	{
		synchronized(lock)
		{
			// Exact match only; a frame that was trimmed or never decoded gives null.
			return frameInfos.get(timecode);
		}
	}

	@Override
	public void addOverlayImage(int index, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock)
		{
			// Images stay by index until replaced, and unlike pending overlays they are not
			// cleared when read.
			overlayImages.put(index, frame);
		}
	}

	/**
	 * A snapshot copy, or null when no images are stored.
	 */
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		synchronized(lock)
		{
			if (overlayImages.size() == 0)
				return null;
			return new HashMap<Integer, TranscoderVideoOverlayFrame>(overlayImages);
		}
	}

	@Override
	public void addOverlay(int index, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock)
		{
			pendingOverlays.put(index, frame);
		}
	}

	@Override
	public void clearOverlay(int index)
	{
		synchronized(lock)
		{
			// A null entry is kept rather than removed, so the consumer sees an explicit clear for
			// that index, and isOverlayAvailable counts it.
			pendingOverlays.put(index, null);
		}
	}

	@Override
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return pendingOverlays.size() > 0;
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		// Copy and clear happen under one lock, so no overlay is lost or delivered twice. The
		// result is empty, never null.
		Map<Integer, TranscoderVideoOverlayFrame> map = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			map.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return map;
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult result)
	{
		synchronized(lock)
		{
			pendingGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height)
	{
		synchronized(lock)
		{
			pendingGrabs.add(new TranscoderFrameGrabHolder(result, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return pendingGrabs.size() > 0;
		}
	}

	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		// Copy and clear happen under one lock, so no grab request is lost or served twice. The
		// result is empty, never null.
		List<TranscoderFrameGrabHolder> list = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			list.addAll(pendingGrabs);
			pendingGrabs.clear();
		}
		return list;
	}
}

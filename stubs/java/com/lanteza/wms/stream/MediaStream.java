// Stand-in for the media server: a stream that keeps every packet it receives, its last timecodes, codec ids, video codec config and metadata
package com.lanteza.wms.stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.encoder.TranscoderEncoderStreamInfo;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

public class MediaStream extends MediaStreamBase implements IMediaStream, IMediaStreamTimecodeControl
{
	private final MediaStreamMap streams;
	private String name = null;
	private final List<AMFPacket> packets = new ArrayList<AMFPacket>();
	private long audioTC = 0;
	private long videoTC = 0;
	private int publishAudioCodecId = -1;
	private int publishVideoCodecId = -1;
	private final TreeMap<Long, AMFPacket> videoCodecConfigPackets = new TreeMap<Long, AMFPacket>();
	private AMFPacket metaDataPacket = null;
	private boolean open = true;
	private boolean transcodeResult = false;
	private TranscoderEncoderStreamInfo transcoderEncoderStreamInfo = null;
	private final Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();

	public MediaStream(MediaStreamMap streams)
	{
		this.streams = streams;
	}

	/**
	 * Takes in one packet (type 8 audio, 9 video, 15/18 data) and hands it to the stream's live
	 * stream transcoders, onMetaData as metadata; a closed stream drops it.
	 */
	public void addPacket(AMFPacket packet)
	{
		if (!keepPacket(packet))
			return;
		boolean onMetadata = false;
		if (packet.getType() == 18)
		{
			String name = new AMFDataList(packet.getData(), 0, packet.getSize()).getString(0);
			onMetadata = "onMetaData".equals(name) || "@setDataFrame".equals(name);
		}
		for (ILiveStreamTranscoder transcoder : getLiveStreamTranscoders())
		{
			if (onMetadata)
				transcoder.handleOnMetadata(this, packet, packet.getAbsTimecode(), false);
			else
				transcoder.handlePacket(this, packet);
		}
	}

	private synchronized boolean keepPacket(AMFPacket packet)
	{
		if (!open)
			return false;
		packets.add(packet);
		byte[] data = packet.getData();
		int first = (data != null && data.length > 0) ? data[0] & 0xFF : -1;
		switch (packet.getType())
		{
			case 8:
				audioTC = packet.getAbsTimecode();
				if (first >= 0)
					publishAudioCodecId = first >> 4;
				break;
			case 9:
				videoTC = packet.getAbsTimecode();
				if (first >= 0)
					publishVideoCodecId = first & 0x0F;
				// H.264/H.265 codec config: AVC packet type 0
				if ((publishVideoCodecId == 7 || publishVideoCodecId == 12) && data.length > 1 && data[1] == 0)
					videoCodecConfigPackets.put(packet.getAbsTimecode(), packet);
				break;
			case 15:
			case 18:
				metaDataPacket = packet;
				break;
		}
		return true;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public synchronized List<AMFPacket> getPackets()
	{
		return new ArrayList<AMFPacket>(packets);
	}

	public synchronized long getAudioTC()
	{
		return audioTC;
	}

	public synchronized long getVideoTC()
	{
		return videoTC;
	}

	public synchronized void resetTimecodes()
	{
		audioTC = 0;
		videoTC = 0;
	}

	/**
	 * Null until a data packet arrived; then it hands out the last one.
	 */
	public synchronized IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		AMFPacket packet = metaDataPacket;
		if (packet == null)
			return null;
		return (metaData, timecode) -> metaData.add(packet);
	}

	/**
	 * The H.264/H.265 codec config packet in force at timecode: the last one received at or before it.
	 */
	public synchronized AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		Map.Entry<Long, AMFPacket> entry = videoCodecConfigPackets.floorEntry(timecode);
		return entry == null ? null : entry.getValue();
	}

	/**
	 * No stream of this server comes in over RTP.
	 */
	public RTPStream getRTPStream()
	{
		return null;
	}

	public synchronized int getPublishAudioCodecId()
	{
		return publishAudioCodecId;
	}

	public synchronized void setPublishAudioCodecId(int codecId)
	{
		publishAudioCodecId = codecId;
	}

	public synchronized int getPublishVideoCodecId()
	{
		return publishVideoCodecId;
	}

	public synchronized void setPublishVideoCodecId(int codecId)
	{
		publishVideoCodecId = codecId;
	}

	public TranscoderEncoderStreamInfo getTranscoderEncoderStreamInfo()
	{
		return transcoderEncoderStreamInfo;
	}

	public void setTranscoderEncoderStreamInfo(TranscoderEncoderStreamInfo info)
	{
		transcoderEncoderStreamInfo = info;
	}

	public synchronized void addLiveStreamTranscoder(String name, ILiveStreamTranscoder transcoder)
	{
		liveStreamTranscoders.put(name, transcoder);
	}

	public synchronized ILiveStreamTranscoder getLiveStreamTranscoder(String name)
	{
		return liveStreamTranscoders.get(name);
	}

	private synchronized List<ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		return new ArrayList<ILiveStreamTranscoder>(liveStreamTranscoders.values());
	}

	/**
	 * The server's part when a stream is published in an application with transcoder settings: a
	 * live stream transcoder is made, started and attached to it (not to the transcoder's own renditions).
	 */
	public void startLiveStreamTranscoder()
	{
		IApplicationInstance appInstance = streams.getAppInstance();
		if (transcodeResult || appInstance.getTranscoderApplicationContext() == null)
			return;
		try
		{
			LiveStreamTranscoder transcoder = new LiveStreamTranscoder();
			transcoder.init(name, this, "transcoder", appInstance, new LiveStreamTranscoderItem());
			addLiveStreamTranscoder("transcoder", transcoder);
		}
		catch (LicensingException e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error("MediaStream.startLiveStreamTranscoder["+name+"]: no transcoder licence: LicensingException "+e.getMessage());
		}
	}

	/**
	 * When the stream is unpublished its live stream transcoders are shut down.
	 */
	public void shutdownLiveStreamTranscoders()
	{
		for (ILiveStreamTranscoder transcoder : getLiveStreamTranscoders())
			transcoder.shutdown(this);
		synchronized (this)
		{
			liveStreamTranscoders.clear();
		}
	}

	/**
	 * No player: nobody plays streams on this server.
	 */
	public Object getPlayer()
	{
		return null;
	}

	public void setTranscodeResult(boolean transcodeResult)
	{
		this.transcodeResult = transcodeResult;
	}

	public void setTss(int tss)
	{
	}

	public synchronized void setOpen(boolean open)
	{
		this.open = open;
	}

	public synchronized void close()
	{
		open = false;
	}
}

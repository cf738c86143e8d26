// Stand-in for the media server: a media stream of an application instance
package com.lanteza.wms.stream;

import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transcoder.encoder.TranscoderEncoderStreamInfo;

public interface IMediaStream
{
	public String getName();

	public MediaStreamMap getStreams();

	/**
	 * The packets the stream received, in order.
	 */
	public List<AMFPacket> getPackets();

	public long getAudioTC();

	public long getVideoTC();

	public IMediaStreamMetaDataProvider getMetaDataProvider();

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public RTPStream getRTPStream();

	public int getPublishAudioCodecId();

	public void setPublishAudioCodecId(int codecId);

	public int getPublishVideoCodecId();

	public void setPublishVideoCodecId(int codecId);

	public TranscoderEncoderStreamInfo getTranscoderEncoderStreamInfo();

	public void setTranscoderEncoderStreamInfo(TranscoderEncoderStreamInfo info);

	public ILiveStreamTranscoder getLiveStreamTranscoder(String name);

	public Object getPlayer();

	public void setTranscodeResult(boolean transcodeResult);

	public void setOpen(boolean open);

	public void close();
}

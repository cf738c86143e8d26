// Stand-in for the media server: a live stream transcoder as the server drives it
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	public void init(String streamName, IMediaStream stream, String id, IApplicationInstance appInstance, LiveStreamTranscoderItem item);

	public WMSProperties getProperties();

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean isResetStream);

	public void shutdown(IMediaStream stream);
}

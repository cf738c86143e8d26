// Stand-in for the media server: supplies a stream's metadata packets at stream start
package com.lanteza.wms.stream;

import java.util.List;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List<AMFPacket> metaData, long timecode);
}

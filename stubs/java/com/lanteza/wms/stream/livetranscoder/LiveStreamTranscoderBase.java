// Stand-in for the media server: base of a live stream transcoder; init keeps its context and copies the application's transcoder properties
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected WMSProperties properties = new WMSProperties();
	private String streamName = null;
	private IApplicationInstance appInstance = null;

	public void init(String streamName, IMediaStream stream, String id, IApplicationInstance appInstance, LiveStreamTranscoderItem item)
	{
		this.streamName = streamName;
		this.appInstance = appInstance;
		properties.putAll(appInstance.getTranscoderApplicationContext().getProperties());
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamName()
	{
		return streamName;
	}
}

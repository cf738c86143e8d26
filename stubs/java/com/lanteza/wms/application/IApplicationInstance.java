// Stand-in for the media server: a running instance of an application, holding its streams
package com.lanteza.wms.application;

import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.vhost.IVHost;

public interface IApplicationInstance
{
	public String getName();

	public String getContextStr();

	public IVHost getVHost();

	public IApplication getApplication();

	public MediaStreamMap getStreams();

	public String getStreamType();

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext();
}

// Stand-in for the media server: an application instance (stream type "live")
package com.lanteza.wms.application;

import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.vhost.IVHost;

public class ApplicationInstance implements IApplicationInstance
{
	private final IVHost vhost;
	private final IApplication application;
	private final String name;
	private final LiveStreamTranscoderApplicationContext transcoderContext;
	private final MediaStreamMap streams = new MediaStreamMap(this);

	public ApplicationInstance(IVHost vhost, IApplication application, String name, LiveStreamTranscoderApplicationContext transcoderContext)
	{
		this.vhost = vhost;
		this.application = application;
		this.name = name;
		this.transcoderContext = transcoderContext;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * application/instance, as the server writes it in its logs.
	 */
	public String getContextStr()
	{
		return application.getName() + "/" + name;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public IApplication getApplication()
	{
		return application;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public String getStreamType()
	{
		return "live";
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderContext;
	}
}

// Stand-in for the media server: an application; its instances start on first use
package com.lanteza.wms.application;

import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.vhost.IVHost;

public class Application implements IApplication
{
	private final IVHost vhost;
	private final String name;
	private final LiveStreamTranscoderApplicationContext transcoderContext;
	private final Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();

	public Application(IVHost vhost, String name, LiveStreamTranscoderApplicationContext transcoderContext)
	{
		this.vhost = vhost;
		this.name = name;
		this.transcoderContext = transcoderContext;
	}

	public String getName()
	{
		return name;
	}

	public synchronized IApplicationInstance getAppInstance(String name)
	{
		IApplicationInstance appInstance = appInstances.get(name);
		if (appInstance == null)
		{
			appInstance = new ApplicationInstance(vhost, this, name, transcoderContext);
			appInstances.put(name, appInstance);
		}
		return appInstance;
	}
}

// Stand-in for the media server: a virtual host holding its applications (home path: the server home)
package com.lanteza.wms.vhost;

import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

public class VHost implements IVHost
{
	private final String name;
	private final ThreadPool handlerThreadPool = new ThreadPool();
	private final Map<String, Application> applications = new HashMap<String, Application>();

	public VHost(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getHomePath()
	{
		return Bootstrap.getServerHome(0);
	}

	/**
	 * Starts an application with its transcoder settings, unless it runs already.
	 */
	public synchronized Application addApplication(String name, LiveStreamTranscoderApplicationContext transcoderContext)
	{
		return applications.computeIfAbsent(name, n -> new Application(this, n, transcoderContext));
	}

	/**
	 * Null when no application of this name was started.
	 */
	public synchronized IApplication getApplication(String name)
	{
		return applications.get(name);
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}
}

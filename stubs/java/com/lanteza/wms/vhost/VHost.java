// Stand-in for the media server: a virtual host holding its applications (home path: the server home)
package com.lanteza.wms.vhost;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerContext;

public class VHost implements IVHost
{
	private final String name;
	private final ThreadPool handlerThreadPool = new ThreadPool();
	private final Map<String, Application> applications = new HashMap<String, Application>();
	private final ThumbnailerContext thumbnailerContext = new ThumbnailerContext(this);
	private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "VHostWatchdog");
		thread.setDaemon(true);
		return thread;
	});

	public VHost(String name)
	{
		this.name = name;
		watchdog.scheduleWithFixedDelay(thumbnailerContext::doWatchdog, 1, 1, TimeUnit.SECONDS);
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

	public ThumbnailerContext getThumbnailerContext()
	{
		return thumbnailerContext;
	}

	/**
	 * Stops the watchdog and the thumbnailer.
	 */
	public void shutdown()
	{
		watchdog.shutdown();
		thumbnailerContext.shutdown();
	}
}

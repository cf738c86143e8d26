// Stand-in for the media server: the server singleton (properties, virtual hosts, the transcoder's server-wide objects)
package com.lanteza.wms.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureManager;
import com.lanteza.wms.transcoder.model.TranscoderContextServer;
import com.lanteza.wms.vhost.VHost;

public class Server implements IServer
{
	private static final Server instance = new Server();

	private WMSProperties properties = new WMSProperties();
	private Map<String, VHost> vhosts = new HashMap<String, VHost>();
	private Map<IMediaStream, Integer> licenses = new HashMap<IMediaStream, Integer>();
	private TranscoderContextServer transcoderContextServer = null;
	private TranscoderCaptureManager transcoderCaptureManager = null;

	public static Server getInstance()
	{
		return instance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Returns the virtual host of this name, starting it on first use.
	 */
	public synchronized VHost getVHost(String name)
	{
		VHost vhost = vhosts.get(name);
		if (vhost == null)
		{
			vhost = new VHost(name);
			vhosts.put(name, vhost);
		}
		return vhost;
	}

	/**
	 * Licences held by published streams (type 2: a transcoder output); a stream gives its licence back when unpublished.
	 */
	public synchronized void addLicense(IMediaStream stream, int type)
	{
		licenses.put(stream, type);
	}

	public synchronized void removeLicense(IMediaStream stream)
	{
		licenses.remove(stream);
	}

	public synchronized int getTranscoderLicenseInUse()
	{
		return Collections.frequency(licenses.values(), 2);
	}

	public synchronized TranscoderContextServer getTranscoderContextServer()
	{
		if (transcoderContextServer == null)
			transcoderContextServer = new TranscoderContextServer();
		return transcoderContextServer;
	}

	public synchronized TranscoderCaptureManager getTranscoderCaptureManager()
	{
		if (transcoderCaptureManager == null)
			transcoderCaptureManager = new TranscoderCaptureManager();
		return transcoderCaptureManager;
	}

	/**
	 * Server stop: shuts down the virtual hosts and the capture manager, where one was made.
	 */
	public synchronized void shutdown()
	{
		for (VHost vhost : vhosts.values())
			vhost.shutdown();
		if (transcoderCaptureManager != null)
			transcoderCaptureManager.shutdown();
	}
}

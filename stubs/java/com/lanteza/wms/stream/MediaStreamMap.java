// Stand-in for the media server: the published streams of an application instance, by name
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;

public class MediaStreamMap
{
	private final IApplicationInstance appInstance;
	private final Map<String, IMediaStream> streams = new HashMap<String, IMediaStream>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public synchronized IMediaStream getStream(String name)
	{
		return streams.get(name);
	}

	public synchronized void add(IMediaStream stream)
	{
		streams.put(stream.getName(), stream);
	}

	/**
	 * Removes the stream and gives back its licence.
	 */
	public synchronized void remove(IMediaStream stream)
	{
		streams.remove(stream.getName(), stream);
		Server.getInstance().removeLicense(stream);
	}

	public void addLicense(IMediaStream stream, int type)
	{
		Server.getInstance().addLicense(stream, type);
	}
}

// Stand-in for the media server: a virtual host
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplication;

public interface IVHost
{
	public String getName();

	public String getHomePath();

	public IApplication getApplication(String name);

	public ThreadPool getHandlerThreadPool();
}

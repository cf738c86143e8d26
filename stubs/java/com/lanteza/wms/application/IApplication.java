// Stand-in for the media server: an application of a virtual host
package com.lanteza.wms.application;

public interface IApplication
{
	public String getName();

	public IApplicationInstance getAppInstance(String name);
}

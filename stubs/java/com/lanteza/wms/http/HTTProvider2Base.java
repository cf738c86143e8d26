// Stand-in for the media server: base of an HTTP provider (its properties; no authentication configured, so every request passes)
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.IVHost;

public abstract class HTTProvider2Base
{
	protected WMSProperties properties = new WMSProperties();

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		return true;
	}

	public abstract void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
}

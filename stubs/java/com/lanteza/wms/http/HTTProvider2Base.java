// Stand-in for the media server: base of an HTTP provider (no authentication configured, so every request passes)
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.IVHost;

public abstract class HTTProvider2Base
{
	public void setProperties(WMSProperties properties)
	{
	}

	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		return true;
	}

	public abstract void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
}

// Stand-in for the media server: hands out console loggers
package com.lanteza.wms.logging;

public class WMSLoggerFactory
{
	public static WMSLogger getLogger(Class<?> cls)
	{
		return new WMSLogger(cls.getSimpleName());
	}
}

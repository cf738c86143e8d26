// Stand-in for the media server: a logger that prints to the console (debug only when -Dwms.debug=true)
package com.lanteza.wms.logging;

public class WMSLogger
{
	private final String name;

	public WMSLogger(String name)
	{
		this.name = name;
	}

	public boolean isDebugEnabled()
	{
		return Boolean.getBoolean("wms.debug");
	}

	public void debug(String msg)
	{
		if (isDebugEnabled())
			log("DEBUG", msg, null);
	}

	public void info(String msg)
	{
		log("INFO", msg, null);
	}

	/**
	 * Event form: category, event, status and context are printed before the message (which may be null).
	 */
	public void info(String msg, Throwable t, String category, String event, int status, String context)
	{
		log("INFO", category + " " + event + " " + status + " " + context + (msg == null ? "" : " " + msg), t);
	}

	public void warn(String msg)
	{
		log("WARN", msg, null);
	}

	public void warn(String msg, Throwable t)
	{
		log("WARN", msg, t);
	}

	public void error(String msg)
	{
		log("ERROR", msg, null);
	}

	public void error(String msg, Throwable t)
	{
		log("ERROR", msg, t);
	}

	public void fatal(String msg)
	{
		log("FATAL", msg, null);
	}

	private void log(String level, String msg, Throwable t)
	{
		synchronized (System.out)
		{
			System.out.println(level + " [" + name + "] " + msg);
			if (t != null)
				t.printStackTrace(System.out);
		}
	}
}

package com.lanteza.wms.transcoder.model;

/**
 * What the session needs of every worker while it counts encoders and shuts down.
 */
public interface ITranscoderWorker
{
	public boolean isRunning();

	public void destroy();

	public String getContextStr();

	/**
	 * Lets the session count the encoders still in use among its workers.
	 */
	public boolean isEncoderInUse();
}

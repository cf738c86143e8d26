package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The verdict of one readiness check of a name group, with the reasons for anything not ready.
 */
public class TranscoderStreamNameGroupRediness
{
	/**
	 * Within this class it is only reported by toString.
	 */
	private boolean lastCheck = false;
	/**
	 * Both flags start true. Each recorded reason clears one of them, and nothing sets them back.
	 */
	private boolean ready = true;
	private boolean bitrateReady = true;
	private List<String> reasons = new ArrayList<String>();

	/**
	 * Marks the final check after the delay-start timeout.
	 */
	public void setLastCheck(boolean lastCheck)
	{
		this.lastCheck = lastCheck;
	}

	public boolean isReady()
	{
		return ready;
	}

	/**
	 * True when every member's bitrate is known, so the group can be sent at the timeout even if
	 * not ready.
	 */
	public boolean isBitrateReady()
	{
		return bitrateReady;
	}

	public void setNotReady(String reason)
	{
		ready = false;
		reasons.add(reason);
	}

	public void setBitrateNotReady(String reason)
	{
		bitrateReady = false;
		reasons.add(reason);
	}

	@Override
	public String toString()
	{
		return "ready:" + ready + " bitrateReady:" + bitrateReady + " lastCheck:" + lastCheck + " " + reasons;
	}
}

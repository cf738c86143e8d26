package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * Video pipeline settings of a template: implementation (0 default, 1 QuickSync, 2 NVENC), GPU id
 * and properties.
 */
public class TranscoderStreamPipelineVideo
{
	private int implementation = 0;
	/**
	 * Plain fields, filled while the template loads; nothing here locks.
	 */
	private int gpuid = -1;
	private WMSProperties properties = new WMSProperties();

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getGPUID()
	{
		return gpuid;
	}

	public void setGPUID(int gpuid)
	{
		this.gpuid = gpuid;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}

/*
 * Holds a scaler's settings: a parameter map, a properties object, a logging flag, an
 * implementation code and a GPU id. init only refreshes the logging flag from this object's own
 * properties, so properties added through getProperties before init decide its value.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamScaler
{
	/**
	 * getParameters returns this map itself, so callers change it directly.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();
	private WMSProperties properties = new WMSProperties();
	private boolean logScalerParameters = false;
	/**
	 * The default of 1 matches none of the codes the isImplementation checks test (100, 400 and
	 * 300).
	 */
	private int implementation = 1;
	private int gpuid = -1;

	public void init(TranscoderStream transcoderStream, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream parentTranscoderStream)
	{
		logScalerParameters = properties.getPropertyBoolean("logScalerParameters", logScalerParameters);
	}
	
	public Map<String, String> getParameters()
	{
		return parameters;
	}

	public boolean isLogScalerParameters()
	{
		return logScalerParameters;
	}

	public void setLogScalerParameters(boolean logScalerParameters)
	{
		this.logScalerParameters = logScalerParameters;
	}

	public int getImplementation()
	{
		return implementation;
	}
	
	public boolean isImplementationCUDA()
	{
		return implementation == 100;
	}

	public boolean isImplementationOpenCL()
	{
		return implementation == 400;
	}

	public boolean isImplementationVAAPI()
	{
		return implementation == 300;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getGPUID()
	{
		return gpuid;
	}

	public void setGPUID(int gpuid)
	{
		this.gpuid = gpuid;
	}
}

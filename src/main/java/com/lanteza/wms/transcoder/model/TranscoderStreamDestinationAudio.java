/*
 * Holds the audio encoding settings for one transcoder destination, on top of the shared base
 * fields. It keeps a map of free-form encoding parameters, a logging flag and a resampler created
 * with each instance. The constructor only records the destination, so init must run afterwards:
 * it makes the base adopt the destination's lock and reads the flag from the destination's
 * properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{

	private Map<String, String> encodingParameters = new HashMap<String, String>();

	/*
	 * Other initialization options
	 */
	private boolean logEncodingParameters = false;

	@Override
	public void init(TranscoderStreamDestination streamDestination)
	{
		super.init(streamDestination);
		// The current field value is the fallback, so the flag stays false unless the property
		// supplies a value.
		logEncodingParameters = streamDestination.getProperties().getPropertyBoolean("logAudioEncodingParameters", logEncodingParameters);
	}
	

	public void addEncodingParameter(String key, String value)
	{
		// A repeated key replaces the earlier value, and the getter hands out this same map, not a
		// copy.
		encodingParameters.put(key, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	private TranscoderStreamAudioResampler resampler = new TranscoderStreamAudioResampler();
	
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination streamDestination)
	{
		destination = streamDestination;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{TranscodingStreamDestinationAudio: ");
		sb.append("codec=\"" + (codec == -1 ? "PassThru" : FLVUtils.audioCodecToString(codec)) + "\", ");
		sb.append("implementation=\"" + implementation + "\", ");
		sb.append("bitrate=" + bitrate +"");
		sb.append("}");

		return sb.toString();
	}



	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	public TranscoderStreamAudioResampler getResampler() {
		return resampler;
	}
}

package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The catalogue of native codec parameters a template may set (Parameters/Parameter), by kind,
 * codec and implementation. A template names a parameter "group.variable" or just "variable".
 */
public class TranscoderNativeParameterInfo
{
	/**
	 * Kinds are matched by value against column 0 of the catalogue, so they must stay distinct.
	 */
	public static final int KIND_VIDEODECODE = 1;
	public static final int KIND_VIDEOENCODE = 2;
	public static final int KIND_AUDIODECODE = 3;
	public static final int KIND_AUDIOENCODE = 4;

	/**
	 * Short alias that keeps the catalogue rows readable.
	 */
	private static final int LONG = TranscoderNativeParameterValue.PARAMETERTYPE_LONG;

	/**
	 * Each entry: kind, codec (-1 any), implementation, and the parameter itself.
	 */
	private static final Object[][] CATALOGUE = {
		{KIND_VIDEODECODE, -1, 0, new TranscoderNativeParameterHolder(0, LONG, "mainconcept", "threads", "Decoding threads, 0 = automatic")},
		{KIND_VIDEOENCODE, 7, 0, new TranscoderNativeParameterHolder(0, LONG, "mainconcept", "num_b_frames", "B-frames between reference frames")},
		{KIND_VIDEOENCODE, 7, 0, new TranscoderNativeParameterHolder(1, LONG, "mainconcept", "entropy_coding_mode", "Entropy coding: 0 = CAVLC, 1 = CABAC")},
		{KIND_AUDIODECODE, -1, 0, new TranscoderNativeParameterHolder(0, LONG, "mainconcept", "downmix", "Downmix to stereo: 0 = off, 1 = on")},
		{KIND_AUDIOENCODE, 10, 0, new TranscoderNativeParameterHolder(0, LONG, "mainconcept", "he", "AAC profile: 0 = LC, 1 = HE-AAC (SBR), 2 = HE-AACv2 (PS)")},
	};

	/**
	 * Every parameter known for the kind, codec and implementation; with copy, as new holders the
	 * engine can fill, else the catalogue's own.
	 */
	private static List<TranscoderNativeParameterValue> getParameterList(int kind, int codec, int implementation, boolean copy)
	{
		// A fresh list is built on each call, so callers may add or remove entries freely.
		List<TranscoderNativeParameterValue> list = new ArrayList<TranscoderNativeParameterValue>();
		for(Object[] entry : CATALOGUE)
		{
			// The casts unbox, so these comparisons are by value. Codec -1 in an entry matches any
			// codec, but implementation must match exactly. Example: kind 2, codec 7,
			// implementation 0 yields num_b_frames and entropy_coding_mode.
			if ((Integer)entry[0] != kind || ((Integer)entry[1] != -1 && (Integer)entry[1] != codec) || (Integer)entry[2] != implementation)
				continue;
			TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder)entry[3];
			// Without copy, callers get the shared catalogue holders, and values set on them
			// persist into every later lookup.
			if (copy)
				holder = new TranscoderNativeParameterHolder(holder.settingIndex, holder.dataType, holder.getGroupName(), holder.getVariableName(), holder.getDescription());
			list.add(holder);
		}
		return list;
	}

	/**
	 * The template's values as new holders; unknown names and unparsable values are warned about
	 * and skipped.
	 */
	private static List<TranscoderNativeParameterValue> resolveParameters(Map<String, String> values, int kind, int codec, int implementation)
	{
		// Works on copies, so parsed values go into per-call holders and never into the catalogue.
		List<TranscoderNativeParameterValue> known = getParameterList(kind, codec, implementation, true);
		List<TranscoderNativeParameterValue> list = new ArrayList<TranscoderNativeParameterValue>();
		for(Map.Entry<String, String> value : values.entrySet())
		{
			// Only the key is trimmed. Matching ignores case, so " Mainconcept.Threads" finds
			// threads.
			String key = value.getKey().trim();
			TranscoderNativeParameterHolder found = null;
			for(TranscoderNativeParameterValue parameter : known)
			{
				TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder)parameter;
				// There is no break, so if two holders match, the last one wins.
				if (key.equalsIgnoreCase(holder.getVariableName()) || key.equalsIgnoreCase(holder.getGroupName() + "." + holder.getVariableName()))
					found = holder;
			}
			if (found == null)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn("TranscoderNativeParameterInfo.resolveParameters: Unknown parameter: " + key);
				continue;
			}
			try
			{
				// A null value is parsed as an empty string. Long.parseLong and Double.parseDouble
				// reject it, so the entry is warned about and skipped. For a STRING parameter it
				// yields an empty value.
				String str = value.getValue() == null ? "" : value.getValue().trim();
				// A dataType outside these three cases still adds the holder, with no value set.
				switch (found.dataType)
				{
				case TranscoderNativeParameterValue.PARAMETERTYPE_LONG:
					found.lValue = Long.parseLong(str);
					break;
				case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE:
					found.dValue = Double.parseDouble(str);
					break;
				case TranscoderNativeParameterValue.PARAMETERTYPE_STRING:
					found.strValue = str;
					break;
				}
				// Two keys naming the same parameter add the same holder twice, and both entries
				// carry the last value parsed.
				list.add(found);
			}
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn("TranscoderNativeParameterInfo.resolveParameters: Bad value for " + key + ": " + value.getValue());
			}
		}
		return list;
	}

	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> values, int implementation)
	{
		// Passing codec -1 matches only the entries whose own codec is -1.
		return resolveParameters(values, KIND_VIDEODECODE, -1, implementation);
	}

	public static List<TranscoderNativeParameterValue> getVideoDecodeParameterListByImplementation(int implementation, boolean copy)
	{
		return getParameterList(KIND_VIDEODECODE, -1, implementation, copy);
	}

	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> values, int codec, int implementation)
	{
		return resolveParameters(values, KIND_VIDEOENCODE, codec, implementation);
	}

	public static List<TranscoderNativeParameterValue> getVideoEncodeParameterListByImplementation(int codec, int implementation, boolean copy)
	{
		return getParameterList(KIND_VIDEOENCODE, codec, implementation, copy);
	}

	public static List<TranscoderNativeParameterValue> resolveAudioDecodeParameters(Map<String, String> values, int implementation)
	{
		return resolveParameters(values, KIND_AUDIODECODE, -1, implementation);
	}

	public static List<TranscoderNativeParameterValue> getAudioDecodeParameterListByImplementation(int implementation, boolean copy)
	{
		return getParameterList(KIND_AUDIODECODE, -1, implementation, copy);
	}

	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> values, int codec, int implementation)
	{
		return resolveParameters(values, KIND_AUDIOENCODE, codec, implementation);
	}

	public static List<TranscoderNativeParameterValue> getAudioEncodeParameterListByImplementation(int codec, int implementation, boolean copy)
	{
		return getParameterList(KIND_AUDIOENCODE, codec, implementation, copy);
	}
}

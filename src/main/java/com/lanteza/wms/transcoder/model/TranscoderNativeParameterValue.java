/*
 * Holds one typed parameter value (a long, double, long array, double array or string) tagged with
 * a setting index, and converts it to and from a flat byte buffer. A caller sizes a buffer with
 * getSerializationSize, fills it with serialize at an offset, and later rebuilds the value with
 * deserialize at that offset. Both walk the same layout of 4-byte type, 4-byte setting index, then
 * a type-specific payload, and both return the offset just past what they handled. The two text
 * helpers render the type and value for display.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.BufferUtils;

public class TranscoderNativeParameterValue
{
	/**
	 * Type codes written as the first field of each serialized value; with any other code, only
	 * the type and index are written or read.
	 */
	public static final int PARAMETERTYPE_UNKNOWN = 0;
	public static final int PARAMETERTYPE_LONG = 1;
	public static final int PARAMETERTYPE_LONGARRAY = 2;
	public static final int PARAMETERTYPE_DOUBLE = 3;
	public static final int PARAMETERTYPE_DOUBLEARRAY = 4;
	public static final int PARAMETERTYPE_STRING = 5;
	
	public int dataType = PARAMETERTYPE_UNKNOWN;
	/**
	 * Read only by dataTypeToString to show an array size; it is not serialized and is not set
	 * from the arrays' actual lengths.
	 */
	public int dataArrLength = 0;
	public int settingIndex = 0;
	public long lValue = 0L;
	public long larValue[] =  null;
	public double dValue = 0.0;
	public double darValue[] =  null;
	public String strValue = null;
	
	public int getSerializationSize()
	{
		// The base 8 covers the 4-byte type and 4-byte setting index; arrays add a 4-byte count
		// plus 8 bytes per element, so a three-element double array needs 8+4+24 = 36 bytes, and a
		// null array still costs the 4-byte count.
		int size = 8;
		
		switch(dataType)
		{
		case PARAMETERTYPE_DOUBLE:
			size += 8;
			break;
		case PARAMETERTYPE_DOUBLEARRAY:
			size += 4+((darValue==null)?0:darValue.length)*8;
			break;
		case PARAMETERTYPE_LONG:
			size += 8;
			break;
		case PARAMETERTYPE_LONGARRAY:
			size += 4+((larValue==null)?0:larValue.length)*8;
			break;
		case PARAMETERTYPE_STRING:
			// Counts the string's bytes with getBytes(), which uses the platform default charset,
			// plus a 4-byte length.
			size += 4+((strValue==null)?0:strValue.getBytes().length);
			break;
		}
		
		return size;
	}
	
	/**
	 * Writes at offset and returns the offset after the last byte written; buf must have at least
	 * getSerializationSize() bytes free from offset.
	 */
	public int serialize(byte buf[], int offset)
	{
		BufferUtils.intToByteArray(dataType, buf, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(settingIndex, buf, offset, 4);
		offset+=4;
		switch(dataType)
		{
		case PARAMETERTYPE_DOUBLE:
			BufferUtils.longToByteArray(Double.doubleToLongBits(dValue), buf, offset, 8);
			offset+=8;
			break;
		case PARAMETERTYPE_DOUBLEARRAY:
			if (darValue != null)
			{
				BufferUtils.intToByteArray(darValue.length, buf, offset, 4);
				offset+=4;
				for(int i=0; i<darValue.length; i++)
				{
					BufferUtils.longToByteArray(Double.doubleToLongBits(darValue[i]), buf, offset, 8);
					offset+=8;
				}
			}
			else
			{
				// A null array is written as a count of 0, which deserialize reads as no elements.
				BufferUtils.intToByteArray(0, buf, offset, 4);
				offset+=4;
			}
			break;
		case PARAMETERTYPE_LONG:
			BufferUtils.longToByteArray(lValue, buf, offset, 8);
			offset+=8;
			break;
		case PARAMETERTYPE_LONGARRAY:
			if (larValue != null)
			{
				BufferUtils.intToByteArray(larValue.length, buf, offset, 4);
				offset+=4;
				for(int i=0; i<larValue.length; i++)
				{
					BufferUtils.longToByteArray(larValue[i], buf, offset, 8);
					offset+=8;
				}
			}
			else
			{
				BufferUtils.intToByteArray(0, buf, offset, 4);
				offset+=4;
			}
			break;
		case PARAMETERTYPE_STRING:
			offset = TranscoderSessionNativeRemoteBase.stringToByteArray(strValue, buf, offset);
			break;
		case PARAMETERTYPE_UNKNOWN:
			break;
		}
		
		return offset;		
	}
	
	/**
	 * Fills the given object in place and returns the offset just past the value read, so several
	 * values can be read back to back from one buffer.
	 */
	public static int deserialize(TranscoderNativeParameterValue paramVal,byte buf[], int offset)
	{
		paramVal.dataType=BufferUtils.byteArrayToInt(buf, offset, 4);
		offset+=4;
		paramVal.settingIndex=BufferUtils.byteArrayToInt(buf, offset, 4);
		offset+=4;
		switch(paramVal.dataType)
		{
		case PARAMETERTYPE_DOUBLE:
			paramVal.dValue=Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf, offset, 8));
			offset+=8;
			break;
		case PARAMETERTYPE_DOUBLEARRAY:
			int ln = BufferUtils.byteArrayToInt(buf, offset, 4);
			offset+=4;
			// With a count of zero or less, no elements are read and darValue is left as it was,
			// so a reused object keeps its earlier array.
			if (ln > 0)
			{
				paramVal.darValue = new double[ln];
				for(int i=0; i<paramVal.darValue.length; i++)
				{
					long val = BufferUtils.byteArrayToLong(buf, offset, 8);
					offset+=8;
					paramVal.darValue[i] = Double.longBitsToDouble(val);
				}
			}
			break;
		case PARAMETERTYPE_LONG:
			paramVal.lValue=BufferUtils.byteArrayToLong(buf, offset, 8);
			offset+=8;
			break;
		case PARAMETERTYPE_LONGARRAY:
			int lnl = BufferUtils.byteArrayToInt(buf, offset, 4);
			offset+=4;
			if (lnl > 0)
			{
				paramVal.larValue = new long[lnl];
				for(int i=0; i<paramVal.larValue.length; i++)
				{
					paramVal.larValue[i] = BufferUtils.byteArrayToLong(buf, offset, 8);
					offset+=8;
				}
			}
			break;
		case PARAMETERTYPE_STRING:
			int ls = BufferUtils.byteArrayToInt(buf, offset, 4);
			offset+=4;
			if (ls > 0)
			{
				// The byte count comes from the buffer, and the bytes are decoded as UTF-8; if
				// decoding throws, the exception is dropped and strValue keeps its previous value.
				byte sb[] = new byte[ls];
				System.arraycopy(buf, offset, sb, 0, sb.length);
				offset+=sb.length;
				try
				{
					paramVal.strValue = new String(sb,"UTF-8");
				}
				catch (Exception e) 
				{
				}
			}
			break;
		case PARAMETERTYPE_UNKNOWN:
			break;
		}
		
		return offset;
	}	
	
	/**
	 * Array types show dataArrLength rather than the array's real length, so a default object
	 * holding three doubles shows "double[0]".
	 */
	public String dataTypeToString()
	{
		String ret = "unknown";
		switch(dataType)
		{
		case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE:
			ret = "double";
			break;
		case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY:
			ret = "double["+dataArrLength+"]";
			break;
		case TranscoderNativeParameterValue.PARAMETERTYPE_LONG:
			ret = "long";
			break;
		case TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY:
			ret = "long["+dataArrLength+"]";
			break;
		case TranscoderNativeParameterValue.PARAMETERTYPE_STRING:
			ret = "string";
			break;
		}		
		return ret;
	}
	
	/**
	 * Arrays are joined with commas and no spaces, so {1,2,3} gives "1,2,3"; an empty array gives
	 * "", a null array gives "null", and a null string is returned as null.
	 */
	public String valueToString()
	{
		String ret = "unknown";
		switch(dataType)
		{
		case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE:
			ret = dValue+"";
			break;
		case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY:
			if (darValue != null)
			{
				ret = "";
				for(int i=0; i<darValue.length; i++)
				{
					if (i>0)
						ret += ",";
					ret += darValue[i];
				}
			}
			else
				ret = "null";
			break;
		case TranscoderNativeParameterValue.PARAMETERTYPE_LONG:
			ret = lValue+"";
			break;
		case TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY:
			if (larValue != null)
			{
				ret = "";
				for(int i=0; i<larValue.length; i++)
				{
					if (i>0)
						ret += ",";
					ret += larValue[i];
				}
			}
			else
				ret = "null";
			break;
		case TranscoderNativeParameterValue.PARAMETERTYPE_STRING:
			ret = strValue;
			break;
		}		
		return ret;
	}
	
	/**
	 * The arrays are cloned, so a change to an element in one object does not show up in the
	 * other; the string is immutable and shared.
	 */
	public void deepCopy(TranscoderNativeParameterValue dst)
	{
		dst.dataType = dataType;
		dst.dataArrLength = dataArrLength;
		dst.settingIndex = settingIndex;
		dst.lValue = lValue;
		dst.larValue = larValue == null ? null : larValue.clone();
		dst.dValue = dValue;
		dst.darValue = darValue == null ? null : darValue.clone();
		dst.strValue = strValue;
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public int getDataArrLength()
	{
		return dataArrLength;
	}

	public void setDataArrLength(int dataArrLength)
	{
		this.dataArrLength = dataArrLength;
	}

	public int getSettingIndex()
	{
		return settingIndex;
	}

	public void setSettingIndex(int settingIndex)
	{
		this.settingIndex = settingIndex;
	}
}

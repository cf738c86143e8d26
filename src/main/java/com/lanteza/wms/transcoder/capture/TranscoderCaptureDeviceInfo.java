package com.lanteza.wms.transcoder.capture;

import java.util.ArrayList;
import java.util.List;

public class TranscoderCaptureDeviceInfo
{
	private static final Class<TranscoderCaptureDeviceInfo> CLASS = TranscoderCaptureDeviceInfo.class;
	private static final String CLASSNAME = "TranscoderCaptureDeviceInfo";

	public long id = 0;
	public long implementation;
	public long hardwareId = 0;
	public String modelName = null;
	public String displayName = null;
	public long flags = 0;
	public boolean active;
	public boolean running;
	/**
	 * Bit masks with one bit per input type, tested with
	 * TranscoderCaptureDeviceCaptureInputVideo.isVideoInput.
	 */
	public long videoInputs = 0;
	public long audioInputs = 0;
	public List<TranscoderCaptureDeviceRenditionInfo> renditions = new ArrayList<TranscoderCaptureDeviceRenditionInfo>();
	
	/**
	 * Single-bit colorspace flags, presumably combined within flags.
	 */
	public static final long CAPTURE_COLORSPACE_601 = (1L << 0x0);
	public static final long CAPTURE_COLORSPACE_709 = (1L << 0x1);
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer(); 
		sb.append("{TranscoderCaptureDeviceInfo: ");
			sb.append("id=" + this.id + ", ");
			sb.append("implementation=" + this.implementation + ", ");
			sb.append("hardwareId=" + this.hardwareId + ", ");
			sb.append("modelName=\"" + this.modelName + "\", ");
			sb.append("displayName=\"" + this.displayName + "\", ");
			sb.append("flags=" + this.flags + ", ");
			sb.append("active=" + this.active + ", ");
			
			// videoInputs, audioInputs and running are not included in this text.
			sb.append("rendtions=[");
			{
				int index=0;
			    for(TranscoderCaptureDeviceRenditionInfo tmp : this.renditions)
			    {
			        if (index>0)
			        	sb.append(", ");
			        sb.append(tmp.toString());
			        index++;
			    }
			}
			
			sb.append("]");
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Returns the list position of the first rendition whose id matches, or -1 when none does or
	 * the list is empty; this is an index, not the id.
	 */
	public int findRenditionId(int id)
	{
		int index=0, findIndex=-1;
		for (TranscoderCaptureDeviceRenditionInfo tmp : this.renditions)
		{
			if (tmp.id == id)
			{
				findIndex = index;
				break;
			}
			index++;
		}
		return findIndex;
	}

	public long getId()
	{
		return id;
	}

	public long getImplementation()
	{
		return implementation;
	}

	public long getHardwareId()
	{
		return hardwareId;
	}

	public String getModelName()
	{
		return modelName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public long getFlags()
	{
		return flags;
	}

	public boolean isActive()
	{
		return active;
	}

	public List<TranscoderCaptureDeviceRenditionInfo> getRenditions()
	{
		return renditions;
	}

	public long getVideoInputs()
	{
		return videoInputs;
	}

	public long getAudioInputs()
	{
		return audioInputs;
	}
}

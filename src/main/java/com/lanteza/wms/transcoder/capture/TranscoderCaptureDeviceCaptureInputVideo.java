package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureDeviceCaptureInputVideo
{
	private static final Class<TranscoderCaptureDeviceCaptureInputVideo> CLASS = TranscoderCaptureDeviceCaptureInputVideo.class;
	@SuppressWarnings("unused")	private static final String CLASSNAME = "TranscoderCaptureDeviceCaptureInputVideo";
	public static final int INPUT_UNKNOWN = 0;
	public static final int INPUT_SDI = 1;
	public static final int INPUT_HDMI = 2;
	public static final int INPUT_OPTICALSDI = 3;

	public static final int INPUT_COMPONENT = 4;
	public static final int INPUT_COMPOSITE = 5;
	public static final int INPUT_SVIDEO = 6;
	
	/**
	 * Holds INPUT_ constant values directly, unlike the bit masks tested by isVideoInput.
	 */
	public int[] inputs = { INPUT_SDI, INPUT_HDMI }; 
	/**
	 * -1 means no input has been selected.
	 */
	public int inputSelected = -1;

	/**
	 * inputs is a bit mask indexed by the INPUT_ constants: HDMI (2) is present when bit 1<<2 = 4
	 * is set. The shift is done in int, so only types 0 to 31 map to distinct bits.
	 */
	public static boolean isVideoInput(long inputs, int inputType)
	{
		if ((inputs & (1 << inputType)) == (1 << inputType))
			return true;
		return false;
	}

	/**
	 * Any value without a matching constant, including INPUT_UNKNOWN, yields "UNKNOWN".
	 */
	public static String videoInputToString(int inputType)
	{
		String ret = "UNKNOWN";
	
		switch (inputType)
		{
		default:
			break;
		case INPUT_SDI:
			ret = "SDI";
			break;
		case INPUT_HDMI:
			ret = "HDMI";
			break;
		case INPUT_OPTICALSDI:
			ret = "OPTICALSDI";
			break;
		case INPUT_COMPONENT:
			ret = "COMPONENT";
			break;
		case INPUT_COMPOSITE:
			ret = "COMPOSITE";
			break;
		case INPUT_SVIDEO:
			ret = "SVIDEO";
			break;
		}
		return ret;
	}
	
	public int[] getInputs()
	{
		return inputs;
	}

	public void setInputs(int[] inputs)
	{
		this.inputs = inputs;
	}

	public int getInputSelected()
	{
		return inputSelected;
	}

	public void setInputSelected(int inputSelected)
	{
		this.inputSelected = inputSelected;
	}
}

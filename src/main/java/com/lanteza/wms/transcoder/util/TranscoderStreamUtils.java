/*
 * Reads a transcoding template XML file into a TranscoderStream model, and holds the small lookup
 * tables that loading relies on. loadTemplate parses the file and walks its sections in a fixed
 * order: pipeline, encodes, name groups, decode, scale and post-process. It hands each element to
 * a matching loader that fills one model object, and video and audio destinations call init only
 * after all their fields are set. The string-to-id helpers turn template text such as fit modes,
 * profiles and implementation names into the integer ids stored on the model, and the id-to-string
 * helpers map some of those ids back. Each loader catches and logs its own exceptions, so one bad
 * element does not stop the rest of the template from loading. The remaining helpers build an
 * onMetaData packet for a publisher, convert a raw frame of four bytes per pixel to a
 * BufferedImage, and read a flag from a separate template-exists file.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamAudioResampler;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamPipelineVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamScaler;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless static helpers; every method builds its own XPath objects, so calls share no state
 * except the model objects passed in.
 */
public class TranscoderStreamUtils
{
	/**
	 * Logger key used by every log call in this class.
	 */
	private static final Class<TranscoderStreamUtils> CLASS = TranscoderStreamUtils.class;

	@SuppressWarnings("unused")
	private static final String CLASSNAME = "TranscoderStreamUtils";

	/**
	 * Picks the rounding step for frame dimensions by codec id: codec 8 with pixel format 12 gives
	 * 8, codec 8 with any other format gives 2, codec 9 gives 4, and every other codec falls back
	 * to 2.
	 */
	public static int codecIdToFrameSizeRound(int codecId, int pixelFormat)
	{
		switch(codecId)
		{
			// Only this codec's step depends on the pixel format; for example (8, 12) returns 8
			// and (8, 0) returns 2.
			case 8:
				if(pixelFormat==12)
					return 8;
				return 2;
			case 9:
				return 4;
		}
		return 2;
	}

	/**
	 * Unpacks a packed four-character code with the lowest byte as the first character, so
	 * 0x34333231 becomes bytes 0x31,0x32,0x33,0x34 and the string "1234". Returns "UNKN" when the
	 * value is zero or negative.
	 */
	public static String fourccToString(int value)
	{
		String fourCC = "UNKN";
		byte fourCCBytes[] = new byte[4];
		// A value whose top byte is 0x80 or higher is negative as an int and so also yields
		// "UNKN".
		if(value > 0)
		{
			// Bytes are stored in reverse shift order so that the least significant byte becomes
			// index 0, the first character of the string.
			fourCCBytes[3] = (byte) ((value >> 24) & 0xFF);
			fourCCBytes[2] = (byte) ((value >> 16) & 0xFF);
			fourCCBytes[1] = (byte) ((value >> 8) & 0xFF);
			fourCCBytes[0] = (byte) ((value >> 0) & 0xFF);
			try
			{
				fourCC = new String(fourCCBytes);
			}
			catch (Exception e)
			{
			}
		}
		return fourCC;
	}

	/**
	 * Maps an internal profile id to the profile number written out by the encoder: 0 gives 66, 2
	 * gives 77, 5 gives 100, and any other id falls back to 66. It pairs with videoProfileToId, so
	 * "high" gives 5, which gives 100.
	 */
	public static int videoProfileIdToNumber(int profile)
	{
		int videoProfileNumber = 66;
		switch (profile)
		{
			case 0:
				videoProfileNumber = 66;
				break;
			case 2:
				videoProfileNumber = 77;
				break;
			case 5:
				videoProfileNumber = 100;
				break;
		}
		return videoProfileNumber;
	}

	/**
	 * Case-insensitive match of a profile name: "main" gives 2, "high" gives 5, and anything else
	 * gives 0. A null argument throws NullPointerException.
	 */
	public static int videoProfileToId(String profileStr)
	{
		int videoProfileId = 0;
		if (profileStr.equalsIgnoreCase("main"))
		{
			videoProfileId = 2;
		}
		else if (profileStr.equalsIgnoreCase("high"))
		{
			videoProfileId = 5;
		}
		return (videoProfileId);
	}

	/**
	 * Turns a FrameSize/FitMode value into the id stored on a video destination, and returns 0 for
	 * unrecognised text so that callers can reject it. The round trip with
	 * frameSizeFitModeToString holds for ids 1 to 6.
	 */
	public static int frameSizeFitModeToId(String fitModeStr)
	{
		int fitModeId = 0;
		// Hyphens are removed only before the three compound names, so "fit-width", "FitWidth" and
		// "FIT-WIDTH" all give 2, while "letter-box" stays unrecognised and gives 0.
		if (fitModeStr.equalsIgnoreCase("letterbox"))
		{
			fitModeId = 1;
		}
		else if (fitModeStr.replace("-", "").equalsIgnoreCase("fitwidth"))
		{
			fitModeId = 2;
		}
		else if (fitModeStr.replace("-", "").equalsIgnoreCase("fitheight"))
		{
			fitModeId = 3;
		}
		else if (fitModeStr.replace("-", "").equalsIgnoreCase("matchsource"))
		{
			fitModeId = 6;
		}
		else if (fitModeStr.equalsIgnoreCase("crop"))
		{
			fitModeId = 4;
		}
		else if (fitModeStr.equalsIgnoreCase("stretch"))
		{
			fitModeId = 5;
		}
		return (fitModeId);
	}

	/**
	 * Inverse of frameSizeFitModeToId for ids 1 to 6, using the hyphenated spellings; any other id
	 * gives "unknown", which maps back to 0.
	 */
	public static String frameSizeFitModeToString(int fitModeId)
	{
		String fitModeStr = "unknown";
		switch (fitModeId)
		{
    		case 1:
    			fitModeStr = "letterbox";
    			break;
    		case 2:
    			fitModeStr = "fit-width";
    			break;
    		case 3:
    			fitModeStr = "fit-height";
    			break;
    		case 4:
    			fitModeStr = "crop";
    			break;
    		case 5:
    			fitModeStr = "stretch";
    			break;
    		case 6:
    			fitModeStr = "match-source";
    			break;
		}
		return (fitModeStr);
	}

	/**
	 * Maps a Scale/Implementation value to a scaler id by case-insensitive prefix, so trailing
	 * text after a known prefix is ignored. Unrecognised text keeps the default id 1, never 0.
	 */
	public static int videoScalerImplementationStringToId(String valueStr)
	{
		int videoScalerImplId = 1;
		String valueStrLC = valueStr.toLowerCase(Locale.ENGLISH);
		// Prefix tests run in order, and the first match wins; the ids are 2, 100, 200, 300 and
		// 400 in order of the branches.
		if(valueStrLC.startsWith("istransform"))
			videoScalerImplId = 2;
		else if(valueStrLC.startsWith("cuda") || valueStrLC.startsWith("nvidia"))
			videoScalerImplId = 100;
		else if(valueStrLC.startsWith("intel") || valueStrLC.startsWith("quicksync"))
			videoScalerImplId = 200;
		else if(valueStrLC.startsWith("vaapi"))
			videoScalerImplId = 300;
		else if(valueStrLC.startsWith("opencl"))
			videoScalerImplId = 400;
		return videoScalerImplId;
	}

	/**
	 * Inverse of videoScalerImplementationStringToId; any id outside 1, 2, 100, 200, 300 and 400
	 * gives "DEFAULT".
	 */
	public static String videoScalerImplementationIdToString(int valueId)
	{
		String videoScalerImplStr = "DEFAULT";
		switch(valueId)
		{
		case 1:
			videoScalerImplStr = "DEFAULT";
			break;
		case 2:
			videoScalerImplStr = "ISTRANSFORM";
			break;
		case 100:
			videoScalerImplStr = "CUDA";
			break;
		case 200:
			videoScalerImplStr = "QUICKSYNC";
			break;
		case 300:
			videoScalerImplStr = "VAAPI";
			break;
		case 400:
			videoScalerImplStr = "OPENCL";
			break;
		}
		
		return videoScalerImplStr;
	}

	/**
	 * Maps Decode/Video/Implementation text to a decoder id by case-insensitive prefix; the first
	 * group of prefixes gives 1, the next gives 3, the last group gives 4, and unrecognised text
	 * gives 0.
	 */
	public static int videoDecoderImplementationStringToId(String valueStr)
	{
		int videoDecoderImplId = 0;
		String valueStrLC = valueStr.toLowerCase(Locale.ENGLISH);
		// Three alternative prefixes share id 1; a null argument throws before this line.
		if(valueStrLC.startsWith("intel") || valueStrLC.startsWith("quicksync") || valueStrLC.startsWith("sandy"))
			videoDecoderImplId = 1;
		else if(valueStrLC.startsWith("cuda"))
			videoDecoderImplId = 3;
		else if(valueStrLC.startsWith("nvenc") || valueStrLC.startsWith("nvcuvid") || valueStrLC.startsWith("cuvid"))
			videoDecoderImplId = 4;
		return videoDecoderImplId;
	}

	/**
	 * Encoder implementation ids depend on the codec as well as the text, so the same prefix can
	 * give different ids per codec. A codec id outside 7, 8 and 12, including the -1 and -2 used
	 * for pass-through and disabled, always gives 0.
	 */
	public static int videoEncoderImplementationStringToId(int codecId, String valueStr)
	{
		int videoEncoderImplementationId = 0;

		String valueStrLC = valueStr.toLowerCase(Locale.ENGLISH);

		// Only codecs 7, 8 and 12 have encoder choices; for each, unrecognised text leaves 0.
		switch (codecId)
		{
			case 7:
				// The prefixes ending in "2" must be tested before their shorter forms, because
				// the shorter startsWith test would also match them; swapping the order would map
				// the "2" variants to ids 1 and 2 instead of 4 and 5.
				if(valueStrLC.startsWith("quicksync2"))
					videoEncoderImplementationId = 4;
				else if(valueStrLC.startsWith("intel") || valueStrLC.startsWith("quicksync") || valueStrLC.startsWith("sandy"))
					videoEncoderImplementationId = 1;
				else if(valueStrLC.startsWith("cuda2"))
					videoEncoderImplementationId = 5;
				else if(valueStrLC.startsWith("cuda") || valueStrLC.startsWith("nvidia"))
					videoEncoderImplementationId = 2;
				else if(valueStrLC.startsWith("opencl"))
					videoEncoderImplementationId = 3;
				else if(valueStrLC.startsWith("nvenc"))
					videoEncoderImplementationId = 6;
				else if(valueStrLC.startsWith("x264"))
					videoEncoderImplementationId = 7;
				else if(valueStrLC.startsWith("vaapi"))
					videoEncoderImplementationId = 10;
				else if(valueStrLC.startsWith("advantech") || valueStrLC.startsWith("vega"))
					videoEncoderImplementationId = 14;
				break;
			// Codec 8 recognises only two prefix groups, giving 12 and 13.
			case 8:
				if(valueStrLC.startsWith("vaapi"))
					videoEncoderImplementationId = 12;
				else if(valueStrLC.startsWith("intel") || valueStrLC.startsWith("quicksync"))
					videoEncoderImplementationId = 13;
				break;
			// Codec 12 uses its own id range from 8 to 15, so an id is only meaningful together
			// with its codec.
			case 12:
				if(valueStrLC.startsWith("intel") || valueStrLC.startsWith("quicksync") || valueStrLC.startsWith("sandy"))
					videoEncoderImplementationId = 8;
				else if(valueStrLC.startsWith("cuda") || valueStrLC.startsWith("nvidia") || valueStrLC.startsWith("nvenc"))
					videoEncoderImplementationId = 9;
				else if(valueStrLC.startsWith("x265"))
					videoEncoderImplementationId = 11;
				else if(valueStrLC.startsWith("advantech") || valueStrLC.startsWith("vega"))
					videoEncoderImplementationId = 15;
				break;
		}

		return videoEncoderImplementationId;
	}

	/**
	 * Reverse lookup for display; only codec 7 has named ids, and every other codec, or an id not
	 * listed under codec 7, gives "DEFAULT".
	 */
	public static String videoEncoderImplementationIdToString(int codecId, int videoEncoderImplementationId)
	{
		String videoEncoderImplementationStr = "DEFAULT";

		switch (codecId)
		{
		// The inner switch also names ids 11 and 15, which videoEncoderImplementationStringToId
		// produces only for codec 12.
		case 7:
			switch(videoEncoderImplementationId)
			{
			case 4:
				videoEncoderImplementationStr = "QUICKSYNC2";
				break;
			case 1:
				videoEncoderImplementationStr = "QUICKSYNC";
				break;
			case 5:
				videoEncoderImplementationStr = "CUDA2";
				break;
			case 2:
				videoEncoderImplementationStr = "CUDA";
				break;
			case 3:
				videoEncoderImplementationStr = "OPENCL";
				break;
			case 6:
				videoEncoderImplementationStr = "NVENC";
				break;
			case 7:
				videoEncoderImplementationStr = "X264";
				break;
			case 11:
				videoEncoderImplementationStr = "X265";
				break;
			case 14:
				videoEncoderImplementationStr = "ADVANTECH-VEGA-H264";
				break;
			case 15:
				videoEncoderImplementationStr = "ADVANTECH-VEGA-H265";
				break;
			}
			break;
		}
		return videoEncoderImplementationStr;
	}

	/**
	 * Builds one overlay from an Overlay element and registers it under its index with both the
	 * overlay provider and the image provider. Each property falls back to the value already set
	 * on a fresh TranscoderVideoOverlayFrame when its tag is absent. usedIndex is shared by all
	 * overlays loaded in one loadConfigOverlays call so that duplicate indexes can be reported.
	 */
	public static void loadConfigOverlay(Element currentNode, ITranscoderOverlayProvider imgOverlays, ITranscoderOverlayImages imageProvider, Set<Integer> usedIndex) 
	{
		// The new frame's getters supply the defaults for every tag read below.
		TranscoderVideoOverlayFrame imgOverlay = new TranscoderVideoOverlayFrame();
    	try
    	{
    		XPathFactory xpFactory = XMLUtils.newXPathFactory();
    		XPath xPath = xpFactory.newXPath();

    		// Index is read first because it becomes the map key for both registrations.
    		imgOverlay.setIndex(XMLUtils.getXMLPropertyInt(xPath, "Index", currentNode, imgOverlay.getIndex()));
    		imgOverlay.setEnabled(XMLUtils.getXMLPropertyBool(xPath, "Enable", currentNode, imgOverlay.isEnabled()));
    		imgOverlay.setImagePath(XMLUtils.getXMLPropertyStr(xPath, "ImagePath", currentNode, imgOverlay.getImagePath()));
    		imgOverlay.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xPath, "CheckForUpdates", currentNode, imgOverlay.isCheckForUpdates()));
    		imgOverlay.setOpacity(XMLUtils.getXMLPropertyInt(xPath, "Opacity", currentNode, imgOverlay.getOpacity()));
    		
    		imgOverlay.setDstX(XMLUtils.getXMLPropertyInt(xPath, "Location/X", currentNode, imgOverlay.getDstX()));
    		imgOverlay.setDstY(XMLUtils.getXMLPropertyInt(xPath, "Location/Y", currentNode, imgOverlay.getDstY()));

    		// Width and height are read as raw strings so that a value starting with "$" can be
    		// skipped, leaving the frame's default size in place.
    		String overlayWidthStr = XMLUtils.getXMLPropertyStr(xPath, "Location/Width", currentNode);
    		if (overlayWidthStr != null)
    		{
    			overlayWidthStr = overlayWidthStr.trim();
    			// A non-"$" value that fails to parse, for example "auto", sets the width to -1
    			// rather than leaving the default.
    			if (!overlayWidthStr.startsWith("$"))
    			{
        			int overlayWidth = -1;
        			try
        			{
        				// Integer.parseInt rejects surrounding spaces, which is why the string is
        				// trimmed above.
        				overlayWidth = Integer.parseInt(overlayWidthStr);
        			}
        			catch (Exception e)
        			{
        			}
        			imgOverlay.setDstWidth(overlayWidth);
    			}
    		}

    		String overlayHeightStr = XMLUtils.getXMLPropertyStr(xPath, "Location/Height", currentNode);
    		if (overlayHeightStr != null)
    		{
    			overlayHeightStr = overlayHeightStr.trim();
    			if (!overlayHeightStr.startsWith("$"))
    			{
        			int overlayHeight = -1;
        			try
        			{
        				overlayHeight = Integer.parseInt(overlayHeightStr);
        			}
        			catch (Exception e)
        			{
        			}
        			imgOverlay.setDstHeight(overlayHeight);
    			}
    		}

    		// Align is a comma list of names that are OR'ed into bit flags, with the horizontal
    		// bits in the low nibble and the vertical bits in the high nibble.
    		String dstAlignStr = XMLUtils.getXMLPropertyStr(xPath, "Location/Align", currentNode);
    		if(dstAlignStr!=null)
    		{
    			dstAlignStr = dstAlignStr.trim();
    			int align = 0;
    			// Example: "left, bottom" sets 0x01 and 0x40, giving 0x41. Empty tokens and
    			// unknown names add no bits.
    			String alignArray[] = dstAlignStr.split(",");
    			for(int i=0;i<alignArray.length;i++)
    			{
        			String alignStr = alignArray[i].trim();
        			// A list in which every token is unknown still sets alignment to 0, replacing
        			// the default.
        			if(alignStr.length()>0)
        			{
        				if(alignStr.equalsIgnoreCase("left"))
        					align |= 0x01;
        				else if(alignStr.equalsIgnoreCase("right"))
        					align |= 0x04;
        				else if(alignStr.equalsIgnoreCase("hcenter"))
        					align |= 0x02;
        				else if(alignStr.equalsIgnoreCase("top"))
        					align |= 0x10;
        				else if(alignStr.equalsIgnoreCase("bottom"))
        					align |= 0x40;
        				else if(alignStr.equalsIgnoreCase("vcenter"))
        					align |= 0x20;
        			}
    			}
    			// Set only when an Align tag exists; otherwise the frame keeps its default
    			// alignment.
    			imgOverlay.setDstAlign(align);
    		}

    		// An overlay with no Location/Align keeps its default alignment and is registered too.
    		Integer indexKey = imgOverlay.getIndex();
    		// A duplicate index is only warned about; the overlay is still added under the same
    		// key below.
    		if (usedIndex.contains(indexKey))
    		{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderStreamUtils.loadTemplateOverlayFrame[" + imgOverlay.getImagePath() + "]: Overlay index is already in use: " + indexKey);
    		}
    		
    		// Recording the index before registering means a later overlay with the same index is
    		// reported even if this one fails to register.
    		usedIndex.add(indexKey);
    		
			imgOverlays.addOverlay(indexKey, imgOverlay);
    		imageProvider.addOverlayImage(indexKey, imgOverlay);
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderStreamUtils.loadTemplateOverlayFrame: Error parsing transcoding template: error ", e);
    	}
	}
	
	/**
	 * Runs the XPath query against streamNode and loads each matching element as an overlay. A
	 * fresh usedIndex set is created per call, so duplicates are detected only among overlays from
	 * the same query.
	 */
	private static void loadConfigOverlays(Element streamNode, String xpathQuery, ITranscoderOverlayProvider imgOverlays, ITranscoderOverlayImages imageProvider)
	{
    	try
    	{
    		XPathFactory xpFactory = XMLUtils.newXPathFactory();
    		XPath xPath = xpFactory.newXPath();
    		
			XPathExpression expr = xPath.compile(xpathQuery);

    		// Scoped to this call; overlays loaded by other queries are not checked against these
    		// indexes.
    		Set<Integer> usedIndex = new HashSet<Integer>();

			// Each matched node is cast to Element, so the query must select elements only; any
			// other node type throws and ends the loop through the catch below.
			NodeList overlaysList = (NodeList) expr.evaluate(streamNode,  XPathConstants.NODESET);
    		if (overlaysList != null)
			{
    			for (int s = 0; s < overlaysList.getLength(); s++) 
    			{
                    Element currentNode = (Element) overlaysList.item(s);
                    loadConfigOverlay(currentNode, imgOverlays, imageProvider, usedIndex);
    			}
			}
        		
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(CLASS).error("TranscoderStreamUtils: error parsing parameters ", e);
    	}

	}


	/**
	 * Adds a video destination to stream and fills it from a Video element, then calls init last
	 * so that it sees every configured field. The codec chosen here also decides how
	 * Implementation and Bitrate are read. Any exception is logged with the source and destination
	 * names and leaves a partly filled destination on the stream.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination stream, Element streamNode, String srcName)
	{
		try
		{
    		XPathFactory xpFactory = XMLUtils.newXPathFactory();
    		XPath xPath = xpFactory.newXPath();

    		TranscoderStreamDestinationVideo videoDst = stream.addVideo();

			// -1 stands for pass-through or an unrecognised codec and -2 for disabled; -1 also
			// stays in place when no Codec tag exists, which makes the Implementation lookup below
			// return 0.
			int videoCodec = -1;
			int videoCodecVersion = 0;
			String videoCodecStr = XMLUtils.getXMLPropertyStr(xPath, "Codec", streamNode);
			boolean isPassThru = false;
			if(videoCodecStr!=null)
			{
				videoCodecStr = videoCodecStr.trim();
				// Case-insensitive prefix, so "PassThru" and "passthrough" both select
				// pass-through and default the bitrate to the source bitrate placeholder.
				if (videoCodecStr.toLowerCase(Locale.ENGLISH).startsWith("pass"))
				{
					videoDst.setBitrateStr("${SourceVideoBitrate}");
					videoCodec = -1;
					isPassThru = true;
				}
				else if (videoCodecStr.toLowerCase(Locale.ENGLISH).startsWith("disable"))
				{
					videoCodec = -2;
				}
				else
				{
					videoCodec = FLVUtils.videoCodecStringToId(videoCodecStr);
					videoCodecVersion = FLVUtils.videoCodecStringToCodecVersion(videoCodecStr);
					// An unrecognised codec keeps -1 but, unlike pass-through, leaves isPassThru
					// false, so a "$" bitrate is rejected later.
					if (videoCodec == -1)
					{
						WMSLoggerFactory.getLogger(CLASS).warn("TranscoderStreamUtils.loadTemplateStreamVideo: Error parsing transcoding template: (" + srcName + ":" + stream.getName() + ") Video codec not recognized: "+ videoCodecStr);
					}
				}
				// Codec and version are set only when a Codec tag is present; otherwise the
				// destination keeps its defaults.
				videoDst.setCodec(videoCodec);
				videoDst.setCodecVersion(videoCodecVersion);
			}

			// Implementation takes priority over the Transcoder tag, which serves only as the
			// fallback default.
			String videoTranscoder = XMLUtils.getXMLPropertyStr(xPath, "Implementation", streamNode, XMLUtils.getXMLPropertyStr(xPath, "Transcoder", streamNode, null));
			if(videoTranscoder!=null)
			{
				videoDst.setImplementation(TranscoderStreamUtils.videoEncoderImplementationStringToId(videoCodec, videoTranscoder));
			}

			// The default is the destination's current fit mode as text, so a missing tag
			// round-trips to the same id; unrecognised text is logged and leaves the current mode.
			String frameSizeFitMode = XMLUtils.getXMLPropertyStr(xPath, "FrameSize/FitMode", streamNode, TranscoderStreamUtils.frameSizeFitModeToString(videoDst.getFrameSizeFitMode()));
			if(frameSizeFitMode!=null)
			{
				frameSizeFitMode = frameSizeFitMode.trim().toLowerCase(Locale.ENGLISH);
				int frameSizeFitModeId = TranscoderStreamUtils.frameSizeFitModeToId(frameSizeFitMode);
				if(frameSizeFitModeId>0)
				{
					videoDst.setFrameSizeFitMode(frameSizeFitModeId);
				}
				else
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderStreamUtils.loadTemplateStreamVideo: Error parsing transcoding template: (" + srcName + ":" + stream.getName() + ") Video FrameSize/FitMode not recognized: "+ frameSizeFitMode);
			}

			String videoBitrateStr = XMLUtils.getXMLPropertyStr(xPath, "Bitrate", streamNode);
			if (videoBitrateStr != null)
			{
				videoBitrateStr = videoBitrateStr.trim();
				// A "$" bitrate is kept as a placeholder string only for pass-through; any other
				// codec gets a fixed numeric bitrate instead.
				if(videoBitrateStr.startsWith("$"))
				{
					if (isPassThru)
					{
						videoDst.setBitrateStr(videoBitrateStr);
					}
					else
					{
						// Fallback value written in place of a placeholder bitrate on an encoded
						// stream.
						int videoBitrate = 250000;
						WMSLoggerFactory.getLogger(CLASS).warn("TranscoderStreamUtils.loadTemplateStreamVideo: Error parsing transcoding template: (" + srcName + ":" + stream.getName() + "). Video <Bitrate> can only be set to ${SourceVideoBitrate} if <Codec> is set to PassThru. Video <Bitrate> will be set to: "+ videoBitrate);
						videoDst.setBitrate(videoBitrate);
						videoDst.setBitrateStr(null);
					}
				}
				else
				{
					// Numeric path: text that fails to parse sets bitrate 0, and clearing the
					// string makes the numeric value the one in force.
					int videoBitrate = 0;
					try
					{
						videoBitrate = Integer.parseInt(videoBitrateStr);
					}
					catch (Exception e)
					{
					}
					videoDst.setBitrate(videoBitrate);
					videoDst.setBitrateStr(null);
				}
			}
			else if (isPassThru)
			{
				videoDst.setBitrateStr("${SourceVideoBitrate}");
			}
			
			// These fields use the destination's current values as defaults, so absent tags change
			// nothing.
			videoDst.setGPUID(XMLUtils.getXMLPropertyInt(xPath, "GPUID", streamNode, videoDst.getGPUID()));
			videoDst.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xPath, "FrameSize/Width", streamNode, videoDst.getFrameSizeWidth()));
			videoDst.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xPath, "FrameSize/Height", streamNode, videoDst.getFrameSizeHeight()));
			videoDst.setProfile(XMLUtils.getXMLPropertyStr(xPath, "Profile", streamNode, videoDst.getProfile()));

			videoDst.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xPath, "KeyFrameInterval/FollowSource", streamNode, videoDst.isKeyFrameIntervalFollowSource()));
			videoDst.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xPath, "KeyFrameInterval/MaxInterval", streamNode, videoDst.getKeyFrameIntervalMaxInterval()));
			videoDst.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xPath, "KeyFrameInterval/MinInterval", streamNode, videoDst.getKeyFrameIntervalMinInterval()));
			videoDst.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xPath, "KeyFrameInterval/Interval", streamNode, videoDst.getKeyFrameIntervalInterval()));

			videoDst.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xPath, "SkipFrameCount", streamNode, videoDst.getSkipFrameCount()));

			// Crop needs at least four comma-separated values and uses only the first four; for
			// example "10,0,10,0,5" gives [10,0,10,0]. Entries that fail to parse become 0, and a
			// list of fewer than four values is ignored entirely.
			String videoCropStr = XMLUtils.getXMLPropertyStr(xPath, "FrameSize/Crop", streamNode);
			if(videoCropStr!=null)
			{
				videoCropStr = videoCropStr.trim();
				String videoCropArray[] = videoCropStr.split(",");
				// Shorter lists are skipped without a warning, keeping any crop already set.
				if(videoCropArray.length>=4)
				{
					int videoCrop[] = new int[4];
					for(int i=0;i<4;i++)
					{
						videoCrop[i] = 0;
						try
						{
							// Each entry is trimmed so that "10, 20" parses; a failure leaves the
							// 0 set just above.
							videoCrop[i] = Integer.parseInt(videoCropArray[i].trim());
						}
						catch (Exception e)
						{
						}
					}
					videoDst.setCrop(videoCrop);
				}
			}
			
			// Same rules as Crop: the first four comma values are used, bad entries become 0, and
			// fewer than four values are ignored.
			String videoSrcRectStr = XMLUtils.getXMLPropertyStr(xPath, "FrameSize/SourceRectangle", streamNode);
			if(videoSrcRectStr!=null)
			{
				videoSrcRectStr = videoSrcRectStr.trim();
				String videoSrcRectArray[] = videoSrcRectStr.split(",");
				if(videoSrcRectArray.length>=4)
				{
					int videoSrcRect[] = new int[4];
					for(int i=0;i<4;i++)
					{
						videoSrcRect[i] = 0;
						try
						{
							videoSrcRect[i] = Integer.parseInt(videoSrcRectArray[i].trim());
						}
						catch (Exception e)
						{
						}
					}
					videoDst.setSrcRect(videoSrcRect);
				}
			}

			// Parameters and overlays must be loaded before init so that init sees them; the
			// destination acts as both overlay provider and image provider.
			TranscoderStreamUtils.loadConfigParameters(streamNode, "Parameters/Parameter", videoDst.getEncodingParameters());
			TranscoderStreamUtils.loadConfigOverlays(streamNode, "Overlays/Overlay", videoDst, videoDst);
			// Must stay last; moving it earlier would initialise the destination before its codec,
			// size and overlays are set.
			videoDst.init(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderStreamUtils.loadTemplateStreamVideo: Error parsing transcoding template: (" + srcName + ":" + stream.getName() + ") error ", e);
		}
	}

	/**
	 * Adds an audio destination to stream and fills it from an Audio element, mirroring the video
	 * loader. Codec handling decides whether a "$" bitrate is allowed, and the resampler settings
	 * are range-checked before init is called last.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination stream, Element streamNode, String srcName)
	{
		try
		{
    		XPathFactory xpFactory = XMLUtils.newXPathFactory();
    		XPath xPath = xpFactory.newXPath();
    		
        	TranscoderStreamDestinationAudio audioDst = stream.addAudio();
        	
    		boolean isPassThru = false;
    		boolean isDisable = false;
			// Codec is found by tag name and its value is trimmed before the prefix tests.
			Node audioCodecNode = XMLUtils.getNodeByTagName(streamNode, "Codec");
			if(audioCodecNode!=null)
			{
				int audioCodec = -1;
				String audioCodecStr = XMLUtils.getNodeValue(audioCodecNode).trim();
				if (audioCodecStr.toLowerCase(Locale.ENGLISH).startsWith("pass"))
				{
					audioCodec = -1;
					audioDst.setBitrateStr("${SourceAudioBitrate}");
					isPassThru = true;
				}
				else if (audioCodecStr.toLowerCase(Locale.ENGLISH).startsWith("disable"))
				{
					audioCodec = -2;
					isDisable = true;
				}
				else
				{
					audioCodec = FLVUtils.audioCodecStringToId(audioCodecStr);
					if (audioCodec == -1)
					{
						WMSLoggerFactory.getLogger(CLASS).warn("TranscoderStreamUtils.loadTemplateStreamAudio: Error parsing transcoding template: (" + srcName + ":" + stream.getName() + ") Audio codec not recognized: "+ audioCodecStr);
					}
				}
				audioDst.setCodec(audioCodec);
			}
			
    		// Only the presence of either tag matters here, since both lead to the same fixed
    		// implementation id.
    		Node audioTranscoderNode = XMLUtils.getNodeByTagName(streamNode, "Transcoder");
    		if(audioTranscoderNode==null)
    			audioTranscoderNode = XMLUtils.getNodeByTagName(streamNode, "Implementation");
			if(audioTranscoderNode!=null)
			{
				// only the default audio encoder implementation is selectable
				audioDst.setImplementation(0);
			}
			
			String audioBitrateStr = XMLUtils.getXMLPropertyStr(xPath, "Bitrate", streamNode);
			if (audioBitrateStr != null)
			{
				audioBitrateStr = audioBitrateStr.trim();
				if(audioBitrateStr.startsWith("$"))
				{
					// Unlike video, a disabled audio codec may also keep a "$" bitrate string.
					if (isPassThru || isDisable)
					{
						audioDst.setBitrateStr(audioBitrateStr);
					}
					else
					{
						// Fallback value written in place of a placeholder bitrate on an encoded
						// audio stream.
						int audioBitrate = 96000;
						WMSLoggerFactory.getLogger(CLASS).warn("TranscoderStreamUtils.loadTemplateStreamAudio: Error parsing transcoding template: (" + srcName + ":" + stream.getName() + "). Audio <Bitrate> can only be set to ${SourceAudioBitrate} if <Codec> is set to PassThru. Audio <Bitrate> will be set to: "+ audioBitrate);
						audioDst.setBitrate(audioBitrate);
						audioDst.setBitrateStr(null);
					}
				}
				else
				{
					int audioBitrate = 0;
					try
					{
						audioBitrate = Integer.parseInt(audioBitrateStr);
					}
					catch (Exception e)
					{
					}
					audioDst.setBitrate(audioBitrate);
					audioDst.setBitrateStr(null);
				}
			}
			else if (isPassThru)
			{
				audioDst.setBitrateStr("${SourceAudioBitrate}");
			}

			// Parameters are loaded before the resampler checks and init, so init sees them too.
			audioDst.setSampleRate(XMLUtils.getXMLPropertyInt(xPath, "SampleRate", streamNode, audioDst.getSampleRate()));
			TranscoderStreamUtils.loadConfigParameters(streamNode, "Parameters/Parameter", audioDst.getEncodingParameters());
			
			TranscoderStreamAudioResampler audioResampler = audioDst.getResampler();
			audioResampler.setEnable(XMLUtils.getXMLPropertyBool(xPath, "Resample/Enable", streamNode, audioResampler.isEnable()));
			audioResampler.setSampleRate(XMLUtils.getXMLPropertyInt(xPath, "Resample/SampleRate", streamNode, audioResampler.getSampleRate()));
			audioResampler.setChannels(XMLUtils.getXMLPropertyInt(xPath, "Resample/Channels", streamNode, audioResampler.getChannels()));
			// Validation runs only when resampling is enabled after the tags are read; a disabled
			// resampler keeps its values unchecked.
			if(audioResampler.isEnable())
			{
				// Channels must be 1 or 2; for example 6 disables resampling rather than clamping
				// the count.
				if(audioResampler.getChannels()<=0 || audioResampler.getChannels()>2)
				{
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderStreamUtils.loadTemplateStreamAudio["+srcName+":"+stream.getName()+"]: Resample/Channels invalid, disabled [1,2]: "+audioResampler.getChannels());
					audioResampler.setEnable(false);
				}

				// Sample rate must be 1 to 256000 inclusive; 0 or a negative value disables
				// resampling.
				if(audioResampler.getSampleRate()<=0 || audioResampler.getSampleRate()>256000)
				{
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderStreamUtils.loadTemplateStreamAudio["+srcName+":"+stream.getName()+"]: Resample/SampleRate invalid, disabled [0-256000]: "+audioResampler.getSampleRate());
					audioResampler.setEnable(false);
				}
			}
			
			// Called last so that codec, bitrate and resampler state are final.
			audioDst.init(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderStreamUtils.loadTemplateStreamAudio: Error parsing transcoding template: (" + srcName + ":" + stream.getName() + ") error ", e);
		}
	}

	public static void loadTemplateStreamData(TranscoderStreamDestination stream, Element streamNode, String srcName)
	{
	}

	/**
	 * Maps a pipeline Implementation value to an id by case-insensitive prefix: the first group
	 * gives 1, the second gives 2, and anything else gives 0.
	 */
	public static int videoPipelineImplementationStringToId(String valueStr)
	{
		int videoPipelineImplId = 0;
		String valueStrLC = valueStr.toLowerCase(Locale.ENGLISH);
		// The first group is checked before the second, so text matching both would get 1.
		if(valueStrLC.startsWith("intel") || valueStrLC.startsWith("quicksync"))
			videoPipelineImplId = 1;
		else if(valueStrLC.startsWith("nvenc") | valueStrLC.startsWith("cuda"))
			videoPipelineImplId = 2;
		return videoPipelineImplId;
	}

	/**
	 * Inverse of videoPipelineImplementationStringToId; 0 and every unknown id give "DEFAULT".
	 */
	public static String videoPipelineImplementationIdToString(int videoPipelineImplId)
	{
		String videoPipelineImplStr = "DEFAULT";
		switch (videoPipelineImplId)
		{
			case 1:
				videoPipelineImplStr = "QUICKSYNC";
				break;
			case 2:
				videoPipelineImplStr = "NVENC";
				break;
			default:
				videoPipelineImplStr = "DEFAULT";
				break;
		}
		return videoPipelineImplStr;
	}

	/**
	 * Fills the stream's shared video pipeline from a Pipeline/Video element. When several such
	 * elements exist, each call writes into the same pipeline object, so later elements override
	 * earlier ones field by field.
	 */
	public static void loadTemplateStreamPipelineVideo(TranscoderStream stream, Element streamNode, String srcName)
	{
		try
		{
			TranscoderStreamPipelineVideo videoPipeline = stream.getPipelineVideo();
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			
			String videoPipelineImplStr = null;
			// The implementation is changed only when the tag exists; otherwise the pipeline keeps
			// its current id.
			Node videoImplNode = XMLUtils.getNodeByTagName(streamNode, "Implementation");
			if (videoImplNode != null)
			{
				videoPipelineImplStr = XMLUtils.getNodeValue(videoImplNode);
				videoPipeline.setImplementation(videoPipelineImplementationStringToId(videoPipelineImplStr));
			}

			videoPipeline.setGPUID(XMLUtils.getXMLPropertyInt(xPath, "GPUID", streamNode, videoPipeline.getGPUID()));

			// Property elements are added into the pipeline's existing properties object.
			XMLUtils.loadConfigProperies(streamNode, "Properties/Property", videoPipeline.getProperties());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderStreamUtils.loadTemplateStreamPipelineVideo: Error parsing transcoding template: (" + srcName + ") error ", e);
		}
		
	}
	
	/**
	 * Creates one destination from an Encode element, registers it on the stream under a unique
	 * name, then loads its video, audio and data parts. Name, StreamName and at least one of Video
	 * or Audio are required; otherwise only a warning is logged and nothing is added.
	 */
	public static void loadTemplateStream(TranscoderStream stream, Element streamNode, String srcName)
	{
		try
		{
			Node streamNameNode = XMLUtils.getNodeByTagName(streamNode, "Name");
			Node streamStreamNameNode = XMLUtils.getNodeByTagName(streamNode, "StreamName");
			Node videoNode = XMLUtils.getNodeByTagName(streamNode, "Video");
			Node audioNode = XMLUtils.getNodeByTagName(streamNode, "Audio");
			Node dataNode = XMLUtils.getNodeByTagName(streamNode, "Data");
			Node enableNode = XMLUtils.getNodeByTagName(streamNode, "Enable");

			// The required-tag check applies before any destination is created, so an incomplete
			// Encode leaves the stream untouched.
			if (streamNameNode != null && streamStreamNameNode != null && (videoNode != null || audioNode != null))
			{
				String nameStr = XMLUtils.getNodeValue(streamNameNode);
				String nameStrSrc = XMLUtils.getNodeValue(streamStreamNameNode);
				
            	TranscoderStreamDestination dst = new TranscoderStreamDestination();
            	dst.setName(nameStr);
            	dst.setStreamName(nameStrSrc);

				// Duplicate names get the first free numeric suffix: with "low" and "low_1"
				// already present, this destination becomes "low_2". The stream name set above is
				// not changed.
				if(stream.getDestination(nameStr)!=null)
				{
					String nameStrBase = nameStr;
					int c = 1;
					while(true)
					{
						// Counting starts at 1, so the first duplicate of "low" becomes "low_1".
						if(stream.getDestination(nameStrBase+"_"+c)==null)
						{
							nameStr = nameStrBase+"_"+c;
							dst.setName(nameStr);
							break;
						}
						c++;
					}
				}

				// Without an Enable tag the destination keeps its default enable state.
				if (enableNode != null)
				{
					String enableStr = XMLUtils.getNodeValue(enableNode);
					if(enableStr!=null)
					{
						enableStr = enableStr.trim().toLowerCase(Locale.ENGLISH);
						// Only values beginning with t or y, after trimming and lowercasing,
						// enable the destination; "1" or "on" disables it.
						boolean isEnabled = enableStr.startsWith("t") || enableStr.startsWith("y");
						dst.setEnable(isEnabled);
					}
				}
				
				// Properties are loaded before registration so that they are present as soon as
				// the destination is visible on the stream.
				XMLUtils.loadConfigProperies(streamNode, "Properties/Property", dst.getProperties());
				// The destination is registered before its video and audio are loaded; those
				// loaders catch their own errors, so a failing Video element still leaves the
				// destination on the stream.
				stream.putDestination(nameStr, dst);
				
				if (videoNode != null)
				{
					TranscoderStreamUtils.loadTemplateStreamVideo(dst, (Element)videoNode, srcName);
				}
				if (audioNode != null)
				{
					TranscoderStreamUtils.loadTemplateStreamAudio(dst, (Element)audioNode, srcName);
				}
				if (dataNode != null)
				{
					TranscoderStreamUtils.loadTemplateStreamData(dst, (Element)dataNode, srcName);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderStreamUtils.loadTemplateStream: Error parsing transcoding template: (" + srcName + "). Stream definition incomplete. Name StreamName and Video or Audio tag required.");
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderStreamUtils.loadTemplateStream: Error parsing transcoding template: (" + srcName + ") error ", e);
		}
	}

	/**
	 * Copies one Name/Value pair into targetMap when both child tags exist; an element missing
	 * either tag is skipped silently, and a repeated name overwrites the earlier value.
	 */
	public static void loadConfigParameter(Element currentNode, Map<String, String> targetMap) 
	{
		Node nameNode = XMLUtils.getNodeByTagName(currentNode, "Name");
		Node valueNode = XMLUtils.getNodeByTagName(currentNode, "Value");
		if(nameNode!=null && valueNode!=null)
		{
			String key = XMLUtils.getNodeValue(nameNode);
			String value = XMLUtils.getNodeValue(valueNode);
			// Map.put replaces any earlier value, so the last Parameter with a given name wins.
			targetMap.put(key, value);
		}
	}

	/**
	 * Runs the XPath query against streamNode and feeds every matching element to
	 * loadConfigParameter, in document order, into the same targetMap.
	 */
	public static void loadConfigParameters(Element streamNode, String xpathQuery, Map<String, String> targetMap)
	{
    	try
    	{
    		XPathFactory xpFactory = XMLUtils.newXPathFactory();
    		XPath xPath = xpFactory.newXPath();
    		
			XPathExpression expr = xPath.compile(xpathQuery);

			// Each node is cast to Element, so the query must select elements; a failure stops the
			// remaining parameters and is logged.
			NodeList paramList = (NodeList) expr.evaluate(streamNode,  XPathConstants.NODESET);
    		if (paramList != null)
			{
    			for (int s = 0; s < paramList.getLength(); s++) 
    			{
                    Element currentNode = (Element) paramList.item(s);
                    loadConfigParameter(currentNode, targetMap);
    			}
			}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(CLASS).error("TranscoderStreamUtils: error parsing parameters ", e);
    	}

	}
	
	/**
	 * Applies the fields of a MediaListRendition element to an existing rendition, changing only
	 * those tags that are present and valid, so several elements applied to one rendition merge,
	 * with later values winning.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition rendition, Element streamNode, String srcName)
	{
		XPathFactory xpFactory = XMLUtils.newXPathFactory();
		XPath xPath = xpFactory.newXPath();
		
		try
		{
			String nameStr = XMLUtils.getXMLPropertyStr(xPath, "Name", streamNode, null);
			if(nameStr!=null)
				rendition.setName(nameStr);

			// Type text maps case-insensitively to 8 for audio, 9 for video and 18 for data; any
			// other text leaves the type unchanged.
			String renditionTypeStr = XMLUtils.getXMLPropertyStr(xPath, "Type", streamNode, null);
			if(renditionTypeStr!=null)
			{
				if(renditionTypeStr.equalsIgnoreCase("audio"))
					rendition.setType(8);
				else if(renditionTypeStr.equalsIgnoreCase("video"))
					rendition.setType(9);
				else if(renditionTypeStr.equalsIgnoreCase("data"))
					rendition.setType(18);
			}

			// Missing bitrate, width and height tags read as -1, and only positive values are
			// applied, so a 0 in the template also leaves the field unchanged.
			int bitrateInt = XMLUtils.getXMLPropertyInt(xPath, "Bitrate", streamNode, -1);
			if(bitrateInt>0)
				rendition.setBitrateTotal(bitrateInt);

			bitrateInt = XMLUtils.getXMLPropertyInt(xPath, "BitrateAudio", streamNode, -1);
			if(bitrateInt>0)
				rendition.setBitrateAudio(bitrateInt);

			bitrateInt = XMLUtils.getXMLPropertyInt(xPath, "BitrateVideo", streamNode, -1);
			if(bitrateInt>0)
				rendition.setBitrateVideo(bitrateInt);

			bitrateInt = XMLUtils.getXMLPropertyInt(xPath, "BitrateVideoPeak", streamNode, -1);
			if(bitrateInt>0)
				rendition.setBitrateVideoPeak(bitrateInt);

			// Codec ids are passed on as strings, without conversion.
			String codecStr = XMLUtils.getXMLPropertyStr(xPath, "CodeIdVideo", streamNode, null);
			if(codecStr!=null)
				rendition.setVideoCodecId(codecStr);

			codecStr = XMLUtils.getXMLPropertyStr(xPath, "CodeIdAudio", streamNode, null);
			if(codecStr!=null)
				rendition.setAudioCodecId(codecStr);

			// Read as text and treated as true only when it starts with y or t, ignoring case;
			// "false" or "no" sets false, and a missing tag leaves the flag alone.
			String boolStr = XMLUtils.getXMLPropertyStr(xPath, "WowzaAudioOnly", streamNode, null);
			if(boolStr!=null)
			{
				rendition.setAudioOnly(boolStr.toLowerCase(Locale.ENGLISH).startsWith("y") || boolStr.toLowerCase(Locale.ENGLISH).startsWith("t"));
			}

			boolStr = XMLUtils.getXMLPropertyStr(xPath, "WowzaVideoOnly", streamNode, null);
			if(boolStr!=null)
			{
				rendition.setVideoOnly(boolStr.toLowerCase(Locale.ENGLISH).startsWith("y") || boolStr.toLowerCase(Locale.ENGLISH).startsWith("t"));
			}

			String titleStr = XMLUtils.getXMLPropertyStr(xPath, "Title", streamNode, null);
			if(titleStr!=null)
				rendition.setTitle(titleStr);

			int widthInt = XMLUtils.getXMLPropertyInt(xPath, "Width", streamNode, -1);
			if(widthInt>0)
				rendition.setWidth(widthInt);

			int heightInt = XMLUtils.getXMLPropertyInt(xPath, "Height", streamNode, -1);
			if(heightInt>0)
				rendition.setHeight(heightInt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderStreamUtils.loadTemplateStreamNameGroupMemberRendition: Error parsing transcoding template: (" + srcName + ") error ", e);
		}
	}
	
	/**
	 * Builds one name group member from a Member element, using EncodeName as its name, and adds
	 * it to nameGroup after applying every MediaListRendition child to the member's single
	 * rendition object. A Member without EncodeName is only logged.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream stream, TranscoderStreamNameGroup nameGroup, Element streamNode, String srcName)
	{
		XPathFactory xpFactory = XMLUtils.newXPathFactory();
		XPath xPath = xpFactory.newXPath();

		try
		{
			// Only EncodeName is required here; the stream argument is not read by this method.
			Node streamNameNode = XMLUtils.getNodeByTagName(streamNode, "EncodeName");

			if (streamNameNode != null)
			{
				String nameStr = XMLUtils.getNodeValue(streamNameNode);
				
            	TranscoderStreamNameGroupMember nameGroupMember = new TranscoderStreamNameGroupMember();
            	nameGroupMember.setName(nameStr);

            	XPathExpression expr = null;

            	// Relative query, so only direct MediaListRendition children of this Member are
            	// used.
            	expr = xPath.compile("MediaListRendition");

    			NodeList renditionList = (NodeList) expr.evaluate(streamNode,  XPathConstants.NODESET);
        		if (renditionList != null)
    			{
        			for (int t = 0; t < renditionList.getLength(); t++) 
        			{
    					Node renditionNode = renditionList.item(t);
    					// Every rendition element writes into the same rendition object, so
    					// several elements merge rather than adding new renditions.
    					TranscoderStreamUtils.loadTemplateStreamNameGroupMemberRendition(nameGroupMember.getMediaListRendition(), (Element)renditionNode, srcName);
        			}
    			}
				// Added after the renditions are loaded, so the member is complete when the group
				// sees it.
				nameGroup.addMember(nameGroupMember);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderStreamUtils.loadTemplateStreamNameGroupMember: Error parsing transcoding template: (" + srcName + "). Stream definition incomplete. Name StreamName and Video or Audio tag required.");
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderStreamUtils.loadTemplateStreamNameGroupMember: Error parsing transcoding template: (" + srcName + ") error ", e);
		}
	}
	
	/**
	 * Builds a stream name group from a StreamNameGroup element and adds it to the stream's name
	 * groups with all its members. The group name and source stream name come either from both
	 * Name and StreamName, or from Name alone with variable expansion.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream stream, Element streamNode, String srcName)
	{

    	XPathFactory xpFactory = XMLUtils.newXPathFactory();
		XPath xPath = xpFactory.newXPath();

		try
		{
			Node streamNameNode = null;
			Node streamNameSrcNode = XMLUtils.getNodeByTagName(streamNode, "StreamName");
			
			String nameStr = null;
			String nameStrSrc = null;

			Node nameNode = XMLUtils.getNodeByTagName(streamNode, "Name");
			// With both tags present the values are used as written, without expansion.
			if (streamNameSrcNode != null && nameNode != null)
			{
				nameStr = XMLUtils.getNodeValue(nameNode);
				nameStrSrc = XMLUtils.getNodeValue(streamNameSrcNode);
			}
			else if (nameNode != null)
			{
				// With only Name present, its raw value becomes the source stream name and its
				// expanded value becomes the group name.
				streamNameNode = nameNode;
				String streamName = XMLUtils.getNodeValue(streamNameNode);

				nameStrSrc = streamName;

				Map<String, String> context = new HashMap<String, String>();
				// The SourceStreamName variable is bound to "ngrp" for this expansion only.
				context.put("SourceStreamName", "ngrp");

				nameStr = SystemUtils.expandEnvironmentVariables(streamName, context);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscodingStreamUtils.loadTemplateStreamNameGroup: Error parsing transcoding template: (" + srcName + "). StreamNameGroup definition incomplete. Name and/or StreamName tag required.");
			}

			// Both names must be resolved before a group is created; without Name neither is set,
			// so this branch logs a second warning instead.
			if (nameStr != null && nameStrSrc != null)
			{
            	TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
            	nameGroup.setName(nameStr);
            	nameGroup.setStreamName(nameStrSrc);

            	XPathExpression expr = null;

            	expr = xPath.compile("Members/Member");

    			NodeList memberList = (NodeList) expr.evaluate(streamNode,  XPathConstants.NODESET);
        		if (memberList != null)
    			{
        			for (int s = 0; s < memberList.getLength(); s++) 
        			{
    		            Element currentNode = (Element) memberList.item(s);
						TranscoderStreamUtils.loadTemplateStreamNameGroupMember(stream, nameGroup, currentNode, srcName);
        			}
    			}

    			// The group is registered only after all its members are added.
    			stream.getNameGroups().addNameGroup(nameGroup);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderStreamUtils.loadTemplateStreamNameGroup: Error parsing transcoding template: (" + srcName + "). StreamNameGroup definition incomplete. Name and/or StreamName tag required.");
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderStreamUtils.loadTemplateStreamNameGroup: Error parsing transcoding template: (" + srcName + ") error ", e);
		}
	}

	/**
	 * Parses the template file named by srcName and loads it into stream and liveStreamTranscoder.
	 * Returns true only when every step through source initialisation completes. A missing file
	 * returns false without logging; any other failure is logged and also returns false.
	 * liveStreamTranscoder must be a LiveStreamTranscoder, since the code casts it, and a
	 * ClassCastException lands in the generic catch.
	 */
	public static boolean loadTemplate(ILiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream, String srcName)
	{
		boolean result = false;

		WMSLoggerFactory.getLogger(CLASS).debug("TranscoderStreamUtils: Loading transcoding stream: "+ srcName);

		try
		{
			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities and external DTD loading are all disabled,
			// so parsing never fetches outside resources named in the template.
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
			// srcName is passed to parse as a URI string.
			Document document = documentBuilder.parse(srcName);
			
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			
			if (document != null)
			{
				Element streamNode = document.getDocumentElement();

	            XPathExpression expr = null;

	            // Pipeline settings are loaded first, before any Encode element is read.
	            expr = xPath.compile("Transcode/Pipeline/Video");

				NodeList encodeStreamList = (NodeList) expr.evaluate(streamNode,  XPathConstants.NODESET);
	    		if (encodeStreamList != null)
				{
	    			for(int i=0;i<encodeStreamList.getLength();i++)
	    			{
						Node currentNode = encodeStreamList.item(i);
						TranscoderStreamUtils.loadTemplateStreamPipelineVideo(stream, (Element)currentNode, srcName);
	    			}
				}
	    		
	            // Destinations are loaded in document order; this order decides which duplicate
	            // names receive numeric suffixes.
	            expr = xPath.compile("Transcode/Encodes/Encode");
				encodeStreamList = (NodeList) expr.evaluate(streamNode,  XPathConstants.NODESET);
	    		if (encodeStreamList != null)
				{
	    			for (int s = 0; s < encodeStreamList.getLength(); s++) 
	    			{
		            	Node currentNode = encodeStreamList.item(s);	
	    				TranscoderStreamUtils.loadTemplateStream(stream, (Element)currentNode, srcName);
	    			}
				}

				// Name groups are loaded after the destinations, in document order.
				expr = xPath.compile("Transcode/StreamNameGroups/StreamNameGroup");
    			NodeList nameGroupsList = (NodeList) expr.evaluate(streamNode,  XPathConstants.NODESET);
        		if (nameGroupsList != null)
    			{
        			for (int s = 0; s < nameGroupsList.getLength(); s++) 
        			{
    					Node currentNode = nameGroupsList.item(s);
    					TranscoderStreamUtils.loadTemplateStreamNameGroup(stream, (Element)currentNode, srcName);
        			}
    			}

        		// decode
				TranscoderStreamSourceVideo sourceVideo = stream.getSource().getVideo();
				// Decode parameters go into the source's video and audio parameter maps, which
				// already exist on the source.
				TranscoderStreamUtils.loadConfigParameters(streamNode, "Transcode/Decode/Video/Parameters/Parameter", sourceVideo.getEncodingParameters());

				TranscoderStreamSourceAudio sourceAudio = stream.getSource().getAudio();
				TranscoderStreamUtils.loadConfigParameters(streamNode, "Transcode/Decode/Audio/Parameters/Parameter", sourceAudio.getEncodingParameters());

				// The decode resampler is validated with the same channel and sample-rate ranges
				// as the audio destination loader.
				TranscoderStreamAudioResampler audioResampler = sourceAudio.getResampler();
				audioResampler.setEnable(XMLUtils.getXMLPropertyBool(xPath, "Transcode/Decode/Audio/Resample/Enable", streamNode, audioResampler.isEnable()));
				audioResampler.setSampleRate(XMLUtils.getXMLPropertyInt(xPath, "Transcode/Decode/Audio/Resample/SampleRate", streamNode, audioResampler.getSampleRate()));
				audioResampler.setChannels(XMLUtils.getXMLPropertyInt(xPath, "Transcode/Decode/Audio/Resample/Channels", streamNode, audioResampler.getChannels()));

				audioResampler.setChannelMaskSource(XMLUtils.getXMLPropertyInt(xPath, "Transcode/Decode/Audio/Resample/ChannelMaskSource", streamNode, audioResampler.getChannelMaskSource()));
				audioResampler.setChannelMaskDestination(XMLUtils.getXMLPropertyInt(xPath, "Transcode/Decode/Audio/Resample/ChannelMaskDestination", streamNode, audioResampler.getChannelMaskDestination()));

				// Checks run only when the resampler is enabled after the tags are read; either
				// failing range disables it.
				if(audioResampler.isEnable())
				{
					if(audioResampler.getChannels()<=0 || audioResampler.getChannels()>2)
					{
						WMSLoggerFactory.getLogger(CLASS).warn("TranscoderStreamUtils.loadTemplateStreamAudio["+srcName+":decode]: Resample/Channels invalid, disabled [1,2]: "+audioResampler.getChannels());
						audioResampler.setEnable(false);
					}

					if(audioResampler.getSampleRate()<=0 || audioResampler.getSampleRate()>256000)
					{
						WMSLoggerFactory.getLogger(CLASS).warn("TranscoderStreamUtils.loadTemplateStreamAudio["+srcName+":decode]: Resample/SampleRate invalid, disabled [0-256000]: "+audioResampler.getSampleRate());
						audioResampler.setEnable(false);
					}
				}

				// As with encoding, Implementation takes priority over the Transcoder tag.
				String videoTranscoder = XMLUtils.getXMLPropertyStr(xPath, "Transcode/Decode/Video/Implementation", streamNode, XMLUtils.getXMLPropertyStr(xPath, "Transcode/Decode/Video/Transcoder", streamNode, null));
				if(videoTranscoder!=null)
				{
					sourceVideo.setImplementation(TranscoderStreamUtils.videoDecoderImplementationStringToId(videoTranscoder));
				}
				
				// -1 marks an absent tag, so the GPU id changes only when the tag holds 0 or more.
				int gpuId = XMLUtils.getXMLPropertyInt(xPath, "Transcode/Decode/Video/GPUID", streamNode, -1);
				if(gpuId>-1)
					sourceVideo.setGPUID(gpuId);
				
				sourceVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xPath, "Transcode/Decode/Video/Deinterlace", streamNode, sourceVideo.isDeinterlace()));
				
				// The source video acts as both overlay provider and image provider for decode
				// overlays.
				TranscoderStreamUtils.loadConfigOverlays(streamNode, "Transcode/Decode/Video/Overlays/Overlay", stream.getSource().getVideo(), stream.getSource().getVideo());
				
				XMLUtils.loadConfigProperies(streamNode, "Transcode/Decode/Properties/Property", stream.getSource().getProperties());
				
				String propertiesPath = "Transcode/Properties/Property";
                WMSProperties liveStreamTranscoderProperties = liveStreamTranscoder.getProperties();
				// Sort settings are first read from the transcoder's general properties, then the
				// PostProcess/SortBuffer tags below are applied over them, so those tags win
				// whenever both are present.
				XMLUtils.loadConfigProperies(streamNode, propertiesPath, liveStreamTranscoderProperties);
				
				((LiveStreamTranscoder)liveStreamTranscoder).setSortPackets(liveStreamTranscoderProperties.getPropertyBoolean("sortPackets", ((LiveStreamTranscoder)liveStreamTranscoder).isSortPackets()));
				((LiveStreamTranscoder)liveStreamTranscoder).setSortBufferSize(liveStreamTranscoderProperties.getPropertyInt("sortBufferSize", ((LiveStreamTranscoder)liveStreamTranscoder).getSortBufferSize()));
				((LiveStreamTranscoder)liveStreamTranscoder).setSortFlushInterval(liveStreamTranscoderProperties.getPropertyInt("sortFlushInterval", ((LiveStreamTranscoder)liveStreamTranscoder).getSortFlushInterval()));

				// The scaler implementation changes only when a Scale/Implementation tag exists;
				// its parameters are added to the scaler's map.
				TranscoderStreamScaler streamScaler = stream.getScaler();
				String scalerTranscoder = XMLUtils.getXMLPropertyStr(xPath, "Transcode/Scale/Implementation", streamNode, null);
				if(scalerTranscoder!=null)
				{
					streamScaler.setImplementation(TranscoderStreamUtils.videoScalerImplementationStringToId(scalerTranscoder));
				}
				TranscoderStreamUtils.loadConfigParameters(streamNode, "Transcode/Scale/Parameters/Parameter", streamScaler.getParameters());
				
				// post-process sort buffer
				((LiveStreamTranscoder)liveStreamTranscoder).setSortPackets(XMLUtils.getXMLPropertyBool(xPath, "Transcode/PostProcess/SortBuffer/Enable", streamNode, ((LiveStreamTranscoder)liveStreamTranscoder).isSortPackets()));
				((LiveStreamTranscoder)liveStreamTranscoder).setSortBufferSize(XMLUtils.getXMLPropertyInt(xPath, "Transcode/PostProcess/SortBuffer/BufferSize", streamNode, ((LiveStreamTranscoder)liveStreamTranscoder).getSortBufferSize()));
				((LiveStreamTranscoder)liveStreamTranscoder).setSortFlushInterval(XMLUtils.getXMLPropertyInt(xPath, "Transcode/PostProcess/SortBuffer/FlushInterval", streamNode, ((LiveStreamTranscoder)liveStreamTranscoder).getSortFlushInterval()));

                // Source init runs last, after the decode, scale and sort settings are final;
                // result becomes true only if this returns normally.
                stream.getSource().init((LiveStreamTranscoder)liveStreamTranscoder, stream);
                
                result = true;
			}

		}
		catch (FileNotFoundException e)
		{
			// skip
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderStreamUtils.loadTemplate: Error parsing transcoding template: (" + srcName + ") error ", e);
		}
		// False for a missing file, a parse error, a failed cast or a failed source init.
		return result;
		
	}
	
	/**
	 * Builds an onMetaData data packet describing the audio track and the video track, serialises
	 * it as an AMF list and hands the bytes to the publisher. An audio track is included only when
	 * audioChannelCount is positive and a video track only when videoWidth is positive, but
	 * trackinfo is always written, even when empty. Errors are logged and nothing is published.
	 */
	public static void publishWEBMMetadata(Publisher encodePublisher, long audioChannelCount, long audioSampleRate, byte[] vorbisExtraData, long videoWidth, long videoHeight, double frameRate, long suggestedTrackBufferingTime)
	{
    	try
    	{
    		AMFDataMixedArray metaObj = new AMFDataMixedArray();

    		AMFDataArray trackList = new AMFDataArray();
    		// Audio fields go both into the audio track object and into top-level metadata keys.
    		if(audioChannelCount>0)
    		{
        		AMFDataObj trackObj = new AMFDataObj();
           		trackObj.put("timescale",new AMFDataItem(audioSampleRate));
           		trackObj.put("language",new AMFDataItem("eng"));

        		AMFDataArray sampletypeList = new AMFDataArray();
        		
        		AMFDataObj sampleTypeObj = new AMFDataObj();
        		sampleTypeObj.put("sampletype", new AMFDataItem("VORBIS"));
        		sampletypeList.add(sampleTypeObj);
        		trackObj.put("sampledescription", sampletypeList);
        		trackObj.put("type", "audio");

        		int audioChannels = (int)audioChannelCount;
        		int audioSampleRateInt = (int)audioSampleRate;
        		String audioCodecId = "vorbis";
        		
        		// The extra data is stored as a hex string under config only when it is non-null.
        		if(vorbisExtraData!=null)
        			trackObj.put("config", BufferUtils.encodeHexString(vorbisExtraData));

           		metaObj.put("audiochannels",new AMFDataItem(audioChannels));
           		metaObj.put("audiosamplerate",new AMFDataItem(audioSampleRateInt));
           		metaObj.put("audiocodecid",new AMFDataItem(audioCodecId));
    			trackList.add(trackObj);
    		}

    		// The video track object carries only its type; width, height, frame rate and codec go
    		// into the top-level metadata. The long values are cast to int.
    		if(videoWidth>0)
    		{
        		AMFDataObj trackObj = new AMFDataObj();
           		trackObj.put("type", "video");

        		int videoWidthInt = (int)videoWidth;
        		int videoHeightInt = (int)videoHeight;
        		String videoCodecId = "vp8";

           		metaObj.put("videocodecid",new AMFDataItem(videoCodecId));
           		metaObj.put("width",new AMFDataItem(videoWidthInt));
           		metaObj.put("height",new AMFDataItem(videoHeightInt));
           		metaObj.put("framerate",new AMFDataItem(frameRate));

    			trackList.add(trackObj);
    		}
    		// Tracks appear in the list in a fixed order, audio before video, and only those that
    		// were added.
    		metaObj.put("trackinfo", trackList);
    		
    		AMFDataList metaDataList = new AMFDataList();
    		// The list holds the handler name first and the metadata object second.
    		metaDataList.add(new AMFDataItem("onMetaData"));
    		metaDataList.add(metaObj);
    		byte dataBuf[] = metaDataList.serialize();

    		WMSLoggerFactory.getLogger(CLASS).info("TranscoderStreamUtils.injectMetdata: "+encodePublisher.getAppInstance().getContextStr()+"/myStream-webm");
    		// The serialised length is passed with the buffer, along with
    		// suggestedTrackBufferingTime as the third argument.
    		encodePublisher.addDataData(dataBuf, dataBuf.length, suggestedTrackBufferingTime);

    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(CLASS).error("TranscoderStreamUtils.injectMetdata ", e);
    	}
	}
	
	/**
	 * Converts a native frame holding four bytes per pixel into a TYPE_INT_RGB image. Returns null
	 * when the size is not positive, the bytes are missing or too short, or conversion throws.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame ni)
	{
		BufferedImage bImage = null;
		try
		{
			// The buffer must hold at least width*height*4 bytes; for example a 2x2 frame needs
			// 16.
			if(ni.width>0 && ni.height>0 && ni.bytes!=null && ni.bytes.length>=(ni.width*ni.height*4))
			{
				// TYPE_INT_RGB ignores the top byte of each int, so the alpha byte set below has
				// no effect on the image.
				bImage = new BufferedImage(ni.width, ni.height, BufferedImage.TYPE_INT_RGB); 
				
    			int width = ni.width;
    			int height = ni.height;
    			byte arr[] = ni.bytes;
    			int data[] = new int[width*height];
    	        int stride = width;
    	        int dataOfs = 0;
    	        int x1;
    	        int i = 0;
    	        for (int y1 = 0; y1 < height; y1++)
    	        {
    	            for (x1 = 0; x1 < width; x1++)
    	            {
    	            	// Each pixel is built as 0xFF, then byte 2, byte 1 and byte 0; bytes
    	            	// {10,20,30,x} give 0xFF1E140A, meaning red 30, green 20 and blue 10. The
    	            	// fourth byte of each pixel is skipped.
    	            	data[i] = 0;
    	                data[i] |= 255;
    	                data[i] <<= 8;
    	                // Bytes are masked with 255 so that values above 127 do not sign-extend
    	                // over the higher channels.
    	                data[i] |= ((int)arr[i*4+2] & 255);
    	                data[i] <<= 8;
    	                data[i] |= ((int)arr[i*4+1] & 255);
    	                data[i] <<= 8;
    	                data[i] |= ((int)arr[i*4+0] & 255);
    	                i++;
    	            }
    	        }
        		// Stride equals the width because the int array is packed row after row with no
        		// padding.
        		bImage.setRGB(0, 0, ni.width, ni.height, data, dataOfs, stride);	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderStreamUtils.nativeImageToBufferedImage[prepare] ", e);
		}
		return bImage;
	}
	
	/**
	 * Parses the file named by srcName and reads the boolean at /Root/TranscoderTemplate/Exists.
	 * Returns false when the tag is missing or when parsing fails; failures are logged.
	 */
	public static boolean doesTemplateExist(String srcName)
	{
		boolean templateExists = false;
		
		WMSLoggerFactory.getLogger(CLASS).debug("TranscoderStreamUtils: Loading TranscoderTemplateExists.xml: "+srcName);

		try
		{
			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(srcName);
			
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			
			if (document != null)
			{
				Element rootNode = document.getDocumentElement();
				// The path is absolute, so it is resolved from the document root regardless of the
				// context node passed in.
				templateExists = XMLUtils.getXMLPropertyBool(xPath, "/Root/TranscoderTemplate/Exists", rootNode, false);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderStreamUtils.doesTemplateExist: error parsing transcoderTemplateExists config file: (" + srcName + ")", e);
		}
		
		return templateExists;
		
	}

}

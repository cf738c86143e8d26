/*
 * Collects the settings and compressed video packets that ThumbnailerEncoder.generateThumbnail
 * passes to the native session to produce one thumbnail frame. addPacket turns each AMF video
 * packet into a direct ByteBuffer of frame data. For codec ids 7 and 12 it rebuilds the frame with
 * the stream's codec config packet, for ids 10 and 11 it copies the payload after a 5-byte header,
 * and it skips every other id. Each accepted packet is appended to packetList, and the packets
 * array is rebuilt so both hold the same packets in arrival order. Width and height are clamped on
 * every set, including in the constructor; the other decoder options are stored as given.
 */
package com.lanteza.wms.transcoder.thumbnailer;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameResult;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailerRequest
{
	@SuppressWarnings("unused")
	private final static Class<ThumbnailerRequest> CLASS = ThumbnailerRequest.class;
	@SuppressWarnings("unused")
	private final static String CLASSNAME = "ThumbnailerRequest";
	
	// FrameFormat
	public static final int FORMAT_RGBA = 1;
	
	/**
	 * setWidth and setHeight clamp to these bounds.
	 */
	public static final int WIDTH_MIN = 16;
	public static final int WIDTH_MAX = 7680;
	public static final int HEIGHT_MIN = 16;
	public static final int HEIGHT_MAX = 4320;

	protected IMediaStream stream = null;

	protected int codec = 0;
	protected int codecVersion = 0;
	protected int implementation = 0;
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 1;
	/**
	 * Four crop values, all zero by default; getCrop returns this same array, so a caller that
	 * changes it changes the request.
	 */
	protected int[] crop = new int[4];
	protected int format = FORMAT_RGBA;
	protected int gpuid = -1;
	protected int deinterlace = 1;
	protected int cpuNum = -1;
	protected int smpMode = -1;
	protected int output8Bit = 0;
	protected int mvPrecision = -1;
	protected int dpbSize = -1;
	protected int ec = -1;
	protected int loopFilter = 1;
	protected int accMode = -1;

	/**
	 * packetList holds accepted packets in order; packets is an array copy of it and stays null
	 * until the first packet is accepted.
	 */
	protected List<ThumbnailerRequestPacket> packetList = new ArrayList<ThumbnailerRequestPacket>();
	protected ThumbnailerRequestPacket[] packets = null;
	
	public ThumbnailerRequest(IMediaStream stream, int width, int height, int fitMode)
	{
		this.stream = stream;
		setWidth(width);
		setHeight(height);
		setFitMode(fitMode);
	}

	public void addPacket(AMFPacket amfPacket)
	{
		// Without a stream there is no source for codec config, so every packet is ignored.
		if(stream==null)
			return;
		
		int videoCodec = FLVUtils.getVideoCodec(amfPacket);
		long timecode = amfPacket.getAbsTimecode();
		long timecodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket);

		ByteBuffer data = null;
		
		// H.264/H.265: rebuild the frame data using the stream's codec config packet
		if(videoCodec==7 || videoCodec==12)
		{
	        // Codec config in effect at this packet's timecode; if none is found, data stays null
	        // and the packet is dropped.
	        AMFPacket videoCodecPacket = stream.getVideoCodecConfigPacket(timecode);

	        if(videoCodecPacket!=null)
			{
	        	CupertinoTransportStreamVideoFrameContext videoframeContext = new CupertinoTransportStreamVideoFrameContext();
				byte[] videoCodecData = videoCodecPacket.getData();
	        	// Config bytes after the first 5 are parsed; for example, a 40-byte config packet
	        	// is read from offset 5 for 35 bytes.
	        	int len1 = videoCodecData.length;

	        	switch(videoCodec)
	        	{
	        		case 7:
	        			videoframeContext.h264CodecConfigPart = H264Utils.breakApartAVCC(videoCodecData, 5, len1-5);
	        			videoframeContext.h26xCodecConfigInfo = H264Utils.decodeAVCC(videoCodecData, 5, len1-5);
	        			break;
	        		case 12:
	        			videoframeContext.h265CodecConfigPart = H265Utils.breakApartHVCC(videoCodecData, 5, len1-5);
	        			videoframeContext.h26xCodecConfigInfo = H265Utils.decodeHVCC(videoCodecData, 5, len1-5);
	        			break;
	        	}

	        	// split the frame into fragments using the codec config info
	        	CupertinoTransportStreamVideoFrameResult result = CupertinoTransportStreamUtils.prepareVideoFrame(videoframeContext, amfPacket);
	        	
	        	// The buffer is sized by fragSize from prepareVideoFrame and the fragments are
	        	// copied in order; flip then sets the limit to the bytes written so reading starts
	        	// at 0.
	        	data = ByteBuffer.allocateDirect(result.fragSize);
	        	for (PacketFragment frag : result.pendingFragments)
	                    data.put(frag.getBuffer(), frag.getOffset(), frag.getLen());
	        	data.flip();
			}
		}
		else if(videoCodec==11 || videoCodec==10)
		{
			byte[] videoData = amfPacket.getData();
	        int len = videoData.length;
	        int dataOffs = 5;
	        int dataLen = len-dataOffs;
	        // A packet of 5 bytes or fewer has no payload (length 5 gives dataLen 0) and is
	        // dropped.
	        if (dataLen > 0)
	        {
	        	data = ByteBuffer.allocateDirect(dataLen);
	        	data.put(videoData, dataOffs, dataLen);
	        	data.flip();
	        }
		}

		if(data!=null)
		{
			ThumbnailerRequestPacket packet = new ThumbnailerRequestPacket(data, amfPacket.getType(), timecode, timecodeOffset);
			packetList.add(packet);
			// The array is rebuilt on each accepted packet, so adding n packets copies the list n
			// times; codec takes the id of the most recently accepted packet.
			packets = packetList.toArray(new ThumbnailerRequestPacket[packetList.size()]);
			codec = videoCodec;
		}
	}

	/**
	 * Passes each packet to addPacket in list order; rejected packets leave no trace.
	 */
	public void addPackets(List<AMFPacket> amfPackets)
	{
		for(AMFPacket packet : amfPackets)
		{
			addPacket(packet);
		}
	}
	
	public int getCodec()
	{
		return codec;
	}

	/**
	 * Overwritten by the next packet that addPacket accepts.
	 */
	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getCodecVersion()
	{
		return codecVersion;
	}

	public void setCodecVersion(int codecVersion)
	{
		this.codecVersion = codecVersion;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		// Out-of-range values are clamped, not rejected: setWidth(0) stores 16 and setWidth(8000)
		// stores 7680.
		if(width < WIDTH_MIN)
			width = WIDTH_MIN;
		if(width > WIDTH_MAX)
			width = WIDTH_MAX;
		
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		// Height is clamped the same way: setHeight(5000) stores 4320 and setHeight(1) stores 16.
		if(height < HEIGHT_MIN)
			height = HEIGHT_MIN;
		if(height > HEIGHT_MAX)
			height = HEIGHT_MAX;

		this.height = height;
	}
	
	public int[] getCrop()
	{
		return crop;
	}

	/**
	 * Stores the caller's own array, with no check on its length.
	 */
	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int getFormat()
	{
		return format;
	}

	public void setFormat(int format)
	{
		this.format = format;
	}

	public int getGpuid()
	{
		return gpuid;
	}

	public void setGpuid(int gpuid)
	{
		this.gpuid = gpuid;
	}

	public int getCpuNum()
	{
		return cpuNum;
	}

	public void setCpuNum(int cpuNum)
	{
		this.cpuNum = cpuNum;
	}

	public int getSmpMode()
	{
		return smpMode;
	}

	public void setSmpMode(int smpMode)
	{
		this.smpMode = smpMode;
	}

	public int getMvPrecision()
	{
		return mvPrecision;
	}

	public void setMvPrecision(int mvPrecision)
	{
		this.mvPrecision = mvPrecision;
	}

	public int getDpbSize()
	{
		return dpbSize;
	}

	public void setDpbSize(int dpbSize)
	{
		this.dpbSize = dpbSize;
	}

	public int getEc()
	{
		return ec;
	}

	public void setEc(int ec)
	{
		this.ec = ec;
	}

	public int getDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(int deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	public int getOutput8Bit()
	{
		return output8Bit;
	}

	public void setOutput8Bit(int output8Bit)
	{
		this.output8Bit = output8Bit;
	}

	public int getLoopFilter()
	{
		return loopFilter;
	}

	public void setLoopFilter(int loopFilter)
	{
		this.loopFilter = loopFilter;
	}

	public int getAccMode()
	{
		return accMode;
	}

	public void setAccMode(int accMode)
	{
		this.accMode = accMode;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		// Stored without any range check, unlike width and height.
		this.fitMode = fitMode;
	}
}

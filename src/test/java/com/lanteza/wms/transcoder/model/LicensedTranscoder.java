package com.lanteza.wms.transcoder.model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.HashSet;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.server.ExampleServer;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;

import sun.reflect.ReflectionFactory;

/**
 * Tests begin behind the licence checks: this makes a LiveStreamTranscoder without running its
 * constructor, gives the server the "k" number that a licensed server holds, and feeds packets to
 * the transcoding session behind the LicenseHolder gate.
 */
public class LicensedTranscoder
{
	public static LiveStreamTranscoder create() throws Exception
	{
		MediaStreamBase.sinfo.put("k", new BigInteger("1f2e3d4c5b6a7988", 16));
		Constructor<?> constructor = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(LiveStreamTranscoder.class, LiveStreamTranscoderBase.class.getDeclaredConstructor());
		LiveStreamTranscoder transcoder = (LiveStreamTranscoder)constructor.newInstance();
		Object[] fields = {"transcodingSession", new TranscoderSession(), "transcodingStream", new TranscoderStream(),
			"videoDecodingBuffers", 2, "videoEncodingBuffers", 2, "audioDecodingBuffers", 1, "audioEncodingBuffers", 2,
			"streamNameGroupDelayStartTimeout", 5000L, "sortPackets", true, "sortBufferSize", 750, "sortFlushInterval", 75,
			"actionListeners", new HashSet<ILiveStreamTranscoderActionNotify>(), "sourceStreamFrameRate", 29.97,
			"sourceStreamMaxFrameRate", 80.0, "licenseHolder", new LicenseHolder(), "addTranscoderInfoToOnMetadata", true,
			"extractSEIDataFromDecodedStream", true, "transcoderType", 1};
		for (int i = 0; i < fields.length; i += 2)
		{
			Field field = LiveStreamTranscoder.class.getDeclaredField((String)fields[i]);
			field.setAccessible(true);
			field.set(transcoder, fields[i + 1]);
		}
		return transcoder;
	}

	/**
	 * Publishes the FLV file as a live stream of the example's live application, starts a
	 * transcoder on it as the server does, and feeds it every packet, onMetaData in the
	 * "@setDataFrame" form that RTMP encoders send; the source stays published.
	 */
	public static LiveStreamTranscoder transcode(String streamName, String flvPath, ILiveStreamTranscoderActionNotify listener) throws Exception
	{
		IApplicationInstance appInstance = ExampleServer.startLiveApplication();
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.createStream();
		publisher.publish(streamName);
		MediaStream stream = (MediaStream)publisher.getStream();
		LiveStreamTranscoder transcoder = create();
		if (listener != null)
			transcoder.addActionListener(listener);
		transcoder.init(streamName, stream, "transcoder", appInstance, new LiveStreamTranscoderItem());
		stream.addLiveStreamTranscoder("transcoder", transcoder);
		ExampleServer.publishFLV(publisher, flvPath);
		for (AMFPacket packet : stream.getPackets())
		{
			if (packet.getType() == 18)
			{
				AMFDataList dataFrame = new AMFDataList(packet.getData(), 0, packet.getSize());
				dataFrame.add(0, new AMFDataItem("@setDataFrame"));
				transcoder.getTranscodingSession().handleOnMetadata(stream, new AMFPacket(18, packet.getAbsTimecode(), dataFrame.serialize()), packet.getAbsTimecode(), false);
			}
			else
				transcoder.getTranscodingSession().handlePacket(stream, packet);
		}
		return transcoder;
	}
}

package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.server.ExampleServer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class LiveStreamTranscoderTest
{
	static List<AMFPacket> ofType(List<AMFPacket> packets, int type)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		for (AMFPacket packet : packets)
			if (packet.getType() == type)
				ret.add(packet);
		return ret;
	}

	/**
	 * Waits until the renditions have stopped growing, then returns their packets.
	 */
	static List<AMFPacket> settled(MediaStreamMap streams, String name) throws Exception
	{
		int last = 0;
		for (int i = 0; i < 100 && (last == 0 || streams.getStream(name).getPackets().size() != last); i++)
		{
			last = streams.getStream(name).getPackets().size();
			Thread.sleep(300);
		}
		return streams.getStream(name).getPackets();
	}

	static Object metadata(AMFPacket packet, String key)
	{
		AMFDataList list = new AMFDataList(packet.getData(), 0, packet.getSize());
		AMFDataObj obj = (AMFDataObj)list.get(list.size() - 1);
		return obj.get(key) == null ? null : ((AMFDataItem)obj.get(key)).getValue();
	}

	@Test
	public void transcodesTheSampleIntoTheTemplatesRenditions() throws Exception
	{
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		List<String> encodedAtRegister = Collections.synchronizedList(new ArrayList<String>());
		ILiveStreamTranscoderActionNotify listener = (ILiveStreamTranscoderActionNotify)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ILiveStreamTranscoderActionNotify.class}, (proxy, method, args) -> {
			if (method.getDeclaringClass() != ILiveStreamTranscoderActionNotify.class)
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
			events.add(method.getName());
			if (method.getName().equals("onRegisterStreamNameGroup"))
			{
				// what the group's readiness rests on, at the moment it registers
				TranscoderSessionVideo video = ((LiveStreamTranscoder)args[0]).getTranscodingSession().getSessionVideo();
				for (String member : new String[] {"180p", "90p"})
					encodedAtRegister.add(member + " " + (video.getEncode(member) != null && video.getEncode(member).getCodecInfo() != null));
			}
			return null;
		});
		LiveStreamTranscoder transcoder = LicensedTranscoder.transcode("liveStream", "content/sample.flv", listener);
		MediaStreamMap streams = ExampleServer.startLiveApplication().getStreams();
		IMediaStream source = streams.getStream("liveStream");
		List<AMFPacket> sourceVideo = ofType(source.getPackets(), 9);

		int[][] sizes = {{320, 180}, {160, 90}};
		String[] names = {"liveStream_180p", "liveStream_90p"};
		for (int i = 0; i < names.length; i++)
		{
			List<AMFPacket> packets = settled(streams, names[i]);
			List<AMFPacket> video = ofType(packets, 9), audio = ofType(packets, 8), data = ofType(packets, 18);
			// codec configs first, saying the template's frame size and the source's rate and channels
			assertEquals(0, video.get(0).getData()[1]);
			H264CodecConfigInfo videoConfig = H264Utils.decodeAVCC(video.get(0).getData(), 5);
			assertEquals(sizes[i][0] + "x" + sizes[i][1], videoConfig.width + "x" + videoConfig.height);
			assertEquals(0, audio.get(0).getData()[1]);
			AACFrame audioConfig = AACUtils.decodeAACCodecConfig(audio.get(0).getData(), 2);
			assertEquals("44100 2", audioConfig.getSampleRate() + " " + audioConfig.getChannels());
			// one encoded frame per source frame (the decoder holds back its last two), at the source's timecodes
			assertTrue(video.size() >= sourceVideo.size() - 3);
			for (int f = 1; f < video.size(); f++)
				assertEquals(sourceVideo.get(f).getAbsTimecode(), video.get(f).getAbsTimecode());
			assertTrue(audio.size() > 100);
			// onMetaData rebuilt with the rendition's sizes and codecs, as the data frame it came in
			AMFPacket onMetaData = data.get(data.size() - 1);
			AMFDataList list = new AMFDataList(onMetaData.getData(), 0, onMetaData.getSize());
			assertEquals("@setDataFrame onMetaData 3", list.getString(0) + " " + list.getString(1) + " " + list.size());
			assertEquals((double)sizes[i][0], metadata(onMetaData, "width"));
			assertEquals((double)sizes[i][1], metadata(onMetaData, "height"));
			assertEquals("avc1 mp4a", metadata(onMetaData, "videocodecid") + " " + metadata(onMetaData, "audiocodecid"));
		}

		// the pass-through rendition carries the source's packets
		List<AMFPacket> passThrough = settled(streams, "liveStream_source");
		for (int type : new int[] {8, 9})
		{
			List<AMFPacket> in = ofType(source.getPackets(), type), out = ofType(passThrough, type);
			assertEquals(in.size(), out.size());
			for (int p = 0; p < in.size(); p++)
				assertArrayEquals(in.get(p).getData(), out.get(p).getData());
		}

		List<ITranscoderWorker> workers = new ArrayList<ITranscoderWorker>();
		TranscoderSession session = transcoder.getTranscodingSession();
		workers.add(session.getVideoDecoderWorker());
		workers.add(session.getVideoScalerWorker());
		workers.add(session.getAudioDecoderWorker());
		workers.addAll(session.getVideoEncoderWorkers());
		workers.addAll(session.getAudioEncoderWorkers());
		workers.addAll(session.getDataEncoderWorkers());
		workers.addAll(session.getSortAdderWorkers());
		TranscoderPacketSorterSession sorter = session.getPacketSorter();
		transcoder.shutdown(source);
		sorter.join(5000);
		assertFalse(sorter.isAlive());
		for (ITranscoderWorker worker : workers)
			assertFalse(worker.isRunning() || ((TranscoderWorkerBase)worker).isActive());
		for (String name : new String[] {"liveStream_180p", "liveStream_90p", "liveStream_source"})
			assertNull(streams.getStream(name));

		// the life cycle in order; the name group is sent once, when both members' encodes have their codec info
		List<String> order = new ArrayList<String>(events);
		assertTrue(order.toString(), order.indexOf("onInitStart") == 0 && order.indexOf("onInitBeforeLoadTemplate") < order.indexOf("onInitAfterLoadTemplate") && order.indexOf("onInitAfterLoadTemplate") < order.indexOf("onSessionDestinationCreate") && order.indexOf("onSessionVideoEncodeInit") < order.indexOf("onInitStop"));
		assertEquals(1, Collections.frequency(order, "onRegisterStreamNameGroup"));
		assertEquals("[180p true, 90p true]", encodedAtRegister.toString());
		assertEquals("onShutdownStop", order.get(order.size() - 1));
		assertTrue(order.indexOf("onShutdownStart") < order.indexOf("onUnregisterStreamNameGroup"));
	}
}

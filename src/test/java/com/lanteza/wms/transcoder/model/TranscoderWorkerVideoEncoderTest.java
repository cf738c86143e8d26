package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.server.ExampleServer;
import com.lanteza.wms.stream.MediaStreamMap;

public class TranscoderWorkerVideoEncoderTest
{
	/**
	 * The indexes of the key frames among the video frames (codec configs left out).
	 */
	static List<Integer> keyFrames(List<AMFPacket> packets)
	{
		List<Integer> ret = new ArrayList<Integer>();
		int index = 0;
		for (AMFPacket packet : LiveStreamTranscoderTest.ofType(packets, 9))
		{
			// A second byte of 0 marks an AVC sequence header, which is skipped and not counted.
			if (packet.getData()[1] == 0)
				continue;
			// A frame type of 1 in the high nibble of the first byte marks a key frame.
			if ((packet.getData()[0] & 0xF0) == 0x10)
				ret.add(index);
			index++;
		}
		return ret;
	}

	@Test
	public void keyFramesComeEveryIntervalOrFollowTheSource() throws Exception
	{
		// the 180p rendition gets a fixed interval of 10 frames; 90p follows the source, as the template's default
		ILiveStreamTranscoderActionNotify listener = (ILiveStreamTranscoderActionNotify)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ILiveStreamTranscoderActionNotify.class}, (proxy, method, args) -> {
			if (method.getName().equals("onInitAfterLoadTemplate"))
			{
				TranscoderStreamDestinationVideo video = ((LiveStreamTranscoder)args[0]).getTranscodingStream().getDestinations().get(0).getVideo();
				video.setKeyFrameIntervalFollowSource(false);
				video.setKeyFrameIntervalInterval(10);
			}
			return method.getName().equals("equals") ? (Object)(proxy == args[0]) : method.getName().equals("hashCode") ? (Object)0 : null;
		});
		LiveStreamTranscoder transcoder = LicensedTranscoder.transcode("keyFrameStream", "content/sample.flv", listener);
		MediaStreamMap streams = ExampleServer.startLiveApplication().getStreams();
		List<Integer> interval = keyFrames(LiveStreamTranscoderTest.settled(streams, "keyFrameStream_180p"));
		List<Integer> follow = keyFrames(LiveStreamTranscoderTest.settled(streams, "keyFrameStream_90p"));
		transcoder.shutdown(streams.getStream("keyFrameStream"));
		// Eight key frames, exactly 10 frames apart.
		assertEquals("[0, 10, 20, 30, 40, 50, 60, 70]", interval.toString());
		// the source's key frames, but its last frame, which the decoder holds back
		assertEquals(keyFrames(streams.getStream("keyFrameStream").getPackets()).subList(0, 3), follow);
	}
}

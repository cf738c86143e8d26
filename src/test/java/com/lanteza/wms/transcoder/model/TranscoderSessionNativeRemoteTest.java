package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.server.ExampleServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * The live transcode and native parameter calls, run through the remote bridge rather than in
 * process.
 */
public class TranscoderSessionNativeRemoteTest
{
	@BeforeClass
	public static void startTheEngineThroughTheBridge() throws Exception
	{
		// Set before Class.forName, which initialises TranscoderSessionNative, so that
		// initialisation already sees it.
		Server.getInstance().getProperties().put("transcoderNativeRemote", true);
		Class.forName("com.lanteza.wms.transcoder.model.TranscoderSessionNative");
	}

	@Test
	public void aLiveTranscodeRunsThroughTheBridge() throws Exception
	{
		PrintStream console = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard output is captured during init for the log check below, and restored in finally
		// even if transcode throws.
		System.setOut(new PrintStream(log, true));
		List<TranscoderNativeVideoFrame> grabs = Collections.synchronizedList(new ArrayList<TranscoderNativeVideoFrame>());
		// frame grabs are queued before the packets come, so the workers serve them from the engine's buffers
		ILiveStreamTranscoderActionNotify grabOnInit = (ILiveStreamTranscoderActionNotify)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ILiveStreamTranscoderActionNotify.class}, (proxy, method, args) -> {
			if (method.getName().equals("onInitStop"))
			{
				LiveStreamTranscoder transcoder = (LiveStreamTranscoder)args[0];
				transcoder.getTranscodingStream().getSource().getVideo().grabFrame(grabs::add);
				transcoder.getTranscodingStream().getDestinations().get(1).getVideo().grabFrame(grabs::add);
			}
			// Same reason as in the other proxies: equals and hashCode must not return null.
			return method.getName().equals("hashCode") ? 0 : method.getName().equals("equals") ? proxy == args[0] : null;
		});
		LiveStreamTranscoder transcoder;
		try
		{
			transcoder = LicensedTranscoder.transcode("bridgeStream", "content/sample.flv", grabOnInit);
		}
		finally
		{
			System.setOut(console);
		}
		// The session field is read by reflection, with access forced, to see which engine is in
		// use.
		Field nativeSession = TranscoderSession.class.getDeclaredField("nativeSession");
		nativeSession.setAccessible(true);
		assertTrue(nativeSession.get(transcoder.getTranscodingSession()) instanceof TranscoderSessionNativeRemote);

		MediaStreamMap streams = ExampleServer.startLiveApplication().getStreams();
		List<AMFPacket> video = LiveStreamTranscoderTest.ofType(LiveStreamTranscoderTest.settled(streams, "bridgeStream_90p"), 9);
		// Offset 5 skips the FLV video tag header in front of the AVC configuration.
		H264CodecConfigInfo config = H264Utils.decodeAVCC(video.get(0).getData(), 5);
		assertEquals("160x90", config.width + "x" + config.height);
		assertTrue(video.size() > 70);
		// Waits up to 5 seconds (50 x 100 ms) for both grabs.
		for (int i = 0; i < 50 && grabs.size() < 2; i++)
			Thread.sleep(100);
		List<String> sizes = new ArrayList<String>();
		for (TranscoderNativeVideoFrame frame : grabs)
			sizes.add(frame.width + "x" + frame.height + ":" + frame.bytes.length);
		// Sorted, as the two grabs may arrive in either order.
		Collections.sort(sizes);
		// Four bytes per pixel: 160 x 90 x 4 = 57600 and 320 x 180 x 4 = 230400.
		assertEquals("[160x90:57600, 320x180:230400]", sizes.toString());
		// the engine's log statements come back with their context
		assertTrue(log.toString().contains("createInstance[" + transcoder.getContextStr() + "]"));
		transcoder.shutdown(streams.getStream("bridgeStream"));
	}

	@Test
	public void parameterValuesRoundTripAndAWrongReplyFails()
	{
		TranscoderSessionNativeRemote remote = new TranscoderSessionNativeRemote();
		long instance = remote.createInstance();
		// 0 reports success, as for the other calls below.
		assertEquals(0, remote.initInstance(instance));
		// Slot 0 keeps setting index 0 with a long; slot 1 is index 1 with a string.
		TranscoderNativeParameterValue[] set = {new TranscoderNativeParameterValue(), new TranscoderNativeParameterValue()};
		set[0].dataType = TranscoderNativeParameterValue.PARAMETERTYPE_LONG;
		set[0].lValue = 42;
		set[1].settingIndex = 1;
		set[1].dataType = TranscoderNativeParameterValue.PARAMETERTYPE_STRING;
		set[1].strValue = "veryfast";
		assertEquals(0, remote.videoPipelineSetParameterValues(instance, set));
		TranscoderNativeParameterValue[] get = {new TranscoderNativeParameterValue(), new TranscoderNativeParameterValue()};
		get[1].settingIndex = 1;
		assertEquals(0, remote.videoPipelineGetParameterValues(instance, get));
		assertEquals("42 veryfast", get[0].lValue + " " + get[1].strValue);

		// a long array's elements are typed as 64-bit integers
		List<Byte> elementType = new ArrayList<Byte>();
		remote.nativeTest = new TranscoderSessionNativeRemoteNative()
		{
			@Override
			public void serializationTest(TranscoderPacket[] request, List<TranscoderPacket> response)
			{
				// The request byte read here must hold the element type of the crop array.
				elementType.add(request[0].buffer[40]);
				// The super call still builds the reply, so the call can finish.
				super.serializationTest(request, response);
			}
		};
		remote.videoEncoderBufferSetCrop(instance, 0, new long[] {8, 8, 0, 0});
		assertEquals("[" + TranscoderSessionNativeRemoteBase.TYPE_INT64 + "]", elementType.toString());

		// a reply of the plain-result shape (one value) where the caller reads parameter values
		remote.nativeTest = new TranscoderSessionNativeRemoteNative()
		{
			@Override
			public void serializationTest(TranscoderPacket[] request, List<TranscoderPacket> response)
			{
				super.serializationTest(request, response);
				response.get(0).buffer[17] = 1;
			}
		};
		// The mismatched reply shows up as -1, not as an exception.
		assertEquals(-1, remote.videoPipelineGetParameterValues(instance, get));
	}
}

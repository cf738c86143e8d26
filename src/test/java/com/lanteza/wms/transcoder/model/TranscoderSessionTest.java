package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.ExampleServer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;

public class TranscoderSessionTest
{
	/**
	 * A made-up clock, moved on only by behind.
	 */
	private long now = 1000000;

	/**
	 * Runs the behind filter as handlePacket does, once a second, with the oldest queued packet
	 * (here the audio one) the given age.
	 */
	String behind(TranscoderSession session, long age, int times)
	{
		for (int i = 0; i < times; i++)
		{
			// 1001 ms, just over the second that must pass between two checks.
			now += 1001;
			session.getSessionAudio().peekPacket().systime = now - age;
			// Video packets are half as old, so the audio packet is the oldest.
			session.getSessionVideo().peekPacket().systime = now - age / 2;
			session.updateBehindFilter(now);
		}
		TranscoderSession.TranscocderSesssionBehindData data = session.getBehindData();
		return data.offset + " " + data.videoFilter + "/" + data.audioFilter + " decoders " + session.getSessionVideo().getDecoderFilter() + "/" + session.getSessionAudio().getDecoderFilter() + " skip " + session.getSessionVideo().getEncode("a").getSkipFrameCount();
	}

	@Test
	public void behindFilterStatesFollowTheAverageAgeOfQueuedPackets()
	{
		TranscoderSession session = new TranscoderSession();
		session.getSessionVideo().addEncodeSession("a");
		session.getSessionVideo().addPacket(new TranscoderAMFPacketHolder(null));
		session.getSessionAudio().addPacket(new TranscoderAMFPacketHolder(null));
		// Turned off so that the check at the end can see it come back on.
		session.getSessionVideo().setWaitForKeyFrame(false);
		// the states wait for 10 samples, then follow the average of the last 10
		assertEquals("0 0/0 decoders 0/0 skip 0", behind(session, 3000, 10));
		// The 11th sample gives the first state: the average of 10 at 3000.
		assertEquals("3000 1/0 decoders 0/0 skip 1", behind(session, 3000, 1));
		assertEquals("3500 2/0 decoders 0/0 skip 2", behind(session, 3500, 10));
		assertEquals("5000 3/0 decoders 0/0 skip 4", behind(session, 5000, 10));
		assertEquals("6500 4/0 decoders 1/0 skip 0", behind(session, 6500, 10));
		assertEquals("8000 255/0 decoders 255/0 skip 0", behind(session, 8000, 10));
		assertEquals("12000 255/255 decoders 255/255 skip 0", behind(session, 12000, 10));
		// The last 10 samples are nine of 12000 and one of 0: 108000 / 10 = 10800.
		assertEquals("10800 255/0 decoders 255/0 skip 0", behind(session, 0, 1));
		// a check within a second of the last one is skipped
		session.updateBehindFilter(now + 1000);
		assertEquals("0 0/0 decoders 0/0 skip 0", behind(session, 0, 9));
		// back to all frames from no video waits for a key frame
		assertTrue(session.getSessionVideo().isWaitForKeyFrame());
	}

	@Test
	public void sourceBitratesComeFromOnMetaDataThenFromTheFirstFiveSecondsOfPackets() throws Exception
	{
		IApplicationInstance appInstance = ExampleServer.startLiveApplication();
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.createStream();
		publisher.publish("bitrateStream");
		AMFDataObj onMetaData = new AMFDataObj();
		// 62.5 x 1024 = 64000 bits per second.
		onMetaData.put("audiodatarate", new AMFDataItem(62.5));
		AMFDataList dataFrame = new AMFDataList();
		dataFrame.add(new AMFDataItem("onMetaData"));
		dataFrame.add(onMetaData);
		byte[] bytes = dataFrame.serialize();
		publisher.addDataData(bytes, bytes.length, 0);
		IMediaStream stream = publisher.getStream();
		LiveStreamTranscoder transcoder = LicensedTranscoder.create();
		transcoder.init("bitrateStream", stream, "transcoder", appInstance, new LiveStreamTranscoderItem());
		TranscoderSession session = transcoder.getTranscodingSession();
		// onMetaData's kilobits count 1024 bits each; the video rate is left to the packets
		assertEquals("-1 64000", session.getSourceVideoBitrate() + " " + session.getSourceAudioBitrate());
		// Timecodes 0 to 5000 in steps of 40: 126 packets of each type.
		for (long tc = 0; tc <= 5000; tc += 40)
		{
			session.calculateBitrate(stream, new AMFPacket(9, tc, new byte[1000]));
			session.calculateBitrate(stream, new AMFPacket(8, tc, new byte[100]));
			// At 4960 less than 5000 ms of media has passed, so there is no video rate yet.
			if (tc == 4960)
				assertEquals(-1, session.getSourceVideoBitrate());
		}
		// 126 packets of 1000 bytes over 5000 ms of media; the known audio rate is kept
		assertEquals("201600 64000", session.getSourceVideoBitrate() + " " + session.getSourceAudioBitrate());
		transcoder.shutdown(stream);
	}
}

package com.lanteza.wms.transcoder.capture;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TranscoderCaptureSessionInfoTest
{
	@Test
	public void toJSONWritesTheGroupsItsFlagsSelect()
	{
		TranscoderCaptureSessionInfo info = new TranscoderCaptureSessionInfo();
		info.videoInput = 2;
		info.videoFrameCountTotal = 30;
		info.videoFrameWidth = 1280;
		info.audioSampleRate = 48000;

		String format = info.toJSON(false, true, false);
		assertEquals(true, format.contains("\"videoInput\":2") && format.contains("\"videoFrameWidth\":1280") && format.contains("\"audioSampleRate\":48000"));
		assertEquals(false, format.contains("videoFrameCountTotal") || format.contains("running"));

		String counters = info.toJSON(false, false, true);
		assertEquals(true, counters.startsWith("{\"videoFrameCountTotal\":30,") && counters.endsWith("}"));
		assertEquals(false, counters.contains("videoInput") || counters.contains(",}"));

		assertEquals("{}", info.toJSON(false, false, false));
		assertEquals(true, info.toJSON().contains("\"running\":false") && info.toJSON().contains("\"audioBytesPerSample\":0}"));
	}
}

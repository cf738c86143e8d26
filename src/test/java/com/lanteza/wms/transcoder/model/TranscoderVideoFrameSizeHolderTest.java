package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolderTest
{
	static String actualSize(String fitMode, int width, int height, int[] crop, int[] srcRect, int round, long srcWidth, long srcHeight)
	{
		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(width, height, TranscoderStreamUtils.frameSizeFitModeToId(fitMode), crop, srcRect, 842094169, 1, round));
		holder.calculateActualSize(srcWidth, srcHeight);
		return holder.getActualWidth() + "x" + holder.getActualHeight();
	}

	@Test
	public void actualSizesFollowFitModeCropAndRounding()
	{
		// From the results: h264 rounds to steps of 2, by4 to 4, by8 to 8.
		int h264 = TranscoderStreamUtils.codecIdToFrameSizeRound(7, 0), by4 = TranscoderStreamUtils.codecIdToFrameSizeRound(9, 0), by8 = TranscoderStreamUtils.codecIdToFrameSizeRound(8, 12);
		// a 1366x768 source: fit-width derives the height (359.8), fit-height the width (640.3), then round to the codec's step
		assertEquals("640x360", actualSize("fit-width", 640, 100, null, null, h264, 1366, 768));
		assertEquals("640x360", actualSize("fit-height", 100, 360, null, null, h264, 1366, 768));
		// 644 / 8 = 80.5 rounds up to 648; 644 x 768 / 1366 = 362.1 rounds down to 360.
		assertEquals("648x360", actualSize("fit-width", 644, 100, null, null, by8, 1366, 768));
		// letterbox, crop and stretch keep the requested size, rounded with halves going up; a step of 1 rounds nothing
		for (String fitMode : new String[] {"letterbox", "crop", "stretch"})
			assertEquals("642x362", actualSize(fitMode, 641, 361, null, null, h264, 1366, 768));
		assertEquals("641x361", actualSize("letterbox", 641, 361, null, null, 1, 1366, 768));
		// The source width 1366 / 4 = 341.5 rounds up to 1368.
		assertEquals("1368x768", actualSize("match-source", 640, 360, null, null, by4, 1366, 768));
		// crop (left, right, top, bottom) shrinks the source and wins over srcRect (x, y, w, h)
		assertEquals("564x360", actualSize("fit-height", 100, 360, new int[] {83, 83, 0, 0}, new int[] {0, 0, 960, 768}, by4, 1366, 768));
		// 360 x 960 / 768 = 450, and 450 / 4 = 112.5 rounds up to 452.
		assertEquals("452x360", actualSize("fit-height", 100, 360, null, new int[] {0, 0, 960, 768}, by4, 1366, 768));
		// clamped to 4..7680 x 4..4320 after rounding
		assertEquals("7680x4320", actualSize("fit-width", 7680, 100, null, null, h264, 1000, 2000));
		// The width 2 x 1366 / 768 = 3.6 rounds to 4; the height 2 is clamped to 4.
		assertEquals("4x4", actualSize("fit-height", 8, 2, null, null, h264, 1366, 768));
	}
}

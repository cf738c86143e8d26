package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The sorter holds encoder output until the buffer time has passed since its source packet came
 * in, then merges all types by timecode.
 */
public class TranscoderPacketSorterSessionTest
{
	@Test
	public void releasesAudioVideoAndDataInTimecodeOrderOnceBuffered() throws Exception
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(new TranscoderSession());
		// 500 ms; the 600 ms sleeps below pass it.
		sorter.setBufferSize(500);
		List<String> sent = new ArrayList<String>();
		ITranscoderWorkerSorterSender sender = holder -> sent.add(holder.packetType + ":" + holder.packetTimecode);
		// as the session does: source timecodes are submitted when the packets come in ...
		for (long tc = 0; tc < 100; tc += 23)
			sorter.addAudioSubmitTimecode(tc);
		for (long tc = 0; tc < 100; tc += 40)
			sorter.addVideoSubmitTimecode(tc);
		sorter.addDataSubmitTimecode(50);
		// ... and the encoders hand in their output later, each type in its own order
		for (long tc = 0; tc < 100; tc += 40)
			sorter.addVideoPacket("a", new TranscoderPacketSorterHolder(sender, 9, tc, null));
		// nothing leaves before the buffer time since its source packet came in
		sorter.flush();
		assertEquals("[]", sent.toString());
		Thread.sleep(600);
		// late output is due at once, its source packets having come in long enough ago
		sorter.addDataPacket("a", new TranscoderPacketSorterHolder(sender, 18, 50, null));
		for (long tc = 0; tc < 100; tc += 23)
			sorter.addAudioPacket("a", new TranscoderPacketSorterHolder(sender, 8, tc, null));
		// Another encode's audio at 70 is merged by timecode between 8:69 and 9:80.
		sorter.addAudioPacket("b", new TranscoderPacketSorterHolder(sender, 8, 70, null));
		sorter.addVideoSubmitTimecode(1000);
		sorter.addVideoPacket("a", new TranscoderPacketSorterHolder(sender, 9, 1000, null));
		sorter.flush();
		// 9:1000 is missing, as its source timecode was submitted only just now.
		assertEquals("[8:0, 9:0, 8:23, 9:40, 8:46, 18:50, 8:69, 8:70, 9:80, 8:92]", sent.toString());
		// the packet just submitted waits its own buffer time
		Thread.sleep(600);
		sorter.flush();
		assertEquals("9:1000", sent.get(sent.size() - 1));
	}
}

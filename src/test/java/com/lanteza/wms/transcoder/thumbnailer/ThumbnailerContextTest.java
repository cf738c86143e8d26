package com.lanteza.wms.transcoder.thumbnailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.math.BigInteger;

import org.junit.Test;

import com.lanteza.engine.TranscoderEngine;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.server.ExampleServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.VHost;

public class ThumbnailerContextTest
{
	@Test
	public void thumbnailOfTheFirstKeyFrameHasTheFitWidthSize() throws Exception
	{
		Publisher publisher = Publisher.createInstance(ExampleServer.startLiveApplication());
		publisher.createStream();
		publisher.publish("thumbnailerStream");
		ExampleServer.publishFLV(publisher, "content/sample.flv");
		IMediaStream stream = publisher.getStream();
		// The first key frame that is not itself a codec configuration.
		AMFPacket keyFrame = stream.getPackets().stream().filter(p -> p.getType() == 9 && FLVUtils.isVideoKeyFrame(p) && !FLVUtils.isVideoCodecConfig(p)).findFirst().get();
		// The codec configuration in force at that key frame's timecode.
		byte[] config = stream.getVideoCodecConfigPacket(keyFrame.getAbsTimecode()).getData();
		H264CodecConfigInfo source = H264Utils.decodeAVCC(config, 5, config.length - 5);

		ThumbnailerRequest request = new ThumbnailerRequest(stream, 320, 180, TranscoderStreamUtils.frameSizeFitModeToId("fit-width"));
		request.addPacket(keyFrame);
		// without the server's licence entry the engine never initialises the thumbnailer's instance
		ThumbnailerEncoder unlicensed = Server.getInstance().getVHost("thumbnailerUnlicensedTest").getThumbnailerContext().acquireEncoder(request);
		assertEquals(TranscoderEngine.ERROR, unlicensed.generateThumbnail(request, new ThumbnailerResponse()));
		unlicensed.release();

		MediaStreamBase.sinfo.put("k", new BigInteger("1f2e3d4c5b6a7988", 16));
		ThumbnailerContext context = Server.getInstance().getVHost("thumbnailerTest").getThumbnailerContext();
		ThumbnailerEncoder encoder = context.acquireEncoder(request);
		ThumbnailerResponse response = new ThumbnailerResponse();
		assertEquals(0, encoder.generateThumbnail(request, response));
		// The height follows the source's display aspect at width 320, with integer division.
		assertEquals(320 + "x" + (320 * source.displayHeight / source.displayWidth), response.width + "x" + response.height);
		// Four bytes per pixel.
		assertEquals(response.width * response.height * 4, response.bytes.length);
		// The thumbnail carries the frame's presentation time: its timecode plus the composition
		// offset.
		assertEquals(keyFrame.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(keyFrame), response.timecode);
		encoder.release();

		// the pooled encoder comes back; a request without packets gets the engine's error code
		ThumbnailerRequest empty = new ThumbnailerRequest(stream, 320, 180, 2);
		// After release the same encoder is handed out again from the pool.
		assertSame(encoder, context.acquireEncoder(empty));
		assertEquals(TranscoderEngine.ERROR, encoder.generateThumbnail(empty, new ThumbnailerResponse()));
		encoder.release();

		// a frame of another codec (10) is read from its first byte after the 5-byte tag header
		ThumbnailerRequest other = new ThumbnailerRequest(stream, 320, 180, 2);
		other.addPacket(new AMFPacket(9, 0, new byte[] {0x1A, 1, 0, 0, 0, 7, 8, 9}));
		assertEquals(7, other.packets[0].data.get());
		publisher.unpublish();
		publisher.close();
	}

	@Test
	public void noEncoderAfterTheVHostShutsDown()
	{
		VHost vhost = Server.getInstance().getVHost("thumbnailerShutdownTest");
		vhost.shutdown();
		// Once the vhost is shut down no encoder is handed out, so the null stream is never used.
		assertNull(vhost.getThumbnailerContext().acquireEncoder(new ThumbnailerRequest(null, 320, 180, 2)));
	}
}

package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPProviderServer;
import com.lanteza.wms.server.ExampleServer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

/**
 * Grabs through the HTTP thumbnail provider and from a destination's video, checked by format,
 * size and pixel colour.
 */
public class TranscoderFrameGrabTest
{
	@Test
	public void httpThumbnailAnswersWithAPictureOfTheSourceOr404() throws Exception
	{
		LiveStreamTranscoder transcoder = LicensedTranscoder.transcode("grabHttp", "content/sample.flv", null);
		// Port 0; the port in use is read back through getPort when each request is built.
		HTTPProviderServer server = new HTTPProviderServer(transcoder.getAppInstance().getVHost(), 0);
		WMSProperties properties = new WMSProperties();
		properties.put("requestTime", "5000");
		server.addProvider("/thumb", "com.lanteza.wms.transcoder.httpprovider.HTTPTranscoderThumbnail", properties);

		// With no size or format in the query the answer is a 320x180 JPEG.
		HttpURLConnection jpeg = request(server, "application=live&streamname=grabHttp", transcoder);
		byte[] body = jpeg.getInputStream().readAllBytes();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
		// FFD8 is the JPEG start-of-image marker.
		assertEquals("200 image/jpeg FFD8 320x180", jpeg.getResponseCode() + " " + jpeg.getContentType() + " " + String.format("%02X%02X", body[0], body[1]) + " " + image.getWidth() + "x" + image.getHeight());

		// An application name carrying the instance, size and format in the query are all
		// honoured.
		HttpURLConnection png = request(server, "application=live/_definst_&streamname=grabHttp&size=160x90&format=png", transcoder);
		body = png.getInputStream().readAllBytes();
		image = ImageIO.read(new ByteArrayInputStream(body));
		// Bytes 1 to 3 of a PNG file spell "PNG".
		assertEquals("200 image/png PNG 160x90", png.getResponseCode() + " " + png.getContentType() + " " + new String(body, 1, 3) + " " + image.getWidth() + "x" + image.getHeight());

		// Without a streamname the provider answers 404.
		assertEquals(404, request(server, "application=live", transcoder).getResponseCode());
		// The rendition's own name is answered with 404 as well.
		assertEquals(404, request(server, "application=live&streamname=grabHttp_180p", transcoder).getResponseCode());
		transcoder.shutdown(source("grabHttp"));
	}

	@Test
	public void destinationGrabShowsTheTemplateOverlayAtItsPlace() throws Exception
	{
		Path dir = Files.createTempDirectory("overlay");
		// deleteOnExit deletes in reverse order of registration, so the two files go before the
		// folder, which must be empty to be deleted.
		dir.toFile().deleteOnExit();
		dir.resolve("red.png").toFile().deleteOnExit();
		dir.resolve("overlay.xml").toFile().deleteOnExit();
		int[] pixels = new int[16*8];
		// Opaque pure red in ARGB, so a pixel of the overlay compares exactly to 0xFF0000.
		Arrays.fill(pixels, 0xFFFF0000);
		BufferedImage red = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);
		red.setRGB(0, 0, 16, 8, pixels, 0, 16);
		ImageIO.write(red, "png", dir.resolve("red.png").toFile());
		// The same image is placed twice: once aligned right and bottom, where X and Y count from
		// those edges, and once without Align.
		Files.writeString(dir.resolve("overlay.xml"), "<Root><Transcode><Encodes><Encode><Enable>true</Enable><Name>180p</Name>"
			+ "<StreamName>${SourceStreamName}_180p</StreamName><Video><Codec>H.264</Codec><FrameSize><Width>320</Width><Height>180</Height></FrameSize>"
			+ "<Bitrate>300000</Bitrate><Overlays><Overlay><Index>1</Index><ImagePath>" + dir.resolve("red.png") + "</ImagePath><Opacity>100</Opacity>"
			+ "<Location><X>10</X><Y>20</Y><Align>right,bottom</Align></Location></Overlay><Overlay><Index>2</Index><ImagePath>" + dir.resolve("red.png") + "</ImagePath>"
			+ "<Opacity>100</Opacity><Location><X>30</X><Y>40</Y></Location></Overlay></Overlays></Video></Encode></Encodes></Transcode></Root>");
		// the listener hook that may change the template before it loads
		ILiveStreamTranscoderActionNotify useTemplate = (ILiveStreamTranscoderActionNotify)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ILiveStreamTranscoderActionNotify.class}, (proxy, method, args) -> {
			if (method.getName().equals("onInitBeforeLoadTemplate"))
			{
				((LiveStreamTranscoder)args[0]).setTemplateDir(dir.toString());
				((LiveStreamTranscoder)args[0]).setTemplateName("overlay.xml");
			}
			// equals and hashCode must answer; a proxy returning null for a primitive result
			// throws NullPointerException. The listener's other methods get null.
			return method.getName().equals("hashCode") ? 1 : method.getName().equals("equals") ? proxy == args[0] : null;
		});
		LiveStreamTranscoder transcoder = LicensedTranscoder.transcode("grabOverlay", "content/sample.flv", useTemplate);

		CompletableFuture<TranscoderNativeVideoFrame> grab = new CompletableFuture<TranscoderNativeVideoFrame>();
		// The grab is asked for before feeding, as only frames scaled after the request can serve
		// it.
		transcoder.getTranscodingStream().getDestinations().get(0).getVideo().grabFrame(grab::complete);
		feedUntil(transcoder, "grabOverlay", grab);
		BufferedImage frame = TranscoderStreamUtils.nativeImageToBufferedImage(grab.get(10, TimeUnit.SECONDS));
		// 16x8 at 10 from the right and 20 from the bottom of 320x180: x 294-309, y 152-159
		assertEquals(0xFF0000, frame.getRGB(294, 152) & 0xFFFFFF);
		// 294 is 320 - 10 - 16 and 152 is 180 - 20 - 8; the last pixel is 15 and 7 further on.
		assertEquals(0xFF0000, frame.getRGB(309, 159) & 0xFFFFFF);
		// One pixel left of the first column and one below the last row must not be red, so the
		// placement is exact and not merely overlapping.
		assertNotEquals(0xFF0000, frame.getRGB(293, 155) & 0xFFFFFF);
		assertNotEquals(0xFF0000, frame.getRGB(300, 160) & 0xFFFFFF);
		// one without Align keeps the default, left and top: x 30-45, y 40-47
		assertEquals(0xFF0000, frame.getRGB(30, 40) & 0xFFFFFF);
		assertEquals(0xFF0000, frame.getRGB(45, 47) & 0xFFFFFF);
		transcoder.shutdown(source("grabOverlay"));
	}

	/**
	 * The transcoder's source, looked up by name among the live application's streams.
	 */
	private static IMediaStream source(String streamName)
	{
		return ExampleServer.startLiveApplication().getStreams().getStream(streamName);
	}

	/**
	 * Grabs are served from frames scaled after they are asked for, and transcode's frames may all
	 * be through already: the source's video is fed again until done is.
	 */
	private static void feedUntil(LiveStreamTranscoder transcoder, String streamName, Future<?> done)
	{
		IMediaStream stream = source(streamName);
		// At most 20 passes over the source, stopping between packets as soon as done completes;
		// only video packets (FLV type 9) are fed.
		for (int i = 0; i < 20 && !done.isDone(); i++)
			for (AMFPacket packet : stream.getPackets())
				if (packet.getType() == 9 && !done.isDone())
					transcoder.getTranscodingSession().handlePacket(stream, packet);
	}

	/**
	 * Runs getResponseCode on another thread, as the answer waits for a grab that needs frames fed
	 * on this one.
	 */
	private static HttpURLConnection request(HTTPProviderServer server, String query, LiveStreamTranscoder transcoder) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + server.getPort() + "/thumb?" + query).openConnection();
		CompletableFuture<Integer> code = CompletableFuture.supplyAsync(() -> {
			try
			{
				return connection.getResponseCode();
			}
			catch (IOException e)
			{
				// The supplier cannot throw a checked exception; the wrapped one reaches code.get
				// as an ExecutionException.
				throw new UncheckedIOException(e);
			}
		});
		feedUntil(transcoder, "grabHttp", code);
		// Waits at most 10 seconds; the connection comes back with its response already read.
		code.get(10, TimeUnit.SECONDS);
		return connection;
	}
}

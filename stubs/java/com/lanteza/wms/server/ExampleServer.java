// Stand-in for the media server: the example start. It starts the server with the live application,
// loads the transcoder engine, and publishes an FLV file as the live stream myStream.
package com.lanteza.wms.server;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.http.HTTPProviderServer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureManager;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerEncoder;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerRequest;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerResponse;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class ExampleServer
{
	public static void main(String[] args)
	{
		try
		{
			run(args);
		}
		catch (Exception e)
		{
			// the HTTP provider's server would keep the process alive: say why and end
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void run(String[] args) throws Exception
	{
		String flvPath = args.length > 0 ? args[0] : "content/sample.flv";

		// the engine loads with the first use of the native session, as the server does at start
		Class.forName("com.lanteza.wms.transcoder.model.TranscoderSessionNative");
		System.out.println("Transcoder hardware: " + Server.getInstance().getTranscoderContextServer().getHardwareInfoJSON());
		// on a capture build (-Dwms.captureBuild=true) the engine's load has started the capture manager
		if (Bootstrap.isCaptureBuild())
		{
			TranscoderCaptureManager captureManager = Server.getInstance().getTranscoderCaptureManager();
			System.out.println("Capture hardware: " + captureManager.getCaptureInfoJSON());
			for (long deviceId : captureManager.getDeviceIds())
				System.out.println("Capture device: " + captureManager.getDeviceInfo(deviceId));
		}

		IApplicationInstance appInstance = startLiveApplication();

		WMSProperties thumbnailProperties = new WMSProperties();
		thumbnailProperties.put("requestTime", "1500");
		thumbnailProperties.put("requestInterval", "50");
		HTTPProviderServer httpServer = new HTTPProviderServer(appInstance.getVHost(), Integer.getInteger("wms.httpPort", 8086));
		httpServer.addProvider("/transcoderthumbnail", "com.lanteza.wms.transcoder.httpprovider.HTTPTranscoderThumbnail", thumbnailProperties);
		System.out.println("HTTP thumbnails: http://127.0.0.1:" + httpServer.getPort() + "/transcoderthumbnail?application=live&streamname=myStream");

		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.createStream();
		publisher.publish("myStream");
		publishFLV(publisher, flvPath);
		// -Dwms.exampleWait=seconds keeps myStream published that long, to be asked over HTTP
		Thread.sleep(Long.getLong("wms.exampleWait", 0) * 1000);
		IMediaStream stream = publisher.getStream();
		publisher.unpublish();
		publisher.close();

		int[] counts = new int[256];
		List<AMFPacket> packets = stream.getPackets();
		for (AMFPacket packet : packets)
			counts[packet.getType()]++;
		System.out.println("Published " + stream.getName() + " from " + flvPath + ": " + packets.size() + " packets, video " + counts[9] + ", audio " + counts[8] + ", data " + counts[18]);
		System.out.println("Thumbnail of the first key frame: " + writeThumbnail(stream, "target/thumbnail.png"));
		Server.getInstance().shutdown();
		System.exit(0);
	}

	/**
	 * A fit-width 320x180 thumbnail of the stream's first key frame from the vhost's thumbnailer,
	 * written as a PNG file: its path and size, or the engine's result code.
	 */
	public static String writeThumbnail(IMediaStream stream, String pngPath) throws Exception
	{
		ThumbnailerRequest request = new ThumbnailerRequest(stream, 320, 180, TranscoderStreamUtils.frameSizeFitModeToId("fit-width"));
		for (AMFPacket packet : stream.getPackets())
		{
			if (packet.getType() == 9 && FLVUtils.isVideoKeyFrame(packet) && !FLVUtils.isVideoCodecConfig(packet))
			{
				request.addPacket(packet);
				break;
			}
		}
		ThumbnailerEncoder encoder = Server.getInstance().getVHost("_defaultVHost_").getThumbnailerContext().acquireEncoder(request);
		ThumbnailerResponse response = new ThumbnailerResponse();
		long rc = encoder.generateThumbnail(request, response);
		encoder.release();
		if (rc != 0)
			return "none, engine result " + rc;
		BufferedImage image = new BufferedImage(response.width, response.height, BufferedImage.TYPE_INT_ARGB);
		byte[] rgba = response.bytes;
		for (int i = 0; i < response.width * response.height; i++)
			image.setRGB(i % response.width, i / response.width, (rgba[i*4+3] & 0xFF) << 24 | (rgba[i*4] & 0xFF) << 16 | (rgba[i*4+1] & 0xFF) << 8 | (rgba[i*4+2] & 0xFF));
		ImageIO.write(image, "png", new File(pngPath));
		return new File(pngPath).getAbsolutePath() + " (" + response.width + "x" + response.height + ", timecode " + response.timecode + ")";
	}

	/**
	 * vhost _defaultVHost_, application live (transcoder template transrate.xml), instance _definst_.
	 */
	public static IApplicationInstance startLiveApplication()
	{
		String templateDir = System.getProperty("wms.templateDir", "${com.lanteza.wms.context.VHostConfigHome}/src/main/resources/transcoder/templates");
		LiveStreamTranscoderApplicationContext transcoderContext = new LiveStreamTranscoderApplicationContext("transrate.xml", templateDir);
		return Server.getInstance().getVHost("_defaultVHost_").addApplication("live", transcoderContext).getAppInstance("_definst_");
	}

	/**
	 * Reads the FLV file's tags and publishes each as one packet, in file order.
	 */
	public static void publishFLV(Publisher publisher, String flvPath) throws Exception
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(flvPath)))
		{
			in.skipBytes(9 + 4);
			while (true)
			{
				int type;
				try
				{
					type = in.readUnsignedByte();
				}
				catch (EOFException e)
				{
					break;
				}
				int size = (in.readUnsignedShort() << 8) | in.readUnsignedByte();
				long timecode = ((in.readUnsignedShort() << 8) | in.readUnsignedByte()) | ((long)in.readUnsignedByte() << 24);
				in.skipBytes(3);
				byte[] data = new byte[size];
				in.readFully(data);
				in.skipBytes(4);
				if (type == 8)
					publisher.addAudioData(data, 0, size, timecode);
				else if (type == 9)
					publisher.addVideoData(data, 0, size, timecode);
				else if (type == 18)
					publisher.addDataData(data, size, timecode);
			}
		}
	}
}

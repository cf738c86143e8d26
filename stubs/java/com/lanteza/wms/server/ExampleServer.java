// Stand-in for the media server: the example start. It starts the server with the live application,
// loads the transcoder engine, and publishes an FLV file as the live stream myStream.
package com.lanteza.wms.server;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.publish.Publisher;

public class ExampleServer
{
	public static void main(String[] args) throws Exception
	{
		String flvPath = args.length > 0 ? args[0] : "content/sample.flv";

		// the engine loads with the first use of the native session, as the server does at start
		Class.forName("com.lanteza.wms.transcoder.model.TranscoderSessionNative");
		System.out.println("Transcoder hardware: " + Server.getInstance().getTranscoderContextServer().getHardwareInfoJSON());

		IApplicationInstance appInstance = startLiveApplication();

		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.createStream();
		publisher.publish("myStream");
		publishFLV(publisher, flvPath);
		IMediaStream stream = publisher.getStream();
		publisher.unpublish();
		publisher.close();

		int[] counts = new int[256];
		List<AMFPacket> packets = stream.getPackets();
		for (AMFPacket packet : packets)
			counts[packet.getType()]++;
		System.out.println("Published " + stream.getName() + " from " + flvPath + ": " + packets.size() + " packets, video " + counts[9] + ", audio " + counts[8] + ", data " + counts[18]);
		System.exit(0);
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

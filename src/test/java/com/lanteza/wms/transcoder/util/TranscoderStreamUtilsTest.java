package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.LicensedTranscoder;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.sun.net.httpserver.HttpServer;

public class TranscoderStreamUtilsTest
{
	/**
	 * A path relative to the working directory, so these tests must run from the project root.
	 */
	private static final String TEMPLATE = "src/main/resources/transcoder/templates/transrate.xml";

	@Test
	public void loadTemplateFillsTheModelAsWritten() throws Exception
	{
		TranscoderStream stream = new TranscoderStream();
		assertTrue(TranscoderStreamUtils.loadTemplate(LicensedTranscoder.create(), stream, URLUtils.pathToFileURL(TEMPLATE)));

		List<TranscoderStreamDestination> destinations = stream.getDestinations();
		assertEquals(3, destinations.size());
		// Destinations keep the template's order: 180p, then 90p, then the pass-through source.
		TranscoderStreamDestination d180 = destinations.get(0), d90 = destinations.get(1), source = destinations.get(2);
		assertEquals("180p|${SourceStreamName}_180p|90p|source", d180.getName() + "|" + d180.getStreamName() + "|" + d90.getName() + "|" + source.getName());
		assertEquals(7, d180.getVideo().getCodec());
		assertEquals(10, d180.getAudio().getCodec());
		assertEquals("320x180 fit-height 300000 96000", d180.getVideo().getFrameSizeWidth() + "x" + d180.getVideo().getFrameSizeHeight() + " " + TranscoderStreamUtils.frameSizeFitModeToString(d180.getVideo().getFrameSizeFitMode()) + " " + d180.getVideo().getBitrate() + " " + d180.getAudio().getBitrate());
		assertEquals("160x90 letterbox 120000 64000", d90.getVideo().getFrameSizeWidth() + "x" + d90.getVideo().getFrameSizeHeight() + " " + TranscoderStreamUtils.frameSizeFitModeToString(d90.getVideo().getFrameSizeFitMode()) + " " + d90.getVideo().getBitrate() + " " + d90.getAudio().getBitrate());
		assertTrue(source.isVideoPassThru() && source.isAudioPassThru() && !d180.isVideoPassThru());
		// Worked counts: 180p and 90p are true encodes (2) and source passes through (1), for
		// video and for audio alike.
		assertEquals("2 1 2 1", stream.getCountOfTrueVideoEncodes() + " " + stream.getCountOfPassThroughVideoEncodes() + " " + stream.getCountOfTrueAudioEncodes() + " " + stream.getCountOfPassThroughAudioEncodes());
		assertEquals(1, stream.getNameGroups().getNameGroups().size());
		// One name group, "all", whose two members are the two encoded renditions.
		assertEquals("all 2", stream.getNameGroups().getNameGroups().get(0).getName() + " " + stream.getNameGroups().getNameGroups().get(0).getMemberCount());
	}

	@Test
	public void aTemplateOnlyTheConfigServerHasIsFoundAndLoaded() throws Exception
	{
		// the config server answers whether a template exists, then serves it
		String template = new String(Files.readAllBytes(Paths.get(TEMPLATE)), "UTF-8").replace("_90p<", "_remote<");
		// Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
		HttpServer configServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		configServer.createContext("/config", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			boolean exists = query.contains("transcoderTemplateName=remote.xml");
			// Existence queries get an Exists answer, true only for remote.xml; every other
			// request gets the template body.
			String body = query.contains("TranscoderTemplateExists.xml") ? "<Root><TranscoderTemplate><Exists>" + exists + "</Exists></TranscoderTemplate></Root>" : template;
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		configServer.start();
		String configURL = "http://127.0.0.1:" + configServer.getAddress().getPort() + "/config";
		// Set before the application is added, and cleared in finally so later tests don't reach
		// this server.
		System.setProperty("wms.configURL", configURL);
		try
		{
			assertEquals(false, TranscoderStreamUtils.doesTemplateExist(configURL + "?filename=conf/TranscoderTemplateExists.xml&transcoderTemplateName=missing.xml"));

			IApplicationInstance appInstance = Server.getInstance().getVHost("_defaultVHost_").addApplication("remote", new LiveStreamTranscoderApplicationContext("missing.xml,remote.xml", "src/main/resources/transcoder/templates")).getAppInstance("_definst_");
			Publisher publisher = Publisher.createInstance(appInstance);
			publisher.createStream();
			publisher.publish("remoteStream");
			LiveStreamTranscoder transcoder = LicensedTranscoder.create();
			transcoder.init("remoteStream", publisher.getStream(), "transcoder", appInstance, new LiveStreamTranscoderItem());
			// Index 1 is the 90p destination, and only the served template names it "_remote".
			assertEquals("remoteStream_remote", transcoder.getTranscodingStream().getDestinations().get(1).getStreamName().replace("${SourceStreamName}", "remoteStream"));
			transcoder.shutdown(publisher.getStream());
		}
		finally
		{
			System.clearProperty("wms.configURL");
			configServer.stop(0);
		}
	}
}

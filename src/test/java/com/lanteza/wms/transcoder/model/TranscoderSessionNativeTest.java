package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.ExampleServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;

/**
 * Loading the native engine from a folder of list files, and session logging through it.
 */
public class TranscoderSessionNativeTest
{
	@Test
	public void theEngineLoadsFromItsListsAndSessionsLogThroughIt() throws Exception
	{
		// a native folder of its own: transcoder.list names the built library, another list a missing one
		File folder = Files.createTempDirectory("native").toFile();
		Files.write(new File(folder, "transcoder.list").toPath(), ("# engine\n" + new File("target/native/libtranscoderstub.so").getAbsolutePath() + "\n").getBytes());
		Files.write(new File(folder, "extra.list").toPath(), "libmissing.so\n".getBytes());
		// Set before the class loads and cleared in finally.
		System.setProperty("wms.nativeLibPath", folder.getPath());

		PrintStream console = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try
		{
			Class.forName("com.lanteza.wms.transcoder.model.TranscoderSessionNative");
			// A missing library is logged with its full path, and loading goes on to the checks
			// below.
			assertTrue(log.toString().contains("File is missing: " + folder.getPath() + "/libmissing.so"));
			assertTrue(Server.getInstance().getTranscoderContextServer().getHardwareInfoJSON().contains("\"nativeLibPath\":\"" + folder.getPath() + "\""));

			IApplicationInstance appInstance = ExampleServer.startLiveApplication();
			Publisher publisher = Publisher.createInstance(appInstance);
			publisher.createStream();
			publisher.publish("nativeStream");
			LiveStreamTranscoder transcoder = LicensedTranscoder.create();
			transcoder.init("nativeStream", publisher.getStream(), "transcoder", appInstance, new LiveStreamTranscoderItem());
			transcoder.shutdown(publisher.getStream());
			assertTrue(log.toString().contains("createInstance[" + transcoder.getContextStr() + "]"));
		}
		finally
		{
			System.setOut(console);
			System.clearProperty("wms.nativeLibPath");
			// The captured log is printed after the console is restored, so its output still
			// shows.
			console.print(log);
		}
	}
}

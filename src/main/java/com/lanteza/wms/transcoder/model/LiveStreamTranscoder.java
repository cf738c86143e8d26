/*
 * Runs live transcoding for one source stream on the media server. init loads the first usable
 * transcoder template into a TranscoderStream, from a URL, a file in the template directory or the
 * configuration server, then reads tuning properties and initialises the TranscoderSession that
 * does the work. The session and stream are shared by every later call, so init must run before
 * packets, metadata, resets, close or shutdown arrive. Media and metadata reach the session only
 * while the license holder reports valid. Registered action listeners hear each lifecycle and
 * encoder-setup step through notify methods that copy the listener set and isolate each listener's
 * failure.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureManager;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureSessionInfo;
import com.lanteza.wms.transcoder.encoder.TranscoderEncoderStreamInfo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * Per-stream transcoder that holds the configuration, the session and template model, and the
 * listener set; the base class supplies the properties, stream name and application instance used
 * below.
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Does the decoding and encoding work; it receives every packet and lifecycle call after init.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Template-derived model of source and outputs; it is filled by template loading and read by
	 * the session and the decoder implementation lookups.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();

	/**
	 * Buffer counts default to the values here and can be replaced by same-named properties during
	 * init.
	 */
	private int videoDecodingBuffers = 2;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Read from the streamNameGroupDelayStartTimeout property in init and exposed through its
	 * getter; nothing else in this class uses it.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	/**
	 * Packet-sort settings are read from properties before template loading and logged in the
	 * start record at the end of init.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	private boolean sortDebug = false;
	/**
	 * Both are overwritten in init from the application context, and the directory is then
	 * expanded with context variables.
	 */
	private String templateName = null;
	private String templateDir = null;
	
	/**
	 * Guarded by its own monitor for add, remove and snapshot; as a HashSet it ignores duplicate
	 * registrations and has no defined notification order.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	
	/**
	 * Source frame-rate default and ceiling, each replaceable by a property during init.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80;
	
	/**
	 * Gate checked before every packet and metadata hand-off to the session.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();

	/**
	 * Source stream captured by init; getStream returns it.
	 */
	private IMediaStream stream = null;
	 
	private boolean addTranscoderInfoToOnMetadata=true;
	
	private boolean extractSEIDataFromDecodedStream=true;
	
	private int transcoderType = 1;
	
	/**
	 * Refuses construction unless the decoded server info contains both expected license entries;
	 * any failure surfaces as a LicensingException carrying one fixed message.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
			// both license entries must be present in the decoded server info
			String s = (String)MediaStreamBase.sinfo.get("s");
			// The text searched below comes from decoding the byte form of the k entry together
			// with the s entry; a missing or wrongly typed entry raises an exception that the
			// catch below turns into a LicensingException.
			String k = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("k")).toByteArray(), s);
			// Each search string is the letter s, the slp entry, an equals sign and a decoded
			// value; the two checks differ only in which value is appended.
			String searchStr = "s"+(String)MediaStreamBase.sinfo.get("slp")+"="+RTMPRequestAdapter.fN(ModuleConnect.getN(137));
			if (k.indexOf(searchStr) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
			searchStr = "s"+(String)MediaStreamBase.sinfo.get("slp")+"="+RTMPRequestAdapter.fN(ModuleConnect.getN(143));
			if (k.indexOf(searchStr) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			// The LicensingExceptions thrown above are caught here too and replaced by a new one
			// with the same message, so callers cannot tell which check failed.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Same check, logging a warning when the transcoder is unavailable.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
		
	/**
	 * Only 64-bit Windows and Linux are accepted. macOS is detected but always reports
	 * unavailable. The com.lanteza.wms.native.base property, when set, overrides the OS detection.
	 */
	public static boolean isTranscoderAvailable(boolean bWarn)
	{
		// Example: with no override, a Linux JVM reporting data model 64 gives platform linux and
		// arch 64, so the result is true; the same JVM reporting 32 gives false.
		boolean bIsAvailable = false;
		// This property may be absent on some JVMs; a null arch makes the result false.
		String arch = System.getProperty("sun.arch.data.model");
		String platform = System.getProperty("com.lanteza.wms.native.base");
		
		// Only an unset override triggers OS detection; an override such as osx skips detection
		// and then fails the platform test.
		if (platform == null)
		{
			if(SystemUtils.IS_OS_WINDOWS)
				platform = "win";
			else if(SystemUtils.IS_OS_LINUX)
				platform = "linux";
			else if(SystemUtils.IS_OS_MAC_OSX)
				platform = "osx";
		}

		// An unknown OS leaves platform null, which also yields false.
		if (arch != null && platform != null && (platform.equals("win") || platform.equals("linux")) && arch.equals("64"))
			bIsAvailable = true;
		
		if (bWarn && bIsAvailable==false)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.isTranscoderAvailable: Transcoder is not available for your platform: "+"platform:"+platform+" "+"architecture:"+arch);
		}

		return bIsAvailable;
	}
	
	/**
	 * Order matters: listeners hear init start first, the base class is initialised, template
	 * loading is bracketed by before and after notifications, properties are read, session and
	 * stream are initialised, and the encoder is started last.
	 */
	public void init(String streamName, IMediaStream stream, String id, IApplicationInstance appInstance, LiveStreamTranscoderItem item)
	{
		notifyInitStart(streamName, id, appInstance, item);
		
		super.init(streamName, stream, id, appInstance, item);
	    
		this.stream = stream;
		TranscoderCaptureSessionInfo captureSessionInfo = null;
		// A non-null encoder stream info marks a source fed from a capture device; the capture
		// session and encoder info are copied to the transcoding stream only when that device's
		// session exists and is running.
		TranscoderEncoderStreamInfo streamInfo = stream.getTranscoderEncoderStreamInfo();
		
		// Get the source stream for encoding
		if (streamInfo != null)
		{
			TranscoderCaptureManager transcoderCaptureManager = TranscoderCaptureManager.getInstance();
			captureSessionInfo = transcoderCaptureManager.getDeviceSessionInfo(streamInfo.getCaptureDeviceId());
			
			if (captureSessionInfo != null && streamInfo != null && captureSessionInfo.isRunning())
			{
				transcodingStream.setCaptureSessionInfo(captureSessionInfo);
				// isEncoder reads the encoder stream info held by the transcoding stream, and this
				// is the only place in this class that sets it, so a missing or stopped capture
				// session keeps the transcoder out of encoder mode.
				transcodingStream.setEncoderStreamInfo(streamInfo);
			}
		}

		// These values replace anything set earlier through setTemplateName or setTemplateDir.
		LiveStreamTranscoderApplicationContext appContext = appInstance.getTranscoderApplicationContext();
		
		templateName = appContext.getTemplateName();
		templateDir = appContext.getTemplateDir();

		IVHost vhost = appInstance.getVHost();
		
		// Supplies the VHost, VHostConfigHome, Application and ApplicationInstance values that the
		// template directory string may reference.
		Map<String, String> variables = new HashMap<String, String>();
		variables.put("com.lanteza.wms.context.VHost", vhost.getName());
		variables.put("com.lanteza.wms.context.VHostConfigHome", vhost.getHomePath());
		variables.put("com.lanteza.wms.context.Application", appInstance.getApplication().getName());
		variables.put("com.lanteza.wms.context.ApplicationInstance", appInstance.getName());
		
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, variables);

		// Each read falls back to the current field value, so an absent sortBufferSize property
		// keeps 750 and an absent sortFlushInterval keeps 75.
		sortPackets			= properties.getPropertyBoolean("sortPackets", sortPackets);
		sortBufferSize		= properties.getPropertyInt("sortBufferSize", sortBufferSize);
		sortFlushInterval 	= properties.getPropertyInt("sortFlushInterval", sortFlushInterval);
		sortDebug    		= properties.getPropertyBoolean("sortDebug", sortDebug);

		notifyInitBeforeLoadTemplate();
		
		// The template name may list several templates separated by commas; they are tried in
		// order and the first that loads stops the loop.
		String templates[] = templateName.split(",");

		for(int t=0; t<templates.length; t++)
		{
			// The local shadows the field, so the field keeps the full comma-separated list; blank
			// entries, such as after a trailing comma, are skipped.
			String templateName = templates[t].trim();
			
			if (templateName.length() > 0)
			{
				// Example: an entry of ${SourceStreamName}.xml for stream myStream becomes
				// myStream.xml.
				templateName = templateName.replace("${SourceStreamName}", streamName);
				
				String filePath = null;
				
				if (filePath == null)
				{
					// An entry containing :// is treated as a URL and passed on unchanged.
					if (templateName.indexOf("://") >= 0)
					{
						filePath = templateName;
					}
					else
					{
						// A plain name is resolved inside the expanded template directory and
						// used, as a file URL, only if that file exists.
						String fullFilePath = templateDir + "/" + templateName;
						File fileObj = new File(fullFilePath);

						if (fileObj.exists())
							filePath = URLUtils.pathToFileURL(fullFilePath);
					}
				}
				
				// With no URL and no local file, the configuration server is consulted when
				// Bootstrap reports a configuration URL.
				if (filePath == null)
				{
					String configURL = Bootstrap.getConfigURL();

					if (configURL != null)
					{
						String applicationName = appInstance.getApplication().getName();
						// Asks for TranscoderTemplateExists.xml with the vhost, application and
						// template name URL-encoded, so names with spaces or ampersands stay
						// intact.
						String queryStr = "context=vhost&vhostName=" + URLUtils.encodeValue(vhost.getName()) + "&filename=" + URLUtils.encodeValue("conf/TranscoderTemplateExists.xml") + "&applicationName=" + URLUtils.encodeValue(applicationName) + "&transcoderTemplateName=" + URLUtils.encodeValue(templateName);
						String templateFileURL = URLUtils.appendParamsToUrl(configURL, queryStr);

						// ask the config server whether the template exists
						boolean bTemplateExistsOK = TranscoderStreamUtils.doesTemplateExist(templateFileURL);
						
						if (bTemplateExistsOK)
						{
							// Only after a positive existence check is the template itself
							// addressed, with the same parameters and TranscoderTemplate.xml as
							// the file name.
							queryStr = "context=vhost&vhostName=" + URLUtils.encodeValue(vhost.getName()) + "&filename=" + URLUtils.encodeValue("conf/TranscoderTemplate.xml") + "&applicationName=" + URLUtils.encodeValue(applicationName) + "&transcoderTemplateName=" + URLUtils.encodeValue(templateName);
							String templateURL = URLUtils.appendParamsToUrl(configURL, queryStr);

							filePath = templateURL;
						}
					}
				}

				// An entry that resolved to no source is skipped without logging and the next
				// entry is tried.
				if (filePath != null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.info("LiveStreamTranscoder.init["+appInstance.getContextStr()+"/"+streamName+"]: Load transcoder template: " + filePath);
					
					// Loading fills the transcoding stream; a false result moves on to the next
					// entry, and if every entry fails, isTemplateLoaded reports whether the stream
					// is still empty.
					boolean bIsOK = TranscoderStreamUtils.loadTemplate(this, transcodingStream, filePath);
					
					if (bIsOK)
						break;
				}
			}
		}
		
		notifyInitAfterLoadTemplate();

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		if (logger.isDebugEnabled())
			logger.debug("LiveStreamTranscoder.init["+appInstance.getContextStr()+"/"+streamName+"]: Template loaded: " + transcodingStream.toString());
			
		// Read after template loading, so a present property replaces whatever these fields hold
		// at this point, including values set during loading; an absent one keeps that value.
		videoDecodingBuffers		= properties.getPropertyInt("videoDecodingBuffers", videoDecodingBuffers);
		videoEncodingBuffers		= properties.getPropertyInt("videoEncodingBuffers", videoEncodingBuffers);
		audioDecodingBuffers		= properties.getPropertyInt("audioDecodingBuffers", audioDecodingBuffers);
		audioEncodingBuffers		= properties.getPropertyInt("audioEncodingBuffers", audioEncodingBuffers);
		streamNameGroupDelayStartTimeout = properties.getPropertyLong("streamNameGroupDelayStartTimeout", streamNameGroupDelayStartTimeout);
		
		sourceStreamFrameRate		= properties.getPropertyDouble("sourceStreamFrameRate", sourceStreamFrameRate);
		sourceStreamMaxFrameRate	= properties.getPropertyDouble("sourceStreamMaxFrameRate", sourceStreamMaxFrameRate);

		addTranscoderInfoToOnMetadata	= properties.getPropertyBoolean("addTranscoderInfoToOnMetadata", addTranscoderInfoToOnMetadata);
		extractSEIDataFromDecodedStream	= properties.getPropertyBoolean("extractSEIDataFromDecodedStream", extractSEIDataFromDecodedStream);
		
		// Session and stream are both initialised against the same transcoding stream, the session
		// first.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		
		notifyInitStop();
		
		// The server's transcoder context is told about this session only after listeners have
		// heard that init is complete.
		Server.getInstance().getTranscoderContextServer().notifyTranscoderSessionInit(this);
		
		// Builds a JSON-style start record; with defaults and no capture source it reads
		// {"encoder":false, "sortBufferEnable":true, "sortBufferSize":750,
		// "sortBufferFlushInterval":75}.
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("{");
		sbuf.append("\"encoder\":" + isEncoder() + ", ");
		sbuf.append("\"sortBufferEnable\":" + isSortPackets() + ", ");
		sbuf.append("\"sortBufferSize\":" + getSortBufferSize() + ", ");
		sbuf.append("\"sortBufferFlushInterval\":" + getSortFlushInterval());
		sbuf.append("}");
		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sbuf.toString(), null, "transcoder", "transcoder-start", 200, getStreamName());
		
		// Only capture-fed transcoders start encoding here.
		if (isEncoder())
			transcodingSession.startEncoder();
	}
	
	/**
	 * True once template loading has put anything into the transcoding stream.
	 */
	public boolean isTemplateLoaded()
	{
		return transcodingStream.isEmpty() == false;
	}

	/**
	 * Formatted as vhost name, a colon, the application instance context string, a slash and the
	 * stream name.
	 */
	public String getContextStr()
	{
		String contextStr = getAppInstance().getVHost().getName() +":"+getAppInstance().getContextStr() + "/" + getStreamName();
		return contextStr;
	}

	/**
	 * Looks up a per-codec property built from the codec name; for a codec named AAC it reads
	 * decoderAudioAACImplementation, defaulting to the template's source audio implementation.
	 */
	public int getDecoderAudioImplementation(int audioCodec)
	{
		int defaultImp = this.transcodingStream.getSource().getAudio().getImplementation();
		String codecName = FLVUtils.audioCodecToString(audioCodec);
		String propName = "decoderAudio" + codecName + "Implementation";
		return properties.getPropertyInt(propName, defaultImp);
	}

	/**
	 * Same lookup for video, using decoderVideo plus the codec name plus Implementation, with the
	 * template's source video implementation as default.
	 */
	public int getDecoderVideoImplementation(int videoCodec)
	{
		int defaultImp = this.transcodingStream.getSource().getVideo().getImplementation();
		String codecName = FLVUtils.videoCodecToString(videoCodec);
		String propName = "decoderVideo" + codecName + "Implementation";
		return properties.getPropertyInt(propName, defaultImp);
	}

	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}

	/**
	 * While the license holder is invalid, packets are dropped here without reaching the session.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, packet);
	}

	/**
	 * Metadata is gated by the same license check as media packets.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean isResetStream)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, packet, timecode, isResetStream);
	}

	/**
	 * Listeners hear the reset before the session resets its state.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}

	/**
	 * The transcoding stream is closed before the session; no listener notification is sent.
	 */
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}

	/**
	 * Shutdown is bracketed by start and stop notifications, with the stream shut down before the
	 * session.
	 */
	public void shutdown(IMediaStream stream)
	{	
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}

	
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	/**
	 * A value set before init stays in effect only if no videoDecodingBuffers property is present.
	 */
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	/**
	 * A value set before init is replaced whenever a sortPackets property is present.
	 */
	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * init overwrites this from the application context, so a value set beforehand does not
	 * survive init.
	 */
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	/**
	 * init overwrites this and then expands it with context variables.
	 */
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * Adding a listener already in the set has no effect.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	/**
	 * Returns true only when the listener was registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(actionNotify);
		}
	}

	/**
	 * Copies the set under its lock so callbacks run outside it, letting listeners add or remove
	 * themselves mid-notification; returns null when nobody is registered so callers skip the
	 * loop.
	 */
	private List<ILiveStreamTranscoderActionNotify> getActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				listeners = new ArrayList<ILiveStreamTranscoderActionNotify>();
				listeners.addAll(actionListeners);
			}
		}
		return listeners;
	}
		
	/**
	 * An exception from one listener is logged and the remaining listeners are still called.
	 */
	public void notifyInitStart(String streamName, String id, IApplicationInstance appInstance, LiveStreamTranscoderItem item)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onInitStart(this, streamName, id, appInstance, item);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}

	/**
	 * Sent after session and stream init, before the transcoder context server is notified.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}
	
	/**
	 * Sent before the transcoding stream and session are shut down; notifyShutdownStop follows
	 * after both.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}

	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}

	/**
	 * Called by resetStream before the session reset.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}

	/**
	 * Sent after packet-sort properties are read and before any template is resolved, so listeners
	 * can still change the template name or directory through their setters.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}

	/**
	 * Sent once the template loop ends, whether or not a template loaded.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}

	/**
	 * The estimate is passed to listeners unchanged; this class does not store it.
	 */
	public void notifyCalculateSourceVideoBitrate(long bitrateEstimate)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onCalculateSourceVideoBitrate(this, bitrateEstimate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}

	public void notifyCalculateSourceAudioBitrate(long bitrateEstimate)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onCalculateSourceAudioBitrate(this, bitrateEstimate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}

	/**
	 * The notifications for destination creation and for encode creation, init, setup and codec
	 * info pass the session's objects straight to listeners, which see them at each setup stage.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination destination)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onSessionDestinationCreate(this, destination);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}
	
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode encode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onSessionVideoEncodeCreate(this, encode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode encode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onSessionAudioEncodeCreate(this, encode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode encode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onSessionDataEncodeCreate(this, encode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}
	
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode encode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onSessionVideoEncodeInit(this, encode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode encode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onSessionAudioEncodeInit(this, encode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}
	
	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode encode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onSessionDataEncodeInit(this, encode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}
	
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode encode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onSessionVideoEncodeSetup(this, encode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode encode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onSessionAudioEncodeSetup(this, encode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}

	/**
	 * Passes both the encode object and its codec info so listeners can match one to the other.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode encode, MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onSessionVideoEncodeCodecInfo(this, encode, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode encode, MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onSessionAudioEncodeCodecInfo(this, encode, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
				}
			}
		}
	}

	/**
	 * Decoder codec info carries no encode object, since it describes the source.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfo)
	{
	    List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
	    if (listeners != null)
	    {
	        for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
	        {
	            try
	            {
	                actionNotify.onSessionVideoDecodeCodecInfo(this, codecInfo);
	            }
	            catch(Exception e)
	            {
	                WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
	            }
	        }
	    }
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfo)
	{
	    List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
	    if (listeners != null)
	    {
	        for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
	        {
	            try
	            {
	                actionNotify.onSessionAudioDecodeCodecInfo(this, codecInfo);
	            }
	            catch(Exception e)
	            {
	                WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyInitStart ", e);
	            }
	        }
	    }
	}

	/**
	 * Stream name group registration and unregistration are relayed with the group object
	 * unchanged.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyRegisterStreamNameGroup ", e);
				}
			}
		}
	}

	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify:listeners)
			{
				try
				{
					actionNotify.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("LiveStreamTranscoder.notifyUnregisterStreamNameGroup ", e);
				}
			}
		}
	}

	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	/**
	 * Delegates to the session with the caller's system time.
	 */
	public boolean isTranscoderActive(long systime)
	{
		return transcodingSession.isSessionActive(systime);
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}

	public int getTranscoderType()
	{
		return transcoderType;
	}

	public void setTranscoderType(int transcoderType)
	{
		this.transcoderType = transcoderType;
	}

	public boolean isExtractSEIDataFromDecodedStream()
	{
		return extractSEIDataFromDecodedStream;
	}

	public void setExtractSEIDataFromDecodedStream(boolean extractSEIDataFromDecodedStream)
	{
		this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
	}

	/**
	 * Publisher names and publishers come from the session.
	 */
	public List<String> getPublisherNames()
	{
		return transcodingSession.getPublisherNames();
	}

	public List<Publisher> getPublishers()
	{
		return transcodingSession.getPublishers();
	}

	public boolean isSortDebug()
	{
		return sortDebug;
	}

	public void setSortDebug(boolean sortDebug)
	{
		this.sortDebug = sortDebug;
	}

	public TranscoderEncoderStreamInfo getEncoderStreamInfo()
	{
		return transcodingStream.getEncoderStreamInfo();
	}
	
	/**
	 * True only when the transcoding stream holds encoder stream info, which init sets for a
	 * running capture session.
	 */
	public boolean isEncoder()
	{
		return transcodingStream.getEncoderStreamInfo() != null;
	}
}

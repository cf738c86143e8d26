/*
 * Serves a still image from a live transcoded stream over HTTP. The query names the application,
 * the stream and optionally a format and size, and these are resolved to the stream's transcoder
 * source video. A frame grab is started with a GrabResult callback, and the request thread polls
 * that object until encoded bytes appear or requestTime runs out. The image is then written with a
 * matching Content-Type, or a 404 is sent. GrabResult is shared between the polling thread and
 * whichever thread delivers the frame, so both sides lock on it.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Upper bound in milliseconds on how long a request waits for a frame; with requestInterval at
	 * 50 the loop checks roughly 30 times before giving up.
	 */
	int requestTime = 1500;
	int requestInterval = 50;
	
	/**
	 * Receives the grabbed frame and holds its encoded bytes; the request sets formatStr and
	 * contextStr before starting the grab, and contextStr only labels log lines.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		byte outBytes[] = null;
		String formatStr = "jpeg";
		String contextStr = "unknown";
		@Override
		public void onGrabFrame(TranscoderNativeVideoFrame nativeVideoFrame)
		{
			BufferedImage img = TranscoderStreamUtils.nativeImageToBufferedImage(nativeVideoFrame);
			if (img != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info("HTTPTranscoderThumbnail#GrabResult.onGrabFrame["+contextStr+"]: Image result: format:"+formatStr+" size:"+img.getWidth()+"x"+img.getHeight()+" timecode:"+nativeVideoFrame.getTimecode());
				try
				{
					// ImageIO is given "jpg" when formatStr is "jpeg"; if ImageIO.write finds no
					// writer it returns false, outBytes stays null and the request ends in a 404.
					ByteArrayOutputStream outImage = new ByteArrayOutputStream();
					// only keep the result if a writer for the requested format exists
					if (ImageIO.write(img, formatStr.equals("jpeg")?"jpg":formatStr, outImage))
					{
						// Locks the same monitor as getBytes so the polling thread sees the
						// finished array rather than a stale null.
						synchronized(this)
						{
							outBytes = outImage.toByteArray();
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error("HTTPTranscoderThumbnail#GrabResult.onGrabFrame["+contextStr+"] ", e);
				}
			}
		}
		
		/**
		 * Returns null until onGrabFrame has stored an encoded image.
		 */
		public synchronized byte[] getBytes()
		{
			return outBytes;
		}
	};
	
	
	@Override
	public void setProperties(WMSProperties properties) 
	{
		super.setProperties(properties);
		// The current field value is the default, so a missing property keeps 1500 or 50.
		requestTime = properties.getPropertyInt("requestTime", requestTime);
		requestInterval = properties.getPropertyInt("requestInterval", requestInterval);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) 
	{
		// If authentication fails, this method writes nothing more.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		// Stays null on every failed lookup below, which makes the final step send a 404.
		byte imgBytes[] = null;
		String formatStr = "jpeg";
		String query = req.getQueryString();
		if (query == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn("HTTPTranscoderThumbnail.onHTTPRequest: Query string missing");
		}
		else
		{
			Map<String, String> queryMap = HTTPUtils.splitQueryStr(query);
			String streamName = queryMap.get("streamname");
			if (streamName == null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn("HTTPTranscoderThumbnail.onHTTPRequest: Streamname not specified");
			}
			else
			{
				String applicationName = queryMap.get("application");
				if (applicationName == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn("HTTPTranscoderThumbnail.onHTTPRequest: Application name not specified");
				}
				else
				{
					String formatQuery = queryMap.get("format");
					// Normalises case and whitespace, and folds "jpg" into "jpeg" so the response
					// type becomes image/jpeg.
					formatStr = formatQuery != null?formatQuery.trim().toLowerCase():"jpeg";
					if (formatStr.equals("jpg"))
						formatStr = "jpeg";
					String sizeQuery = queryMap.get("size");
					int width = 0;
					int height = 0;
					if (sizeQuery != null)
					{
						// "320x240" gives width 320 and height 240. Without an "x", idx is -1 and
						// substring throws, leaving both at 0. With "320x" the width parses but
						// the height fails and stays 0.
						int idx = sizeQuery.indexOf("x");
						try
						{
							width = Integer.parseInt(sizeQuery.substring(0, idx));
							height = Integer.parseInt(sizeQuery.substring(idx+1));
						}
						catch (Exception e)
						{
						}
					}
					String appName = applicationName;
					String appInstanceName = "_definst_";
					// "live/inst1" splits into application "live" and instance "inst1"; with no
					// slash, or a slash at index 0, the whole value is the application and
					// "_definst_" is used.
					int appInstanceIndex = applicationName.indexOf("/");
					if (appInstanceIndex > 0)
					{
						appInstanceName = applicationName.substring(appInstanceIndex+1);
						appName = applicationName.substring(0, appInstanceIndex);
					}
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn("HTTPTranscoderThumbnail.onHTTPRequest: Application could not be loaded: "+appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn("HTTPTranscoderThumbnail.onHTTPRequest: Application instance could not be loaded: "+appName+"/"+appInstanceName);
						}
						else
						{
							IMediaStream stream = appInstance.getStreams().getStream(streamName);
							if (stream == null)
							{
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn("HTTPTranscoderThumbnail.onHTTPRequest["+appName+"/"+appInstanceName+"]: Stream not found: "+streamName);
							}
							else
							{
								// Only the transcoder registered under the name "transcoder" is
								// used.
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder) stream.getLiveStreamTranscoder("transcoder");
								if (liveStreamTranscoder == null)
								{
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn("HTTPTranscoderThumbnail.onHTTPRequest["+appName+"/"+appInstanceName+"/"+streamName+"]: Live stream encoder not found");
								}
								else
								{
									TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
									if (transcoderStream == null)
									{
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn("HTTPTranscoderThumbnail.onHTTPRequest["+appName+"/"+appInstanceName+"/"+streamName+"]: Live stream encoder stream not found");
									}
									else
									{
										TranscoderStreamSourceVideo sourceVideo = transcoderStream.getSource().getVideo();
										if (sourceVideo != null)
										{
											GrabResult result = new GrabResult();
											result.formatStr = formatStr;
											result.contextStr = appName+"/"+appInstanceName+"/"+streamName;
											
											// A scaled grab happens only when both dimensions are
											// positive; otherwise the frame comes at the source
											// size, so "320x" grabs full size.
											if (width > 0 && height > 0)
												sourceVideo.grabFrame(result, width, height);
											else
												sourceVideo.grabFrame(result);
											
											// poll for the grabbed image until requestTime has elapsed
											long beginTime = System.currentTimeMillis();
											// Because of the sleep, the loop can run up to one
											// interval past requestTime; if no bytes arrive,
											// imgBytes stays null.
											while(System.currentTimeMillis()-beginTime <= requestTime)
											{
												imgBytes = result.getBytes();
												if (imgBytes != null)
													break;
												try{Thread.sleep(requestInterval);}catch(Exception e){}
											}
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn("HTTPTranscoderThumbnail.onHTTPRequest["+appName+"/"+appInstanceName+"/"+streamName+"]: Live stream encoder source video not found");
										}
									}
								}
							}
						}
					}
				}
			}
				
		}
		

		try
		{
			if (imgBytes != null)
			{
				// The header uses the normalised format, so "PNG" in the query yields image/png.
				resp.setHeader("Content-Type", "image/"+formatStr);
				resp.getOutputStream().write(imgBytes);
			}
			else
			{
				// Every failure path, from a missing query to a timed-out grab, ends here with no
				// body.
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error("HTTPTranscoderThumbnail ", e);
		}
	}
}

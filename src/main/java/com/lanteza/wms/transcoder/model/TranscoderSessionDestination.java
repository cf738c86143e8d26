/*
 * Runs one output of a transcoder session: it publishes a destination stream through a Publisher
 * and builds the onMetaData data message for that output. init resolves the source and destination
 * names and publishes. reset, close and shutdown re-arm the codec-config flags and act on the
 * publisher at different depths. Codec-info updates and source metadata updates all go through
 * updateWaitingOnMetadata, which rebuilds the metadata list under the lock and parks it as
 * waiting. sendOnMetadataUpdate later serializes the waiting list and, outside the lock, hands it
 * as a packet to the session's data encoder worker. Mutable state is guarded by one shared lock
 * object, while the name strings sit in AtomicReferences.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.encoder.TranscoderEncoderStreamInfo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class TranscoderSessionDestination
{
	private TranscoderSession transcoderSession = null;
	private TranscoderStreamDestination destination = null;
	/**
	 * Destination name; sendOnMetadataUpdate uses it as the key to look up the data encoder
	 * worker, and setName can change it.
	 */
	private AtomicReference<String> name = new AtomicReference<String>(null);

	/**
	 * Holds the destination name with its extension stripped; init later replaces it with a
	 * version whose variables are expanded against the source stream name.
	 */
	private AtomicReference<String> dstStreamName = new AtomicReference<String>(null);
	/**
	 * Extension split off the configured destination stream name, with "mp4" passed as the
	 * default; only the constructor sets it.
	 */
	private AtomicReference<String> dstStreamExt = new AtomicReference<String>(null);
	private AtomicReference<String> srcStreamName = new AtomicReference<String>(null);
	private Publisher publisher = null;
	/**
	 * Guards publisher, destination, codec infos, metadata buffers and flags; getLock exposes it
	 * so callers can hold the same monitor.
	 */
	private Object lock = new Object();

	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	/**
	 * Raw bytes of the latest source metadata packet; every rebuild starts from these, including
	 * rebuilds caused by codec updates.
	 */
	private byte[] sourceOnMetadata = null;
	private byte[] lastSentOnMetadata = null;
	/**
	 * Metadata list waiting to be sent, or null when nothing is pending; sendOnMetadataUpdate
	 * consumes it and clears it.
	 */
	private AMFDataList waitingOnMetadata = null;
	private long waitingOnMetadataTimecode = -1;
	private boolean isOnMetadataEvent = false;

	/**
	 * Both start true and are set true again by reset and close, so the codec config is sent to
	 * the publisher again after either call.
	 */
	private boolean sendPublisherCodecConfigVideo = true, sendPublisherCodecConfigAudio = true;
	
	/**
	 * One-shot flags; the getAndClear methods return true once and then false until set again.
	 */
	private boolean logEncoderStartAudio=true,logEncoderStartVideo=true;

	/**
	 * Only the name, stream name and extension are set here; no publisher exists until init runs.
	 */
	public TranscoderSessionDestination(TranscoderSession transcoderSession, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.transcoderSession = transcoderSession;

		this.name.set(destination.getName());
		// Element 0 is the stream name without extension and element 1 is the extension.
		String[] strArray = ModuleUtils.decodeStreamExtension(destination.getStreamName(), "mp4");
		dstStreamName.set(strArray[0]);
		dstStreamExt.set(strArray[1]);
	}

	public Object getLock()
	{
		return lock;
	}

	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}

	/**
	 * Works in three phases: resolving names under the lock, creating and publishing a new
	 * publisher without the lock, then swapping it in under the lock. Other lock users are
	 * therefore not blocked while publishing runs.
	 */
	public void init(IMediaStream stream)
	{
		synchronized(lock)
		{
			String srcStreamName = stream.getName();

			// For an encoder session, the encoder stream info supplies the source name when
			// present; otherwise the incoming stream's name is used.
			if (transcoderSession.isEncoder())
			{
				TranscoderEncoderStreamInfo encoderStreamInfo = this.transcoderSession.getLiveStreamTranscoder().getEncoderStreamInfo();
				if (encoderStreamInfo != null)
					srcStreamName = encoderStreamInfo.getStreamName();
			}

			this.srcStreamName.set(srcStreamName);

			// Supplies SourceStreamName for variable expansion in the destination name.
			Map<String, String> copyMap = new HashMap<String, String>();
			copyMap.put("SourceStreamName", this.srcStreamName.get());

			// Decodes the configured name from the destination again rather than from the current
			// field, so a repeated init expands the template again. dstStreamExt is left at its
			// constructor value.
			this.dstStreamName.set(SystemUtils.expandEnvironmentVariables(ModuleUtils.decodeStreamExtension(destination.getStreamName(), "mp4")[0], copyMap));
		}

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug("TranscoderSessionDestination.init[" + appInstance.getContextStr() + "/" + stream.getName() + "]: Publish stream: " + this.dstStreamName.get());
		Publisher publisher = null;
		try
		{
			// File extension and stream type are set before createStream, and the stream is marked
			// as a transcode result before it is published.
			publisher = Publisher.createInstance(appInstance);
			publisher.setFileExtension(this.dstStreamExt.get());
			publisher.setStreamType(appInstance.getStreamType());
			publisher.createStream();
			IMediaStream mediaStream = publisher.getStream();
			mediaStream.setTranscodeResult(true);

			// add tss value
			byte k[] = ((BigInteger) MediaStreamBase.sinfo.get("k")).toByteArray();
			// Joins extension, stream name, hex of k and a fixed suffix with colons; these bytes
			// are hashed into the tss value.
			byte[] tmp = (this.dstStreamExt.get() + ":" + this.dstStreamName.get() + ":" + BufferUtils.encodeHexString(k) + ":342fe473962145").getBytes();

			// Each step computes z * 16777619 (1 + 2 + 16 + 128 + 256 + 16777216 from the shifts)
			// and XORs in the byte, with int overflow wrapping. Bytes are signed, so a byte of
			// 0x80 or above sign-extends and flips the upper bits too.
			int z = Integer.MAX_VALUE;
			for (int x = 0; x < tmp.length; x++)
				z = (z + ((z << 1) + (z << 4) + (z << 7) + (z << 8) + (z << 24))) ^ (tmp[x]);
			// Clearing the sign bit keeps tss in 0 to Integer.MAX_VALUE; the cast below requires
			// the stream to be a MediaStream.
			int tss = z & Integer.MAX_VALUE;
			((MediaStream) mediaStream).setTss(tss);

			// Publishes under the expanded name; a failure here or earlier lands in the catch
			// below.
			publisher.publish(this.dstStreamName.get());
			appInstance.getStreams().addLicense(mediaStream, 2);
		}
		catch (Exception e)
		{
			// After logging, the half-built publisher is discarded, so an earlier working
			// publisher stays in place.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderSessionDestination.init[" + appInstance.getContextStr() + "/" + stream.getName() + "]: [" + this.dstStreamName.get() + "] ", e);
			// A publisher whose stream could not be published is closed and not kept.
			if (publisher != null)
				publisher.close();
			publisher = null;
		}

		synchronized(lock)
		{
			// An old publisher is unpublished and closed only when a new one succeeded; an error
			// while closing it is logged and the new one is still installed.
			if (publisher != null && this.publisher != null)
			{
				try
				{
					this.publisher.unpublish();
					this.publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderSessionDestination.init[close]: [" + this.dstStreamName.get() + "] ", e);
				}
			}

			if (publisher != null)
				this.publisher = publisher;
		}
	}

	/**
	 * Unlike close and shutdown, this keeps the stream published and only resets its timecodes
	 * when the stream supports timecode control.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if(stream != null && stream instanceof IMediaStreamTimecodeControl)
					{
						((IMediaStreamTimecodeControl)stream).resetTimecodes();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderSessionDestination.reset: [" + this.dstStreamName.get() + "] ", e);
				}
			}
		}
	}

	/**
	 * The stream is closed and then marked open again, while the publisher reference is kept,
	 * unlike shutdown.
	 */
	public void close()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null)
					{
						stream.close();
						stream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderSessionDestination.close: [" + this.dstStreamName.get() + "] ", e);
				}
			}
		}
	}

	/**
	 * The publisher is cleared even when unpublish or close throws, so getPublisher returns null
	 * until init runs again.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderSessionDestination.shutdown: [" + this.dstStreamName.get() + "] ", e);
				}
			}

			publisher = null;
		}
	}

	public String getName()
	{
		return name.get();
	}
	
	/**
	 * Changes only the worker lookup key used by sendOnMetadataUpdate, not any stream name.
	 */
	public void setName(String name)
	{
		this.name.set(name);
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}
	
	/**
	 * Later metadata rebuilds read passthrough flags, bitrates and codec settings from the new
	 * destination; stream names change only on the next init.
	 */
	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		return srcStreamName.get();
	}

	public String getDstStreamExt()
	{
		return dstStreamExt.get();
	}

	public String getDstStreamName()
	{
		return dstStreamName.get();
	}

	/**
	 * Rebuilds without flush, so new metadata is queued only if its serialized bytes differ from
	 * the last ones sent.
	 */
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
		}
		updateWaitingOnMetadata(timecode, false);
	}
	
	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}
		updateWaitingOnMetadata(timecode, false);
	}

	/**
	 * isDataFrame false marks an event and forces a flush, so even metadata identical to the last
	 * sent is queued again.
	 */
	public void updateOnMetadata(AMFPacket packet, long timecode, boolean isDataFrame)
	{
		boolean flush = false;

		synchronized(lock)
		{
			this.sourceOnMetadata = packet.getData();
			this.isOnMetadataEvent = !isDataFrame;
			flush = !isDataFrame;
		}
		updateWaitingOnMetadata(timecode, flush);
	}

	/**
	 * Parses the source metadata if possible, or else starts a fresh onMetaData list. It
	 * normalizes trackinfo to a strict array and replaces the video and audio fields of
	 * non-passthrough tracks with encoder values. It may then add a transcoder object, serializes
	 * the result and parks it as waiting when flush is set or the bytes changed.
	 */
	public void updateWaitingOnMetadata(long timecode, boolean flush)
	{
		AMFDataList onMetaData = null;
		IAMFDataObj onMetaDataObj = null;
		AMFDataArray amfDataArray = null;

		synchronized(lock)
		{
			if (this.sourceOnMetadata != null)
			{
				try
				{
					byte[] sourceOnMetadata = this.sourceOnMetadata;
					if (sourceOnMetadata.length > 0)
					{
						int offset = 0;
						// A leading zero byte is skipped; for example, ten bytes starting with
						// 0x00 are parsed as nine bytes from offset 1.
						if (sourceOnMetadata[0] == 0x00)
							offset++;

						AMFDataList amfDataList = new AMFDataList(sourceOnMetadata, offset, sourceOnMetadata.length - offset);
						// At least a name and a value are needed before the list is treated as
						// metadata.
						if (amfDataList.size() > 1)
						{
							if (amfDataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
							{
								String onMetaDataStr = amfDataList.getString(0);

								int onMetaDataOffset = 0;
								// The form "@setDataFrame", "onMetaData", {obj} moves the name
								// check to index 1. The prefix is dropped below, so the object is
								// read from index 1 in both forms.
								if (onMetaDataStr.equals("@setDataFrame"))
									onMetaDataOffset++;

								if (amfDataList.size() > onMetaDataOffset + 1)
								{
									if (amfDataList.get(onMetaDataOffset).getType() == AMFData.DATA_TYPE_STRING)
									{
										onMetaDataStr = amfDataList.getString(onMetaDataOffset);
										if (onMetaDataStr.equalsIgnoreCase("onMetaData"))
										{
											// The parsed list is reused and changed in place;
											// dropping @setDataFrame leaves onMetaData at index 0
											// and the object at index 1.
											onMetaData = amfDataList;
											if (onMetaDataOffset > 0)
												onMetaData.remove(0);

											// If the value is not an object, the cast throws and
											// the handler below logs it.
											if (onMetaData.size() > 1)
												onMetaDataObj = (IAMFDataObj)onMetaData.get(1);
										}
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error("TranscoderStreamDestination.updateWaitingOnMetadata[amfDataList:" + name + "] ", e);
				}
			}

			// create new onmetadata array
			if (onMetaDataObj == null)
				onMetaDataObj = new AMFDataMixedArray();
			
			if (onMetaData == null)
			{
				onMetaData = new AMFDataList();
				onMetaData.add(new AMFDataItem("onMetaData"));
				onMetaData.add((AMFData)onMetaDataObj);
			}

			try
			{
				//find existing trackinfo array if available
				if (onMetaDataObj != null)
				{
					// A mixed-array trackinfo is copied by index into a strict array that replaces
					// it; an existing strict array is edited in place.
					AMFData trackInfoItem = onMetaDataObj.get("trackinfo");
					if (trackInfoItem instanceof AMFDataMixedArray)
					{
						amfDataArray = new AMFDataArray();
						onMetaDataObj.put("trackinfo", amfDataArray);
						AMFDataMixedArray amfDataMixedArray = (AMFDataMixedArray)trackInfoItem;
						int amfDataMixedArrayLength = amfDataMixedArray.size();
						for (int i = 0; i < amfDataMixedArrayLength; i++)
							amfDataArray.add(amfDataMixedArray.get(i));
					}
					else if (trackInfoItem instanceof AMFDataArray)
						amfDataArray = (AMFDataArray)trackInfoItem;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error("TranscoderStreamDestination.updateWaitingOnMetadata[trackinfo:" + name + "]", e);
			}

			// A missing trackinfo, or one of another type, is replaced by an empty array.
			if (amfDataArray == null)
			{
				// create new trackinfo if not available
				amfDataArray = new AMFDataArray();
				onMetaDataObj.put("trackinfo", amfDataArray);
			}

			// do video
			if (!destination.isVideoPassThru())
			{
				// Video is transcoded, so source video fields are removed and only encoder values
				// below remain; passthrough leaves them untouched.
				onMetaDataObj.remove("videocodecid");
				onMetaDataObj.remove("videodatarate");
				onMetaDataObj.remove("width");
				onMetaDataObj.remove("height");
				onMetaDataObj.remove("frameWidth");
				onMetaDataObj.remove("frameHeight");
				onMetaDataObj.remove("displayWidth");
				onMetaDataObj.remove("displayHeight");
				
				onMetaDataObj.remove("framerate");
				onMetaDataObj.remove("avcprofile");
				onMetaDataObj.remove("avclevel");
				
				if (amfDataArray != null)
				{
					// Scans from the end and removes only the last video entry, so a list with two
					// video entries keeps the first.
					for (int i = amfDataArray.size() - 1; i >= 0; i--)
					{
						AMFDataObj item = (AMFDataObj)amfDataArray.get(i);
						String type = item.getString("type");

						if (type != null && type.equalsIgnoreCase("video"))
						{
							amfDataArray.remove(i);
							break;
						}
					}
				}

				// Without encoder video info, the output gets neither video fields nor a video
				// track.
				if (codecInfoVideo != null)
				{
					// Width and height from the codec info come first; values of zero or below
					// count as unknown and let the config values take over.
					int vw = codecInfoVideo.getVideoWidth();
					int vh = codecInfoVideo.getVideoHeight();
					int videoFrameWidth = codecInfoVideo.getVideoWidth();
					int videoFrameHeight = codecInfoVideo.getVideoHeight();
					int videoDisplayWidth = codecInfoVideo.getDisplayWidth();
					int videoDisplayHeight = codecInfoVideo.getDisplayHeight();
					double videoFrameRate = 0;

					AMFDataObj videoTrack = new AMFDataObj();
					videoTrack.put("type", "video");
					byte[] videoCodecConfig = codecInfoVideo.getCodecConfig();
					if (videoCodecConfig != null)
					{
						// Only codec ids 7 and 12 add config-derived details; other codecs get a
						// track with just its type.
						switch(codecInfoVideo.getCodecId())
						{
							case 7: // H.264
								try
								{
									H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
									if (h264CodecConfigParts != null)
									{
										String profileLevelId = h264CodecConfigParts.getProfileLevelIdStr();
										String spropParameterSets = h264CodecConfigParts.getSpropParameterSetsStr();

										videoTrack.put("profileLevelId", profileLevelId);
										videoTrack.put("spropParameterSets", spropParameterSets);
									}

									H264CodecConfigInfo h264CodecConfig = H264Utils.decodeAVCC(videoCodecConfig);
									if (h264CodecConfig != null)
									{
										videoTrack.put("description", h264CodecConfig.toStringMetadata());

										AMFDataArray sampleDescriptionArray = new AMFDataArray();
										AMFDataObj sampleDescriptionObj = new AMFDataObj();
										sampleDescriptionObj.put("sampletype", "avc1");
										sampleDescriptionArray.add(sampleDescriptionObj);
										videoTrack.put("sampledescription", sampleDescriptionArray);

										int profile = h264CodecConfig.getProfile();
										if (profile > 0)
											onMetaDataObj.put("avcprofile", new AMFDataItem(profile));

										int level = h264CodecConfig.getLevel();
										if (level > 0)
											onMetaDataObj.put("avclevel", new AMFDataItem(level));

										// Config sizes are used only when both width and height
										// are zero or below; with 0x720 neither branch fills them,
										// and the size fields are later left out.
										if (vw <= 0 && vh <= 0)
										{
											vw = h264CodecConfig.displayWidth;
											vh = h264CodecConfig.displayHeight;
											videoFrameWidth=h264CodecConfig.width;
											videoFrameHeight=h264CodecConfig.height;
											videoDisplayWidth=h264CodecConfig.displayWidth;
											videoDisplayHeight=h264CodecConfig.displayHeight;
										}

										// Frame rate always comes from the decoded config, since
										// the codec info gives none here.
										videoFrameRate = h264CodecConfig.frameRate;
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error("TranscoderStreamDestination.updateWaitingOnMetadata[h264CodecConfig:" + name + "] ", e);
								}
								break;
							case 12: // H.265
								try
								{
									H265CodecConfigParts h265CodecConfigParts = H265Utils.breakApartHVCC(videoCodecConfig, 0, videoCodecConfig.length);
									if (h265CodecConfigParts != null)
									{
										videoTrack.put("spropVPS", h265CodecConfigParts.getSpropVPS());
										videoTrack.put("spropSPS", h265CodecConfigParts.getSpropSPS());
										videoTrack.put("spropPPS", h265CodecConfigParts.getSpropPPS());
									}

									H265CodecConfigInfo h265CodecConfig = H265Utils.decodeHVCC(videoCodecConfig);
									if (h265CodecConfig != null)
									{
										videoTrack.put("description", h265CodecConfig.toStringMetadata());

										AMFDataArray sampleDescriptionArray = new AMFDataArray();
										AMFDataObj sampleDescriptionObj = new AMFDataObj();
										sampleDescriptionObj.put("sampletype", "hvc1");
										sampleDescriptionArray.add(sampleDescriptionObj);
										videoTrack.put("sampledescription", sampleDescriptionArray);

										// Same rule as for H.264: config sizes apply only when
										// both width and height are unknown.
										if (vw <= 0 && vh <= 0)
										{
											vw = h265CodecConfig.getDisplayWidth();
											vh = h265CodecConfig.getDisplayHeight();

											videoFrameWidth = h265CodecConfig.getFrameWidth();
											videoFrameHeight = h265CodecConfig.getFrameHeight();
											videoDisplayWidth = h265CodecConfig.getDisplayWidth();
											videoDisplayHeight = h265CodecConfig.getDisplayHeight();
										}

										videoFrameRate = h265CodecConfig.getFrameRate();
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error("TranscoderStreamDestination.updateWaitingOnMetadata[h265CodecConfig:" + name + "] ", e);
								}

								break;
						}
					}

					String videoCodecId = FLVUtils.videoCodecToMetaDataString(codecInfoVideo.getCodecId());
					onMetaDataObj.put("videocodecid", videoCodecId);
					// Size fields are written only when both dimensions are positive; framerate is
					// written only when above zero.
					if (vw > 0 && vh > 0)
					{
						onMetaDataObj.put("width", new AMFDataItem(vw));
						onMetaDataObj.put("height", new AMFDataItem(vh));
						onMetaDataObj.put("frameWidth", new AMFDataItem(videoFrameWidth));
						onMetaDataObj.put("frameHeight", new AMFDataItem(videoFrameHeight));
						onMetaDataObj.put("displayWidth", new AMFDataItem(videoDisplayWidth));
						onMetaDataObj.put("displayHeight", new AMFDataItem(videoDisplayHeight));
					}
					if (videoFrameRate > 0)
						onMetaDataObj.put("framerate", new AMFDataItem(videoFrameRate));

					TranscoderStreamDestinationVideo tsdv = destination.getVideo();
					if (tsdv != null)
					{
						// Bitrate is divided by 1024 with integer division; 1,500,000 becomes
						// 1464.
						int videoDatRate = tsdv.getBitrate();
						if (videoDatRate > 0)
							onMetaDataObj.put("videodatarate", new AMFDataItem(videoDatRate / 1024));
					}

					// The new video track goes after any entries kept from the source.
					amfDataArray.add(videoTrack);
				}
			}

			// do audio

			if (!destination.isAudioPassThru())
			{
				// Audio is transcoded, so the source audio fields and the last audio track entry
				// are replaced by encoder values.
				onMetaDataObj.remove("audiochannels");
				onMetaDataObj.remove("audiosamplerate");
				onMetaDataObj.remove("audiocodecid");
				onMetaDataObj.remove("audiodatarate");
					
				if (amfDataArray != null)
				{
					// As with video, only the last matching audio entry is removed.
					for (int i = amfDataArray.size() - 1; i >= 0; i--)
					{
						AMFDataObj item = (AMFDataObj)amfDataArray.get(i);
						String type = item.getString("type");
						if (type != null && type.equalsIgnoreCase("audio"))
						{
							amfDataArray.remove(i);
							break;
						}
					}
				}

				if (codecInfoAudio != null)
				{
					AMFDataObj audioTrack = new AMFDataObj();
					audioTrack.put("type", "audio");

					// Timescale is written from the codec info before any AAC decoding, so it can
					// differ from audiosamplerate when the config reports another rate.
					int audioChannels = codecInfoAudio.getAudioChannels();
					int audioSampleFrequency = codecInfoAudio.getAudioSampleFrequency();
					audioTrack.put("timescale", new AMFDataItem(audioSampleFrequency));
					byte[] audioCodecConfig = codecInfoAudio.getCodecConfig();
					if (audioCodecConfig != null)
					{
						audioTrack.put("config", BufferUtils.encodeHexString(audioCodecConfig));
						switch(codecInfoAudio.getCodecId())
						{
							// Only AAC (id 10) is decoded; the channels and sample rate in its
							// config override those from the codec info.
							case 10: // AAC
								try
								{
									AACFrame frame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
									if (frame != null)
									{
										audioTrack.put("description", frame.toString());
										audioChannels = frame.getChannels();
										audioSampleFrequency = frame.getSampleRate();

										AMFDataArray sampleDescriptionArray = new AMFDataArray();
										AMFDataObj sampleDescriptionObj = new AMFDataObj();
										sampleDescriptionObj.put("sampletype", "mp4a");
										sampleDescriptionArray.add(sampleDescriptionObj);
										audioTrack.put("sampledescription", sampleDescriptionArray);
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error("TranscoderStreamDestination.updateWaitingOnMetadata[aacCodecConfig:" + name + "] ", e);
								}
								break;
						}
					}

					// Channels and sample rate are written even when zero; the codec id is stored
					// as a string item.
					String audioCodecId = FLVUtils.audioCodecToMetaDataString(codecInfoAudio.getCodecId());
					onMetaDataObj.put("audiochannels", new AMFDataItem(audioChannels));
					onMetaDataObj.put("audiosamplerate", new AMFDataItem(audioSampleFrequency));
					onMetaDataObj.put("audiocodecid", new AMFDataItem(audioCodecId));

					TranscoderStreamDestinationAudio tsda = destination.getAudio();
					if (tsda != null)
					{
						// Same integer division: 128,000 becomes 125.
						int audioDatRate = tsda.getBitrate();
						if (audioDatRate > 0)
							onMetaDataObj.put("audiodatarate", new AMFDataItem(audioDatRate / 1024));
					}

					amfDataArray.add(audioTrack);
				}
			}
			
			// Describes the configured encoder settings rather than the stream contents, and is
			// added only when the live stream transcoder enables it.
			if (transcoderSession.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcoderObj = new AMFDataObj();
				
				TranscoderStreamDestinationAudio tsda = destination.getAudio();
				if(tsda != null)
				{
					if(tsda.isPassThrough())
						transcoderObj.put("audioCodec", "PASSTHRU");
					else
						transcoderObj.put("audioCodec", FLVUtils.audioCodecToString(tsda.getCodec()));
					// The configured bitrate string is preferred; the numeric bitrate is the
					// fallback.
					if(tsda.getBitrateStr() != null)
						transcoderObj.put("audioBitrate", tsda.getBitrateStr());
					else
						transcoderObj.put("audioBitrate", tsda.getBitrate());
					
					if(!tsda.isPassThrough())
					{
						// Records only whether any encoding parameters exist, not the parameters
						// themselves.
						transcoderObj.put("audioEncodingParams", (tsda.getEncodingParameters().size() > 0));
					}
				}
				
				TranscoderStreamDestinationVideo tsdv = destination.getVideo();
				if (tsdv != null)
				{
					if(tsdv.isPassThrough())
						transcoderObj.put("videoCodec", "PASSTHRU");
					else
						transcoderObj.put("videoCodec", FLVUtils.videoCodecToString(tsdv.getCodec()));
					if(tsdv.getBitrateStr() != null)
						transcoderObj.put("videoBitrate", tsdv.getBitrateStr());
					else
						transcoderObj.put("videoBitrate", tsdv.getBitrate());
					
					if(!tsdv.isPassThrough())
					{
						transcoderObj.put("videoImplementation", TranscoderStreamUtils.videoEncoderImplementationIdToString(tsdv.getCodec(), tsdv.getImplementation()));
						transcoderObj.put("videoProfile", tsdv.getProfile().toUpperCase());
						transcoderObj.put("videoFrameSizeFitMode", TranscoderStreamUtils.frameSizeFitModeToString(tsdv.getFrameSizeFitMode()));
						transcoderObj.put("videoFrameSizeWidth", tsdv.getFrameSizeWidth());
						transcoderObj.put("videoFrameSizeHeight", tsdv.getFrameSizeHeight());
						transcoderObj.put("videoKeyFrameFollowSource", tsdv.isKeyFrameIntervalFollowSource());
						// The interval is reported only when key frames do not follow the source.
						if(!tsdv.isKeyFrameIntervalFollowSource())
							transcoderObj.put("videoKeyFrameInterval", tsdv.getKeyFrameIntervalInterval());
						transcoderObj.put("videoEncodingParams", (tsdv.getEncodingParameters().size() > 0));
					}
				}
				
				// Added only when at least one of audio or video settings is present.
				if(transcoderObj.size() > 0)
					onMetaDataObj.put("transcoder", transcoderObj);
			}

			byte[] onMetaDataPayload = null;
			try
			{
				// A serialization error leaves the payload null, so nothing is queued.
				onMetaDataPayload = onMetaData.serialize();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error("TranscoderStreamDestination.updateWaitingOnMetadata[serialize:" + name + "] ", e);
			}

			// A newer list replaces an unsent older one. A list matching the last sent bytes
			// without flush leaves any earlier waiting list as it is.
			if (onMetaDataPayload != null && (flush || !Arrays.equals(onMetaDataPayload, lastSentOnMetadata)))
			{
				waitingOnMetadata = onMetaData;
				waitingOnMetadataTimecode = timecode;
			}
		}
	}

	/**
	 * Serializes under the lock and sends outside it, so the worker call never runs while the lock
	 * is held.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] onMetaDataPayload = null;
		long onMetaDataTimecode = -1;
		synchronized(lock)
		{
			if (waitingOnMetadata != null)
			{
				onMetaDataTimecode = waitingOnMetadataTimecode;
				try
				{
					// lastSentOnMetadata is taken before the prefix is added, matching the
					// unprefixed form that rebuilds serialize.
					onMetaDataPayload = waitingOnMetadata.serialize();
					this.lastSentOnMetadata = onMetaDataPayload;

					if (!this.isOnMetadataEvent)
					{
						// Data-frame metadata is sent as @setDataFrame, onMetaData, {obj}; event
						// metadata is sent without the prefix.
						waitingOnMetadata.add(0, new AMFDataItem("@setDataFrame"));
						onMetaDataPayload = waitingOnMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error("TranscoderStreamDestination.sendOnMetadataUpdate[serialize:" + name.get() + "] ", e);
				}
				// Cleared even when serialization failed, so a failed list is dropped rather than
				// retried.
				waitingOnMetadata = null;
			}
		}

		if (onMetaDataPayload != null)
		{
			// 18 = AMF0 data message
			AMFPacket onmetaDataAMFPacket = new AMFPacket(18, 0, onMetaDataPayload.length);
			// The timecode was read under the lock together with the metadata it belongs to.
			onmetaDataAMFPacket.setAbsTimecode(onMetaDataTimecode);
			onmetaDataAMFPacket.addData(onMetaDataPayload, 0, onMetaDataPayload.length);

			// Looks up the worker by the current name; with no worker, the packet is dropped.
			TranscoderWorkerDataEncoder worker = transcoderSession.getDataEncoderWorker(name.get());
			if (worker != null)
				worker.addPassThroughOnMetadataUpdate(onmetaDataAMFPacket);
		}
	}

	/**
	 * Set back to true by reset and close; callers read it to decide whether to send the video
	 * codec config again.
	 */
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}
	
	public void setSendPublisherCodecConfigVideo(boolean value)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = value;
		}
	}
	
	/**
	 * Audio counterpart of the video flag, with the same reset rules.
	 */
	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}
	
	public void setSendPublisherCodecConfigAudio(boolean value)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = value;
		}
	}
	
	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}
	
	/**
	 * Reading and clearing inside one lock lets only one caller see true for each arming.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean value = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return value;
		}
	}
	
	public void setLogEncoderStartAudio(boolean value)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = value;
		}
	}
	
	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}
	
	/**
	 * Video counterpart: returns true once, then false until setLogEncoderStartVideo arms it
	 * again.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean value = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return value;
		}
	}
	
	public void setLogEncoderStartVideo(boolean value)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = value;
		}
	}
}

/*
 * Takes decoded video frames from the shared session video state and transfers each one from a
 * decoder buffer slot into an encoder buffer slot. Along the way it applies pending source and
 * destination overlays, destination rect and padding changes, and frame grabs, then queues the
 * frame on every encoder worker that is not pass-through. addDecodedFrame and markEncoderFrameDone
 * update the session state under the session video lock and call runIfNeeded. run keeps going
 * while there is a free encoder frame and a decoded frame, up to a per-run cycle cap. When init
 * sees more than one true video encode and multi-threading is on, the transfer is split into a
 * start call, one ParallelRunner per encoder buffer index on the vhost handler pool, and a done
 * call.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo transcoderStreamSourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	private int encoderCount = 0;
	
	private boolean multiThreadScaler = true;
	
	private ThreadPool parallelPool = null;
	private Object parallelLock = new Object();
	/**
	 * Counts runners still transferring the current frame. It is guarded by parallelLock and
	 * waited on by run.
	 */
	private int parallelRunning = 0;
	
	/**
	 * Created only in init, so it stays null when multi-threading is off at init or there is at
	 * most one true encode.
	 */
	private ParallelRunner parallelRunners[] = null;

	public TranscoderWorkerVideoScaler()
	{
		super();
	}

	/**
	 * Moves the current frame into the single encoder buffer given by bufferIndex. run sets
	 * decodedFrame and encoderNextFrame before each dispatch.
	 */
	class ParallelRunner implements Runnable
	{
		int bufferIndex = -1;
		TranscoderDecodedFrame decodedFrame = null;
		long encoderNextFrame = 0;

		public ParallelRunner(int bufferIndex)
		{
			this.bufferIndex = bufferIndex;
		}
		
		public void run()
		{
			try
			{
				// The frame counters are reduced modulo the ring sizes to pick slots. For example,
				// decoderNextFrame 10 with 4 decoder frames selects slot 2.
				nativeSession.videoDecoderTransferFrameSingle(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames(), bufferIndex);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).error("TranscoderWorkerVideoScaler.run["+getContextStr()+"][videoDecoderTransferFrame] ", ex);
			}
			
			// The count is decremented even when the transfer throws an Exception, so the waiting
			// scaler thread is still woken.
			synchronized(parallelLock)
			{
				parallelRunning--;
				parallelLock.notify();
			}
		}
	};

	public void init(LiveStreamTranscoder transcoder, TranscoderStreamSourceVideo transcoderStreamSourceVideo)
	{
		this.contextStr = transcoder.getContextStr();
		super.init(transcoder);
		
		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		
		this.transcoderStreamSourceVideo = transcoderStreamSourceVideo;
		
		videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
		
		this.encoderCount = transcoder.getTranscodingStream().getCountOfTrueVideoEncodes();
		
		// With an encoderCount of 1 or less, no runners are built and run uses the single-call
		// transfer.
		if (this.multiThreadScaler && this.encoderCount > 1)
		{
			this.parallelPool = transcoder.getAppInstance().getVHost().getHandlerThreadPool();
			this.parallelRunners = new ParallelRunner[this.encoderCount];
			for(int p=0;p<parallelRunners.length;p++)
				parallelRunners[p] = new ParallelRunner(p);
			
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).info("TranscoderWorkerVideoScaler.init["+getContextStr()+"] Multi-threaded scaling is enabled. encoderCount:"+this.encoderCount);
		}
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}
	
	public void markEncoderFrameDone(long encoderNextFrame)
	{
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(encoderNextFrame);
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if(!active)
				return false;
			
			return sessionVideo.isScalerWorkWaiting();
		}
	}
	
	@Override
	public void run()
	{
		TranscoderDecodedFrame decodedFrame=null;
		long encoderNextFrame=-1;
		
		int loopCount = 0;
		
		while (true)
		{
			try
			{
				decodedFrame=null;
				encoderNextFrame=-1;
				synchronized(lock)
				{
					// With a maxCycleCount of 2, a run processes 3 frames before stopping. Every
					// exit clears isRunning and calls runIfNeeded while still holding lock, giving
					// remaining frames a chance to be picked up.
					if (!active || loopCount>maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
					encoderNextFrame = sessionVideo.getEncoderNextFrame(); 
					// A negative value stops the run before any decoded frame is popped, so that
					// frame stays queued.
					if (encoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
					decodedFrame = sessionVideo.popScalerDecodedFrame();
					if (decodedFrame == null)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
					loopCount++;
				}
				
				// Everything from here until the counters are updated runs outside lock.
				sessionVideo.notifyOnBeforeScaleFrame(transcoderStreamSourceVideo,frameCount);
				
				// overlays
				if (transcoderStreamSourceVideo.isOverlayAvailable())
				{
					// Pending overlays are cleared as they are read, so each change is applied
					// once. A null entry clears that overlay index, and a transparent overlay is
					// passed as null.
					Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = transcoderStreamSourceVideo.getAndClearPendingOverlays();
					for (int overlayIndex : pendingOverlays.keySet())
					{
						TranscoderVideoOverlayFrame overlayFrame = pendingOverlays.get(overlayIndex);
						
						if (overlayFrame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj,overlayIndex,null);
						}
						else
						{
							if(!overlayFrame.isEnabled())
								continue;
							
							TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
							
							if(!videoFrame.isGood())
								continue;
							
							// Frames smaller than 4 pixels on any source or destination side are
							// logged and skipped.
							if(videoFrame.getWidth() < 4 ||
									videoFrame.getDstWidth() < 4 ||
									videoFrame.getHeight() < 4 ||
									videoFrame.getDstHeight() < 4)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn("TranscoderWorkerVideoScaler.run["+getContextStr()+":"+"decode"+"] Overlay is too small, must be greater or equal to 4 pixels in height and width: src:"+videoFrame.getWidth()+"x"+videoFrame.getHeight()+" dst:"+videoFrame.getDstWidth()+"x"+videoFrame.getDstHeight());
								continue;
							}
							
							boolean isTransparent = overlayFrame.isTransparent();
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, isTransparent?null:videoFrame);
						}
					}
				}
				
				List<TranscoderStreamDestination> transcoderStreamDestinations = liveStreamTranscoder.getTranscodingStream().getDestinations();
				for(TranscoderStreamDestination transcoderStreamDestination : transcoderStreamDestinations)
				{
					if(!transcoderStreamDestination.isEnable())
						continue;
					
					TranscoderStreamDestinationVideo destinationVideo = transcoderStreamDestination.getVideo();
					long frameSizeIndex = destinationVideo.getFrameSizeIndex();
					// A negative frame size index skips the destination entirely, including its
					// overlays.
					if (frameSizeIndex < 0)
						continue;
					
					if (destinationVideo.checkAndClearDidDstRectChange())
					{
						int[] dstRect = destinationVideo.getDstRect();
						long[] dstRectl = null;
						// A null rect is passed to the native call as null; otherwise the four
						// ints are widened into a new long array.
						if (dstRect != null)
						{
							dstRectl = new long[4];
							for(int i=0;i<4;i++)
								dstRectl[i] = dstRect[i];
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, frameSizeIndex, dstRectl);
					}
					
					if (destinationVideo.checkAndClearDidPaddingChange())
					{
						int[] padding = destinationVideo.getPadding();
						long[] paddingl = null;
						if (padding != null)
						{
							paddingl = new long[4];
							for(int i=0;i<4;i++)
								paddingl[i] = padding[i];
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, frameSizeIndex, paddingl);
					}
					
					// overlays
					if (destinationVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = destinationVideo.getAndClearPendingOverlays();
						for (int overlayIndex : pendingOverlays.keySet())
						{
							TranscoderVideoOverlayFrame overlayFrame = pendingOverlays.get(overlayIndex);
							
							if (overlayFrame == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj,frameSizeIndex,overlayIndex,null);
							}
							else
							{
								if(!overlayFrame.isEnabled())
									continue;
								
								TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
								
								if(!videoFrame.isGood())
									continue;
								
								if(videoFrame.getWidth() < 4 ||
										videoFrame.getDstWidth() < 4 ||
										videoFrame.getHeight() < 4 ||
										videoFrame.getDstHeight() < 4)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn("TranscoderWorkerVideoScaler.run["+getContextStr()+"] Overlay is too small, must be greater or equal to 4 pixels in height and width: src:"+videoFrame.getWidth()+"x"+videoFrame.getHeight()+" dst:"+videoFrame.getDstWidth()+"x"+videoFrame.getDstHeight());
									continue;
								}
								
								boolean isTransparent = overlayFrame.isTransparent();
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj,frameSizeIndex,overlayIndex,isTransparent?null:videoFrame);
							}
						}
					}
				}
				
				// single-threaded
				if (!this.multiThreadScaler || parallelRunners == null)
				{
					try
					{
						nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames());
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error("TranscoderWorkerVideoScaler.run["+getContextStr()+"][videoDecoderTransferFrame] ", ex);
					}
				}
				// multi-threaded
				else
				{
					try
					{
						nativeSession.videoDecoderTransferFrameStart(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames());
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error("TranscoderWorkerVideoScaler.run["+getContextStr()+"][videoDecoderTransferFrameDone] ", ex);
					}

					synchronized(parallelLock)
					{
						// The count is set before any runner is dispatched. A runner that finishes
						// early therefore cannot decrement it before it is reset, which would
						// leave the wait below hanging.
						parallelRunning = parallelRunners.length;
					}
					for(int t=0;t<parallelRunners.length;t++)
					{
						// The runners are reused for every frame. The wait below ensures the
						// previous frame's runners have finished before these fields are
						// overwritten.
						parallelRunners[t].encoderNextFrame = encoderNextFrame;
						parallelRunners[t].decodedFrame = decodedFrame;
						parallelPool.execute(parallelRunners[t]);
					}
					
					// wait for all to be transferred
					while(true)
					{
						// The loop waits once per notify until every runner has decremented the
						// count. An interrupt throws out to the outer catch, which skips the rest
						// of this frame.
						synchronized(parallelLock)
						{
							if (parallelRunning > 0)
								parallelLock.wait();
							else
								break;
						}
					}
					
					try
					{
						// The done call is made only after every per-buffer transfer has returned.
						nativeSession.videoDecoderTransferFrameDone(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames());
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error("TranscoderWorkerVideoScaler.run["+getContextStr()+"][videoDecoderTransferFrameDone] ", ex);
					}
				}
				
				if(transcoderStreamSourceVideo.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> frameGrabList = transcoderStreamSourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder holder : frameGrabList)
					{
						TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
						videoFrame.setWidth(holder.width);
						videoFrame.setHeight(holder.height);
						
						// Each grab reads the frame at the holder's size from the same decoder
						// slot. It is handed to the handler pool only when bytes were filled in.
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), videoFrame);
						if (videoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(holder, videoFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
						}
					}
				}
				
				sessionVideo.notifyOnAfterScaleFrame(transcoderStreamSourceVideo,frameCount);
				
				frameCount++;

				// The decoder and encoder counters advance under lock. The same decodedFrame
				// object, stamped with encoderNextFrame, goes to every non-pass-through encoder.
				synchronized(lock)
				{
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();

					int encodeCount = 0;
					
					for(TranscoderWorkerVideoEncoder workerEncoder : videoEncoderWorkers)
					{
						if(workerEncoder.isPassThrough())
							continue;
						
						encodeCount++;

						decodedFrame.encoderNextFrame = encoderNextFrame;
						workerEncoder.preprocessEncoderFrame(decodedFrame);
						workerEncoder.addEncoderFrame(decodedFrame);
					}
					// The counter is registered with the number of encoders that received the
					// frame. For example, 3 workers with one pass-through register 2, and none is
					// registered when all are pass-through.
					if (encodeCount > 0)
						sessionVideo.addEncoderFrameCounter(encoderNextFrame, encodeCount);
				}

				doNativeLogging();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error("TranscoderWorkerVideoScaler.run["+getContextStr()+"] ", ex);
			}
		}
	}

	public boolean isMultiThreadScaler()
	{
		return multiThreadScaler;
	}

	/**
	 * Checked at init and on every frame, so setting it to false later switches to the
	 * single-threaded path. Setting it to true after init has no effect if runners were never
	 * created.
	 */
	public void setMultiThreadScaler(boolean isMultiThreadScaler)
	{
		this.multiThreadScaler = isMultiThreadScaler;
	}
}

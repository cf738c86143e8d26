package com.lanteza.wms.transcoder.thumbnailer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailerContext
{
	private final static Class<ThumbnailerContext> CLASS = ThumbnailerContext.class;
	@SuppressWarnings("unused")
	private final static String CLASSNAME = "ThumbnailerContext";
	
	private Object lock = new Object();

	private IVHost vhost = null;
	private boolean running = true;
	
	private List<ThumbnailerEncoder> encodersWaiting = new ArrayList<ThumbnailerEncoder>();
	private List<ThumbnailerEncoder> encodersRunning = new ArrayList<ThumbnailerEncoder>();
	
	public ThumbnailerContext(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public void doWatchdog()
	{
		
	}
	
	public void shutdown()
	{
		closeEncoders();
	}
	
	/**
	 * Closes pooled encoders at shutdown. It first blocks new acquisitions, then waits up to 100
	 * times 30 ms (about 3 s) for running encoders to come back. Encoders still running when the
	 * wait ends are shut down when they are released.
	 */
	private void closeEncoders()
	{
		List<ThumbnailerEncoder> tmpWaitingQ = new ArrayList<ThumbnailerEncoder>();
		synchronized(lock)
		{
			running = false;
			tmpWaitingQ.addAll(encodersWaiting);
			encodersWaiting.clear();
			
			// see if we can get all of them back before calling shutdown
			for(int i=0;encodersRunning.size()>0 && i<100;i++)
			{
				try
				{
					// wait gives up the lock, so releaseEncoder can shut returned encoders down
					// and notify this loop.
					lock.wait(30L);
				}
				catch (Exception e) {}
				
				tmpWaitingQ.addAll(encodersWaiting);
				encodersWaiting.clear();
			}
		}
		
		// Shutdown runs outside the lock, so a slow encoder cannot block threads calling acquire
		// or release.
		for(ThumbnailerEncoder encoder : tmpWaitingQ)
		{
			try
			{
				encoder.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODSession.class).warn("TranscoderVODContext.closeEncoders ", e);
			}
		}
	}
	
	public ThumbnailerEncoder acquireEncoder(ThumbnailerRequest request)
	{
		ThumbnailerEncoder encoder = null;
		synchronized(lock)
		{
			// After shutdown this returns null, so callers must check for it.
			if(!running)
				return null;
			
			if(!encodersWaiting.isEmpty())
				encoder = encodersWaiting.remove(0);
			else
			{
				// The pool has no size limit; a new encoder is created whenever none is waiting.
				encoder = new ThumbnailerEncoder(this);
			}
			
			encodersRunning.add(encoder);
			encoder.activate();
		}
		return encoder;
	}
	
	public boolean releaseEncoder(ThumbnailerEncoder encoder)
	{
		boolean released = false;
		if(encoder==null)
			return false;
		
		synchronized(lock)
		{
			encoder.deactivate();
			
			encodersRunning.remove(encoder);
			// Once closeEncoders has begun, nothing takes an encoder from the waiting list again.
			if (running)
				encodersWaiting.add(encoder);
			else
				encoder.shutdown();
			
			released = true;
			
			lock.notify();
		}
		return released;
	}
}

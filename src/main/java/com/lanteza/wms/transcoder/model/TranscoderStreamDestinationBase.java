/*
 * Keeps the encoder settings shared by audio and video destinations: codec, version,
 * implementation, bitrate, sample rate, GPU id and a back-reference to the destination. Codec
 * values -1 and -2 mark pass-through and disabled. Bitrate can be overridden at run time through
 * an atomic value. Only the log-stop flag is guarded, by a lock that init swaps for the
 * destination's own.
 */
package com.lanteza.wms.transcoder.model;

import java.util.concurrent.atomic.AtomicInteger;

public class TranscoderStreamDestinationBase
{

	  /*
	   * Logging 
	   */
	  private boolean logStop = false;
	  /**
	   * Starts as a private object so the synchronized methods work before init. After init, every
	   * destination given the same lock serializes on it.
	   */
	  private Object lock = new Object();
	  public void init(TranscoderStreamDestination streamDestination)
	  {
		  lock = streamDestination.getLock();
	  }

	  /*
	   *  Encoder properties
	   */
	  protected int codec = -1 ;		

	  protected int codecVersion = 0;	

	  protected int implementation = 0; 

	  protected int bitrate = 0;		
	  /**
	   * -1 means no run-time override, and any value above zero replaces bitrate in
	   * getBitrateCurrent.
	   */
	  protected AtomicInteger bitrateUpdate = new AtomicInteger(-1);
	  protected String bitrateStr = null;

	  protected int sampleRate = 0;	
	  

	  public boolean isPassThrough()
	  {
	    return codec == -1;
	  }
	  public boolean isDisable()
	  {
	    return codec == -2;
	  }
	  public int getCodec()
	  {
	    return codec;
	  }
	  public void setCodec(int codec)
	  {
	    this.codec = codec;
	  }
	  public int getCodecVersion()
	  {
	    return codecVersion;
	  }
	  public void setCodecVersion(int codecVersion)
	  {
	    this.codecVersion = codecVersion;
	  }
	  public int getImplementation()
	  {
	    return implementation;
	  }
	  public void setImplementation(int implementation)
	  {
	    this.implementation = implementation;
	  }
	  public boolean isImplementationCUDA()
	  {
	    return (implementation == 2) || (implementation == 5);
	  }
	  public boolean isImplementationNVENC()
	  {
	    return (implementation == 6) || (implementation == 9);
	  }
	  public boolean isImplementationQuickSync()
	  {
	    return (implementation == 1) || (implementation == 4) || (implementation == 8) || (implementation == 10);
	  }
	  public int getBitrate()
	  {
	    return bitrate;
	  }
	  public int getBitrateCurrent()
	  {
		  // With bitrate 800000, an update of 500000 yields 500000, while -1 or 0 falls back to
		  // 800000.
		  int tmp = bitrateUpdate.get();
		  return tmp > 0 ? tmp : bitrate;
	  }
	  public void setBitrate(int bitrate)
	  {
	    this.bitrate = bitrate;
	  }
	  
	  public int getBitrateUpdate()
	  {
		  return bitrateUpdate.get();
	  }
	  public void setBitrateUpdate(int bitrate)
	  {
		  bitrateUpdate.set(bitrate);
	  }
	  
	  /*
	   *  Destination reference
	   */
	  protected TranscoderStreamDestination destination = null;
	  
	  public TranscoderStreamDestination getDestination()
	  {
		return destination;
	  }

	  public int getSampleRate()
	  {
	    return sampleRate;
	  }

	  public void setSampleRate(int sampleRate)
	  {
	    this.sampleRate = sampleRate;
	  }

	  public String getBitrateStr()
	  {
		  return bitrateStr;
	  }
	  public void setBitrateStr(String bitrateStr)
	  {
		  this.bitrateStr = bitrateStr;
	  }	
	  
	  /*
	   *   GPU affinity
	   */
	  protected int gpuid = -1; 
	  
	  public int getGPUID() {
		  return gpuid;
	  }
	  public void setGPUID(int gpuid) {
		  this.gpuid = gpuid;
	  }	
	  
	  public boolean isLogStop() {
		synchronized (lock) {  
		  return logStop;
		}
	  }
	  
	  public boolean getAndSetLogStop() {
		synchronized (lock) {	
		  // Read and set happen inside one lock, so among concurrent callers only the first sees
		  // false. Later calls return true until setLogStop(false).
		  boolean tmp = logStop;
		  logStop = true;
		  return tmp;
		 }
	  }
	  public void setLogStop(boolean logStop) {
		synchronized (lock) {	 
		  this.logStop = logStop;
		 }
	  }
}

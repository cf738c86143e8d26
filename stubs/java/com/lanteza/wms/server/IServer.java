// Stand-in for the media server: the server's interface
package com.lanteza.wms.server;

import com.lanteza.wms.transcoder.capture.TranscoderCaptureManager;

public interface IServer
{
	public TranscoderCaptureManager getTranscoderCaptureManager();
}

// Stand-in for the media server: the parameter sets (VPS, SPS, PPSs) found in an H.264/H.265 frame
package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

public class RTPPacketCodecConfigInfo
{
	public byte[] vps = null;
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}

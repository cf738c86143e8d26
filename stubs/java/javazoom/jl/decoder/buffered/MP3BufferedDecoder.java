// Replacement for a library of the media server: syncs and decodes MPEG audio frame headers with jlayer's tables
package javazoom.jl.decoder.buffered;

import java.io.ByteArrayInputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

public class MP3BufferedDecoder
{
	// only its sync test is used, which reads no stream
	private static final Bitstream SYNC = new Bitstream(new ByteArrayInputStream(new byte[0]));

	/** The 4 header bytes as an int if they hold a valid frame sync for syncMode (0 initial sync, as jlayer), else 0. */
	public static int syncHeader(byte syncMode, byte[] header, MP3HeaderData data)
	{
		int headerString = ((header[0] & 0xFF) << 24) | ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
		return SYNC.isSyncMark(headerString, syncMode, 0) ? headerString : 0;
	}

	/** Fills data from a synced header; version and rate are read only for syncMode 0, as jlayer does. */
	public static void decodeHeader(int headerString, int syncMode, MP3HeaderData data)
	{
		if (syncMode == 0)
		{
			data.h_version = ((headerString >>> 20) & 1) == 0 ? Header.MPEG25_LSF : (headerString >>> 19) & 1;
			data.h_sample_frequency = (headerString >>> 10) & 3;
		}
		data.h_layer = 4 - ((headerString >>> 17) & 3);
		data.h_mode = (headerString >>> 6) & 3;
	}

	public static int frequency(MP3HeaderData data)
	{
		return Header.frequencies[data.h_version][data.h_sample_frequency];
	}

	/** 384 for layer 1, 1152 for layer 2 and for layer 3 of MPEG-1, 576 for layer 3 of MPEG-2 and 2.5. */
	public static int samples_per_frame(MP3HeaderData data)
	{
		if (data.h_layer == 1)
			return 384;
		return data.h_layer == 3 && data.h_version != Header.MPEG1 ? 576 : 1152;
	}
}

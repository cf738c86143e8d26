// Replacement for a library of the media server: the fields of an MPEG audio frame header
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	/** jlayer's Header.MPEG2_LSF, MPEG1 or MPEG25_LSF. */
	public int h_version;
	/** 1, 2 or 3. */
	public int h_layer;
	/** 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel (jlayer's Header constants). */
	public int h_mode;
	/** Index into jlayer's Header.frequencies. */
	public int h_sample_frequency;
}

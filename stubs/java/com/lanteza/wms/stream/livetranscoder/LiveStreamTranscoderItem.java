// Stand-in for the media server: the server's entry for one transcoder of a stream (holds nothing the module reads)
package com.lanteza.wms.stream.livetranscoder;

public class LiveStreamTranscoderItem
{
}

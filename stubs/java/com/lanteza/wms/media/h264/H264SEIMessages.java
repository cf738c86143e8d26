// Replacement for a library of the media server: reads the SEI messages of H.264 frames and writes them back
package com.lanteza.wms.media.h264;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.model.BitReader;

public class H264SEIMessages
{
	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;

	public boolean isEmpty()
	{
		return messages.isEmpty();
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public H264SEIMessage getMessage(int index)
	{
		return messages.get(index);
	}

	public void removeMessage(int index)
	{
		messages.remove(index);
	}

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/** Adds the messages of one SEI NAL unit, NAL header included (one byte when codecType is 0, H.264; else two, H.265). */
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages messages, int codecType, byte[] buf, int offset, int len)
	{
		int headerLen = codecType == 0 ? 1 : 2;
		if (len > headerLen)
			messages.parseUnit(BitReader.unescape(buf, offset + headerLen, len - headerLen), -1);
	}

	/** The messages of all SEI NAL units of a length-prefixed frame; null if the frame has none. */
	public static H264SEIMessages extractSEIMessages(byte[] buf, int offset, int len, int nalLen)
	{
		H264SEIMessages messages = null;
		int unitID = 0;
		for (PacketFragment nal : H264Utils.splitNALUnits(buf, offset, len, nalLen))
		{
			if ((nal.getBuffer()[nal.getOffset()] & 0x1F) != H264Utils.NAL_SEI)
				continue;
			if (messages == null)
				messages = new H264SEIMessages();
			messages.parseUnit(BitReader.unescape(nal.getBuffer(), nal.getOffset() + 1, nal.getLen() - 1), unitID++);
		}
		return messages;
	}

	private void parseUnit(byte[] rbsp, int unitID)
	{
		int[] pos = {0};
		// stop at rbsp_trailing_bits, the last byte 0x80
		while (pos[0] < rbsp.length && (rbsp.length - pos[0] > 1 || rbsp[pos[0]] != (byte)0x80))
		{
			int type = readFFCoded(rbsp, pos);
			int size = readFFCoded(rbsp, pos);
			if (type < 0 || size < 0 || pos[0] + size > rbsp.length)
				break;
			messages.add(new H264SEIMessage(type, Arrays.copyOfRange(rbsp, pos[0], pos[0] + size), unitID));
			pos[0] += size;
		}
	}

	private static int readFFCoded(byte[] rbsp, int[] pos)
	{
		int value = 0;
		while (pos[0] < rbsp.length)
		{
			int b = rbsp[pos[0]++] & 0xFF;
			value += b;
			if (b != 0xFF)
				return value;
		}
		return -1;
	}

	/**
	 * The frame again, length-prefixed. When modified, each SEI unit is rebuilt from the messages that
	 * carry its index, and messages with index -1 go to the first SEI unit, which is made in front of
	 * the first slice when the frame has none.
	 */
	public PacketFragmentList injectSEIMessages(byte[] buf, int offset, int len, int nalLen)
	{
		PacketFragmentList out = new PacketFragmentList();
		if (!modified)
		{
			out.addPacketFragment(new PacketFragment(buf, offset, len));
			return out;
		}
		int unitID = 0;
		for (PacketFragment nal : H264Utils.splitNALUnits(buf, offset, len, nalLen))
		{
			int type = nal.getBuffer()[nal.getOffset()] & 0x1F;
			if (type == H264Utils.NAL_SEI || (unitID == 0 && type >= 1 && type <= 5))
				addUnit(out, unitID++, nalLen);
			if (type != H264Utils.NAL_SEI)
				out.addPacketFragment(new PacketFragment(nal.getBuffer(), nal.getOffset() - nalLen, nal.getLen() + nalLen));
		}
		if (unitID == 0)
			addUnit(out, 0, nalLen);
		return out;
	}

	private void addUnit(PacketFragmentList out, int unitID, int nalLen)
	{
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			if (message.seiUnitID != unitID && !(unitID == 0 && message.seiUnitID == -1))
				continue;
			for (int value : new int[] {message.payloadType, message.payload.length})
			{
				for (; value >= 255; value -= 255)
					rbsp.write(0xFF);
				rbsp.write(value);
			}
			rbsp.write(message.payload, 0, message.payload.length);
		}
		if (rbsp.size() == 0)
			return;
		rbsp.write(0x80); // rbsp_trailing_bits
		byte[] body = BitReader.escape(rbsp.toByteArray());
		byte[] unit = new byte[nalLen + 1 + body.length];
		BufferUtils.intToByteArray(1 + body.length, unit, 0, nalLen);
		unit[nalLen] = H264Utils.NAL_SEI;
		System.arraycopy(body, 0, unit, nalLen + 1, body.length);
		out.addPacketFragment(new PacketFragment(unit, 0, unit.length));
	}
}

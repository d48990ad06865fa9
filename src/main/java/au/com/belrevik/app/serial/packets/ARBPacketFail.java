/*
 * Status packet for the FAIL response, serialized as START and 0xf4.
 */
package au.com.belrevik.app.serial.packets;

public class ARBPacketFail extends ARBPacket
{
	public ARBPacketFail()
	{
		super(TYPE_FAIL);
	}
}

/*
 * Status packet for the NACK response, serialized as START and 0xf3.
 */
package au.com.belrevik.app.serial.packets;

public class ARBPacketNack extends ARBPacket
{
	public ARBPacketNack()
	{
		super(TYPE_NACK);
	}
}

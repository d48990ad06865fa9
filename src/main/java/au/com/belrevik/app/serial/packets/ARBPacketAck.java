/*
 * Status packet for the ACK response, serialized as START and 0xf2.
 */
package au.com.belrevik.app.serial.packets;

public class ARBPacketAck extends ARBPacket
{
	public ARBPacketAck()
	{
		super(TYPE_ACK);
	}
}

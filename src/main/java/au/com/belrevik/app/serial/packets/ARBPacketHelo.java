/*
 * Status packet for the HELO response, serialized as START and 0xf1.
 */
package au.com.belrevik.app.serial.packets;

public class ARBPacketHelo extends ARBPacket
{
	public ARBPacketHelo()
	{
		super(TYPE_HELO);
	}
}

/*
 * Base for value commands; it only marks the packet type as command.
 */
package au.com.belrevik.app.serial.packets;

public class ARBPacketCommand extends ARBPacket
{
	public ARBPacketCommand()
	{
		packetType = TYPE_COMMAND;
	}
	
}

/*
 * Builds a set-value request writing a 16-bit value to a module item, with checksum.
 */
package au.com.belrevik.app.serial.packets;

public class ARBPacketCommandSetValue extends ARBPacketCommand
{
	public ARBPacketCommandSetValue(int module, int item, int data)
	{
		super();
		this.command = COMMAND_SET_VALUE;
		this.module = module;
		this.item = item;
		this.data = data;
		generateHash();
	}
}

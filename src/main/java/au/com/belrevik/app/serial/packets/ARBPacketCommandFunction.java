/*
 * Builds a do-function request for a module item with a 16-bit value and its checksum.
 */
package au.com.belrevik.app.serial.packets;

public class ARBPacketCommandFunction extends ARBPacketCommand
{
	public ARBPacketCommandFunction(int module, int item, int data)
	{
		super();
		this.command = COMMAND_DO_FUNCTION;
		this.module = module;
		this.item = item;
		this.data = data;
		generateHash();
	}
	
}

/*
 * Builds a get-value request for a module item; the value field is sent as zero.
 */
package au.com.belrevik.app.serial.packets;

public class ARBPacketCommandGetValue extends ARBPacketCommand
{
	public ARBPacketCommandGetValue(int module, int item)
	{
		super();
		this.command = COMMAND_GET_VALUE;
		this.module = module;
		this.item = item;
		this.data = 0;
		generateHash();
	}
}

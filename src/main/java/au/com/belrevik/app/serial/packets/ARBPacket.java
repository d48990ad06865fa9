/*
 * Models one frame of a byte-oriented serial protocol and converts it to and from bytes. Frames
 * begin with the START byte 0xff. A status frame adds one response code. A value frame adds
 * command, module, item, a 16-bit big-endian value and a checksum. An update frame carries a
 * command followed by raw bytes. Outgoing packets are filled by constructors or subclasses, get
 * their checksum from generateHash and are serialized by buildCommand. Incoming bytes are decoded
 * either from a whole array by the byte[] constructor, which verifies the checksum, or
 * incrementally from a shared queue by fromInputQueue, which drops bytes before a START byte and
 * otherwise removes what it decodes.
 */
package au.com.belrevik.app.serial.packets;

import android.util.Log;

import au.com.belrevik.app.serial.ARBHashFailedException;
import au.com.belrevik.app.serial.ARBSerial;

import java.util.Queue;

public class ARBPacket
{
	/**
	 * Wire value 0xff held as a signed byte; fromInputQueue skips queued bytes until it sees it.
	 */
	public final static byte START = -1;

	public final static int COMMAND_SET_VALUE = 0x01;
	public final static int COMMAND_GET_VALUE = 0x02;
	public final static int COMMAND_SEQUENCE_START = 0x03;
	public static final int COMMAND_STORAGE_ADDRESS_CHECKSUM = 0x04;
	/**
	 * Data-packet commands fill the whole range 0x05 to 0x0c, eight codes;
	 * ARBPacketCommandDataPacket adds a packet number 0 to 7 to the start code.
	 */
	public final static int COMMAND_DATA_PACKET_START = 0x05;
	public final static int COMMAND_DATA_PACKET_END = 0x0c;
	public static final int COMMAND_PAGE_COMPLETE = 0x0d;
	public static final int COMMAND_DATA_COMPLETE = 0x0e;
		
	public final static int COMMAND_DO_FUNCTION = 0x0f;
	
	/**
	 * Frame sizes in bytes, START included: a value frame is start, command, module, item, two
	 * value bytes and checksum; a status frame is start and response code.
	 */
	public final static int COMMAND_LENGTH = 7;
	public final static int STATUS_LENGTH = 2;
	
	/**
	 * Unsigned wire codes; compare them with a byte masked by 0xff, since a raw byte such as 0xf2
	 * reads as -14.
	 */
	public final static int RESPONSE_HELO = 0xf1;
	public final static int RESPONSE_ACK = 0xf2;
	public final static int RESPONSE_NACK = 0xf3;
	public final static int RESPONSE_FAIL = 0xf4;
	
	/**
	 * Internal packet kinds held in packetType; buildCommand maps the first four to the RESPONSE_
	 * codes above.
	 */
	public final static int TYPE_HELO = 0;
	public final static int TYPE_ACK = 1;
	public final static int TYPE_NACK = 2;
	public final static int TYPE_FAIL = 3;

	public final static int TYPE_COMMAND = 0x04;

	public final static int MODULE_MISC = 0;
	public final static int MODULE_TRACTION = 1;
	public final static int MODULE_COMPRESSOR = 2;
	public final static int MODULE_SWITCHBOARD = 3;
	public final static int MODULE_BATTERY = 4;
	public final static int MODULE_AIR_SUSPENSION = 5;
	public final static int MODULE_FRIDGE = 6;
	public final static int MODULE_INCLINOMETER = 7;
	public final static int MODULE_TPMS = 8;
	public final static int MODULE_BLUETOOTH_INFO = 10;
	
	public final static int OFF = 0;
	public final static int ON = 1;
	public final static int NO = 0;
	public final static int YES = 1;
	public final static int INSTALLED = 1;
	public final static int NOT_INSTALLED = 0;
	
	/**
	 * BCHE is the item used by each packet built in ARBPacketCommandUpdate and by update replies
	 * parsed in fromInputQueue.
	 */
	public final static int BSTA = 0;
	public final static int BCOM = 1;
	public final static int BMOD = 2;
	public final static int BITE = 3;
	public final static int BDA1 = 4;
	public final static int BDA2 = 5;
	public final static int BCHE = 6;
	
	/**
	 * Defaults to 0, the value of TYPE_HELO, until a constructor sets it.
	 */
	public int packetType;
	public int command;
	public int module;
	public int item;
	/**
	 * 16-bit value sent as a high and a low byte; for example 300 becomes 0x01, 0x2c.
	 */
	public int data;
	/**
	 * Holds the signed byte from generateHash or from the byte[] constructor (-128 to 127), but
	 * fromInputQueue stores it masked to 0 to 255.
	 */
	public int checkSum;
	/**
	 * Item numbers requested by getAllSettings; empty by default, so nothing is sent until it is
	 * filled.
	 */
	public int[] configItems = new int[]{};
	/**
	 * When non-null, buildCommand writes these bytes right after the command instead of module,
	 * item, value and checksum.
	 */
	public byte[] dataBytes = null;
	
	public ARBPacket() { }
	
	public ARBPacket(int packetType)
	{
		this.packetType = packetType;
	}
	
	public ARBPacket(int command, int module, int item, int data)
	{
		this.command = command;
		this.module = module;
		this.item = item;
		this.data = data;
		this.dataBytes = null;
		// Computes checkSum now so the packet can be printed at once; buildCommand recomputes it
		// before sending.
		generateHash();
	}
	
	public ARBPacket(int command, int module, int item, byte[] data)
	{
		this.command = command;
		this.module = module;
		this.item = item;
		this.dataBytes = data;
		// The checksum covers the int data field, still 0 here, so dataBytes do not enter it.
		generateHash();
	}
	
	/**
	 * Parses one complete frame, and the array length selects the layout. The data field is read
	 * unsigned; the other fields are read as signed bytes here, with no 0xff mask.
	 */
	public ARBPacket(byte[] data) throws Exception
	{
		// Lengths 2 and 7 have fixed layouts; any other length below 7, including 0 and 1, is
		// rejected, and longer arrays carry raw data bytes.
		int len = data.length;
		switch (data.length)
		{
			case STATUS_LENGTH:
				// Any other response code leaves packetType at 0, the value of TYPE_HELO.
				if ((data[1] & 0xff) == RESPONSE_HELO) packetType = TYPE_HELO;
				if ((data[1] & 0xff) == RESPONSE_ACK) packetType = TYPE_ACK;
				if ((data[1] & 0xff) == RESPONSE_NACK) packetType = TYPE_NACK;
				if ((data[1] & 0xff) == RESPONSE_FAIL) packetType = TYPE_FAIL;
				break;
			case COMMAND_LENGTH:
				packetType = TYPE_COMMAND;
				command = data[1];
				module = data[2];
				item = data[3];
				// Big-endian value: bytes 0x01 and 0x2c give 1*256+44 = 300.
				this.data = (data[4]&0xff)*256+(data[5]&0xff);
				dataBytes = null;
				checkSum = data[6];
				if (!checkHash(data))
				{
					throw new ARBHashFailedException();
				}
				break;
			default:
				if (len < COMMAND_LENGTH)
				{
					throw new IllegalArgumentException("Packet too short: " + len);
				}
				packetType = TYPE_COMMAND;
				command = data[1];
				module = data[2];
				item = data[3];
				// Everything between the item and the checksum: a 10-byte frame gives 5 data bytes
				// from indexes 4 to 8, with the checksum at index 9.
				dataBytes = new byte[len-5];
				for (int i = 0; i < dataBytes.length; i++)
				{
					dataBytes[i] = data[i+4];
				}
				checkSum = data[data.length-1];
				// Bytes 4 and 5 here are the first two data bytes, which is what checkHash sums.
				if (!checkHash(data))
				{
					throw new ARBHashFailedException();
				}
		}
	}
	
	/**
	 * Decodes at most one frame from the front of a shared queue and returns null when no complete
	 * frame is buffered, so it can be called again as bytes arrive; an empty queue gives null.
	 */
	public static ARBPacket fromInputQueue(Queue<Byte> inputBuffer)
	{
		//first remove elements from queue 'till we get a start byte
		while (inputBuffer.peek() != null && inputBuffer.peek().byteValue() != START)
		{
			inputBuffer.remove();
		}
		
		// With seven or more bytes buffered, or a complete three-byte update reply, the byte after
		// the start decides the frame kind.
		if (inputBuffer.size() >= COMMAND_LENGTH
		|| (inputBuffer.size() >= 3 && isUpdateCommand(inputBuffer.toArray(new Byte[inputBuffer.size()])[1].byteValue() & 0xff)))
		{
			//remove the start byte
			inputBuffer.remove();
			// Masked to 0 to 255 so it compares with the unsigned command and response constants.
			int command = inputBuffer.remove().byteValue() & 0xff;
			if (isUpdateCommand(command))
			{
				// Update replies are three bytes: start, the echoed command and a response; any
				// response other than ACK becomes NACK.
				int response = inputBuffer.remove().byteValue() & 0xff;
				ARBPacket updatePacket = new ARBPacket();
				updatePacket.module = MODULE_MISC;
				updatePacket.item = BCHE;
				updatePacket.packetType = response == RESPONSE_ACK ? TYPE_ACK : TYPE_NACK;
				updatePacket.command = command;
				return updatePacket;
			}
			else if (command == COMMAND_SET_VALUE || command == COMMAND_GET_VALUE || command == COMMAND_DO_FUNCTION)
			{
				// Five more bytes are available because a non-update command reaches here only
				// with seven or more buffered.
				ARBPacket packet = new ARBPacket();
				packet.packetType = TYPE_COMMAND;
				packet.command = command;
				packet.module = inputBuffer.remove().byteValue()&0xff;
				packet.item = inputBuffer.remove().byteValue()&0xff;
				packet.data = (inputBuffer.remove().byteValue()&0xff)*256+(inputBuffer.remove().byteValue()&0xff);
				packet.checkSum = inputBuffer.remove().byteValue()&0xff;
				return packet;
			}
			else
			{
				// Status codes met with seven or more bytes buffered are decoded here, removing
				// only the start and code bytes.
				switch (command)
				{
					case RESPONSE_HELO:
						return new ARBPacketHelo();
					case RESPONSE_ACK:
						return new ARBPacketAck();
					case RESPONSE_NACK:
						return new ARBPacketNack();
					case RESPONSE_FAIL:
						return new ARBPacketFail();
				}
			}
			// An unrecognised command yields null after its start and command bytes were removed,
			// so the next call resumes at the following byte.
			Log.e("TAG", "Unknown packet received");
		}
		else if (inputBuffer.size() >= STATUS_LENGTH)
		{
			// Fewer than seven bytes and no update command: only a status frame can be decoded;
			// otherwise nothing is removed and null lets the caller wait for more bytes.
			switch (inputBuffer.toArray(new Byte[inputBuffer.size()])[1].byteValue()&0xff)
			{
				case RESPONSE_HELO:
					inputBuffer.remove();
					inputBuffer.remove();
					return new ARBPacketHelo();
				case RESPONSE_ACK:
					inputBuffer.remove();
					inputBuffer.remove();
					return new ARBPacketAck();
				case RESPONSE_NACK:
					inputBuffer.remove();
					inputBuffer.remove();
					return new ARBPacketNack();
				case RESPONSE_FAIL:
					inputBuffer.remove();
					inputBuffer.remove();
					return new ARBPacketFail();
			}
		}
		return null;
	}
	
	/**
	 * Status kinds give two bytes, commands without dataBytes give the seven-byte value frame, and
	 * a packetType outside these gives a two-byte array of zeros.
	 */
	public byte[] buildCommand()
	{
		byte[] result = new byte[STATUS_LENGTH];
		switch (packetType)
		{
		case TYPE_HELO:
			result[0] = START;
			result[1] = (byte)RESPONSE_HELO;
			break;
		case TYPE_ACK:
			result[0] = START;
			result[1] = (byte)RESPONSE_ACK;
			break;
		case TYPE_NACK:
			result[0] = START;
			result[1] = (byte)RESPONSE_NACK;
			break;
		case TYPE_FAIL:
			result[0] = START;
			result[1] = (byte)RESPONSE_FAIL;
			break;
		case TYPE_COMMAND:
			// Recomputes the checksum so field changes made after construction reach the frame.
			generateHash();
			// COMMAND_DATA_COMPLETE always takes the raw layout, so with null dataBytes it becomes
			// just START and 0x0e.
			if (dataBytes == null && command != COMMAND_DATA_COMPLETE)
			{
				result = new byte[COMMAND_LENGTH];
				result[0] = START;
				result[1] = (byte)command;
				result[2] = (byte)module;
				result[3] = (byte)item;
				// Split into high and low byte: 300 gives (300-44)/256 = 1 and 44.
				result[4] = (byte)((data-data%256)/256);
				result[5] = (byte)(data%256);
				result[6] = (byte)checkSum;
			}
			else
			{
				int len = 0;
				if (dataBytes != null) len = dataBytes.length;
				// Length is the payload plus two for start and command; a 10-byte payload gives a
				// 12-byte frame.
				result = new byte[len+COMMAND_LENGTH-5];
				result[0] = START;
				result[1] = (byte)command;
				if (dataBytes != null)
				for (int i = 0; i < dataBytes.length; i++)
				{
					result[i+2] = dataBytes[i];
				}
			}
		}
		return result;
	}
	
	public void generateHash()
	{
		checkSum = generateHash(command,module,item,data);
	}
	
	/**
	 * Splits the value exactly as buildCommand does, so the checksum matches the bytes sent.
	 */
	public byte generateHash(int command, int module, int item, int data)
	{
		return generateHash((byte)command,(byte)module,(byte)item,new byte[]{(byte)((data-data%256)/256),(byte)(data%256)});
	}
	
	/**
	 * Sums the five unsigned bytes and negates modulo 256, so those bytes plus the checksum add to
	 * a multiple of 256; command 1, module 4, item 5, value 300 (bytes 1 and 44) sum to 55 and
	 * give 201, stored as byte -55, while a sum divisible by 256 gives 256, which casts to 0.
	 */
	public byte generateHash(byte command, byte module, byte item, byte[] data)
	{
		int checksum = 0;
		checksum += (command&0xff);
		checksum += (module&0xff);
		checksum += (item&0xff);
		checksum += (data[0]&0xff);
		checksum += (data[1]&0xff);
		return (byte)(256-(checksum%256));
	}
	
	/**
	 * Needs at least six bytes; sums positions 1 to 5 whatever the frame length and compares the
	 * last byte with the result as signed bytes.
	 */
	public boolean checkHash(byte[] data)
	{
		return (data[data.length-1] == generateHash(data[1],data[2],data[3],new byte[]{data[4],data[5]}));
	}

	/**
	 * The listed codes together form the contiguous range 0x03 to 0x0e.
	 */
	private static boolean isUpdateCommand(int command)
	{
		return command == COMMAND_SEQUENCE_START
		||  command == COMMAND_STORAGE_ADDRESS_CHECKSUM
		|| (command >= COMMAND_DATA_PACKET_START && command <= COMMAND_DATA_PACKET_END)
		||  command == COMMAND_PAGE_COMPLETE
		||  command == COMMAND_DATA_COMPLETE;
	}
			
	/**
	 * Gives a log line such as "set : Battery item: 5 Data: 300 Hash: -55" for commands, or a
	 * single word for status packets.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		if (packetType == TYPE_COMMAND)
		{
			// All eight data-packet codes share one label, so the packet number is not shown.
			if (command >= COMMAND_DATA_PACKET_START && command <= COMMAND_DATA_PACKET_END)
			{
				result.append("data_packet");
			}
			else
			{
				switch (command)
				{
					case COMMAND_SET_VALUE:
						result.append("set");
						break;
					case COMMAND_GET_VALUE:
						result.append("get");
						break;
					case COMMAND_SEQUENCE_START:
						result.append("start_of_sequence_update");
						break;
					case COMMAND_STORAGE_ADDRESS_CHECKSUM:
						result.append("address_checksum_update");
						break;
					case COMMAND_DO_FUNCTION:
						result.append("do");
						break;
					case COMMAND_DATA_COMPLETE:
						result.append("data_complete");
						break;
					case COMMAND_PAGE_COMPLETE:
						result.append("page_complete");
						break;
					default:
						result.append("unknown");
						break;
				}
			}
			
			result.append(" : ");
			
			switch (module)
			{
				case MODULE_MISC:
					result.append("Misc");
					break;
				case MODULE_TRACTION:
					result.append("Traction");
					break;
				case MODULE_COMPRESSOR:
					result.append("Compressor");
					break;
				case MODULE_SWITCHBOARD:
					result.append("Switchboard");
					break;
				case MODULE_BATTERY:
					result.append("Battery");
					break;
				case MODULE_AIR_SUSPENSION:
					result.append("AirSuspension");
					break;
				case MODULE_FRIDGE:
					result.append("Fridge");
					break;
				case MODULE_INCLINOMETER:
					result.append("Inclinometer");
					break;
				case MODULE_TPMS:
					result.append("TPMS");
					break;
				case MODULE_BLUETOOTH_INFO:
					result.append("BluetoothInfo");
					break;
				default:
					result.append("Unknown");
			}
			
			result.append(" item: ");
			result.append(item);
			result.append(" Data: ");
			result.append(data);

			result.append(" Hash: "); 
			result.append(checkSum);
		}
		else
		{
			switch (packetType)
			{
				case TYPE_HELO:
					result.append("helo");
					break;
				case TYPE_ACK:
					result.append("ack");
					break;
				case TYPE_NACK:
					result.append("nack");
					break;
				case TYPE_FAIL:
					result.append("fail");
					break;
				default:
					result.append("unknown");
					break;
			}
		}
		return result.toString();
	}

	/**
	 * Sends one get-value request per configItems entry, each for this packet's module, through
	 * the ARBSerial instance.
	 */
	public void getAllSettings()
	{
		for (int i : configItems)
		{
			ARBSerial.getInstance().sendMessage(new ARBPacketCommandGetValue(module,i));
		}
	}
	
}

/*
 * Static factories for the packets of an update sequence, each addressed to module MISC and item
 * BCHE. The initiate packet is a seven-byte set-value frame with value 1. The sequence-start,
 * address-checksum and data packets carry raw bytes after the command. The page-complete packet
 * has no bytes and so becomes a seven-byte frame with value 0, while the data-complete packet is
 * only START and 0x0e. Replies to these commands are read by fromInputQueue as three-byte ACK or
 * NACK packets.
 */
package au.com.belrevik.app.serial.packets;

public class ARBPacketCommandUpdate extends ARBPacketCommand
{
	private static final int START_SEQUENCE_PACKET_LENGTH = 10;
	private static final int ADDRESS_CHECKSUM_PACKET_LENGTH = 8;
	
	public static ARBPacketCommandUpdate ARBPacketCommandInitiateUpdate()
	{
		ARBPacketCommandUpdate packet = new ARBPacketCommandUpdate();
		packet.command = COMMAND_SET_VALUE;
		packet.module = MODULE_MISC;
		packet.item = BCHE;
		packet.data = 1;
		packet.generateHash();
		return packet;
	}
	
	/**
	 * version and pages must each hold at least four bytes; the ten payload bytes give a
	 * twelve-byte frame.
	 */
	public static ARBPacketCommandUpdate ARBPacketCommandUpdateStartOfSequence(byte name, byte[] version, byte[] pages, byte compatibility)
	{
		ARBPacketCommandUpdate packet = new ARBPacketCommandUpdate();
		packet.command = COMMAND_SEQUENCE_START;
		packet.module = MODULE_MISC;
		packet.item = BCHE;
		packet.dataBytes = new byte[START_SEQUENCE_PACKET_LENGTH];
		packet.dataBytes[0] = name;
		
		packet.dataBytes[1] = version[0];
		packet.dataBytes[2] = version[1];
		packet.dataBytes[3] = version[2];
		packet.dataBytes[4] = version[3];
		
		packet.dataBytes[5] = pages[0];
		packet.dataBytes[6] = pages[1];
		packet.dataBytes[7] = pages[2];
		packet.dataBytes[8] = pages[3];
		
		packet.dataBytes[9] = compatibility;
		packet.generateHash();
		return packet;
	}
	
	/**
	 * address and checksum must each hold at least four bytes; the eight payload bytes give a
	 * ten-byte frame.
	 */
	public static ARBPacketCommandUpdate ARBPacketCommandStorageAddressChecksum(byte[] address, byte[] checksum)
	{
		ARBPacketCommandUpdate packet = new ARBPacketCommandUpdate();
		packet.command = COMMAND_STORAGE_ADDRESS_CHECKSUM;
		packet.module = MODULE_MISC;
		packet.item = BCHE;
		packet.dataBytes = new byte[ADDRESS_CHECKSUM_PACKET_LENGTH];
		
		packet.dataBytes[0] = address[0];
		packet.dataBytes[1] = address[1];
		packet.dataBytes[2] = address[2];
		packet.dataBytes[3] = address[3];
		
		packet.dataBytes[4] = checksum[0];
		packet.dataBytes[5] = checksum[1];
		packet.dataBytes[6] = checksum[2];
		packet.dataBytes[7] = checksum[3];

		packet.generateHash();
		return packet;
	}
	
	/**
	 * packetNumber 0 to 7 yields codes 0x05 to 0x0c; the array is kept by reference, so later
	 * changes to it alter the frame.
	 */
	public static ARBPacketCommandUpdate ARBPacketCommandDataPacket(int packetNumber, byte[] dataBytes)
	{
		ARBPacketCommandUpdate packet = new ARBPacketCommandUpdate();
		packet.command = COMMAND_DATA_PACKET_START + packetNumber;
		packet.module = MODULE_MISC;
		packet.item = BCHE;
		packet.dataBytes = dataBytes;
		packet.generateHash();
		return packet;
	}
	
	public static ARBPacketCommandUpdate ARBPacketCommandPageComplete()
	{
		ARBPacketCommandUpdate packet = new ARBPacketCommandUpdate();
		packet.command = COMMAND_PAGE_COMPLETE;
		packet.module = MODULE_MISC;
		packet.item = BCHE;
		packet.dataBytes = null;
		packet.data = 0;
		packet.generateHash();
		return packet;
	}
	
	public static ARBPacketCommandUpdate ARBPacketCommandDataComplete()
	{
		ARBPacketCommandUpdate packet = new ARBPacketCommandUpdate();
		packet.command = COMMAND_DATA_COMPLETE;
		packet.module = MODULE_MISC;
		packet.item = BCHE;
		packet.dataBytes = null;
		packet.data = 0;
		packet.generateHash();
		return packet;
	}

}

/*
 * Builds read and write packets for a tyre pressure module, and sends some groups of read requests
 * through an ARBSerial instance. setValue and getValue cover any single item. The two getAll
 * methods loop over fixed item ranges and send one request per item, in item order. setBleAddress
 * parses a colon-separated hex address into six write packets, one per byte item. It returns null
 * when the address cannot be parsed.
 */
package au.com.belrevik.app.serial.modules;

import android.util.Log;

import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketCommandGetValue;
import au.com.belrevik.app.serial.packets.ARBPacketCommandSetValue;

// TPMS
public class ARBModuleTpms extends ARBPacket
{
	/**
	 * Item numbers 6-9 have no name here; the trailer axle types take 1-3 and are declared below.
	 */
	public static final int TPMS_INSTALLED = 0;
	public static final int TPMS_MAX_TEMP_ALARM = 4;
	public static final int TPMS_PRES_UNDER_INFLATION = 5;
	public static final int TPMS_EEPROM_INITED = 10;
	public static final int TPMS_BD_BYTE0 = 11;
	public static final int TPMS_BD_BYTE1 = 12;
	public static final int TPMS_BD_BYTE2 = 13;
	public static final int TPMS_BD_BYTE3 = 14;
	public static final int TPMS_BD_BYTE4 = 15;
	public static final int TPMS_BD_BYTE5 = 16;
	public static final int TPMS_PRES_SPARE_TYRES = 17;
	public static final int TPMS_PRES_VEHICLE_FRONT_MODE0 = 18;
	public static final int TPMS_PRES_VEHICLE_REAR_MODE0 = 19;
	public static final int TPMS_PRES_VEHICLE_FRONT_MODE1 = 20;
	public static final int TPMS_PRES_VEHICLE_REAR_MODE1 = 21;
	public static final int TPMS_PRES_VEHICLE_FRONT_MODE2 = 22;
	public static final int TPMS_PRES_VEHICLE_REAR_MODE2 = 23;
	public static final int TPMS_PRES_VEHICLE_FRONT_MODE3 = 24;
	public static final int TPMS_PRES_VEHICLE_REAR_MODE3 = 25;
	public static final int TPMS_PRES_TRAILER1_MODE0 = 26;
	public static final int TPMS_PRES_TRAILER1_MODE1 = 27;
	public static final int TPMS_PRES_TRAILER1_MODE2 = 28;
	public static final int TPMS_PRES_TRAILER1_MODE3 = 29;
	public static final int TPMS_PRES_TRAILER2_MODE0 = 30;
	public static final int TPMS_PRES_TRAILER2_MODE1 = 31;
	public static final int TPMS_PRES_TRAILER2_MODE2 = 32;
	public static final int TPMS_PRES_TRAILER2_MODE3 = 33;
	public static final int TPMS_PRES_TRAILER3_MODE0 = 34;
	public static final int TPMS_PRES_TRAILER3_MODE1 = 35;
	public static final int TPMS_PRES_TRAILER3_MODE2 = 36;
	public static final int TPMS_PRES_TRAILER3_MODE3 = 37;

	public static final int TPMS_TRAILER1_AXLE_TYPE = 1;
	public static final int TPMS_TRAILER2_AXLE_TYPE = 2;
	public static final int TPMS_TRAILER3_AXLE_TYPE = 3;

	// First sensor ID item
	public static final int TPMS_SENSOR_ID_START = 50;
	// Last sensor ID item
	public static final int TPMS_SENSOR_ID_END = 97;

	/**
	 * Lists 27 items: installed, the three axle types, alarms, spare and all pressure modes. The
	 * EEPROM flag, the six address bytes and the sensor ID range are left out. The order is not
	 * numeric: items 1-3 follow 0 but come after it in the list.
	 */
	public ARBModuleTpms()
	{
		configItems = new int[] {
			TPMS_INSTALLED,
			TPMS_TRAILER1_AXLE_TYPE,
			TPMS_TRAILER2_AXLE_TYPE,
			TPMS_TRAILER3_AXLE_TYPE,
			TPMS_MAX_TEMP_ALARM,
			TPMS_PRES_UNDER_INFLATION,
			TPMS_PRES_SPARE_TYRES,
			TPMS_PRES_VEHICLE_FRONT_MODE0,
			TPMS_PRES_VEHICLE_REAR_MODE0,
			TPMS_PRES_VEHICLE_FRONT_MODE1,
			TPMS_PRES_VEHICLE_REAR_MODE1,
			TPMS_PRES_VEHICLE_FRONT_MODE2,
			TPMS_PRES_VEHICLE_REAR_MODE2,
			TPMS_PRES_VEHICLE_FRONT_MODE3,
			TPMS_PRES_VEHICLE_REAR_MODE3,
			TPMS_PRES_TRAILER1_MODE0,
			TPMS_PRES_TRAILER1_MODE1,
			TPMS_PRES_TRAILER1_MODE2,
			TPMS_PRES_TRAILER1_MODE3,
			TPMS_PRES_TRAILER2_MODE0,
			TPMS_PRES_TRAILER2_MODE1,
			TPMS_PRES_TRAILER2_MODE2,
			TPMS_PRES_TRAILER2_MODE3,
			TPMS_PRES_TRAILER3_MODE0,
			TPMS_PRES_TRAILER3_MODE1,
			TPMS_PRES_TRAILER3_MODE2,
			TPMS_PRES_TRAILER3_MODE3
		};
		// The builders below pass the module number too, so the two must be changed together.
		module = MODULE_TPMS;
		packetType = TYPE_COMMAND;
	}

	public static ARBPacket setValue(int item, int data)
	{
		return new ARBPacketCommandSetValue(MODULE_TPMS, item, data);
	}

	public static ARBPacket getValue(int item)
	{
		return new ARBPacketCommandGetValue(MODULE_TPMS, item);
	}

	/**
	 * Sends 48 separate requests, for items 50 through 97 inclusive, one at a time through the
	 * given serial instance.
	 */
	public static void getAllSensorIdBytes(ARBSerial serialInstance)
	{
		for(int i = TPMS_SENSOR_ID_START; i <= TPMS_SENSOR_ID_END; i++) {
			serialInstance.sendMessage(ARBModuleTpms.getValue(i));
		}
	}

	/**
	 * Requests the six address bytes as items 11 to 16, lowest byte item first.
	 */
	public static void getAllBluetoothAddressBytes(ARBSerial serialInstance) {
		serialInstance.sendMessage(getValue(TPMS_BD_BYTE0));
		serialInstance.sendMessage(getValue(TPMS_BD_BYTE1));
		serialInstance.sendMessage(getValue(TPMS_BD_BYTE2));
		serialInstance.sendMessage(getValue(TPMS_BD_BYTE3));
		serialInstance.sendMessage(getValue(TPMS_BD_BYTE4));
		serialInstance.sendMessage(getValue(TPMS_BD_BYTE5));
	}

	public static ARBPacket[] setBleAddress(String address)
	{
		Log.d("ARBLINX", "Setting Bluetooth address for TPMS to controller > " + address);


		// If the address is empty, use 00:00:00:00:00:00
		if(address == null || address.isEmpty()) {
			address = "00:00:00:00:00:00";
		}


		// split drops trailing empty strings, so "a:b:c:d:e:f:" still yields six parts, while five
		// or seven parts return null.
		String[] parts = address.split(":");
		if(parts.length != 6) {
			return null;
		}

		// Take each item and build data including the module specific data offset when sending packet to controller
		ARBPacket[] retPackets = new ARBPacket[6];
		// A failure on any part returns null and discards packets already built, so callers get
		// either all six or none.
		for(int i = 0; i < parts.length; i++) {
			if(parts[i] == null) {
				return null;
			}

			// Convert the hex part into a byte
			try {
				// Parses as hex and keeps the low 8 bits: "C4" gives 196, and "1FF" gives 511 &
				// 255 = 255. The byte cast turns values above 0x7F negative, so 196 becomes -60.
				// An empty part, as in "a::b", throws and ends in null.
				byte byteVal = (byte) (Integer.parseInt(parts[i], 16) & 255);
				// Part i goes to item 11 + i, so the first part writes TPMS_BD_BYTE0 and the sixth
				// writes item 16.
				retPackets[i] = new ARBPacketCommandSetValue(MODULE_TPMS, TPMS_BD_BYTE0 + i, byteVal);
			} catch(NumberFormatException e) {
				Log.e("ARBLINX", "Bluetooth address for TPMS is not valid");
				return null;
			}
		}

		return retPackets;
	}
}

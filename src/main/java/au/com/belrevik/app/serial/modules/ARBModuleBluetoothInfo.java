/*
 * Builds command packets that read or write the six Bluetooth address bytes kept by the
 * Bluetooth-info module. The constructor marks an instance as a command packet for
 * MODULE_BLUETOOTH_INFO and lists the six byte function numbers as its config items. The static
 * builders wrap a function number, plus a value for writes, into get or set packets for the same
 * module. getAllBluetoothAddressBytes queues one read per byte on the serial link.
 */
package au.com.belrevik.app.serial.modules;

import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketCommandGetValue;
import au.com.belrevik.app.serial.packets.ARBPacketCommandSetValue;

public class ARBModuleBluetoothInfo extends ARBPacket {

    /**
     * Function numbers 0 to 5 hold the address bytes in order; the builders below send them as the
     * function field.
     */
    public static final int BD_ADDRESS_BYTE_0                   = 0;
    public static final int BD_ADDRESS_BYTE_1                   = 1;
    public static final int BD_ADDRESS_BYTE_2                   = 2;
    public static final int BD_ADDRESS_BYTE_3                   = 3;
    public static final int BD_ADDRESS_BYTE_4                   = 4;
    public static final int BD_ADDRESS_BYTE_5                   = 5;
    public static final int BD_ADDRESS_CONFIRMED_BY_APP         = 6;

    public ARBModuleBluetoothInfo() {
        super();

        // Only the six byte items, 0 to 5, are listed; BD_ADDRESS_CONFIRMED_BY_APP (6) is not.
        configItems = new int[] {
                BD_ADDRESS_BYTE_0, BD_ADDRESS_BYTE_1, BD_ADDRESS_BYTE_2, BD_ADDRESS_BYTE_3, BD_ADDRESS_BYTE_4, BD_ADDRESS_BYTE_5
        };

        module                      = MODULE_BLUETOOTH_INFO;
        packetType                  = TYPE_COMMAND;
    }

    /**
     * The module number here must stay equal to the one set in the constructor, and so must the
     * one in getValue.
     */
    public static ARBPacket setValue(int function, int value) {
        return new ARBPacketCommandSetValue(MODULE_BLUETOOTH_INFO, function, value);
    }

    public static ARBPacket getValue(int function) {
        return new ARBPacketCommandGetValue(MODULE_BLUETOOTH_INFO, function);
    }

    public static void getAllBluetoothAddressBytes(ARBSerial mBLE) {
        // Sends six separate get packets, byte 0 first and byte 5 last, each through its own
        // sendMessage call.
        mBLE.sendMessage(getValue(BD_ADDRESS_BYTE_0));
        mBLE.sendMessage(getValue(BD_ADDRESS_BYTE_1));
        mBLE.sendMessage(getValue(BD_ADDRESS_BYTE_2));
        mBLE.sendMessage(getValue(BD_ADDRESS_BYTE_3));
        mBLE.sendMessage(getValue(BD_ADDRESS_BYTE_4));
        mBLE.sendMessage(getValue(BD_ADDRESS_BYTE_5));
    }

}

/*
 * Builds command packets for two fridges behind the fridge module. Each fridge has three mode
 * temperature items and six Bluetooth address byte items, and each block uses contiguous function
 * numbers. setBleAddress and setFridgeModeValue rely on that contiguity: they add an offset to a
 * base number. The bulk readers push one get packet per item straight onto the serial link, while
 * the other builders return packets for the caller to send.
 */
package au.com.belrevik.app.serial.modules;

import android.util.Log;

import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketCommandGetValue;
import au.com.belrevik.app.serial.packets.ARBPacketCommandSetValue;

public class ARBModuleFridge extends ARBPacket {

    /**
     * Private and read only through getInstalled, which asks only for fridge 1's type.
     */
    private static final int FRIDGE1_INSTALLED_TYPE  = 0;
    private static final int FRIDGE2_INSTALLED_TYPE  = 1;

    /**
     * Fridge 1 uses functions 2 to 4 and fridge 2 uses 5 to 7, mode 1 first; setFridgeModeValue
     * computes base + mode - 1 within these blocks.
     */
    public static final int FRIDGE1_MODE1_TEMP      = 2;
    public static final int FRIDGE1_MODE2_TEMP      = 3;
    public static final int FRIDGE1_MODE3_TEMP      = 4;

    public static final int FRIDGE2_MODE1_TEMP      = 5;
    public static final int FRIDGE2_MODE2_TEMP      = 6;
    public static final int FRIDGE2_MODE3_TEMP      = 7;

    /**
     * Functions 11 to 16 for fridge 1 and 17 to 22 for fridge 2. They must stay contiguous because
     * setBleAddress writes byte i to base + i.
     */
    public static final int FRIDGE1_BD_BYTE0        = 11;
    public static final int FRIDGE1_BD_BYTE1        = 12;
    public static final int FRIDGE1_BD_BYTE2        = 13;
    public static final int FRIDGE1_BD_BYTE3        = 14;
    public static final int FRIDGE1_BD_BYTE4        = 15;
    public static final int FRIDGE1_BD_BYTE5        = 16;

    public static final int FRIDGE2_BD_BYTE0        = 17;
    public static final int FRIDGE2_BD_BYTE1        = 18;
    public static final int FRIDGE2_BD_BYTE2        = 19;
    public static final int FRIDGE2_BD_BYTE3        = 20;
    public static final int FRIDGE2_BD_BYTE4        = 21;
    public static final int FRIDGE2_BD_BYTE5        = 22;


    public ARBModuleFridge() {
        super();

        // Lists both installed-type items and all six temperature and twelve address items, twenty
        // in all.
        configItems = new int[] {FRIDGE1_INSTALLED_TYPE,
                FRIDGE2_INSTALLED_TYPE,
                FRIDGE1_MODE1_TEMP,
                FRIDGE1_MODE2_TEMP,
                FRIDGE1_MODE3_TEMP,
                FRIDGE2_MODE1_TEMP,
                FRIDGE2_MODE2_TEMP,
                FRIDGE2_MODE3_TEMP,
                FRIDGE1_BD_BYTE0,
                FRIDGE1_BD_BYTE1,
                FRIDGE1_BD_BYTE2,
                FRIDGE1_BD_BYTE3,
                FRIDGE1_BD_BYTE4,
                FRIDGE1_BD_BYTE5,
                FRIDGE2_BD_BYTE0,
                FRIDGE2_BD_BYTE1,
                FRIDGE2_BD_BYTE2,
                FRIDGE2_BD_BYTE3,
                FRIDGE2_BD_BYTE4,
                FRIDGE2_BD_BYTE5,
        };

        // Must stay equal to the module number used by every builder in this class.
        module                      = MODULE_FRIDGE;
        packetType                  = TYPE_COMMAND;
    }

    public static ARBPacket setValue(int function, int value) {
        return new ARBPacketCommandSetValue(MODULE_FRIDGE, function, value);
    }

    public static ARBPacket getValue(int function) {
        return new ARBPacketCommandGetValue(MODULE_FRIDGE, function);
    }

    public static ARBPacket getInstalled() { return getValue(FRIDGE1_INSTALLED_TYPE); }

    /**
     * Sends six reads: fridge 1 modes 1 to 3, then fridge 2 modes 1 to 3.
     */
    public static void getModeSettings(ARBSerial mBLE) {
        mBLE.sendMessage(getValue(FRIDGE1_MODE1_TEMP));
        mBLE.sendMessage(getValue(FRIDGE1_MODE2_TEMP));
        mBLE.sendMessage(getValue(FRIDGE1_MODE3_TEMP));
        mBLE.sendMessage(getValue(FRIDGE2_MODE1_TEMP));
        mBLE.sendMessage(getValue(FRIDGE2_MODE2_TEMP));
        mBLE.sendMessage(getValue(FRIDGE2_MODE3_TEMP));
    }

    /**
     * Sends twelve reads: all of fridge 1's address bytes, then all of fridge 2's.
     */
    public static void getAllBluetoothAddressBytes(ARBSerial mBLE) {
        mBLE.sendMessage(getValue(FRIDGE1_BD_BYTE0));
        mBLE.sendMessage(getValue(FRIDGE1_BD_BYTE1));
        mBLE.sendMessage(getValue(FRIDGE1_BD_BYTE2));
        mBLE.sendMessage(getValue(FRIDGE1_BD_BYTE3));
        mBLE.sendMessage(getValue(FRIDGE1_BD_BYTE4));
        mBLE.sendMessage(getValue(FRIDGE1_BD_BYTE5));

        mBLE.sendMessage(getValue(FRIDGE2_BD_BYTE0));
        mBLE.sendMessage(getValue(FRIDGE2_BD_BYTE1));
        mBLE.sendMessage(getValue(FRIDGE2_BD_BYTE2));
        mBLE.sendMessage(getValue(FRIDGE2_BD_BYTE3));
        mBLE.sendMessage(getValue(FRIDGE2_BD_BYTE4));
        mBLE.sendMessage(getValue(FRIDGE2_BD_BYTE5));
    }

    /**
     * Turns a colon-separated hex address into six set packets for one fridge, or returns null
     * when the text does not split into exactly six parts or any part is not valid hex. A null or
     * empty address is replaced by six zero parts, giving six packets with value 0. Any fridge
     * number other than 1 writes to fridge 2's items.
     */
    public static ARBPacket[] setBleAddress(String address, int fridge) {

        Log.d("ARBLINX", "Setting Bluetooth address for fridge to controller F" + fridge + " > " + address);

        //If no address has been set, then use dummy address.
        if (address == null || address.isEmpty()) {
            address = "00:00:00:00:00:00";
        }

        String[] bytes = address.split(":");

        if (bytes.length != 6) {
            return null;
        }

        ARBPacket[] packets = new ARBPacket[6];

        for (int i = 0; i < bytes.length; i++) {
            String byteString = bytes[i];

            if (byteString == null) {
                return null;
            }

            // This local shadows the inherited module field and holds a function number, not a
            // module number; FRIDGE1_BD_BYTE0 (11) for fridge 1, otherwise FRIDGE2_BD_BYTE0 (17).
            int module = (fridge == 1) ? FRIDGE1_BD_BYTE0 : FRIDGE2_BD_BYTE0;

            try {
                // The mask keeps the low eight bits, so oversized parts are not rejected: "1FF"
                // becomes 0xFF. The byte cast makes values above 0x7F negative, so "80" is sent as
                // -128 and "FF" as -1. An empty part such as the one in "0A::..." throws and ends
                // in null.
                byte byteValue = (byte) (Integer.parseInt(byteString, 16) & 0xFF);
                packets[i] = new ARBPacketCommandSetValue(MODULE_FRIDGE, module + i, byteValue);
            } catch (NumberFormatException e) {
                Log.e("ARBLINX", "Bluetooth address for fridge is not valid");
                return null;
            }
        }

        return packets;
    }

    /**
     * Encodes temperature times ten, rounded, plus 128. For fridge 2, mode 3, -4.5, the function
     * is 5 + 2 = 7 and the value is -45 + 128 = 83. mode is not range-checked: fridge 1 with mode
     * 4 lands on function 5, which is fridge 2's mode 1.
     */
    public static ARBPacket setFridgeModeValue(int fridge, int mode, float temperature) {
        int base = (fridge == 1) ? FRIDGE1_MODE1_TEMP : FRIDGE2_MODE1_TEMP;
        return new ARBPacketCommandSetValue(MODULE_FRIDGE, base + (mode - 1), Math.round(temperature * 10) + 128);
    }
}

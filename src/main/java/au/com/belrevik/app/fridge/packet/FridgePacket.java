/*
 * Base for fridge packets, holding the shared setting codes, checksum calculation and validation,
 * and the bit and byte helpers that subclasses use to read and write packed fields. Each subclass
 * keeps its own buffer and refreshes the checksum through recalculateChecksum after changing it.
 */
package au.com.belrevik.app.fridge.packet;

import android.util.Log;

public abstract class FridgePacket {
    protected static final String TAG = "FridgePacket";

    public static final int SETTING_UNITS_CELSIUS = 0;
    public static final int SETTING_UNITS_FAHRENHEIT = 1;

    /**
     * For standby and the two lock flags, a 0 bit means on or yes.
     */
    public static final int SETTING_STANDBY_ON = 0;
    public static final int SETTING_STANDBY_OFF = 1;

    public static final int SETTING_LOCK_ENABLED_YES = 0;
    public static final int SETTING_LOCK_ENABLED_NO = 1;

    public static final int SETTING_LOCK_ENGAGED_YES = 0;
    public static final int SETTING_LOCK_ENGAGED_NO = 1;

    public static final int SETTING_LID_STATUS_CLOSED = 0;
    public static final int SETTING_LID_STATUS_OPEN = 1;

    public static final int SETTING_AC_CUT_IN_NO = 0;
    public static final int SETTING_AC_CUT_IN_YES = 1;

    public static final int SETTING_ALARM_ALLOW = 0;
    public static final int SETTING_ALARM_FORBID = 1;

    public static final int SETTING_COMPRESSOR_STATUS_IDLE = 0;
    public static final int SETTING_COMPRESSOR_STATUS_RUN = 1;

    public static final int SETTING_DIM_OFF = 0;
    public static final int SETTING_DIM_ON = 1;

    public static final int SETTING_ELEMENTSS2_NO = 0;
    public static final int SETTING_ELEMENTSS2_YES = 1;

    public static final int SETTING_ABS_LOW = 0;
    public static final int SETTING_ABS_MEDIUM = 1;
    public static final int SETTING_ABS_HIGH = 2;

    protected abstract void recalculateChecksum();
    public abstract void logPacketToConsole();

    // Checksum: sum of all bytes except the last, plus 0x1D, truncated to a byte
    public static byte calculateChecksum(byte[] data) {
        int packetLength = data.length;
        int checksum = 0;
        // Java bytes are signed, but truncating to a byte still leaves the low eight bits of the
        // unsigned sum. For example, command 2 and device id 0xDD (-35), with all other bytes 0,
        // sum to -33. Adding 0x1D gives -4, stored as 0xFC.
        for (int i = 0; i < packetLength - 1; i++)
            checksum += data[i];
        checksum += 0x1D;
        return (byte) checksum;
    }

    // Check the entire packet is valid
    public static boolean isValid(byte[] data)
    {
        boolean result = false;
        // A null or empty array is invalid. A one-byte array is valid only if that byte equals
        // 0x1D, since no bytes come before it.
        if (data != null && data.length >= 1) {
            int packetLen = data.length;
            byte calcsum = calculateChecksum(data);
            byte receivedSum = data[packetLen - 1];
            result = calcsum == receivedSum;
        }
        return result;
    }

    public static void outputByteData(byte[] data) {
        if (data != null && data.length > 0) {
            StringBuilder sb = new StringBuilder(data.length);
            for (byte byteChar : data)
                sb.append(String.format("%02X ", byteChar));
            Log.e(TAG, "Data: " + sb.toString());
        }
    }

    public static int combineBytes(byte high, byte low) {
        // The & binds before |, so only low is masked. high is sign-extended, giving a signed
        // 16-bit value: 0x01 and 0xF4 give 500, while 0xFF and 0x38 give -200.
        return (((int)high << 8) | (int)low & 0xFF);

    }

    /**
     * The byte is sign-extended to an int before the unsigned shift, but for positions 0 to 7 the
     * selected bit is unchanged.
     */
    public static int getBitFromByte(byte settingByte, int position) {
        // shift the bits over so that the one we want in on the far right
        int shiftedByte = settingByte >>> position;

        // check if the rightmost value is a 1
        return shiftedByte & 1;
    }

    /**
     * A value of 0 clears the bit; any other value sets it.
     */
    public static byte setBitInByte(byte settingByte, int position, int value) {
        if (value == 0)
            return (byte) (settingByte & ~(1 << position));
        else
            return (byte) (settingByte | (1 << position));
    }
}

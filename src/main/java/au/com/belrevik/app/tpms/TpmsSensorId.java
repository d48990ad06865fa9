package au.com.belrevik.app.tpms;

import android.util.Log;

/**
 * Class containing the 4 value for sensor Id - plus a few helpers
 */
public class TpmsSensorId {
    private static final String TAG = "TpmsSensorId";

    /**
     * -1 marks an unset part; isValid() rejects any part still at -1.
     */
    int value1 = -1;
    int value2 = -1;
    int value3 = -1;
    int value4 = -1;

    public static TpmsSensorId createFromString(final String sensorId) {
        if (sensorId == null) {
            return null;
        }

        TpmsSensorId instance = new TpmsSensorId();

        String[] valueStrings = sensorId.split("\\.");
        if (valueStrings != null && valueStrings.length == 4) {
            try {
                instance.value1 = Integer.valueOf(valueStrings[0]);
                instance.value2 = Integer.valueOf(valueStrings[1]);
                instance.value3 = Integer.valueOf(valueStrings[2]);
                instance.value4 = Integer.valueOf(valueStrings[3]);

                return instance;
            } catch (NumberFormatException numberFormatException) {
                Log.e(TAG, "Incorrect format sensor id string");
            }
        }

        return null;
    }

    /**
     *  Creates a TpmsSensorId object from the two 2 byte integers
     *  the controller puts them in
     */
    public static TpmsSensorId createFromController(int highBytes, int lowBytes) {
        TpmsSensorId instance = new TpmsSensorId();
        if (highBytes < 0 || lowBytes < 0) return instance;
        // Each controller word carries two parts, high byte first: highBytes 0x1234 gives value1
        // 18 and value2 52.
        instance.value1 = (highBytes >> 8) & 0xFF;
        instance.value2 = highBytes & 0xFF;
        instance.value3 = (lowBytes >> 8) & 0xFF;
        instance.value4 = lowBytes & 0xFF;
        return instance;
    }

    /**
     * Convert value1 and value2 into how the controller will expect them
     * i.e. as a 2 byte integer
     */
    public int getControllerValue1()
    {
        // Inverse of createFromController: value1 18 and value2 52 give 0x1234 (4660). Only the
        // low 8 bits of each part are kept.
        return combineBytes((byte) (value1&0xFF), (byte) (value2&0xFF));
    }

    /**
     * Convert value3 and value4 into how the controller will expect them
     * i.e. as a 2 byte integer
     */
    public int getControllerValue2()
    {
        return combineBytes((byte) (value3&0xFF), (byte) (value4&0xFF));
    }

    public boolean isValid() {
        if (value1 != -1 && value2 != -1 && value3 != -1 && value4 != -1) {
            // An id whose four parts are all zero also counts as invalid.
            return (value1 != 0 || value2 != 0 || value3 != 0 || value4 != 0);
        }
        return false;
    }

    public byte getValue1() {
        return (byte) value1;
    }

    public byte getValue2() {
        return (byte) value2;
    }

    public byte getValue3() {
        return (byte) value3;
    }

    public byte getValue4() {
        return (byte) value4;
    }

    public String formattedString() {
        return String.format("%d.%d.%d.%d", value1, value2, value3, value4);
    }

    @Override
    public String toString() {
        return String.format("%d.%d.%d.%d Valid: %b", value1, value2, value3, value4, isValid());
    }

    public static int combineBytes(byte b1, byte b2)
    {
        // Masking undoes sign extension of the bytes, so the result is always 0..65535: (byte)0xFF
        // and 1 give 65281, not a negative number.
        return ((b1 & 0xFF) << 8) | (b2 & 0xFF);
    }
}

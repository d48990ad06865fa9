package au.com.belrevik.app;

/**
 * Unit and byte conversions shared by the fridge, TPMS and charting code.
 */
public class Conversion {

    public static double CtoF(double celsius) {
        return celsius * 9.0 / 5.0 + 32.0;
    }

    public static double FtoC(double fahrenheit) {
        return (fahrenheit - 32.0) * 5.0 / 9.0;
    }

    /**
     * Big-endian: bytes[0] is the most significant byte. Inverse of longToBytes.
     */
    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * Big-endian, always 8 bytes. Inverse of bytesToLong.
     */
    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
        return bytes;
    }
}

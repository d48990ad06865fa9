package au.com.belrevik.app;

import java.util.zip.CRC32;

/**
 * Block check of the firmware file: a standard CRC-32 over the first length bytes.
 */
public class CRC {

    /** Returns the CRC-32 as an unsigned value, 0 to 0xFFFFFFFF. */
    public static long sign(byte[] data, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, length);
        return crc.getValue();
    }
}

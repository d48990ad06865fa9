/*
 * Reads the last 18 bytes of a file as four bracketed fields: a packet type byte, a four-byte
 * signature, a four-byte big-endian epoch time in seconds, and an encryption method byte. The
 * constructor parses once and records whether every bracket was in place. While it is invalid, the
 * getters return null arrays or zero bytes.
 */
package au.com.belrevik.app.updates;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;

public class DataFileFooterReader {
    private byte[] signature;
    private byte[] epochTime;
    private byte packetType;
    private byte encryptionMethod;

    private boolean isValidFooter = false;

    private static String TAG = "DataFileFooterReader";

    private DataFileFooterReader() {

    }

    /**
     * An IOException is caught here and leaves isValid false; this includes the negative seek that
     * a file shorter than 18 bytes produces.
     */
    public DataFileFooterReader(File file) {
        try {
            isValidFooter = readFooter(file);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to read footer");
        }
    }

    public boolean isValid() {
        return isValidFooter;
    }

    public boolean readFooter(File file) throws IOException {

        boolean is_valid = true;
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        byte[] buffer = new byte[18];
        try {
            raf.seek(file.length() - 18);
            raf.read(buffer, 0, 18);
        } finally {
            raf.close();
        }

        // The layout is ( type ) ( sig4 ) ( epoch4 ) ( enc ), so open brackets sit at 0, 3, 9 and
        // 15 and close brackets at 2, 8, 14 and 17. Any mismatch rejects the whole footer.
        int[] closeBracketOffset = {17, 14, 8, 2};
        int[] openBracketOffset = {15, 9, 3, 0};
        is_valid = true;
        for (int i = 0; i < 4; i++) {
            if (buffer[closeBracketOffset[i]] != ')') is_valid = false;
            if (buffer[openBracketOffset[i]] != '(') is_valid = false;
        }

        // Fields are assigned only on success, so a failed call keeps values from any earlier
        // successful one.
        if (is_valid) {
            this.encryptionMethod = buffer[16];
            this.epochTime = Arrays.copyOfRange(buffer, 10, 14);
            this.signature = Arrays.copyOfRange(buffer, 4, 8);
            this.packetType = buffer[1];
        }
        isValidFooter = is_valid;
        return isValidFooter;
    }

    public Date getEpochDateObject() {

        Date result = null;

        if (epochTime == null)
            return result;

        long epoch = bytesToLong(epochTime);
        Log.i("EPOCH TIME", "EPOCH: " + epoch);
        // The stored value is in seconds and is scaled to milliseconds; for example, 60 gives new
        // Date(60000).
        result = new Date(epoch * 1000);
        Log.i("EPOCH TIME", "EPOCH: " + result.toString());

        return result;
    }

    public byte getPacketType() {
        return packetType;
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte[] getEpochTime() {
        return epochTime;
    }

    public byte getEncryptionMethod() {
        return encryptionMethod;
    }

    private long bytesToLong(byte[] bytes) {
        return ((bytes[0] << 24) + 0L + ((bytes[1] << 16) & 0xFFFFFF) + ((bytes[2] << 8) & 0xFFFF) + (bytes[3] & 0xFF)) & 0xFFFFFFFFL;
    }
}

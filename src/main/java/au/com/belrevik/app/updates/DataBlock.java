/*
 * Parses and validates one fixed-size record of an update file: a three-byte start marker, 256
 * data bytes, a one-byte separator, a four-byte memory offset, a three-byte end marker and a
 * four-byte big-endian checksum. The constructor checks the length and markers in order and slices
 * out the fields. It then recomputes the checksum over the data followed by the memory offset and
 * compares it with the stored value. isValid reports whether every step passed, and callers read
 * the 256 data bytes as eight 32-byte command slices.
 */
package au.com.belrevik.app.updates;

import au.com.belrevik.app.CRC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class DataBlock {

    private static final int BYTES_IN_INT32             = 4;
    private static final int DATA_BLOCK_SIZE            = (32 * 8);
    private static final byte[] SOL                     = "--{".getBytes();
    private static final byte[] EOL                     = "}--".getBytes();
    private static final byte[] EOD                     = ",".getBytes();
    /**
     * Each marker is three ASCII characters, so this is 3 + 256 + 1 + 4 + 3 + 4 = 271 bytes.
     */
    public static final int TOTAL_BLOCK_SIZE            = SOL.length + DATA_BLOCK_SIZE + EOD.length + BYTES_IN_INT32 + EOL.length + BYTES_IN_INT32; // SOL, DATA, MEMORY OFFSET, CHECKSUM

    /**
     * Offsets derived from the sizes above, end exclusive: data 3..259, separator at 259, memory
     * offset 260..264, end marker 264..267, checksum 267..271.
     */
    private static final int offset_start_block_data    = SOL.length;
    private static final int offset_end_block_data      = offset_start_block_data + DATA_BLOCK_SIZE;
    private static final int offset_start_memory_offset = offset_end_block_data + EOD.length;
    private static final int offset_end_memory_offset   = offset_start_memory_offset + 4;
    private static final int offset_start_crc           = offset_end_memory_offset + EOL.length;
    private static final int offset_end_crc             = offset_start_crc + 4;

    private byte[] blockData;
    private byte[] memoryOffset;
    private byte[] checksum;
    private boolean isValid = false;
    private int pageIndex = 0;
    private static String TAG = "DataBlock";

    /**
     * Each check returns early with isValid still false. A checksum mismatch leaves blockData,
     * memoryOffset and checksum filled, while a length or marker failure leaves them null.
     */
    public DataBlock(int blockIndex, byte[] data ) {
        isValid = false;
        this.pageIndex = blockIndex;
        if(data==null || data.length == 0){
            android.util.Log.e(TAG, "No data provided");
            return;
        }

        if(data.length!=TOTAL_BLOCK_SIZE){
            android.util.Log.e(TAG, "Data is incorrect length :" + data.length);
            return;
        }

        byte[] checkBytes = Arrays.copyOfRange(data, 0, SOL.length);
        if(!Arrays.equals(SOL, checkBytes)){
            android.util.Log.e(TAG, "SOL characters incorrect");
            return;
        }

        if(data[offset_end_block_data]!=EOD[0]){
            android.util.Log.e(TAG, "EOD character incorrect");
            return;
        }

        checkBytes = Arrays.copyOfRange(data, offset_start_crc-EOL.length, offset_start_crc);
        if(!Arrays.equals(EOL, checkBytes)){
            android.util.Log.e(TAG, "EOL characters incorrect");
            return;
        }

        checksum = Arrays.copyOfRange(data, offset_start_crc , offset_end_crc);
        // The stored checksum is read big-endian as an unsigned 32-bit value; for example, bytes
        // 00 00 01 02 give 258.
        long crcLong = bytesToLong(checksum);
        blockData = Arrays.copyOfRange(data, offset_start_block_data, offset_end_block_data);
        memoryOffset = Arrays.copyOfRange(data, offset_start_memory_offset, offset_end_memory_offset);

        boolean checksumValid = verifyChecksum( crcLong, blockData, memoryOffset );
        if(!checksumValid){
            android.util.Log.e(TAG, "Checksum failed");
            return;
        }

        isValid = true;
    }

    public boolean isValid() {
        return isValid;
    }

    public byte[] getChecksum() {
        return checksum;
    }
    public byte[] getMemoryOffset() {
        return memoryOffset;
    }
    public byte[] getBlockData() {
        return blockData;
    }

    /**
     * Reads the first four bytes as a big-endian unsigned 32-bit value, the same result
     * bytesToLong gives. Bytes FF 00 00 01 give 4278190081, not a negative number.
     */
    public long getUInt32(byte[] bytes) {
        return (((long) bytes[3]) & 0xFFL) | (((long)bytes[2])<<8) & 0xFFFFL | (((long)bytes[1])<<16) & 0xFFFFFFL | (((long)bytes[0])<<24) & 0xFFFFFFFFL;
    }

    /**
     * The sign-extended top byte is cleared by the final 0xFFFFFFFF mask, and the lower bytes are
     * masked one by one, so the result always lies in 0..4294967295.
     */
    private long bytesToLong(byte[] bytes) {
        return ((bytes[0]<<24) + 0L + ((bytes[1]<<16) & 0xFFFFFF) + ((bytes[2]<<8) & 0xFFFF) + (bytes[3] & 0xFF)) & 0xFFFFFFFFL;
    }

    private boolean verifyChecksum(long checksum, byte[] data, byte[] memoryOffset)
    {
        boolean valid = false;
        // 256 data bytes plus the 4 memory offset bytes.
        if(data.length+memoryOffset.length!=260){
            android.util.Log.e(TAG, "Incorrect block size detected " + (data.length + memoryOffset.length) + " should be 260");
            return false;
        }

        /* The checksum covers the block data followed by the memory offset. */
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The catch is needed because OutputStream.write(byte[]) declares IOException, although
        // writing to a ByteArrayOutputStream does no I/O.
        try {

            out.write( data );
            out.write( memoryOffset );
            byte[] bytesToVerify = out.toByteArray();

            // CRC.sign computes a value over all 260 bytes, and it must equal the stored unsigned
            // value exactly for the block to count as valid.
            long crc_value = CRC.sign(bytesToVerify, bytesToVerify.length);
            // Verify crc
            if(crc_value==checksum)
                valid = true;
            else
                android.util.Log.e(TAG, "Checksum failed (" + bytesToLong(memoryOffset) + ") crc_value : " + crc_value + " != " + checksum);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(!valid)
            android.util.Log.d(TAG, "Checksum failed for offset " + bytesToLong(memoryOffset));

        return valid;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Returns a copy of the 32-byte slice for commandIndex 0..7; for example, index 3 gives bytes
     * 96..127. Any other index gives null. This relies on blockData being set, which happens only
     * after the length and marker checks pass.
     */
    public byte[] getDataForCommandIndex(int commandIndex) {
        byte[] result = null;
        if(commandIndex<0 || commandIndex>7)
            return null;

        result = Arrays.copyOfRange(blockData, (commandIndex * 32), (commandIndex * 32) + 32);

        return result;
    }
}

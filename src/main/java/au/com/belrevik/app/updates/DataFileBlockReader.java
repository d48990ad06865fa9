/*
 * Reads fixed-size records from a file by position and wraps each in a DataBlock, which does its
 * own validation.
 */
package au.com.belrevik.app.updates;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataFileBlockReader {
    private File dataFile;
    private static String TAG = "DataFileBlockReader";

    public DataFileBlockReader(File file){
        dataFile = file;
    }

    private static byte[] readBlockFromFile(File file, int block) throws IOException {

        long fileSize = file.length();
        // Block n starts at n × 271 bytes. Block 2 spans bytes 542..812 and is read only when the
        // file is longer than 813 bytes, so at least one byte must follow a block.
        long bufferOffset = block * DataBlock.TOTAL_BLOCK_SIZE;

        if (bufferOffset + DataBlock.TOTAL_BLOCK_SIZE >= fileSize)
            return null;
        if (DataBlock.TOTAL_BLOCK_SIZE > Integer.MAX_VALUE)
            throw new IOException("Buffer cannot exceed " + Integer.MAX_VALUE);

        byte[] buffer = new byte[DataBlock.TOTAL_BLOCK_SIZE];
        InputStream ios = new FileInputStream(file);
        try {
            ios.skip(bufferOffset);
            ios.read(buffer, 0, DataBlock.TOTAL_BLOCK_SIZE);
        } finally {
            ios.close();
        }
        return buffer;
    }

    /**
     * Returns null when the block lies past the end or the read throws; otherwise it returns a
     * DataBlock that may still be invalid.
     */
    public DataBlock getBlockAt(int block) {

        DataBlock db = null;
        byte[] buffer = null;
        try {
            buffer = readBlockFromFile(dataFile, block);
            if (buffer != null) {
                db = new DataBlock(block, buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return db;
    }
}

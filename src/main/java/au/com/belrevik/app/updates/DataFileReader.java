/*
 * Combines the footer reader and the block reader into a cursor over a file's data blocks. The
 * constructor parses the footer, then scans blocks from index 0 to compute a page count, which is
 * -1 when the footer or any block is invalid. readDataBlock returns the block at the cursor and
 * moves the cursor only when asked, or via incrementDataBlock. Every read goes back to the file,
 * and no block is cached.
 */
package au.com.belrevik.app.updates;

import java.io.File;
import java.util.Arrays;

public class DataFileReader {

    private DataFileFooterReader dataFooter;
    private DataFileBlockReader blockReader;
    private int dataBlockIndex = 0;
    private static String TAG = "DataFileReader";

    private int totalPageCount = -1;

    public DataFileReader(File file){
        dataFooter = new DataFileFooterReader(file);
        blockReader = new DataFileBlockReader(file);
        totalPageCount = readPageCount();
    }

    public DataBlock readDataBlock() {
        return readDataBlock(false);
    }

    /**
     * Returns null for a missing or invalid block and leaves the cursor where it is. With
     * advancePointer, the next call reads the following block.
     */
    public DataBlock readDataBlock(boolean advancePointer) {
        DataBlock result = blockReader.getBlockAt(dataBlockIndex);
        if(result==null || !result.isValid())
            return null;

        android.util.Log.i(TAG, "dataBlockIndex: " + dataBlockIndex + " offset : " + Arrays.toString(result.getMemoryOffset()));

        if(result.isValid()) {
            if( advancePointer )
                dataBlockIndex++;
        }
        else {
            result = null;
        }

        return result;
    }

    public void incrementDataBlock() {
        dataBlockIndex++;
    }

    /**
     * Peeks at the block after the current one by reading it from the file. It reports true even
     * when that block fails validation.
     */
    public boolean hasMoreData(){
        DataBlock peekNext = blockReader.getBlockAt(dataBlockIndex+1);
        return peekNext!=null;
    }

    public int getPageCount(){
        return totalPageCount;
    }

    private int readPageCount() {
        if(!dataFooter.isValid()){
            android.util.Log.e(TAG, "Invalid data footer");
            return -1;
        }

        DataBlock dataBlock = null;
        int pageCount = 0;

        while((dataBlock=blockReader.getBlockAt(pageCount))!=null) {
            if(!dataBlock.isValid()) {
                return -1;
            }
            pageCount++;
        }

       pageCount++;

        return pageCount;
    }

    public boolean isValid(){
        DataBlock dataBlock = null;
        int block = 0;

        if(!dataFooter.isValid()){
            android.util.Log.e(TAG, "Invalid data footer");
            return false;
        }

        while((dataBlock=blockReader.getBlockAt(block))!=null) {
            android.util.Log.d(TAG, "i: " + block + " offset : " + Arrays.toString(dataBlock.getMemoryOffset()) + " IsValid " + dataBlock.isValid());

            if(!dataBlock.isValid())
                return false;

            block++;
        }

        return true;
    }

    public DataFileFooterReader getDataFooter() {
        return dataFooter;
    }
}

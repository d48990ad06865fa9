/*
 * Pushes a firmware image from a file to a connected unit over the serial link, one step per reply
 * from the unit. A caller gets the shared instance with getInstance(file, delegate), which refills
 * the retry budgets and opens the reader, and then calls sendInitiateUpdate. Each reply passed to
 * handleIncomingPacket then picks the next send: start of sequence, then for each block an
 * offset/checksum followed by indexed data packets until the unit reports page complete, and
 * finally data complete. Sends go through sendCommand, which records the packet and its time so a
 * repeating Handler check can resend it or give up. Progress, completion and numbered failures
 * reach the UpdateStatusDelegate, and both end states stop that check.
 */
package au.com.belrevik.app.updates;

import android.os.Handler;
import android.util.Log;

import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketCommandUpdate;

import java.io.File;
import java.util.Date;

/**
 * Callers of either getInstance share one lazily created instance, and all update state lives in
 * its fields.
 */
public class PushFirmwareUpdate {

    private static final String TAG = "PushFirmwareUpdate";

    /**
     * Starting budget for each retry counter. A NAK decrements the counter and the step fails at
     * zero, so a step goes out at most three times: 3, NAK to 2 and resend, NAK to 1 and resend,
     * NAK to 0 and fail.
     */
    private final static int RETRY_COUNT = 3;

    /**
     * Milliseconds without a send or reply after which the timeout check resends the last recorded
     * packet.
     */
    private static int PACKET_TIMEOUT = 5000;
    private static int RESPONSE_CHECK_INTERVAL = 1000;			// check time to retry / timeout interval 1 second
    private static int RESPONSE_TIMEOUT = 20000;				// timeout time for responses is 20 seconds
    private static PushFirmwareUpdate sInstance = null;

    /**
     * The failed flag is true only for the invalid-file code 200 and false for every protocol and
     * timeout code.
     */
    public interface UpdateStatusDelegate {
        void progress(double progress);
        void complete(boolean success);
        void failed(boolean retry, int error);
    }

    private UpdateStatusDelegate updateDelegate = null;
    /**
     * Block whose data packets are going out; it is loaded when the unit ACKs the offset/checksum
     * and cleared on page complete.
     */
    private DataBlock currentBlock = null;
    private DataFileReader dataFileReader = null;
    private File updateFile = null;
    /**
     * Index of the next data packet within currentBlock, reset to 0 for each block.
     */
    private int blockIndex;

    /**
     * Each step has its own budget, so NAKs at one step do not use up another's; a step's ACK
     * refills its own budget, and getInstance(file, delegate) refills them all.
     */
    private int completeRetryCount = RETRY_COUNT;
    private int pageRetryCount = RETRY_COUNT;
    private int startOfSequenceRetryCount = RETRY_COUNT;
    private int offsetRetryCount = RETRY_COUNT;
    private int dataRetryCount = RETRY_COUNT;
    /**
     * Restored on every reply with item 6, so it counts only consecutive silent periods.
     */
    private int noResponseCount = RETRY_COUNT;
    private ARBPacket lastPacket = null;
    private long lastPacketTime = 0;
    /**
     * The no-argument constructor binds this Handler to the looper of the thread that creates the
     * instance.
     */
    private Handler timeoutHandler = new Handler();
    private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            long currentTime = System.currentTimeMillis();
            // Sends and replies both refresh lastPacketTime, and resends come every five seconds,
            // so this 20-second limit is reached only when nothing is resent, for example while
            // lastPacket is null.
            if (currentTime - lastPacketTime > RESPONSE_TIMEOUT) {
                setFailed(false, 300);
            } else if (currentTime - lastPacketTime > PACKET_TIMEOUT && lastPacket != null && !resendLastPacket()) {
                setFailed(false, 301);
            } else {
                timeoutHandler.postDelayed(this, RESPONSE_CHECK_INTERVAL);
            }
        }
    };

    /**
     * Reuses the shared instance but refills every retry budget and reopens the file. An invalid
     * file is reported at once through setFailed(true, 200) before the instance is returned.
     */
    public static PushFirmwareUpdate getInstance(File updateFile, UpdateStatusDelegate delegate) {
        if (sInstance == null) {
            sInstance = new PushFirmwareUpdate();
        }
        // The delegate is set before the file is opened so that an invalid-file failure reaches
        // this delegate.
        sInstance.setUpdateDelegate(delegate);
        sInstance.completeRetryCount = RETRY_COUNT;
        sInstance.pageRetryCount = RETRY_COUNT;
        sInstance.startOfSequenceRetryCount = RETRY_COUNT;
        sInstance.offsetRetryCount = RETRY_COUNT;
        sInstance.dataRetryCount = RETRY_COUNT;
        sInstance.noResponseCount = RETRY_COUNT;
        sInstance.openPushFirmwareFile(updateFile);
        return sInstance;
    }

    /**
     * Returns the shared instance as it is, without refilling retries or reopening a file.
     */
    public static PushFirmwareUpdate getInstance() {
        if (sInstance == null) {
            sInstance = new PushFirmwareUpdate();
        }
        return sInstance;
    }

    /**
     * Reads only the footer time, using a separate instance so the shared update state is
     * untouched. That instance has no delegate, so an invalid file is only logged; a missing
     * footer gives null.
     */
    public static Date getUpdateDateTime(File updateFile){
        PushFirmwareUpdate pushFirmwareUpdate = new PushFirmwareUpdate();
        pushFirmwareUpdate.openPushFirmwareFile(updateFile);
        DataFileFooterReader footer = pushFirmwareUpdate.dataFileReader.getDataFooter();
        if (footer != null) {
            return footer.getEpochDateObject();
        } else {
            return null;
        }
    }

    public void setUpdateDelegate(UpdateStatusDelegate delegate) {
        updateDelegate = delegate;
    }

    private void openPushFirmwareFile(File updateFile) {
        // The File is kept so that the data-complete NAK path can build a new reader over it.
        this.updateFile = updateFile;
        dataFileReader = new DataFileReader(updateFile);
        if (!dataFileReader.isValid()) {
            Log.e(TAG, "PushFirmwareUpdate: is not valid");
            setFailed(true, 200);
        }
    }

    /**
     * The initiate command bypasses sendCommand, so it is neither recorded for resend nor timed.
     * Start of sequence follows at once and arms the timeout check. True is returned even if start
     * of sequence sends nothing.
     */
    public boolean sendInitiateUpdate() {
        ARBPacketCommandUpdate command = ARBPacketCommandUpdate.ARBPacketCommandInitiateUpdate();
        if (command != null) {
            ARBSerial.getInstance().sendMessage(command);
            sendStartOfSequence();
            return true;
        } else {
            return false;
        }
    }

    private boolean sendStartOfSequence() {
        // Pending checks are cleared before posting, so a restart after a data-complete NAK still
        // leaves a single polling loop.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(timeoutRunnable, RESPONSE_CHECK_INTERVAL);
        DataFileFooterReader footer = dataFileReader.getDataFooter();
        // When the footer is not valid nothing is sent, but the check posted above keeps running.
        if (footer.isValid()) {
            if (sendCommand(ARBPacketCommandUpdate.ARBPacketCommandUpdateStartOfSequence(footer.getPacketType(), footer.getEpochTime(), footer.getSignature(), footer.getEncryptionMethod()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sent through sendCommand, so lastPacket and lastPacketTime are updated by this command.
     */
    private boolean sendOffsetChecksum() {
        // This is sent again on an address NAK and on a page-complete NAK. In this class the
        // reader moves on only through incrementDataBlock after a page-complete ACK.
        DataBlock block = dataFileReader.readDataBlock();
        if (block.isValid()) {
            ARBPacketCommandUpdate command = ARBPacketCommandUpdate.ARBPacketCommandStorageAddressChecksum(block.getMemoryOffset(), block.getChecksum());
            if (command != null) {
                sendCommand(command);
                return true;
            }
        }
        return false;
    }

    private boolean sendDataPacket() {
        // Returns false and sends nothing when no valid block is loaded, for example after page
        // complete has cleared currentBlock.
        if (currentBlock != null && currentBlock.isValid()) {
            byte[] data = currentBlock.getDataForCommandIndex(blockIndex);
            if (sendCommand(ARBPacketCommandUpdate.ARBPacketCommandDataPacket(blockIndex, data))) {
                return true;
            }
        }
        return false;
    }

    private boolean sendDataCompletePacket() {
        if (sendCommand(ARBPacketCommandUpdate.ARBPacketCommandDataComplete())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * An ACK refills that step's budget and moves to the next send; a NAK repeats the same step
     * until its budget runs out.
     */
    public void handleIncomingPacket(ARBPacket packet) {
        // Packets with any other item value are ignored and do not count as replies for the
        // timeout check.
        if (packet.item != 6) {
            return;
        }

        lastPacketTime = System.currentTimeMillis();
        noResponseCount = RETRY_COUNT;
        // Anything other than TYPE_ACK counts as failure, except at start of sequence, where only
        // TYPE_NACK retries and any other type is left to the timeout check.
        boolean success = (packet.packetType == ARBPacket.TYPE_ACK);

        switch (packet.command) {
            // start of sequence
            case ARBPacket.COMMAND_SEQUENCE_START:
                if (success) {
                    startOfSequenceRetryCount = RETRY_COUNT;
                    offsetRetryCount = RETRY_COUNT;
                    sendOffsetChecksum();
                } else if (packet.packetType == ARBPacket.TYPE_NACK) {
                    startOfSequenceRetryCount--;
                    if (startOfSequenceRetryCount > 0) {
                        sendStartOfSequence();
                    } else {
                        setFailed(false, 103);
                    }
                }
                break;

            // storage address checksum
            case ARBPacket.COMMAND_STORAGE_ADDRESS_CHECKSUM:
                if (success) {
                    offsetRetryCount = RETRY_COUNT;
                    // Each block starts at data packet 0, and currentBlock is loaded from the
                    // reader's current position.
                    blockIndex = 0;
                    currentBlock = dataFileReader.readDataBlock();
                    sendDataPacket();
                } else {
                    offsetRetryCount--;
                    Log.e(TAG,"Address Checksum failure NAK from unit, retries = "+offsetRetryCount);
                    if (offsetRetryCount>0) {
                        sendOffsetChecksum();
                    } else {
                        setFailed(false, 104);
                    }
                }
                break;

            // data packets
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Command values 5 to 11 are all handled as data-packet replies. No page-end check
                // is made here, so packets keep going out by index until a page-complete reply
                // arrives.
                if (success) {
                    dataRetryCount = RETRY_COUNT;
                    // For example, an ACK for index 0 moves blockIndex to 1 and sends packet 1,
                    // while a NAK leaves the index alone so the same packet is resent.
                    blockIndex++;
                    // Send next block packet in sequence
                    sendDataPacket();
                } else {
                    dataRetryCount--;
                    // Resend the data packet associated with the previous NAK
                    if(dataRetryCount > 0) {
                        sendDataPacket();
                    } else {
                        setFailed(false, 100);
                    }
                }
                break;

            // page complete
            case ARBPacket.COMMAND_PAGE_COMPLETE:
                if (success) {
                    pageRetryCount = RETRY_COUNT;
                    if(updateDelegate != null) {
                        double pageCount = (double)dataFileReader.getPageCount();
                        if (currentBlock != null && pageCount > 0.0 && blockIndex > 0) {
                            // With 8 pages, finishing the block at page index 1 reports (1+1)/8 =
                            // 0.25. Progress is reported only if at least one data packet in this
                            // block was ACKed.
                            double pagesDone = (double)(currentBlock.getPageIndex()+1);
                            updateDelegate.progress(pagesDone / pageCount);
                        }
                    }
                    // With currentBlock cleared, a late data ACK finds no valid block and sends
                    // nothing from the finished block.
                    currentBlock = null;
                    blockIndex = 0;
                    if (dataFileReader.hasMoreData()) {
                        dataFileReader.incrementDataBlock();
                        sendOffsetChecksum();
                    } else {
                        // ask the unit if that was the last page or ready for more data.
                        sendDataCompletePacket();
                    }
                } else {
                    pageRetryCount--;
                    Log.e(TAG,"Page complete failure NAK from unit, retries = "+pageRetryCount);
                    if(pageRetryCount > 0) {
                        // A page NAK resends the offset/checksum instead of the data packets; the
                        // ACK to that restarts the block from packet 0.
                        sendOffsetChecksum();
                    } else {
                        setFailed(false, 105);
                    }
                }
                break;

            // data complete
            case ARBPacket.COMMAND_DATA_COMPLETE:
                Log.i(TAG, "--- Data complete : "+success);
                if(success) {
                    completeRetryCount = RETRY_COUNT;
                    setComplete(true);

                } else {
                    // The restart does not refill this budget, so at most three full passes are
                    // made before failing with 106.
                    completeRetryCount--;
                    Log.e(TAG, "COMMAND_DATA_COMPLETE failed, "+"restarting or failing, completeRetryCount = " + completeRetryCount);
                    if (completeRetryCount>0) {
                        // A data-complete NAK restarts from start of sequence. The reader is
                        // reopened here so the whole image is sent again.
                        dataFileReader = new DataFileReader(updateFile);
                        sendStartOfSequence();
                    } else {
                        setFailed(false, 106);
                    }
                }
                break;

            default:
                break;
        }
    }

    private void setComplete(boolean localResult) {
        // Both end states remove all pending callbacks, so the polling loop stops even when no
        // delegate is set.
        timeoutHandler.removeCallbacksAndMessages(null);
        if(updateDelegate != null) {
            updateDelegate.complete(localResult);
        }
    }

    private void setFailed(boolean restart, int error) {
        timeoutHandler.removeCallbacksAndMessages(null);
        if(updateDelegate != null) {
            updateDelegate.failed(restart, error);
        }
    }

    /**
     * Records the packet and refreshes lastPacketTime before handing the packet to the serial
     * link, so each resend also restarts the 5-second window. A null packet sends nothing and
     * returns false.
     */
    private boolean sendCommand(ARBPacket newPacket) {
        if (newPacket != null) {
            lastPacketTime = System.currentTimeMillis();
            lastPacket = newPacket;
            ARBSerial.getInstance().sendMessage(lastPacket);
            return true;
        } else {
            return false;
        }
    }

    private boolean resendLastPacket() {
        // With the default budget of 3, three silent 5-second periods in a row each trigger a
        // resend; on the fourth this returns false and the timeout check fails with 301.
        if(noResponseCount > 0 && lastPacket != null) {
            Log.e(TAG, "-- TIMEOUT PACKET RECEIVE --");
            Log.e(TAG, "Resending last packet @ " + (currentBlock != null ? currentBlock.getPageIndex() : "No current block"));
            noResponseCount--;
            sendCommand(lastPacket);
            return true;
        }
        return false;
    }
}

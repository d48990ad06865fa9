/*
 * Talks to the controller as a USB accessory held by MyUsbManager. Both streams wrap that
 * manager's single file descriptor and are then used by the inherited send, receive and heartbeat
 * threads. connect() fails unless MyUsbManager already holds a descriptor. isAvailable() tests the
 * link by writing a byte, and connect() and isConnected() both call it, so every check also sends
 * that byte. receiveData() reads in chunks and hands each byte to the inherited parser.
 */
package au.com.belrevik.app.serial;

import android.util.Log;

import au.com.belrevik.app.MyUsbManager;
import au.com.belrevik.app.serial.packets.ARBPacketHelo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class ARBDeviceUsb extends ARBDevice implements iARBDevice {
    private static final String TAG = "ARBDeviceUsb";

    private MyUsbManager usbManager = MyUsbManager.getInstance();
    /**
     * Byte count from the last read(), or -1 at end of stream.
     */
    private int byteRead = 0;

    @Override
    public boolean discoverSerialDevice() {
        // With an accessory present, the answer comes from usbManager.open().
        if (usbManager.getUsbAccessory() != null) {
            Log.i(TAG, "discoverSerialDevice returning true");
            return usbManager.open();
        }

        Log.i(TAG, "discoverSerialDevice returning false");
        return false;
    }

    @Override
    public void clearSocketsAndStreams() {
        // Only the streams are closed here; the descriptor in MyUsbManager is left untouched.
        try {
            if (this.iStream != null)
                this.iStream.close();
        } catch (Exception e) {
            Log.i(TAG, "ClearSocketsAndStreams iStream.close() (USB) threw " + e.getLocalizedMessage());
        }
        this.iStream = null;

        try {
            if (this.oStream != null)
                this.oStream.close();
        } catch (Exception e) {
            Log.i(TAG, "ClearSocketsAndStreams oStream.close() (USB) threw " + e.getLocalizedMessage());
        }
        this.oStream = null;
    }

    @Override
    public boolean cancelConnect() {
        return false;
    }

    @Override
    public boolean isConnected() {

        try {
            // Checks run in order and the first missing piece is logged as the reason; the last
            // one, isAvailable(), writes a byte to the accessory.
            if ((threadHeartBeat != null) && (threadHeartBeat.isAlive())) {
                if (usbManager.usbAccessory == null) {
                    Log.w(TAG, "isConnected() returning false (mUsbAccessory null)");
                    return false;
                }

                if (usbManager.parcelFileDescriptor == null) {
                    Log.w(TAG, "isConnected() returning false (mParcelFileDescriptor null)");
                    return false;
                }

                if (iStream == null) {
                    Log.w(TAG, "isConnected() returning false (iStream null)");
                    return false;
                }

                if (oStream == null) {
                    Log.w(TAG, "isConnected() returning false (oStream null)");
                    return false;
                }

                if (!isAvailable()) {
                    Log.w(TAG, "isConnected() returning false (! isAvailable)");
                    return false;
                }

                return true;
            } else {
                Log.w(TAG, "isConnected() returning false (heartbeat null or dead)");
                return false;
            }
        } catch (java.lang.NullPointerException e) {
            Log.w(TAG, "isConnected() returning false (NPE)");
            Log.w(TAG, e.getLocalizedMessage());
            return false;
        } catch (Exception e) {
            Log.w(TAG, "isConnected() returning false (E)");
            Log.w(TAG, e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public boolean connect() throws Exception {
        //if another function is already busy connecting then exit
        this.disconnected = false;
        if (!isConnecting && !isConnected()) {
            isConnecting = true;
        } else {
            return true;
        }


        // Starts as true, and any failed check below clears it; every check runs, so each missing
        // piece gets logged.
        boolean connected = true;
        // Without a descriptor the streams keep whatever they held before, which is null after
        // clearSocketsAndStreams().
        if (usbManager.parcelFileDescriptor != null) {
            FileDescriptor fileDescriptor = usbManager.parcelFileDescriptor.getFileDescriptor();
            this.iStream = new FileInputStream(fileDescriptor);
            this.oStream = new FileOutputStream(fileDescriptor);
        }

        if (usbManager.parcelFileDescriptor == null) {
            Log.e(TAG, "connect() mParcelFileDescriptor null");
            connected = false;
        }

        if (this.iStream == null) {
            Log.e(TAG, "connect() iStream null");
            connected = false;
        }

        if (this.oStream == null) {
            Log.e(TAG, "connect() oStream null");
            connected = false;
        }


        // The probe write checks the live link before any thread starts.
        if (!isAvailable()) {
            Log.e(TAG, "isAvailable() false");
            connected = false;
        }

        // The queue is reset so ARBPacketHelo is the first packet in it.
        if (connected) {
            this.commandsToSend.clear();
            this.commandsToSend.add(new ARBPacketHelo());

            this.threadHeartBeatKill = false;
            startSendThread();
            startReceiveThread();
            startHeartBeatThread();

            isConnecting = false;
            return true;
        } else {
            isConnecting = false;

            // stop the threads first, before the streams are nulled
            stopSendThread();
            stopReceiveThread();
            stopHeartBeatThread();
            clearSocketsAndStreams();
        }

        return connected;
    }

    @Override
    public void receiveData() throws IOException {
        // One read takes at most 255 bytes, and longer input arrives over later calls.
        final int maxBytesInPacket = 255;
        byte[] data = new byte[maxBytesInPacket];
        try {
            this.byteRead = this.iStream.read(data, 0, data.length);

            // read() returns -1 at end of stream, and then nothing is parsed and lastReceived is
            // left alone. Example: a read of 4 bytes copies data[0..3] and calls parseByteArray
            // four times in order.
            if (this.byteRead != -1) {
                byte[] newData = Arrays.copyOfRange(data, 0, this.byteRead);
                this.lastReceived = new Date();
                for (byte aNewData : newData) {
                    this.parseByteArray(aNewData);
                }
            }
        } catch (IOException e) {
            // Logged and rethrown, so the caller decides what a failed read means.
            Log.e(TAG, "receiveData failed. " + e.getLocalizedMessage());
            throw (e);
        }
    }

    public boolean isAvailable() {
        if (oStream == null) {
            return false;
        }
        try {
            // write(int) sends the low 8 bits, here one 0xFF byte; success only means the write
            // didn't throw.
            oStream.write(255);
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}

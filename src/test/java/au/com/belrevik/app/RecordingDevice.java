package au.com.belrevik.app;

import java.util.ArrayList;
import java.util.List;

import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.iARBDevice;
import au.com.belrevik.app.serial.packets.ARBPacket;

/**
 * A connected controller link for tests that keeps what the app sends. While it is installed,
 * ARBSerial's detection thread leaves the link alone.
 */
public class RecordingDevice implements iARBDevice {
    public final List<ARBPacket> sent = new ArrayList<>();

    public static RecordingDevice install() {
        RecordingDevice device = new RecordingDevice();
        ARBSerial serial = ARBSerial.getInstance();
        // A detection pass already under way ends by storing what it found, so the link is put
        // back until it has stayed in place for a while.
        long start = System.currentTimeMillis();
        long stableSince = start;
        while (System.currentTimeMillis() - stableSince < 1000 && System.currentTimeMillis() - start < 8000) {
            if (serial.serialDevice != device) {
                serial.serialDevice = device;
                stableSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return device;
    }

    public static void uninstall() {
        ARBSerial.getInstance().demoMode = false;
        ARBSerial.getInstance().serialDevice = null;
    }

    @Override public boolean discoverSerialDevice() { return false; }
    @Override public boolean connect() { return true; }
    @Override public boolean cancelConnect() { return false; }
    @Override public boolean isConnected() { return true; }
    @Override public boolean isDisconnected() { return false; }
    @Override public void clearSocketsAndStreams() { }
    @Override public synchronized void enqueueCommand(ARBPacket packet) { sent.add(packet); }
    @Override public synchronized void enqueueCommandLowPriority(ARBPacket packet) { sent.add(packet); }
}

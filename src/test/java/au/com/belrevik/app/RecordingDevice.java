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
        ARBSerial.getInstance().serialDevice = device;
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

package au.com.belrevik.app.serial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import au.com.belrevik.app.serial.packets.ARBPacket;

/** A connected controller link for tests that keeps the SETs sent to it. */
public class RecordingDevice implements iARBDevice {
    private final List<ARBPacket> sent = Collections.synchronizedList(new ArrayList<>());

    /** Makes a new one ARBSerial's device, past any detection pass already under way. */
    public static RecordingDevice install() throws InterruptedException {
        RecordingDevice device = new RecordingDevice();
        // A pass that started while no device was set may still replace it; once a pass has
        // seen it, it stays.
        for (int i = 0; i < 4 && ARBSerial.getInstance().serialDevice != device; i++) {
            ARBSerial.getInstance().serialDevice = device;
            Thread.sleep(2600);
        }
        return device;
    }

    public static void remove() {
        ARBSerial.getInstance().serialDevice = null;
    }

    /** The SETs sent to a module, as "item=data". */
    public List<String> sets(int module) {
        List<String> sets = new ArrayList<>();
        synchronized (sent) {
            for (ARBPacket p : sent)
                if (p.command == ARBPacket.COMMAND_SET_VALUE && p.module == module)
                    sets.add(p.item + "=" + p.data);
        }
        return sets;
    }

    public boolean discoverSerialDevice() { return false; }
    public boolean connect() { return true; }
    public boolean cancelConnect() { return false; }
    public boolean isConnected() { return true; }
    public boolean isDisconnected() { return false; }
    public void clearSocketsAndStreams() { }
    public void enqueueCommand(ARBPacket packet) { sent.add(packet); }
    public void enqueueCommandLowPriority(ARBPacket packet) { sent.add(packet); }
}

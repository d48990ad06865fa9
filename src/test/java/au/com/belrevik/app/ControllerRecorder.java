package au.com.belrevik.app;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.iARBDevice;
import au.com.belrevik.app.serial.packets.ARBPacket;

/**
 * Test helper: a connected controller link that keeps every packet the app queues for the box.
 * install() stops ARBSerial's detection loop first, so the loop cannot swap the link out mid-test;
 * remove() clears the link and lets detection run again.
 */
public class ControllerRecorder implements iARBDevice {
    public final List<ARBPacket> sent = new ArrayList<>();

    public static ControllerRecorder install() throws Exception {
        ARBSerial serial = ARBSerial.getInstance();
        stopDetection(serial);
        ControllerRecorder recorder = new ControllerRecorder();
        serial.serialDevice = recorder;
        return recorder;
    }

    /**
     * No link, no demo and a fresh detection loop, as at the app's start: for tests that let the
     * loop find the controller whatever earlier tests left behind.
     */
    public static void resetLink() throws Exception {
        stopDetection(ARBSerial.getInstance());
        ARBSerial.getInstance().demoMode = false;
        remove();
    }

    private static void stopDetection(ARBSerial serial) throws Exception {
        Field field = ARBSerial.class.getDeclaredField("connectionDetectionThread");
        field.setAccessible(true);
        Thread detection = (Thread) field.get(serial);
        // The loop ends when interrupted; a pass that swallowed the interrupt gets another one.
        while (detection != null && detection.isAlive()) {
            detection.interrupt();
            detection.join(1000);
        }
    }

    public static void remove() {
        ARBSerial.getInstance().serialDevice = null;
        ARBSerial.getInstance().forceConnectionRestart();
    }

    /** Data of the last SET to module/item, or -1 when none was sent. */
    public synchronized int lastSet(int module, int item) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            ARBPacket p = sent.get(i);
            if (p.command == ARBPacket.COMMAND_SET_VALUE && p.module == module && p.item == item) return p.data;
        }
        return -1;
    }

    /** The SETs sent to a module, as "item=data", in order. */
    public synchronized List<String> sets(int module) {
        List<String> sets = new ArrayList<>();
        for (ARBPacket p : sent)
            if (p.command == ARBPacket.COMMAND_SET_VALUE && p.module == module) sets.add(p.item + "=" + p.data);
        return sets;
    }

    /** Number of packets with this command to module/item. */
    public synchronized int count(int command, int module, int item) {
        int n = 0;
        for (ARBPacket p : sent)
            if (p.command == command && p.module == module && p.item == item) n++;
        return n;
    }

    public boolean discoverSerialDevice() { return true; }
    public boolean connect() { return true; }
    public boolean cancelConnect() { return true; }
    public boolean isConnected() { return true; }
    public boolean isDisconnected() { return false; }
    public void clearSocketsAndStreams() { }
    public synchronized void enqueueCommand(ARBPacket packet) { sent.add(packet); }
    public synchronized void enqueueCommandLowPriority(ARBPacket packet) { sent.add(packet); }
}

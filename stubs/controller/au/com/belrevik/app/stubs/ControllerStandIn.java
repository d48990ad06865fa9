package au.com.belrevik.app.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import au.com.belrevik.app.App;
import au.com.belrevik.app.serial.ARBDeviceBluetooth;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.iARBDevice;
import au.com.belrevik.app.updates.FirmwareVersion;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

/**
 * Stand-in for the controller box: the unit in the vehicle that the app reaches over Bluetooth
 * (serial port profile) or USB, which drives the lockers, compressor, switchboard and air
 * suspension, reads the batteries and the inclinometer, and takes firmware updates. The box can't
 * be had here, so this small peer speaks the app's wire protocol instead: it keeps one value per
 * module and item, answers a GET with it, stores and echoes a SET, reports the vehicle's inputs,
 * the tilt alarms and the battery low flags as they change, sends HELO so the link stays up, and takes a firmware update page by page, keeping what
 * it was sent.
 *
 * attach() (tests and the start runner, under Robolectric) pairs it with the tablet as a bonded
 * Bluetooth device and serves the streams of each socket the app opens to it. It stops on close()
 * or by itself once the application it was attached to is gone.
 */
public class ControllerStandIn implements Closeable {

    /** Bluetooth address of the stand-in; it also reports it as the controller's own (module 10). */
    public static final String ADDRESS = "02:00:00:C0:FF:EE";

    private static final int START = 0xFF;
    private static final int HELO = 0xF1;
    private static final int ACK = 0xF2;
    private static final int NACK = 0xF3;
    private static final int SET = 0x01;
    private static final int GET = 0x02;
    private static final int SEQUENCE_START = 0x03;
    private static final int ADDRESS_CHECKSUM = 0x04;
    private static final int DATA_FIRST = 0x05;
    private static final int DATA_LAST = 0x0C;
    private static final int PAGE_COMPLETE = 0x0D;
    private static final int DATA_COMPLETE = 0x0E;
    private static final int DO_FUNCTION = 0x0F;

    /** The app drops the link after 3.5 s without a byte, so HELO goes out after 1 s of quiet. */
    private static final long HELO_INTERVAL = 1000;
    private static final long TICK = 10;

    private final Map<Integer, Integer> values = new HashMap<>();
    private final List<byte[]> toSend = new ArrayList<>();

    private final byte[] frame = new byte[34];
    private int frameLength;
    private int expectedLength;

    private final byte[] pageAddress = new byte[4];
    private final byte[] pageChecksum = new byte[4];
    private final byte[] page = new byte[256];
    private final Set<Integer> pageParts = new HashSet<>();
    private final Map<Long, byte[]> pages = new TreeMap<>();
    private boolean updateComplete;

    private volatile boolean closed;
    private Thread thread;
    private BluetoothSocket served;
    private InputStream fromApp;
    private OutputStream toApp;
    private long lastSent;

    public ControllerStandIn() {
        // Misc (module 0): accessory power on, firmware V2.1 build 12 running from bank 0, and the
        // modules fitted to this vehicle (items 10-22).
        put(0, 0, 1);
        put(0, 5, 2 * 256 + 1);
        put(0, 7, 0);
        put(0, 9, 12);
        int[] installed = {10, 11, 12, 13, 14, 15, 16, 18, 19};
        for (int item : installed)
            put(0, item, 1);
        // Traction (1): air lockers front and rear, both unlocked.
        put(1, 0, 1);
        put(1, 10, 1);
        // Compressor (2): standard, off, tank at 620 kPa, target 700 kPa.
        put(2, 0, 1);
        put(2, 2, 620);
        put(2, 3, 700);
        // Switchboard (3): accessories 1 to 4 fitted, all off.
        for (int accessory = 0; accessory < 4; accessory++)
            put(3, accessory * 4, 1);
        // Battery (4), millivolts: main 12.62 V and auxiliary 12.74 V, cut-off 11.8 V, main at 87.5%
        // charge, 4 h to the corner and 10 h to empty.
        put(4, 0, 12620);
        put(4, 1, 11800);
        put(4, 3, 1);
        put(4, 4, 12740);
        put(4, 5, 11800);
        put(4, 9, 11800);
        put(4, 12, 875);
        put(4, 13, 12620);
        put(4, 14, 240);
        put(4, 15, 600);
        // Air suspension (5), kPa: front joined, rear split, 100-700 kPa, four modes.
        put(5, 0, 1);
        put(5, 1, 100);
        put(5, 2, 700);
        put(5, 3, 2);
        put(5, 4, 100);
        put(5, 5, 700);
        for (int mode = 0; mode < 4; mode++)
            for (int wheel = 0; wheel < 4; wheel++)
                put(5, 10 + mode * 4 + wheel, 200 + mode * 50);
        // Inclinometer (7): calibrated and awake, 90 is level, alarms at 25 degrees.
        put(7, 0, 1);
        put(7, 1, 1);
        put(7, 4, 1);
        put(7, 5, 93);
        put(7, 6, 25);
        put(7, 8, 88);
        put(7, 9, 25);
        // Bluetooth info (10): the controller's own address.
        String[] address = ADDRESS.split(":");
        for (int i = 0; i < address.length; i++)
            put(10, i, Integer.parseInt(address[i], 16));
    }

    /**
     * Pairs a stand-in with the tablet as the controller, under Robolectric: a bonded Bluetooth
     * device named as the app looks for, served on the socket the app opens. Call it once the
     * application exists; the app's detection pass finds it within a few seconds.
     */
    public static ControllerStandIn attach() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);

        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        // The controller's Bluetooth name starts with the words its firmware file names start
        // with, spaced.
        shadowDevice.setName(FirmwareVersion.UPDATE_FILE_NAME_PRE.substring(0, 8).replace('_', ' '));
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);

        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null)
            bonded.addAll(adapter.getBondedDevices());
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);

        ControllerStandIn standIn = new ControllerStandIn();
        standIn.start(App.getInstance());
        return standIn;
    }

    /**
     * Lets the app run in real time, its main looper turning, until the condition holds or the
     * time is up. Returns the condition.
     */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** The value the controller holds for a module's item, or null when it has none. */
    public synchronized Integer getValue(int module, int item) {
        return values.get(key(module, item));
    }

    /**
     * Changes a value, as the vehicle would; the app reads it on its next GET. The vehicle's inputs
     * (module 0: accessory power, low and high beam) the box reports by itself when they change.
     */
    public synchronized void setValue(int module, int item, int value) {
        if (module == 0 && item <= 2)
            report(module, item, value);
        else
            put(module, item, value);
    }

    /** Changes a value and sends it to the app straight away, as a reading the controller reports. */
    public synchronized void report(int module, int item, int value) {
        put(module, item, value);
        toSend.add(valueFrame(SET, module, item, value));
    }

    /** The firmware pages written by updates, by memory address, in address order. */
    public synchronized Map<Long, byte[]> getFirmwarePages() {
        return new TreeMap<>(pages);
    }

    /** True once an update ended with data complete. */
    public synchronized boolean isUpdateComplete() {
        return updateComplete;
    }

    /** Switches the box off: the link drops and the stand-in stops. */
    @Override
    public void close() {
        closed = true;
        if (thread != null) {
            try {
                thread.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void start(final App app) {
        thread = new Thread("ControllerStandIn") {
            @Override
            public void run() {
                while (!closed && App.getInstance() == app) {
                    try {
                        serveCurrentSocket();
                    } catch (RuntimeException e) {
                        // this thread reads the app's pipe and must outlive a fault
                        e.printStackTrace();
                    }
                    try {
                        sleep(TICK);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (served != null) {
                    try {
                        served.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * One tick: takes up the socket the app has opened, reads what the app sent, answers it, and
     * sends what is due. A socket the app closed is let go, so its next connect gets a fresh one.
     */
    private void serveCurrentSocket() {
        if (served != null && !served.isConnected()) {
            unlink();
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        }
        if (served == null) {
            iARBDevice device = ARBSerial.getInstance().serialDevice;
            BluetoothSocket socket = device instanceof ARBDeviceBluetooth ? ((ARBDeviceBluetooth) device).btSocket : null;
            if (socket == null || !socket.isConnected())
                return;
            ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
            served = socket;
            fromApp = shadowSocket.getOutputStreamSink();
            toApp = shadowSocket.getInputStreamFeeder();
            frameLength = 0;
            lastSent = 0;
        }
        try {
            byte[] buffer = new byte[256];
            int available;
            while ((available = fromApp.available()) > 0) {
                int count = fromApp.read(buffer, 0, Math.min(available, buffer.length));
                for (int i = 0; i < count; i++)
                    take(buffer[i] & 0xFF);
            }
            List<byte[]> due;
            synchronized (this) {
                due = new ArrayList<>(toSend);
                toSend.clear();
            }
            for (byte[] bytes : due)
                send(bytes);
            if (System.currentTimeMillis() - lastSent >= HELO_INTERVAL)
                send(new byte[] {(byte) START, (byte) HELO});
        } catch (IOException e) {
            // The app closed its end of the link.
            unlink();
        }
    }

    private void unlink() {
        served = null;
        fromApp = null;
        toApp = null;
    }

    private void send(byte[] bytes) throws IOException {
        toApp.write(bytes);
        toApp.flush();
        lastSent = System.currentTimeMillis();
    }

    /**
     * Builds frames byte by byte. Variable frames carry no length on the wire, so the command
     * byte tells how many bytes follow.
     */
    private void take(int b) throws IOException {
        if (frameLength == 0) {
            if (b == START)
                frame[frameLength++] = (byte) b;
            return;
        }
        frame[frameLength++] = (byte) b;
        if (frameLength == 2) {
            expectedLength = frameLength(b);
            if (expectedLength == 0) {
                frameLength = 0;
                return;
            }
        }
        if (frameLength == expectedLength) {
            frameLength = 0;
            for (byte[] reply : handle(Arrays.copyOf(frame, expectedLength)))
                send(reply);
        }
    }

    private static int frameLength(int command) {
        if (command >= HELO && command <= 0xF4)
            return 2;
        if (command >= DATA_FIRST && command <= DATA_LAST)
            return 2 + 32;
        switch (command) {
            case SET:
            case GET:
            case DO_FUNCTION:
            case PAGE_COMPLETE:
                return 7;
            case SEQUENCE_START:
                return 2 + 10;
            case ADDRESS_CHECKSUM:
                return 2 + 8;
            case DATA_COMPLETE:
                return 2;
            default:
                return 0;
        }
    }

    /** Takes one whole frame and returns the replies to send. */
    private synchronized List<byte[]> handle(byte[] f) {
        List<byte[]> replies = new ArrayList<>();
        int command = f[1] & 0xFF;
        if (command == SET || command == GET || command == DO_FUNCTION) {
            int sum = 0;
            for (int i = 1; i < 7; i++)
                sum += f[i] & 0xFF;
            if (sum % 256 != 0) {
                replies.add(new byte[] {(byte) START, (byte) NACK});
                return replies;
            }
            int module = f[2] & 0xFF;
            int item = f[3] & 0xFF;
            if (command == SET) {
                put(module, item, (f[4] & 0xFF) * 256 + (f[5] & 0xFF));
                if (module == 0 && item == 6 && getValue(0, 6) == 1)
                    updateComplete = false;
            }
            Integer value = getValue(module, item);
            replies.add(valueFrame(command, module, item, value == null ? 0 : value));
        } else if (command == SEQUENCE_START) {
            replies.add(updateReply(command, true));
        } else if (command == ADDRESS_CHECKSUM) {
            System.arraycopy(f, 2, pageAddress, 0, 4);
            System.arraycopy(f, 6, pageChecksum, 0, 4);
            pageParts.clear();
            replies.add(updateReply(command, true));
        } else if (command >= DATA_FIRST && command <= DATA_LAST) {
            int part = command - DATA_FIRST;
            System.arraycopy(f, 2, page, part * 32, 32);
            pageParts.add(part);
            replies.add(updateReply(command, true));
            if (command == DATA_LAST) {
                // The page is written only whole and matching its checksum, which covers the page
                // and then its address.
                CRC32 crc = new CRC32();
                crc.update(page);
                crc.update(pageAddress);
                boolean good = pageParts.size() == 8 && crc.getValue() == unsigned(pageChecksum);
                if (good)
                    pages.put(unsigned(pageAddress), page.clone());
                replies.add(updateReply(PAGE_COMPLETE, good));
            }
        } else if (command == DATA_COMPLETE) {
            updateComplete = true;
            put(0, 6, 0);
            replies.add(updateReply(command, true));
        }
        return replies;
    }

    /**
     * An update reply is three bytes; four filler bytes follow, because the app decodes one only
     * once seven bytes are waiting.
     */
    private static byte[] updateReply(int command, boolean ack) {
        return new byte[] {(byte) START, (byte) command, (byte) (ack ? ACK : NACK), 0, 0, 0, 0};
    }

    private static byte[] valueFrame(int command, int module, int item, int value) {
        byte[] f = {(byte) START, (byte) command, (byte) module, (byte) item, (byte) (value >> 8), (byte) value, 0};
        int sum = 0;
        for (int i = 1; i < 6; i++)
            sum += f[i] & 0xFF;
        f[6] = (byte) (256 - sum % 256);
        return f;
    }

    private static long unsigned(byte[] b) {
        return ((b[0] & 0xFFL) << 24) | ((b[1] & 0xFFL) << 16) | ((b[2] & 0xFFL) << 8) | (b[3] & 0xFFL);
    }

    private void put(int module, int item, int value) {
        values.put(key(module, item), value);
        // The box raises a tilt alarm (pitch 7, roll 10) while the angle from level (90) reaches
        // its setpoint (6, 9), and a battery's below cut-off flag (2, 6, 10) while its voltage (0,
        // 4, 8) is under its cut-off (1, 5, 9), and reports each when it changes.
        if (module == 7 && (item == 5 || item == 6 || item == 8 || item == 9)) {
            int alarmItem = item < 8 ? 7 : 10;
            Integer live = values.get(key(7, alarmItem - 2)), setpoint = values.get(key(7, alarmItem - 1));
            if (live != null && setpoint != null)
                raise(7, alarmItem, Math.abs(live - 90) >= setpoint);
        } else if (module == 4 && item <= 9 && item % 4 < 2) {
            int flagItem = item - item % 4 + 2;
            Integer volts = values.get(key(4, flagItem - 2)), cutOff = values.get(key(4, flagItem - 1));
            if (volts != null && cutOff != null)
                raise(4, flagItem, volts < cutOff);
        }
    }

    private void raise(int module, int item, boolean on) {
        int alarm = on ? 1 : 0;
        Integer was = values.put(key(module, item), alarm);
        if (was != null && was != alarm)
            toSend.add(valueFrame(SET, module, item, alarm));
    }

    private static int key(int module, int item) {
        return module * 256 + item;
    }
}

/*
 * Keeps one shared link to a controller device, plus a background thread that finds it, connects
 * to it and watches it. The thread wakes every 2.5 s. With no device it probes demo, then USB
 * (only after a startup delay), then Bluetooth. A found device that is not yet connected gets
 * connected, and a disconnected or failing one is cleared and announced with an
 * ARB_DEVICE_DISCONNECTED local broadcast. Callers send packets through sendMessage or
 * sendMessageLowPriority, which drop them unless serialDevice reports connected; serialDevice is
 * the state shared between that thread and callers.
 */
package au.com.belrevik.app.serial;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import au.com.belrevik.app.App;
import au.com.belrevik.app.R;
import au.com.belrevik.app.serial.modules.ARBModuleAirSuspension;
import au.com.belrevik.app.serial.modules.ARBModuleBattery;
import au.com.belrevik.app.serial.modules.ARBModuleBluetoothInfo;
import au.com.belrevik.app.serial.modules.ARBModuleCompressor;
import au.com.belrevik.app.serial.modules.ARBModuleFridge;
import au.com.belrevik.app.serial.modules.ARBModuleInclinometer;
import au.com.belrevik.app.serial.modules.ARBModuleMisc;
import au.com.belrevik.app.serial.modules.ARBModuleSwitchboard;
import au.com.belrevik.app.serial.modules.ARBModuleTpms;
import au.com.belrevik.app.serial.modules.ARBModuleTraction;
import au.com.belrevik.app.serial.packets.ARBPacket;

@SuppressWarnings("FieldCanBeLocal")
public class ARBSerial {
    private static final String TAG = "ARBSerial";

    /**
     * Sleep in milliseconds between passes of the detection loop.
     */
    private static final int connectionDetectionWaitTime = 2500;

    private final static boolean LOG_SERIAL = false;

    /**
     * Intent actions for LocalBroadcastManager; within this class only ARB_DEVICE_DISCONNECTED is
     * sent, and it goes out on each path that drops the device.
     */
    public static final String ARB_DEVICE_CONNECTED = "arb_device_connected";
    public static final String ARB_DEVICE_DISCONNECTED = "arb_device_disconnected";
    public static final String ARB_DEVICE_IO_FAILED = "arb_device_failed";
    public static final String ARB_INCLINOMETER_LIVE = "arb_inclinometer_live_value";


    /**
     * Created lazily by getInstance, and creating it starts the detection thread.
     */
    private static ARBSerial sInstance;

    private Thread connectionDetectionThread;

    /**
     * Set and cleared by the detection thread; null means no device has been found yet or the last
     * one was dropped.
     */
    public iARBDevice serialDevice;

    public boolean demoMode;

    /**
     * Returns the single instance, building it on the first call, which also starts connection
     * detection.
     */
    public static ARBSerial getInstance() {
        if(sInstance == null)
            sInstance = new ARBSerial();
        return sInstance;
    }

    /**
     * Any exception from starting detection is swallowed, so construction succeeds even when the
     * thread could not be started.
     */
    private ARBSerial() {
        try {
            if (serialDevice == null)
                startConnectionDetection();
        } catch(Exception ignored) {}
    }

    /**
     * Packets sent while no device is connected are dropped without error; otherwise they are
     * handed to the device's enqueueCommand.
     */
    public void sendMessage(ARBPacket message) {
        if (serialDevice != null && serialDevice.isConnected()) {
            serialDevice.enqueueCommand(message);
        }
    }

    /**
     * Same connection check as sendMessage, but hands the packet to the device's low-priority
     * enqueue method.
     */
    public void sendMessageLowPriority(ARBPacket message) {
        if (serialDevice != null && serialDevice.isConnected()) {
            serialDevice.enqueueCommandLowPriority(message);
        }
    }

    /**
     * While the detection thread is alive and holds a device, only that device's cancelConnect is
     * called and the loop keeps running; otherwise startConnectionDetection is called, which
     * starts a new thread only if none is alive.
     */
    public void forceConnectionRestart() {
        if(connectionDetectionThread != null && connectionDetectionThread.isAlive() && serialDevice != null)
            serialDevice.cancelConnect();
        else
            startConnectionDetection();

    }

    private void startConnectionDetection() {
        // The flag is read once per call and cleared when the thread starts, so the post-update
        // behaviour applies to a single detection run.
        final boolean firmwareUpdated = App.getSettings().getBoolean("FirmwareUpdated", false);
        final long startTime = System.currentTimeMillis();

        // USB probing waits 10 000 ms from the start normally, or 18 000 ms after a firmware
        // update, so the earlier passes try only demo and Bluetooth.
        final long delayToConnectUsb = (firmwareUpdated ? 1800 : 1000)*10L;

        // Guards against a second loop: a new thread starts only when none exists or the previous
        // one has ended.
        if(connectionDetectionThread == null || !connectionDetectionThread.isAlive()) {
            connectionDetectionThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Local copy so the bond is removed at most once per thread.
                        boolean removeBondPending = firmwareUpdated;
                        // Clears the stored flag synchronously with commit, so a later detection
                        // run does not repeat the post-update delays.
                        App.getSettings().edit().putBoolean("FirmwareUpdated", false).commit();
                        while (true) {
                            try {
                                if (serialDevice == null) {

                                    // After a firmware update with no connection for a while, drop the controller bond once
                                    if(removeBondPending && startTime < System.currentTimeMillis() - 9000L) {
                                        // Runs only while no device is held and more than 9000 ms
                                        // have passed, and on that pass no discovery happens; e.g.
                                        // with quick passes near 0, 2.5, 5, 7.5 and 10 s, the 10 s
                                        // pass removes the bond and the 12.5 s pass probes again.
                                        App.removeControllerBond();
                                        removeBondPending = false;
                                        Log.e(TAG, "Removed Bond as BT connection not responding");
                                    } else {
                                        // E.g. on a normal start, passes before 10 000 ms get
                                        // false here and skip USB.
                                        boolean allowUsb = startTime < System.currentTimeMillis() - delayToConnectUsb;
                                        // Called before every discovery pass, whatever device is
                                        // then found.
                                        ARBDeviceBluetooth.BeginConnectionAttempt();
                                        serialDevice = firstSerialDevice(allowUsb);
                                    }

                                }

                                // A device reporting disconnected is announced first, then
                                // released and cleared; if the cleanup throws, the field keeps the
                                // device and the check below handles it.
                                if (serialDevice != null && serialDevice.isDisconnected()) {
                                    Log.i(TAG, "connection detection - disconnected");
                                    Intent intent = new Intent(ARB_DEVICE_DISCONNECTED);
                                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                                    try {
                                        serialDevice.clearSocketsAndStreams();
                                        serialDevice = null;
                                    } catch (Exception ignored) {
                                    }
                                }
                                // Covers a device fresh from discovery and one that is neither
                                // connected nor reported disconnected: stale sockets are cleared
                                // before each connect, and a failed connect drops the device so
                                // the next pass rediscovers.
                                if (serialDevice != null && !serialDevice.isConnected()) {

                                    serialDevice.clearSocketsAndStreams();

                                    if (!serialDevice.connect()) {
                                        serialDevice = null;
                                        Intent intent = new Intent(ARB_DEVICE_DISCONNECTED);
                                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                                    }

                                }
                            } catch (Exception e) {
                                // Any exception during a pass drops the device and announces the
                                // disconnect, so a device error does not end the loop.
                                if (serialDevice != null)
                                    serialDevice.clearSocketsAndStreams();
                                serialDevice = null;
                                Intent intent = new Intent(ARB_DEVICE_DISCONNECTED);
                                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                            }

                            try {
                                // Interrupting the thread during this sleep ends the loop.
                                sleep(connectionDetectionWaitTime);
                            } catch(InterruptedException ignored) {
                                break;
                            }
                        }
                    } catch(Exception ex) {}

                    // Re-enters startConnectionDetection after the loop ends; the isAlive guard
                    // there decides whether another thread starts.
                    startConnectionDetection();

                }

            };
            Log.i(TAG, "Starting connection detection thread");
            connectionDetectionThread.start();
        }
    }

    /**
     * Probes in a fixed order and returns the first device whose discoverSerialDevice succeeds, or
     * null. A demo device wins over real hardware, and USB is skipped when allowUsb is false.
     */
    private iARBDevice firstSerialDevice(boolean allowUsb) {

        ARBDeviceDemo demoDevice = new ARBDeviceDemo();
        if(demoDevice.discoverSerialDevice()) {
            return demoDevice;
        }

        if(allowUsb) {
            ARBDeviceUsb usbDevice = new ARBDeviceUsb();
            if (usbDevice.discoverSerialDevice()) {
                return usbDevice;
            }
        }

        ARBDeviceBluetooth bluetoothDevice = new ARBDeviceBluetooth();
        // Errors while fetching the adapter are ignored so that Bluetooth discovery is still
        // attempted.
        try { bluetoothDevice.getBluetoothAdapter(); } catch(Exception ignored) {}
        if(bluetoothDevice.discoverSerialDevice()) {
            return bluetoothDevice;
        }

        return null;
    }

    /**
     * Only while connected, creates one instance of each of the ten module types and calls
     * getAllSettings on it.
     */
    public void getAllSettings() {
        if (serialDevice != null && serialDevice.isConnected()) {
            new ARBModuleBattery().getAllSettings();
            new ARBModuleCompressor().getAllSettings();
            new ARBModuleMisc().getAllSettings();
            new ARBModuleSwitchboard().getAllSettings();
            new ARBModuleTraction().getAllSettings();
            new ARBModuleAirSuspension().getAllSettings();
            new ARBModuleInclinometer().getAllSettings();
            new ARBModuleFridge().getAllSettings();
            new ARBModuleTpms().getAllSettings();
            new ARBModuleBluetoothInfo().getAllSettings();
        }
    }

    /**
     * Sets the flag, shows a short toast at the top of the screen, then forces a connection
     * restart.
     */
    public void enableDemoMode() {
        demoMode = true;
        Toast toast = Toast.makeText(App.getInstance().getApplicationContext(), App.getInstance().getApplicationContext().getString(R.string.demo_mode_activated), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
        forceConnectionRestart();
    }
}

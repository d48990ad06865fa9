/*
 * Connects to a TPMS device over Bluetooth Low Energy through the Nordic BleManager and forwards
 * each valid incoming packet to TpmsHub. A connect request, made with either a discovered device
 * or a MAC address, opens a per-device log session, runs discovery for one second, then enqueues
 * an auto-connect. Once the device is connected, the library drives gattCallback, which finds the
 * notify characteristic and enables notifications into dataCallback. The connected state requires
 * both the library's own state and a flag that outside code sets through setDeviceHasConnected.
 */
package au.com.belrevik.app.tpms.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import au.com.belrevik.app.App;
import au.com.belrevik.app.blecommon.DiscoveredBluetoothDevice;
import au.com.belrevik.app.tpms.TpmsHub;
import au.com.belrevik.app.tpms.packet.TpmsPacket;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.log.LogContract;
import no.nordicsemi.android.log.LogSession;
import no.nordicsemi.android.log.Logger;

public class TpmsBleManager extends BleManager<TpmsBleManagerCallbacks> implements ITpmsBleManager {
    /** Tag for logging activity. */
    protected static final String TAG =  "TpmsBleManager";

    /**
     *  GUIDs for TPMS communication service and characteristic
     */

    private static String TPMS_CHAR_NOTIFY    = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";
    private static String TPMS_SERVICE        = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";

    /**
     * Parsed once when the class loads; a malformed string here would fail class initialisation.
     */
    private static UUID UUID_TPMS_SERVICE            = UUID.fromString(TPMS_SERVICE);
    private static UUID UUID_TPMS_CHAR_NOTIFY        = UUID.fromString(TPMS_CHAR_NOTIFY);

    /**
     * Filled in by isRequiredServiceSupported during service discovery, read by initialize, and
     * cleared in onDeviceDisconnected.
     */
    private BluetoothGattCharacteristic notifyDataCharacteristic;

    private LogSession logSession;
    private long timeConnected = 0;
    /**
     * Written only through setDeviceHasConnected; volatile so that reads from other threads see
     * the latest value.
     */
    private volatile boolean hasDeviceConnected=false;
    /**
     * Set once connect() has been called; until then the BLE library has nothing to disconnect.
     */
    private boolean connectCalled = false;

    public TpmsBleManager(final Context context, TpmsBleManagerCallbacks gattCallback) {
        super(context);
        this.setGattCallbacks(gattCallback);
    }

    @Override
    public void connectToTpms(DiscoveredBluetoothDevice device) {
        // Repeat calls while a session is live are dropped before a new log session is created.
        if (isTpmsConnected()) {
            Log.e(TAG, "Already connected to TPMS, ignoring connection attempt");
            return;
        }

        // Each attempt gets its own log session, which the log override below writes to.
        final LogSession logSession = Logger.newSession(App.getInstance(), null, device.getAddress(), device.getName());
        setLogger(logSession);

        doConnect(device);
    }

    private void doConnect(DiscoveredBluetoothDevice device) {
        if (device == null) {
            Log.e(TAG, "Unable to connect to null device BLE TPMS");
            return;
        } else {

            // Discovery runs for one second, after which the delayed task cancels it and only then
            // connects.
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
            // Cancel discovery after a short delay, then connect
            final Handler handler = new Handler();
            handler.postDelayed(() -> {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                // The flag is set only inside the delayed task, so disconnectTpms does nothing
                // during the one-second wait before connect is issued.
                connectCalled = true;
                // 8.5 s timeout, zero retries (the 1000 ms retry delay goes unused), and
                // autoConnect so the system reconnects when the device comes back into range.
                connect(device.getDevice())
                        .timeout(8500)
                        .retry(0, 1000)
                        .useAutoConnect(true)
                        .enqueue();
            }, 1000);
        }
    }

    @Override
    public void connectToTpms(String macAddress) {
        // Rejects null, an empty string, or any address containing the run "00:00:00", for example
        // 00:00:00:00:00:00.
        if (macAddress == null || macAddress.isEmpty() || macAddress.contains("00:00:00")) {
            Log.e(TAG,"No BLE address for TPMS to attempt connection");
            return;
        }
        Log.e(TAG, "Attempt to connect to BLE TPMS: " + macAddress);
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid MAC
        // address.
        BluetoothDevice device = btAdapter.getRemoteDevice(macAddress);

        DiscoveredBluetoothDevice ddev = new DiscoveredBluetoothDevice(device, "TPMS");

        // Delegates to the device overload, which applies the already-connected check and opens
        // the log session.
        connectToTpms(ddev);
    }

    @Override
    public void disconnectTpms() {
        // Skipping this guard would enqueue a disconnect request before any connect request
        // exists.
        if (!connectCalled) return;
        disconnect().invalid(() -> Log.e(TAG, "Invalid Request Disconnect from TPMS"))
                    .done(device -> Log.d(TAG,"Disconnected from TPMS"))
                    .fail((device, status) -> Log.e(TAG, "Failed disconnect from TPMS"))
                    .timeout(2 * 1000)
                    .enqueue();
    }

    public boolean isTpmsConnected() {
        // Checked first: the BLE library can only report a connection once a connect was made.
        return hasDeviceConnected && super.isConnected();
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }

    /**
     * Receives only packets that TpmsDataCallback has already parsed and validated; invalid
     * payloads are logged and dropped.
     */
    private final TpmsDataCallback dataCallback = new TpmsDataCallback() {
        @Override
        public void onDataChanged(BluetoothDevice device, TpmsPacket data) {
            super.onDataChanged(device, data);

            Log.d(TAG, "*** INCOMING PACKET ***");

            if (data.isBatteryLow())
                Log.d(TAG, "Battery is low");

            Log.d(TAG, data.toString());
            TpmsHub.getInstance().importPacketFromTpms(data);
        }

        @Override
        public void onInvalidDataReceived(final BluetoothDevice device,
                                          final Data data) {
            Log.e(TAG,"TPMS Device has delivered Invalid data. Ignoring");
        }
    } ;

    /**
     * The library calls isRequiredServiceSupported after service discovery and before initialize.
     * initialize depends on that order, because it uses the characteristic found there.
     */
    private final BleManagerGattCallback gattCallback = new BleManagerGattCallback() {

        @Override
        protected void initialize() {
            // Registering the handler before enabling notifications means the first notified
            // packet already has somewhere to go.
            setNotificationCallback(notifyDataCharacteristic).with(dataCallback);

            enableNotifications(notifyDataCharacteristic)
                    .enqueue();

        }

        @Override
        public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(TpmsBleManager.UUID_TPMS_SERVICE);
            if (service != null) {
                notifyDataCharacteristic = service.getCharacteristic(TpmsBleManager.UUID_TPMS_CHAR_NOTIFY);
            } else {
                Log.e(TAG, "Unable to find required service on TPMS");
            }
            // A false result tells the library the device lacks the required service, so
            // initialize is never reached.
            return notifyDataCharacteristic != null;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Cleared so that the next connection must find the characteristic again rather than
            // reuse a stale one.
            notifyDataCharacteristic = null;
            Log.d(TAG, "TPMS Device disconnected");
        }

        @Override
        protected void onDeviceReady() {
            super.onDeviceReady();
            Log.d(TAG, "TPMS Device ready");

        }
    };



    public void setLogger(final LogSession session) {
        logSession = session;
    }

    @Override
    public void log(int priority, String message) {
        // Routes the BLE library's internal log lines into the session opened by the latest
        // connectToTpms call.
        Logger.log(logSession, LogContract.Log.Level.fromPriority(priority), message);
    }

    @Override
    public void setDeviceHasConnected(boolean hasDeviceConnected) {
        this.hasDeviceConnected = hasDeviceConnected;
        // The timestamp is refreshed on every call, whether true or false, so it records the last
        // change of state.
        timeConnected = System.currentTimeMillis();
    }

    @Override
    public boolean hasDeviceConnected() {
        return hasDeviceConnected;
    }



    @Override
    public long getTimeConnected() {
        return timeConnected;
    }

    @Override
    public boolean isDemoMode() {
        // Always false: this is the Bluetooth implementation, and TpmsDemoBleManager returns true.
        return false;
    }

    @Override
    public void requestData() {

    }
}

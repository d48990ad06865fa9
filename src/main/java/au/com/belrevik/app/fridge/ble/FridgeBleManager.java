/*
 * Manages one fridge's Bluetooth LE link on top of the BLE library's BleManager. Connection
 * requests are posted to the main looper, and the GATT callback resolves a notify and a write
 * characteristic on one service plus a readable characteristic on a second service. Valid decoded
 * packets are pushed into the FridgeHub instance chosen by fridgeNumber. Each send method edits
 * the hub's current packet, imports it locally through dataChanged so the UI shows the change at
 * once, then writes a command built by AppToFridgePacket. When the link becomes ready and the
 * fridge type is unknown, a read, a brightness flip and a delayed re-read classify the fridge
 * before notifications are enabled, while time stamps hold back UI refreshes for 5 s after a
 * change and AC cut-in updates for 15 s.
 */
package au.com.belrevik.app.fridge.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import au.com.belrevik.app.App;
import au.com.belrevik.app.blecommon.DiscoveredBluetoothDevice;
import au.com.belrevik.app.fridge.FridgeHub;
import au.com.belrevik.app.fridge.packet.AppToFridgePacket;
import au.com.belrevik.app.fridge.packet.FridgeToAppPacket;
import au.com.belrevik.app.serial.ARBDeviceUsb;
import au.com.belrevik.app.serial.ARBSerial;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.log.LogContract;
import no.nordicsemi.android.log.LogSession;
import no.nordicsemi.android.log.Logger;

public class FridgeBleManager extends BleManager<FridgeBleManagerCallbacks> implements IFridgeManager {
    /**
     * BluetoothGatt profile service UUIDs
     */
    private static final UUID TX_UUID_SERVICE = UUID.fromString("0073d4a2-acfa-49f8-a2a7-757e2aa588ff");
    /**
     * Second service and its characteristic; the characteristic is read by initialize and by
     * determineFridgeType, never written.
     */
    private static final UUID TX_UUID_CHAR = UUID.fromString("0073d4a2-aacf-49f8-a2a7-757e2aa588ff");

    private static final String UUID_FRIDGE_SERVICE_TX = "0073d4a2-acfa-49f8-a2a7-757e2aa588ff";
    private static final String UUID_FRIDGE_CHAR_TX = "0073d4a2-aacf-49f8-a2a7-757e2aa588ff";

    private static String UUID_FRIDGE_SERVICE = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    private static String UUID_FRIDGE_CHAR_NOTIFY = "49535343-1e4d-4bd9-ba61-23c647249616";
    private static String UUID_FRIDGE_CHAR_WRITE = "49535343-8841-43f4-a8d4-ecbe34729bb3";
    /**
     * Service holding the notify and write characteristics, resolved from the strings above once,
     * when the class loads.
     */
    private static UUID UUID_SERVICE = UUID.fromString(UUID_FRIDGE_SERVICE);
    private static UUID UUID_CHAR_NOTIFY = UUID.fromString(UUID_FRIDGE_CHAR_NOTIFY);
    private static UUID UUID_CHAR_WRITE = UUID.fromString(UUID_FRIDGE_CHAR_WRITE);
    protected static final String TAG = "FridgeBleManager";
    /**
     * Filled in by isRequiredServiceSupported and set back to null in onDeviceDisconnected, so
     * they only hold handles for the current connection.
     */
    private BluetoothGattCharacteristic notifyDataCharacteristic, writeDataCharacteristic;
    private BluetoothGattCharacteristic fridgeTxCharacteristic;

    /**
     * Selects the FridgeHub instance used by every read and write; fixed after construction.
     */
    private int fridgeNumber = 0;
    /**
     * Time in milliseconds of the last change request, or 0 when no UI hold is running; read and
     * reset by shouldUpdateUI.
     */
    private long fridgeLastChangeRequestSent = 0;
    /**
     * Start of the 15 s window in which a cleared AC cut-in flag from the fridge is overridden; 0
     * means no window is running.
     */
    private long fridgeChangeACVoltageTime = 0;
    /**
     * Brightness value read before the type probe flips it; -1 until the probe has read it.
     */
    private int fridgeTypeSettingDimValue = -1;
    /**
     * Raised when the fridge error code changes and cleared by setErrorDisplayed(true).
     */
    private boolean fridgeErrorNotifyUser = false;
    private LogSession logSession;
    /**
     * Volatile so that a write on one thread is seen by readers such as isFridgeConnected on
     * another.
     */
    private volatile boolean hasDeviceConnected = false;
    /**
     * Set once connect() has been called; until then the BLE library has nothing to disconnect.
     */
    private boolean connectCalled = false;

    public FridgeBleManager(Context context, int fridgeNumber, FridgeBleManagerCallbacks callbacks) {
        // Callbacks are registered before any connect so that connection events reach them.
        super(context);
        this.fridgeNumber = fridgeNumber;
        setGattCallbacks(callbacks);
    }

    @Override
    public boolean isDemoMode() {
        return false;
    }

    @Override
    public void connectToFridge(final DiscoveredBluetoothDevice deviceToConnect) {
        // Null devices are rejected here and checked again in doConnect; the actual connect is
        // posted to the main looper.
        if (deviceToConnect == null) {
            Log.e(TAG, "Attempt to connect to null device : " + fridgeNumber);
            log(LogContract.Log.Level.ERROR, "Attempt to connect to null device");
            return;
        }
        // Posting to the main looper makes the connected check and the connect run on one thread,
        // whichever thread called this method.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // A second connect while already connected is dropped with only a log entry.
            if (isFridgeConnected()) {
                log(LogContract.Log.Level.ERROR, "Attempting to connect to an already connected fridge. Ignore");
            } else {
                // A new log session is opened for each connection, keyed by the device's address
                // and name; later log calls write to it.
                setLogger(Logger.newSession(App.getInstance(), null, deviceToConnect.getAddress(), deviceToConnect.getName()));
                log(LogContract.Log.Level.ERROR, "Creating new session.");
                // Records in the new session whether the ARBSerial singleton currently talks
                // through USB or Bluetooth.
                log(LogContract.Log.Level.DEBUG, "Connected to controller via: " + (ARBSerial.getInstance().serialDevice instanceof ARBDeviceUsb ? "USB" : "Bluetooth"));
                doConnect(deviceToConnect);
            }
        });
    }

    private void doConnect(final DiscoveredBluetoothDevice deviceToConnect) {
        if (deviceToConnect == null) {
            Log.e(TAG, "Attempt to connect to null device : " + fridgeNumber);
            log(LogContract.Log.Level.ERROR, "Attempt to connect to null device");
            return;
        }

        Log.d(TAG, "Connecting to : " + deviceToConnect.getAddress() + " #" + fridgeNumber);
        log(LogContract.Log.Level.DEBUG, "Attempt to connect to : " + deviceToConnect.getAddress());
        // Set before connect so that disconnectFridge stops skipping its request from now on, even
        // while the connection is still pending.
        connectCalled = true;
        // 5 s timeout with a retry count of 0; useAutoConnect(true) asks Android to connect
        // whenever the fridge becomes reachable instead of failing straight away.
        connect(deviceToConnect.getDevice())
                .timeout(5000)
                .retry(0, 1000)
                .useAutoConnect(true)
                .enqueue();
    }

    @Override
    public void connectToFridge(String btAddress) {
        // Null, empty or placeholder addresses containing "00:00:00" count as no fridge
        // configured; for example "00:00:00:00:00:00" returns without touching the adapter.
        if (btAddress == null || btAddress.isEmpty() || btAddress.contains("00:00:00")) {
            Log.d(TAG, "No BLE address for fridge to attempt connection : " + fridgeNumber);
            return;
        }
        Log.d(TAG, "Attempt to connect to BLE fridge: " + btAddress + " #" + fridgeNumber);
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // The device object is built from the address alone, with no scan, and given the synthetic
        // name "Fridge" plus the number, e.g. "Fridge2".
        BluetoothDevice device = btAdapter.getRemoteDevice(btAddress);
        connectToFridge(new DiscoveredBluetoothDevice(device, "Fridge" + fridgeNumber));
    }

    @Override
    public void disconnectFridge() {
        // Before any connect there is no link to close, so the request is skipped.
        if (!connectCalled) return;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // 2 s timeout; each outcome is only logged, and the characteristic handles are cleared
            // separately by onDeviceDisconnected.
            disconnect()
                    .invalid(() -> Log.e(TAG, "Invalid Request Disconnect from fridge " + fridgeNumber))
                    .done(device -> Log.e(TAG, "Disconnected from fridge " + fridgeNumber))
                    .fail((device, status) -> Log.e(TAG, "Failed disconnect from fridge " + fridgeNumber))
                    .timeout(2000)
                    .enqueue();
        });
    }

    @Override
    public boolean isFridgeConnected() {
        // Checked first: the BLE library can only report a connection once a connect was made.
        return hasDeviceConnected && super.isConnected();
    }

    @Override
    public void requestData() {

    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }

    /**
     * BluetoothGatt callbacks object.
     */
    private final BleManagerGattCallback gattCallback = new BleManagerGattCallback() {
        @Override
        protected void initialize() {
            // Reads the second service's characteristic once and registers dataCallback for
            // notifications; notifications only start arriving after enableNotifications is queued
            // in onDeviceReady or by the type probe.
            readCharacteristic(fridgeTxCharacteristic).with(dataCallback).enqueue();
            setNotificationCallback(notifyDataCharacteristic).with(dataCallback);
        }

        @Override
        public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // The link is accepted only when all three characteristics exist and the write
            // characteristic has PROPERTY_WRITE; for example, a write characteristic offering only
            // write-without-response fails the check.
            BluetoothGattService serviceOld = gatt.getService(UUID_SERVICE);
            boolean writeRequest = false;
            if (serviceOld != null) {
                notifyDataCharacteristic = serviceOld.getCharacteristic(UUID_CHAR_NOTIFY);
                writeDataCharacteristic = serviceOld.getCharacteristic(UUID_CHAR_WRITE);
            }
            if (writeDataCharacteristic != null) {
                final int rxProperties = writeDataCharacteristic.getProperties();
                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                if (!writeRequest) {
                    log(LogContract.Log.Level.ERROR, "Fridge is not advertising char with write access");
                }
            }
            BluetoothGattService service = gatt.getService(TX_UUID_SERVICE);
            if (service != null) {
                fridgeTxCharacteristic = service.getCharacteristic(TX_UUID_CHAR);
                return (fridgeTxCharacteristic != null
                        && writeDataCharacteristic != null
                        && notifyDataCharacteristic != null
                        && writeRequest);
            }

            return fridgeTxCharacteristic != null
                    && writeDataCharacteristic != null
                    && notifyDataCharacteristic != null
                    && writeRequest;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Cleared so that the next connection's isRequiredServiceSupported resolves fresh
            // handles instead of reusing old ones.
            fridgeTxCharacteristic = null;
            notifyDataCharacteristic = null;
            writeDataCharacteristic = null;
        }

        @Override
        protected void onDeviceReady() {
            super.onDeviceReady();
            // The link counts as connected for isFridgeConnected only once the library reports it
            // ready, not at the raw connect.
            hasDeviceConnected = true;
            FridgeHub hub = FridgeHub.getInstance(fridgeNumber);
            int fridgeType = hub.getFridgeType();
            // A type of -1 or 0 means it is not yet known, so the probe runs and enables
            // notifications when it finishes; a known type enables them straight away.
            if (fridgeType == -1 || fridgeType == 0) {
                determineFridgeType();
            } else {
                enableNotifications(notifyDataCharacteristic).enqueue();
            }
        }
    };

    public void setLogger(LogSession logSession) {
        this.logSession = logSession;
    }

    @Override
    public void log(int Level, String message) {
        // Every message goes to logcat at verbose level whatever Level is; only the session copy
        // carries the level.
        Log.v(TAG, message);
        Logger.log(logSession, LogContract.Log.Level.fromPriority(Level), message);
    }

    /**
     * Determine fridge type
     */
    @Override
    public void determineFridgeType() {
        // Starts the type probe; the result is handled by dataCallbackFridgeTypeInit.
        readCharacteristic(fridgeTxCharacteristic).with(dataCallbackFridgeTypeInit).enqueue();
    }

    @Override
    public void sendStandby(boolean standby) {
        // Like the other send methods, this edits the hub's current packet, imports it through
        // dataChanged so the UI reflects it before the fridge answers, then writes the command;
        // any reply goes through dataCallback.
        FridgeHub hub = FridgeHub.getInstance(fridgeNumber);
        FridgeToAppPacket packet = hub.getCurrentData();
        packet.setStandby(standby);
        AppToFridgePacket toFridge = AppToFridgePacket.CreatePacket(AppToFridgePacket.CMD_STANDBY, packet); // Standby command
        dataChanged(packet);
        writeCharacteristic(writeDataCharacteristic, toFridge.getDataToSend())
                .with(dataCallback)
                .enqueue();
    }

    @Override
    public void sendTargetTemp(double newTemp) {
        Log.d(TAG, "SetTargetTemp: " + newTemp + " C");
        FridgeHub hub = FridgeHub.getInstance(fridgeNumber);
        FridgeToAppPacket lastPacket = hub.getCurrentData();
        // Captured before the packet is marked as not in standby below; a fridge that was in
        // standby gets sendStandby(false) 1 s after the write succeeds.
        boolean isInStandby = lastPacket.isInStandbyMode();
        AppToFridgePacket toFridge = AppToFridgePacket.CreatePacketSetTemp(lastPacket, newTemp);
        // Rounded for the local packet only, e.g. 3.6 becomes 4, while the command was built from
        // the unrounded newTemp.
        lastPacket.setTargetTemp((int) Math.round(newTemp));
        lastPacket.setStandby(false);
        dataChanged(lastPacket);
        writeCharacteristic(writeDataCharacteristic, toFridge.getDataToSend()).with(dataCallback)
                .fail((d, s) -> log(LogContract.Log.Level.DEBUG, "Failed to set temp : Status : " + s))
                .done(d -> {
                    log(LogContract.Log.Level.DEBUG, "Success setting temp " + fridgeNumber);
                    if (isInStandby) {
                        // new Handler() uses the looper of the thread running the done callback.
                        new Handler().postDelayed(() -> sendStandby(false), 1000);
                    }
                })
                .enqueue();
        log(LogContract.Log.Level.DEBUG, "Setting target Temp: " + newTemp + "C >> " + toFridge.getDataToSend().toString());
    }

    @Override
    public void sendAbsSetting(int newValue) {
        FridgeHub hub = FridgeHub.getInstance(fridgeNumber);
        FridgeToAppPacket packet = hub.getCurrentData();
        // The command is built before setAbsVoltageValue; the switch below then writes the level
        // into the command.
        AppToFridgePacket toFridge = AppToFridgePacket.CreatePacket(AppToFridgePacket.CMD_ABS, packet); // ABS command
        packet.setAbsVoltageValue(newValue);
        dataChanged(packet);
        // Values other than 0, 1 and 2 leave the command as CreatePacket built it.
        switch (newValue) {
            case 0: // Low ABS Mode
                toFridge.setAbsLow();
                break;
            case 1: // Med ABS Mode
                toFridge.setAbsMed();
                break;
            case 2: // High ABS Mode
                toFridge.setAbsHigh();
                break;
        }
        writeCharacteristic(writeDataCharacteristic, toFridge.getDataToSend()).with(dataCallback).enqueue();
        log(LogContract.Log.Level.DEBUG, "Setting ABS Setting: " + newValue + " >> " + toFridge.getDataToSend().toString());
    }

    @Override
    public void sendBrightnessSetting(int dimValue) {
        FridgeHub hub = FridgeHub.getInstance(fridgeNumber);
        FridgeToAppPacket packet = hub.getCurrentData();
        // Only 1 turns dimming on; any other value, such as 2 or -1, turns it off.
        boolean dimOn = dimValue == 1;
        packet.setDimValue(dimOn);
        AppToFridgePacket toFridge = AppToFridgePacket.CreatePacket(AppToFridgePacket.CMD_DIM, packet); // Brightness command
        dataChanged(packet);
        writeCharacteristic(writeDataCharacteristic, toFridge.getDataToSend()).with(dataCallback).enqueue();
        log(LogContract.Log.Level.DEBUG, "Setting Brightness: " + dimValue + " >> " + toFridge.getDataToSend().toString());
    }

    /**
     * Command Packet for Locking the Fridge.
     */
    @Override
    public void sendLockEnabled(boolean locked, boolean sendFridgeOffSignal) {
        FridgeHub hub = FridgeHub.getInstance(fridgeNumber);
        FridgeToAppPacket packet = hub.getCurrentData();
        packet.setLockEnabled(locked);
        AppToFridgePacket toFridge = AppToFridgePacket.CreatePacket(AppToFridgePacket.CMD_LOCK_ENABLED, packet); // Lock enabled command
        toFridge.setLockEnabled(locked);
        dataChanged(packet);
        // When unlocking with sendFridgeOffSignal while the lock is engaged, the engaged lock is
        // released first and the enable change is written 1 s later; in every other case it is
        // written at once.
        if (locked == false && sendFridgeOffSignal && packet.isLockEngaged()) {
            sendLockEngaged(false); // Release the engaged lock first

            Handler fridgeLockedHandler = new Handler();
            fridgeLockedHandler.postDelayed(() -> {
                log(LogContract.Log.Level.DEBUG, "Setting Lock Enabled: " + locked + " >> " + toFridge.getDataToSend().toString());
                writeCharacteristic(writeDataCharacteristic, toFridge.getDataToSend()).with(dataCallback).enqueue();
            }, 1000);
        } else {
            log(LogContract.Log.Level.DEBUG, "Setting Lock Enabled: " + locked + " >> " + toFridge.getDataToSend().toString());
            writeCharacteristic(writeDataCharacteristic, toFridge.getDataToSend()).with(dataCallback).enqueue();
        }
    }

    @Override
    public void sendLockEngaged(boolean locked) {
        updateLastChangeRequestTime();

        FridgeHub hub = FridgeHub.getInstance(fridgeNumber);
        FridgeToAppPacket packet = hub.getCurrentData();
        packet.setLockEngaged(locked);
        AppToFridgePacket toFridge = AppToFridgePacket.CreatePacket(AppToFridgePacket.CMD_LOCK_ENGAGED, packet); // Lock engaged command
        dataChanged(packet);
        writeCharacteristic(writeDataCharacteristic, toFridge.getDataToSend())
                .with(dataCallback)
                .enqueue();
        log(LogContract.Log.Level.DEBUG, "Setting Lock Engaged: " + locked + " >> " + toFridge.getDataToSend().toString());
    }

    /**
     * Data Update Callback that will trigger any time the data from the fridge is updated
     */
    private final FridgeDataCallback dataCallback = new FridgeDataCallback() {
        @Override
        public void onDataChanged(BluetoothDevice device, FridgeToAppPacket dataIn) {
            super.onDataChanged(device, dataIn);
            FridgeHub mFridgeHub = FridgeHub.getInstance(fridgeNumber);
            FridgeToAppPacket lastData = mFridgeHub.getCurrentData();

            // AC cut-in hold: when a valid reply has the flag cleared but the last known packet
            // had it set, the first such reply starts a 15 s window in which the old flag is kept.
            // For example, replies at 0 s and 10 s keep it, and one at 16 s ends the window and
            // lets the cleared flag through. A reply with the flag set, or a null or invalid one,
            // resets the window.
            if (dataIn != null && dataIn.isValid() && !dataIn.isAcCutInSet()) {
                if (lastData != null && lastData.isAcCutInSet()) {
                    if (fridgeChangeACVoltageTime == 0) {
                        fridgeChangeACVoltageTime = System.currentTimeMillis();
                    }
                    if (ignoreACUpdate()) {
                        dataIn.setAcCutInSet(lastData.isAcCutInSet()); // Keep old data until timeout
                    }
                }
            } else {
                fridgeChangeACVoltageTime = 0; // Reset Timer
            }

            // Only notify on change
            if ((lastData == null && dataIn.getErrorCode() != 0) || (lastData != null && dataIn.getErrorCode() != lastData.getErrorCode())) {
                // Reached when there was no previous packet and the code is non-zero, or when the
                // code differs from the previous one; for example, a change from 3 to 0 also
                // raises the flag and calls showError(0).
                fridgeErrorNotifyUser = true;
                mFridgeHub.showError(dataIn.getErrorCode());
            }
            // Imported last, so the hub receives the packet after the AC flag may have been
            // restored.
            mFridgeHub.importPacketFromFridge(dataIn);
        }

        @Override
        public void onInvalidDataReceived(BluetoothDevice device, Data data) {
            // Invalid frames never reach the hub; only a log line is written.
            Log.e(TAG, "Device has delivered Invalid data. Ignoring : " + fridgeNumber);
        }
    };

    /**
     * Callback for the follow-up read that decides whether the fridge kept its brightness setting
     */
    private final FridgeDataCallback dataCallbackFridgeType = new FridgeDataCallback() {
        @Override
        public void onDataChanged(BluetoothDevice device, FridgeToAppPacket dataIn) {
            super.onDataChanged(device, dataIn);
            // fridgeTypeSettingDimValue holds the brightness read before the flip; if the re-read
            // differs from it, the fridge kept the flip, so the original is written back and type
            // 2 is stored, otherwise type 1. For example: read 0, flip to 1, re-read 1, so 0 is
            // restored and the type is 2.
            FridgeHub hub = FridgeHub.getInstance(fridgeNumber);
            // Check if the dim setting has reverted to not what we had originally set
            if (fridgeTypeSettingDimValue != dataIn.getDimValue()) {
                // We need to re program the original brightness value
                sendBrightnessSetting(fridgeTypeSettingDimValue != 0 ? 1 : 0);
                dataIn.setDimValue(fridgeTypeSettingDimValue == 1); //force it to original setting
                hub.exportValue(FridgeHub.Key.FridgeType, 2);
            } else {
                hub.exportValue(FridgeHub.Key.FridgeType, 1);
            }
            // The raw state value is cleared, and the packet is imported through dataChanged,
            // which also restarts the 5 s UI hold.
            hub.exportValue(FridgeHub.Key.RawFridgeStateData, "");
            dataChanged(dataIn);
        }
    };

    /**
     * First read of the type probe. A fridge reporting isElementsS2Fridge is stored as type 4 and
     * notifications start at once; any other fridge gets its brightness flipped and a follow-up
     * read 2 s later, which dataCallbackFridgeType classifies. An invalid read stores no type and
     * enables no notifications.
     */
    private final FridgeDataCallback dataCallbackFridgeTypeInit = new FridgeDataCallback() {
        @Override
        public void onInvalidDataReceived(BluetoothDevice device, Data data) {
            super.onInvalidDataReceived(device, data);
        }

        @Override
        public void onDataChanged(BluetoothDevice device, FridgeToAppPacket dataIn) {
            super.onDataChanged(device, dataIn);
            if (dataIn.isValid()) {
                FridgeHub.getInstance(fridgeNumber).importPacketFromFridge(dataIn);
                if (dataIn.isElementsS2Fridge()) {
                    FridgeHub.getInstance(fridgeNumber).exportValue(FridgeHub.Key.FridgeType, 4);
                    dataChanged(dataIn);
                    enableNotifications(notifyDataCharacteristic).enqueue();
                } else {
                    fridgeTypeSettingDimValue = dataIn.getDimValue();

                    // Flip the brightness, then read back to see whether the fridge kept it
                    sendBrightnessSetting(fridgeTypeSettingDimValue == 0 ? 1 : 0);
                    // The 2 s delay gives the fridge time to apply the flipped brightness before
                    // the read-back; notifications are enabled in the same step.
                    Handler fridgeLockedHandler = new Handler();
                    fridgeLockedHandler.postDelayed(() -> {
                        readCharacteristic(fridgeTxCharacteristic).with(dataCallbackFridgeType).enqueue();
                        enableNotifications(notifyDataCharacteristic).enqueue();
                    }, 2000);
                }
            }

        }
    };


    /**
     * To stop the data update in some cases.  We do not want to update the AC as the user could hammer the request
     * to change the AC cut out. we can use this to add a delay.
     */
    @Override
    public boolean ignoreACUpdate() {
        // Returns true while within 15 s of fridgeChangeACVoltageTime, and the first call after
        // the window resets it to 0; for example, a start at 1000 ms answers true up to 15999 ms
        // and false from 16000 ms.
        if (fridgeChangeACVoltageTime <= 0) { //Throttle Complete
            return false;
        }
        if (System.currentTimeMillis() < fridgeChangeACVoltageTime + (15 * 1000)) {
            return true;
        } else {
            fridgeChangeACVoltageTime = 0;
            return false;
        }
    }

    /**
     * Returns if its a good idea to update the interface about changes being made. Used for when a setting change is requested, when
     * subscribed to it, it may return data before the fridge has had a chance to update (eg if the request takes 5s, and it returns in half a second)
     */
    @Override
    public boolean shouldUpdateUI() {
        // Same pattern with 5 s: a request at 1000 ms holds back updates up to 5999 ms, and the
        // first call at 6000 ms or later clears the stamp.
        if (fridgeLastChangeRequestSent > 0) {
            if (System.currentTimeMillis() < fridgeLastChangeRequestSent + (5 * 1000)) {
                return false;
            } else {
                fridgeLastChangeRequestSent = 0;
                return true;
            }
        }
        return true;
    }

    /**
     * Sets the request time
     */
    @Override
    public void updateLastChangeRequestTime() { //Update to catch the request
        // Starts or restarts the 5 s window read by shouldUpdateUI.
        fridgeLastChangeRequestSent = System.currentTimeMillis();
    }

    /**
     * Helper that handles the extra stuff when a packet is recieved nearly the same as the callback, but without the bluetooth stuff
     */
    private void dataChanged(final FridgeToAppPacket mainPacket) {
        // Called by every send method and by the type probe, so the hub shows the requested state
        // before any reply from the fridge; the net effect is that the 5 s UI hold restarts from
        // now.
        fridgeLastChangeRequestSent = 0; //If changed before data request, stop early
        FridgeHub.getInstance(fridgeNumber).importPacketFromFridge(mainPacket);
        updateLastChangeRequestTime(); //Delay subsequent data requests (reduce spike)
    }

    @Override
    public boolean shouldDisplayError() {
        return fridgeErrorNotifyUser;
    }

    @Override
    public void setErrorDisplayed(boolean displayed) {
        // Inverted: marking the error as displayed clears the pending flag, and
        // setErrorDisplayed(false) raises it again.
        fridgeErrorNotifyUser = !displayed;
    }

    @Override
    public void setDeviceHasConnected(boolean connected) {
        // isFridgeConnected still also requires the library to report a connection, so setting
        // true here alone does not make the fridge count as connected.
        hasDeviceConnected = connected;
    }

    @Override
    public boolean hasDeviceConnected() {
        return hasDeviceConnected;
    }
}

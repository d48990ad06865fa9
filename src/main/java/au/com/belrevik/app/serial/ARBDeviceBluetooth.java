/*
 * Finds an ARB controller over Bluetooth, opens an RFCOMM socket to it, and hands the socket's
 * streams to the send, receive and heartbeat threads inherited from ARBDevice. connect() first
 * gets the adapter, then discoverSerialDevice() picks btDevice. It searches bonded devices by name
 * or looks up the saved MAC address, depending on a static flag that BeginConnectionAttempt()
 * flips. The socket, streams and btDevice are shared state: clearSocketsAndStreams() closes and
 * drops them, and isConnected() reads them together with the heartbeat thread.
 * getBluetoothAdapter() has to run before discoverSerialDevice(); otherwise the search hits a null
 * adapter, and unless a device is already known it returns false.
 */
package au.com.belrevik.app.serial;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.serial.packets.ARBPacketHelo;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class ARBDeviceBluetooth extends ARBDevice implements iARBDevice {
    private static final String TAG = "ARBDeviceBluetooth";
    /**
     * Set lazily by getBluetoothAdapter() and then kept; it stays null on a device without
     * Bluetooth, because getDefaultAdapter() returns null there.
     */
    public BluetoothAdapter btAdapter;
    public BluetoothSocket btSocket;
    /**
     * Chosen by discoverSerialDevice(); connect() opens its RFCOMM socket on this device.
     */
    public BluetoothDevice btDevice;
    /**
     * Static, so every instance shares the choice between the bonded-name search (false) and the
     * saved-MAC lookup (true).
     */
    private static boolean attemptMacConnection = false;
    public static String CON_BLUETOOTH_SERIAL_PORT_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * Set once when the class loads; discovery is forced only while less than 300000 ms have
     * passed since then.
     */
    private static long startTime = System.currentTimeMillis();

    public void getBluetoothAdapter() throws Exception {
        if (this.btAdapter == null) {
            this.btAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    @Override
    public boolean discoverSerialDevice() {
        try {
            // A known device is reused only while it reports a name; otherwise the search below
            // runs again.
            if (btDevice != null && btDevice.getName() != null) {
                //if we have previously discovered device
                Log.i(TAG, "discoverSerialDevice returning true");
                return true;
            } else {

                Log.d(TAG, "discoverSerialDevice. Connect via Mac:" + attemptMacConnection);

                if (!this.attemptMacConnection) {
                    // The bonded set's iteration order decides which device wins when more than
                    // one name matches.
                    for (BluetoothDevice device : this.btAdapter.getBondedDevices()) {
                        //pick the first bonded ARB controller
                        String name = device.getName();
                        if (name != null && (name.startsWith("ARB GUVI") || name.startsWith("ARB LINX"))) {
                            this.btDevice = device;
                            Log.i(TAG, "discoverSerialDevice returning true");
                            return true;
                        }
                    }
                } else {

                    String mac = GlobalSettingsHub.getInstance().getBluetoothAddressController();
                    if (mac != null) {
                        if ((System.currentTimeMillis() - startTime) < (5 * 60 * 1000L)) {
                            //force discovery during the first 5 minutes
                            BluetoothAdapter.getDefaultAdapter().startDiscovery();
                            //let discovery run for a while before cancelling
                            Thread.sleep(1000);
                            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                        }

                        // getRemoteDevice() accepts only upper-case hex addresses and throws
                        // IllegalArgumentException otherwise, hence the toUpperCase(); such a
                        // throw lands in the catch and the method returns false.
                        Log.i(TAG, "discoverSerialDevice from saved BT Addr: " + mac);

                        //look up the controller by its saved MAC address
                        this.btDevice = this.btAdapter.getRemoteDevice(mac.toUpperCase());
                        if (this.btDevice != null) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null adapter or a bad saved address, is only logged and
            // falls through to false.
            Log.e(TAG, "Error: " + e.getLocalizedMessage());
        }


        Log.i(TAG, "discoverSerialDevice returning false");
        return false;
    }

    @Override
    public void clearSocketsAndStreams() {
        // Each close sits in its own try, so a null or already closed stream or socket only logs
        // its exception and doesn't stop the later steps.
        try {
            this.iStream.close();
        } catch (Exception e) {
            Log.i(TAG, "ClearSocketsAndStreams iStream.close() (BlueTooth) threw " + e.getLocalizedMessage());
        }
        this.iStream = null;

        try {
            this.oStream.close();
        } catch (Exception e) {
            Log.i(TAG, "ClearSocketsAndStreams oStream.close() (BlueTooth) threw " + e.getLocalizedMessage());
        }
        this.oStream = null;

        // The socket is closed but the field keeps its reference; connect() assigns a new socket
        // on the next attempt.
        try {
            this.btSocket.close();
        } catch (Exception e) {
            Log.i(TAG, "ClearSocketsAndStreams btSocket.close() (BlueTooth) threw " + e.getLocalizedMessage());
        }

        // Dropping the device makes the next discoverSerialDevice() search again instead of
        // reusing it.
        try {
            this.btDevice = null;
        } catch (Exception e) {
            Log.i(TAG, "ClearSocketsAndStreams this.btDevice = null (BlueTooth) threw " + e.getLocalizedMessage());
        }

    }

    @Override
    public boolean isConnected() {
        boolean connected = false;
        try {
            // Outside update mode, a missing or dead heartbeat thread means not connected,
            // whatever the socket reports.
            if (App.APP_MODE_UPDATE || ((threadHeartBeat != null) && (threadHeartBeat.isAlive()))) {
                boolean btSockOK = (btSocket != null);
                boolean btSockConnOK = ((btSocket != null) && (btSocket.isConnected()));
                boolean iStreamExists = (iStream != null);
                boolean oStreamExists = (oStream != null);
                // available() returns zero or more, so this test can only fail by throwing, and
                // the catch then reports not connected.
                boolean iStreamAvail = ((iStream != null) && (iStream.available() >= 0));

                connected = ((btSockOK) && (btSockConnOK) && (iStreamExists) && (oStreamExists) && (iStreamAvail));
            } else {
                connected = false;
            }
        } catch (Exception e) {
            connected = false;
        }

        return connected;
    }

    @Override
    public boolean cancelConnect() {
        try {
            // Closing the socket from another thread makes a blocking btSocket.connect() in
            // connect() throw IOException, which ends that attempt; true means there was a socket
            // to close.
            if (btSocket != null) {
                this.btSocket.close();
                return true;
            }
        } catch (Exception e) {
            Log.i(TAG, "couldn't cancel connect bluetooth, Exception " + e.getLocalizedMessage());
        }

        return false;
    }

    @Override
    public boolean connect() throws Exception {
        //if another function is already busy connecting then exit
        this.disconnected = false;
        // Returns true at once while another call is connecting or a link is already up;
        // isConnecting marks the attempt until each exit below sets it back to false.
        if (!isConnecting && !isConnected()) {
            isConnecting = true;
        } else {
            return true;
        }

        //determine if Bluetooth is supported (if it is null then no)
        try {
            // Errors here are only logged; a null btDevice then makes
            // createRfcommSocketToServiceRecord() throw NullPointerException, which reaches the
            // general catch.
            this.getBluetoothAdapter();
            this.discoverSerialDevice();
        } catch (Exception e) {
            Log.i(TAG, "couldn't connect bluetooth, Exception " + e.getLocalizedMessage());
        }

        try {
            this.btSocket = this.btDevice.createRfcommSocketToServiceRecord(UUID
                    .fromString(this.CON_BLUETOOTH_SERIAL_PORT_UUID));

            if (!this.btSocket.isConnected()) {
                // While the adapter is discoverable, the attempt is dropped after a five-second
                // wait, and the thrown Exception goes to the general catch, not the IOException
                // one.
                if (btAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    //can't support another connection at the moment, wait five seconds
                    Thread.sleep(5 * 1000);
                    this.btSocket.close();
                    throw new Exception("Currently in discover mode");
                } else {
                    //turn off discovery to help connect
                    this.btAdapter.cancelDiscovery();
                    this.btSocket.connect();
                    // Now the btSocket has been opened and is connected
                }
            }
            // On success the queue is reset so that ARBPacketHelo is the first packet queued, and
            // the streams are fetched before the threads start because those threads use them.
            if (btSocket.isConnected()) {
                this.commandsToSend.clear();
                this.commandsToSend.add(new ARBPacketHelo());

                this.iStream = this.btSocket.getInputStream();
                this.oStream = this.btSocket.getOutputStream();

                this.threadHeartBeatKill = false;
                startSendThread();
                startReceiveThread();
                startHeartBeatThread();

                isConnecting = false;
                // lastReceived starts at connection time, not at whatever the previous link left.
                this.lastReceived = new Date();

                return true;
            } else {
                isConnecting = false;

                // With no connected socket, the threads are stopped before the streams and socket
                // are dropped.
                stopSendThread();
                stopReceiveThread();
                stopHeartBeatThread();
                clearSocketsAndStreams();
                return false;
            }
        } catch (IOException connectException) {
            isConnecting = false;
            Log.i(TAG, "could not connect IO exception: " + connectException.getLocalizedMessage());

            // An IOException, such as a refused link or a socket closed by cancelConnect(), resets
            // the connection before it is rethrown to the caller.
            resetConnection();
            // Unable to connect; reset the connection and get out
            throw (connectException);
        } catch (Exception e) {
            isConnecting = false;
            Log.i(TAG, "could not connect: " + e.getLocalizedMessage());
            throw e;
        }
    }

    /**
     * Each call flips the flag, so successive calls alternate between the bonded-name search and
     * the saved-MAC lookup.
     */
    public static void BeginConnectionAttempt() {
        attemptMacConnection = !attemptMacConnection;
    }
}

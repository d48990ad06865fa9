/*
 * Runs a packet link to a controller over a pair of byte streams, using three threads that share
 * kill flags, the send queue and lastReceived. The send thread paces packets out of
 * commandsToSend, and the receive thread reads single bytes and builds packets from receiveQueue.
 * Each packet is then routed to the hub for its module. The heartbeat thread restarts dead worker
 * threads, sends HELO after one second of silence and tears the link down after 3.5 s. Subclasses
 * supply isConnected, resetConnection and clearSocketsAndStreams, whose base versions return
 * false, do nothing or only log. Links coming up, dropping or failing are announced through local
 * broadcasts.
 */
package au.com.belrevik.app.serial;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.battery.BatteryHub;
import au.com.belrevik.app.compressor.CompressorHub;
import au.com.belrevik.app.fridge.FridgeHub;
import au.com.belrevik.app.inclinometer.InclinometerHub;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketHelo;
import au.com.belrevik.app.suspension.AirSuspensionHub;
import au.com.belrevik.app.switchboard.SwitchboardHub;
import au.com.belrevik.app.tpms.TpmsHub;
import au.com.belrevik.app.traction.TractionHub;
import au.com.belrevik.app.updates.PushFirmwareUpdate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public abstract class ARBDevice {

    private static String TAG = "ARBDevice";

    /**
     * Guarded by its own monitor. The send thread polls it with sleeps instead of waiting, so
     * notifyAll only wakes code that waits on the queue.
     */
    public final Queue<ARBPacket> commandsToSend = new LinkedList<ARBPacket>();
    public InputStream iStream;            //Varible to store the input stream which enables us to read data from the bluetooth remote device.
    public OutputStream oStream;           //Variable to store the output stream which enables us to send data

    private PowerManager.WakeLock mWakeLock;

    /** Threads*/
    protected Thread threadHeartBeat;
    protected Thread threadReceive;      //Thread to receive incoming data from the device
    protected Thread threadSend;

    /** Kill booleans for threads */
    public boolean threadHeartBeatKill;
    public boolean threadSendKill;
    public boolean threadReceiveKill;

    /** Delays in ms for each thread */
    public final int threadHeartBeatWaitTime = 1000;
    public final int threadHeartBeatDieTime = 3500;
    public final int threadSendWaitTime = 60;
    public final int threadSendGapTime = 80;
    private final int threadUpdateSendWaitTime = 5;
    private final int threadReceiveWaitTime = 70;


    public boolean isConnecting = false;
    public boolean disconnected = false;
    /**
     * Set at construction, so silence is measured from object creation until the first byte
     * arrives.
     */
    public Date lastReceived = new Date();

    public Queue<Byte> receiveQueue = new LinkedList<Byte>();

    public boolean isDisconnected() {
        return disconnected;
    }


    public void enqueueCommand(ARBPacket arbPacket) {

        synchronized (commandsToSend) {
            commandsToSend.add(arbPacket);
            commandsToSend.notifyAll();
        }

    }

    /**
     * When 10 or more packets are already pending, the packet is dropped without telling the
     * caller, which keeps routine traffic from growing the queue.
     */
    public void enqueueCommandLowPriority(ARBPacket arbPacket){
        synchronized (commandsToSend) {
            if(commandsToSend.size() < 10){
                commandsToSend.add(arbPacket);
                commandsToSend.notifyAll();
            }
        }
    }

    /**
     * A write failure is not rethrown. It marks the link disconnected, so the detection loop
     * announces the loss, closes the link and looks for the controller again.
     */
    public void sendBytes(byte[] bytesToSend) {

        try {
            oStream.write(bytesToSend);
        } catch (IOException e) {
            Log.v(TAG, "error sending bytes: " + e.getLocalizedMessage());
            disconnected = true;
        }
    }


    /**
     * Start thread that sends heartbeat packets.
     * If the connection dies this signals the socket to close nicely, and hang up.
     */
    public void startHeartBeatThread() {

        if(App.APP_MODE_UPDATE){
            return;
        }
        // A new heartbeat starts only when none is alive, so repeated calls while it runs do
        // nothing.
        if (threadHeartBeat == null || !threadHeartBeat.isAlive()) {

            threadHeartBeat = new Thread() {
                public void run() {
                    try {
                        while (!threadHeartBeatKill) {

                            if (isConnected()) {
                                // A dead worker is stopped before it is restarted, which releases
                                // the receive wake lock before a new one is taken. The new thread
                                // clears its own kill flag.
                                if (threadReceive == null || !threadReceive.isAlive()) {
                                    Log.i(TAG, "Restarting receive thread");
                                    stopReceiveThread();
                                    startReceiveThread();


                                }

                                if (threadSend == null || !threadSend.isAlive()) {
                                    Log.i(TAG, "Restarting send thread");
                                    stopSendThread();
                                    startSendThread();
                                }

                                // Any incoming byte counts as life, since parseByteArray stamps
                                // lastReceived before a whole packet exists.
                                final long diff = new Date().getTime() - lastReceived.getTime();

                                if (diff > threadHeartBeatDieTime) {
                                    disconnected = true;
                                    Log.i(TAG, "Heartbeat dead");
                                    stopSendThread();
                                    stopReceiveThread();
                                    // This sets threadHeartBeatKill, but break leaves the loop
                                    // first; if clearSocketsAndStreams throws, the general catch
                                    // below runs instead.
                                    stopHeartBeatThread();
                                    clearSocketsAndStreams();
                                    break;
                                } else if (diff > threadHeartBeatWaitTime) {
                                    Log.i(TAG, "Sending HELO. Interval: " + diff);
                                    sendHelloMessage();
                                }

                                sleep(threadHeartBeatWaitTime);
                            } else {
                                // Without a sleep, the flag set below ends the loop on its next
                                // check.
                                Log.i(TAG, "Not connected, killing");

                                // broadcast global disconnected intent
                                Intent i = new Intent("arb_device_disconnected");
                                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(i);

                                // disable local connected state flags
                                threadHeartBeatKill = true;
                                stopReceiveThread();
                                stopSendThread();

                            }

                        }

                        // Cleared after a normal exit, so a later startHeartBeatThread is not
                        // stopped at once.
                        threadHeartBeatKill = false;

                    } catch (InterruptedException e) {
                        Log.w(TAG, "Heartbeat thread died: It was interrupted.");

                        // broadcast global disconnected intent
                        Intent i2 = new Intent("arb_device_disconnected");
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(i2);

                        Log.i(TAG, "Interupt calling startHeartbeatThread");
                        // This thread is still alive, so nulling the field lets the aliveness
                        // check in startHeartBeatThread pass and start a replacement.
                        threadHeartBeat = null;
                        startHeartBeatThread();
                    } catch (Exception e) {
                        Log.w(TAG, "Heartbeat thread died: Unknown reason." + e.getLocalizedMessage());

                        // broadcast global disconnected intent
                        Intent i2 = new Intent("arb_device_disconnected");
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(i2);

                        resetConnection();

                    }

                }

            };
            threadHeartBeat.start();
        }
    }

public void clearSocketsAndStreams() throws Exception{
    Log.v(TAG,"Shouldn't be here");
}

    public void stopHeartBeatThread() {
        threadHeartBeatKill = true;
    }


    /**
     * Stop the receive thread and release its wake lock.
     */
    public void stopReceiveThread() {
        // The loop checks the flag only after receiveData returns, which happens when read returns
        // zero or less or throws.
        threadReceiveKill = true;
        if(mWakeLock != null && mWakeLock.isHeld()){
            mWakeLock.release();
        }
    }

    /**
     * Start thread that listens for incoming packets.
     */
    public void startReceiveThread() {

        PowerManager mgr = ((PowerManager) App.getInstance().getApplicationContext().getSystemService(Context.POWER_SERVICE));

        // A partial wake lock keeps the CPU running while the link receives; it is tagged with the
        // runtime subclass name.
        mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        mWakeLock.acquire();
        Log.v(TAG, "Receive thread setup");

        threadReceive = new Thread() {
            public void run() {
                try {
                    threadReceiveKill = false;
                    // connect() starts the heartbeat thread just after this one, and isConnected()
                    // needs it alive: wait for it (at most 0.5 s), or the requests the hubs send on
                    // the connected broadcast are dropped.
                    for (int wait = 0; wait < 50 && !App.APP_MODE_UPDATE && (threadHeartBeat == null || !threadHeartBeat.isAlive()); wait++) {
                        sleep(10);
                    }
                    Log.i("ARBDevice", "Device Connected!");
                    Log.i(TAG, "Sending connected intent");
                    // broadcast global connected intent
                    Intent i = new Intent("arb_device_connected");
                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(i);

                    while (!threadReceiveKill) {
                        receiveData();
                        sleep(threadReceiveWaitTime);
                    }
                } catch (IOException e1) {

                    // A read failure resets the link before the failure broadcast goes out.
                    resetConnection();

                    Intent i2 = new Intent("arb_device_failed");
                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(i2);

                } catch (InterruptedException e) {
                    Log.v(TAG, "receive thread interrupted while sleeping");
                } catch (Exception e) {
                    Log.e(TAG, "receive thread crashed : " + e.getLocalizedMessage());

                }
            }
        };
        threadReceive.setName("ThreadReceiveBT");
        threadReceive.start();
    }

    public void stopSendThread() {
        threadSendKill = true;
    }


    /**
     * Start thread that processes the packets to be sent.
     * If sent sucessfully, than it will wait threadSendGapTime before processing next.
     */
    public void startSendThread() {
        Log.v(TAG, "Send thread setup");
        threadSend = new Thread() {
            public void run() {
                try {
                    threadSendKill = false;
                    while (!threadSendKill) {
                        boolean didSend = false;
                        // One packet is removed, built and written while holding the queue lock,
                        // so enqueue calls wait until the write ends.
                        synchronized (commandsToSend) {
                            if (commandsToSend.iterator().hasNext()) {
                                ARBPacket cmd = commandsToSend.remove();
                                byte[] cmdBytes = cmd.buildCommand();
                                sendBytes(cmdBytes);
                                didSend = true;
                            }
                        }
                        if (didSend) {
                            if(App.APP_MODE_UPDATE){
                                sleep(threadUpdateSendWaitTime);
                            }else{
                                sleep(threadSendGapTime);
                            }

                        } else {
                            if(App.APP_MODE_UPDATE){
                                sleep(threadUpdateSendWaitTime );
                            }else{
                                sleep(threadSendWaitTime);
                            }

                        }
                    }
                } catch (InterruptedException e) {
                    Log.v(TAG, "send thread interrupted while sleeping" + e.getLocalizedMessage());
                } catch (Exception e) {
                    Log.v(TAG, "send thread crashed for some reason:" + e.getLocalizedMessage());
                }
            }

        };
        threadSend.start();
    }


    public void receiveData() throws IOException {
        byte[] receiveBytes = new byte[1];

        // With a one-byte buffer, each read passes exactly one byte to parseByteArray.
        while (iStream.read(receiveBytes, 0, 1) > 0) {
            for (byte b : receiveBytes) {
                parseByteArray(b);
            }
        }
    }

    public void parseByteArray(byte b) {

        ARBPacket packet = decodeCommand(b);
        lastReceived = new Date();
        if (packet == null) {
            return;
        }


        // Exceptions from the fridge and TPMS hubs are caught here. Exceptions from the other hubs
        // reach the receive thread's catch and end that thread until the heartbeat restarts it.
        if (packet.packetType == ARBPacket.TYPE_COMMAND) {
            switch (packet.module) {
                case ARBPacket.MODULE_MISC:
                    // Item 0x06 of the misc module goes to the firmware updater, whatever the
                    // packet type; other misc items go to the settings hub.
                    if (packet.item == 0x06) {
                        PushFirmwareUpdate.getInstance().handleIncomingPacket(packet);
                    } else {
                        GlobalSettingsHub.handleIncomingPacket(packet);
                    }
                    break;
                case ARBPacket.MODULE_TRACTION:
                    TractionHub.handleIncomingPacket(packet);
                    break;
                case ARBPacket.MODULE_COMPRESSOR:
                    CompressorHub.handleIncomingPacket(packet);
                    break;

                case ARBPacket.MODULE_SWITCHBOARD:
                    SwitchboardHub.handleIncomingPacket(packet);
                    break;

                case ARBPacket.MODULE_BATTERY:
                    BatteryHub.handleIncomingPacket(packet);
                    break;
                case ARBPacket.MODULE_AIR_SUSPENSION:
                    AirSuspensionHub.handleIncomingPacket(packet);
                    break;

                case ARBPacket.MODULE_FRIDGE:

                    try {
                        FridgeHub.handleIncomingFridgePacket(packet);
                    } catch (Exception e1) {
                        Log.e(TAG, "FridgeHub unable to process packet");
                    }
                    break;

                case ARBPacket.MODULE_INCLINOMETER:
                    InclinometerHub.handleIncomingPacket(packet);
                    break;

                case  ARBPacket.MODULE_TPMS:
                    try {
                        TpmsHub.handleIncomingPacket(packet);
                    } catch (Exception e1) {
                        Log.e(TAG, "TpmsHub unable to process packet");
                    }
                    break;
                case ARBPacket.MODULE_BLUETOOTH_INFO:
                    GlobalSettingsHub.handleIncomingPacket(packet);
                    break;
                default:
                    break;
            }
        } else {

            if (packet.module == ARBPacket.MODULE_MISC && packet.item == 0x06) {
                PushFirmwareUpdate.getInstance().handleIncomingPacket(packet);
            }

        }
    }


    public ARBPacket decodeCommand(byte b) {
        // The byte is queued first, and a null result from fromInputQueue is skipped by
        // parseByteArray.
        receiveQueue.add(b);
        return ARBPacket.fromInputQueue(receiveQueue);
    }

    // Send HELO message
    public void sendHelloMessage() {
        // HELO goes through the ARBSerial singleton, holding its monitor, not straight into this
        // instance's queue.
        ARBSerial handler = ARBSerial.getInstance();
        synchronized (handler) {
            handler.sendMessage(new ARBPacketHelo());
        }
    }

    /**
     * Base default: a subclass that keeps it makes the heartbeat announce a disconnect and stop on
     * its first pass.
     */
    public boolean isConnected() {
        return false;
    }
    public void resetConnection() {

    }



}

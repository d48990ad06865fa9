package au.com.belrevik.app.serial;

import au.com.belrevik.app.serial.packets.ARBPacket;

/**
 * A controller link as ARBSerial drives it: the demo, USB and Bluetooth devices each implement it.
 */
public interface iARBDevice {

    /** True when this kind of device is present and can be connected. */
    boolean discoverSerialDevice();

    /** Opens the link and starts its threads. */
    boolean connect() throws Exception;

    /** Stops a connect in progress. */
    boolean cancelConnect();

    boolean isConnected();

    boolean isDisconnected();

    void clearSocketsAndStreams() throws Exception;

    void enqueueCommand(ARBPacket packet);

    /** Dropped when the send queue is already long. */
    void enqueueCommandLowPriority(ARBPacket packet);
}

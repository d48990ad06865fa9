package au.com.belrevik.app.fridge.ble;

import android.bluetooth.BluetoothDevice;

import au.com.belrevik.app.fridge.packet.FridgeToAppPacket;

/**
 * Callback interface used to receive responses to requests from the fridges
 */

public interface FridgeDataUpdateCallback {
    /**
     * Called when data were successfully received from the target device.
     *
     * @param device   the receiver device.
     * @param fridgeData the new data.
     */
    void onDataChanged(final BluetoothDevice device, final FridgeToAppPacket fridgeData);
}

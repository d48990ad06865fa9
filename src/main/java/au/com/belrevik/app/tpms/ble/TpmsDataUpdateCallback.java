/*
 * Receiver for a parsed TpmsPacket, passed along with the device that sent it.
 */
package au.com.belrevik.app.tpms.ble;

import android.bluetooth.BluetoothDevice;

import au.com.belrevik.app.tpms.packet.TpmsPacket;

public interface TpmsDataUpdateCallback {
    void onDataChanged(BluetoothDevice device, TpmsPacket data);

}

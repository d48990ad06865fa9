/*
 * Turns raw notification bytes from the BLE library into a TpmsPacket and routes the result: a
 * valid packet goes to onDataChanged, and an invalid one goes to ProfileDataCallback's
 * onInvalidDataReceived. Subclasses override onDataChanged; the sent and changed hooks here do
 * nothing.
 */
package au.com.belrevik.app.tpms.ble;

import android.bluetooth.BluetoothDevice;

import au.com.belrevik.app.tpms.packet.TpmsPacket;

import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

public abstract class TpmsDataCallback implements ProfileDataCallback,
                                                  DataSentCallback ,
                                                  TpmsDataUpdateCallback{
    @Override
    public void onDataReceived(BluetoothDevice device, Data data) {
        final TpmsPacket packet = new TpmsPacket(data.getValue());
        // Validity is decided entirely by TpmsPacket from the raw bytes, and an invalid packet
        // never reaches onDataChanged.
        if (!packet.isValid()) {
            onInvalidDataReceived(device, data);
        } else {
            onDataChanged(device, packet);
        }
    }

    @Override
    public void onDataSent(BluetoothDevice device, Data data) {

    }

    @Override
    public void onDataChanged(BluetoothDevice device, TpmsPacket data) {

    }
}

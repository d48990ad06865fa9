/*
 * Base for fridge data callbacks: onDataReceived decodes each raw GATT value into a
 * FridgeToAppPacket, passes only valid packets to onDataChanged and sends invalid ones to
 * onInvalidDataReceived. The default onDataChanged and onDataSent do nothing, so subclasses
 * override only what they need.
 */
package au.com.belrevik.app.fridge.ble;

import android.bluetooth.BluetoothDevice;

import au.com.belrevik.app.fridge.packet.FridgeToAppPacket;

import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

public abstract class FridgeDataCallback implements ProfileDataCallback, DataSentCallback, FridgeDataUpdateCallback {

    @Override
    public void onDataReceived(final BluetoothDevice device, final Data data) {
        FridgeToAppPacket packet = new FridgeToAppPacket(data.getValue());
        if (!packet.isValid()) {
            onInvalidDataReceived(device, data);
            return;
        }
        onDataChanged(device, packet);
    }

    @Override
    public void onDataSent(final BluetoothDevice device, final Data data) {

    }

    @Override
    public void onDataChanged(final BluetoothDevice device, final FridgeToAppPacket data) {

    }

}

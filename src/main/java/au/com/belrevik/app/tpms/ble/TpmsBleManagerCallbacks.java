/*
 * Extends the BLE library's manager callbacks with data-sent and data-received status hooks.
 */
package au.com.belrevik.app.tpms.ble;

import no.nordicsemi.android.ble.BleManagerCallbacks;

 public interface TpmsBleManagerCallbacks extends BleManagerCallbacks {
    void onDataSent(boolean state);
    void onDataReceived(boolean state);
}

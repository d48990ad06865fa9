package au.com.belrevik.app.fridge.ble;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * Interface used to notify the UI components of the {@link FridgeBleManager}.
 */
public interface FridgeBleManagerCallbacks extends BleManagerCallbacks {

    /**
     * Both methods pass only a validity flag, not the data.
     */
    void onDataReceived(boolean valid);

    void onDataSent(boolean valid);
}

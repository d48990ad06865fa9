package au.com.belrevik.app.blecommon;

import android.arch.lifecycle.LiveData;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The scanner state: whether a scan runs and every device found so far. It posts itself at
 * construction and on every change, so observers can start scanning from the first post.
 */
public class BleScannerLiveData extends LiveData<BleScannerLiveData> {
    private final List<DiscoveredBluetoothDevice> devices = new ArrayList<>();
    private boolean scanning;

    BleScannerLiveData() {
        postValue(this);
    }

    /**
     * @return A copy of the devices found so far, safe to iterate while results arrive.
     */
    public synchronized List<DiscoveredBluetoothDevice> getDevices() {
        return new ArrayList<>(devices);
    }

    boolean isScanning() {
        return scanning;
    }

    void scanningStarted() {
        scanning = true;
        postValue(this);
    }

    void scanningStopped() {
        scanning = false;
        postValue(this);
    }

    /**
     * Adds a device, or renames one already in the list (matched by address).
     */
    synchronized void deviceDiscovered(BluetoothDevice device, String name) {
        for (DiscoveredBluetoothDevice known : devices) {
            if (known.getAddress().equals(device.getAddress())) {
                if (name != null) {
                    known.setName(name);
                }
                postValue(this);
                return;
            }
        }
        devices.add(new DiscoveredBluetoothDevice(device, name));
        postValue(this);
    }
}

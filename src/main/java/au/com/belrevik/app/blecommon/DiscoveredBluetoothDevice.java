package au.com.belrevik.app.blecommon;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth device found by the scanner, or a known device to connect to, with its name.
 */
public class DiscoveredBluetoothDevice {
    private final BluetoothDevice device;
    private String name;

    public DiscoveredBluetoothDevice(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    /**
     * Never null: a device that advertises no name gives an empty string.
     */
    public String getName() {
        return name != null ? name : "";
    }

    void setName(String name) {
        this.name = name;
    }
}

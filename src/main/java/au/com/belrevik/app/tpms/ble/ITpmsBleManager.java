/*
 * Contract implemented by both the Bluetooth manager and the demo manager: connect, disconnect,
 * report connection state and the connection timestamp, and request data.
 */
package au.com.belrevik.app.tpms.ble;

import au.com.belrevik.app.blecommon.DiscoveredBluetoothDevice;

public interface ITpmsBleManager {
    public void connectToTpms(DiscoveredBluetoothDevice device);
    public void connectToTpms(String macAddress);
    public void disconnectTpms();
    public boolean isTpmsConnected();
    public void requestData();

    void setDeviceHasConnected(boolean hasDeviceConnected);

    long getTimeConnected();

    boolean hasDeviceConnected();

    boolean isDemoMode();
}

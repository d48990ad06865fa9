/*
 * Contract between callers and a fridge connection: connecting by discovered device or by string,
 * polling for data, keeping connection and error-display flags, and sending lock, brightness,
 * target temperature, standby and ABS commands.
 */
package au.com.belrevik.app.fridge.ble;

import au.com.belrevik.app.blecommon.DiscoveredBluetoothDevice;

public interface IFridgeManager {
    void determineFridgeType();
    void connectToFridge(DiscoveredBluetoothDevice device);
    void connectToFridge(String address);
    void disconnectFridge();
    boolean isFridgeConnected();
    void requestData();
    boolean hasDeviceConnected();
    void setDeviceHasConnected(boolean hasConnected);
    void updateLastChangeRequestTime();
    boolean shouldUpdateUI();
    void setErrorDisplayed(boolean displayed);
    boolean shouldDisplayError();

    /**
     * FridgeDemoBleManager, the simulated implementation, returns true.
     */
    boolean isDemoMode();

    boolean ignoreACUpdate();

    void sendLockEngaged(boolean isEngaged);
    void sendLockEnabled(boolean locked, boolean sendFridgeOffSignal);
    void sendBrightnessSetting(int setting);
    void sendTargetTemp(double temp);
    void sendStandby(boolean isOn);
    void sendAbsSetting(int absSetting);
}

/*
 * Simulates a fridge connection without Bluetooth for the fridge slot chosen by fridgeNumber, by
 * reading and rewriting that slot's FridgeHub state. Each operation gets the hub's current
 * FridgeToAppPacket, changes fields on it and hands it back through importPacketFromFridge, so a
 * command takes effect at once, as if the fridge had answered. requestData adds random temperature
 * drift and occasional voltage changes. The connect and disconnect calls only flip a local flag
 * and tell the hub.
 */
package au.com.belrevik.app.fridge.ble;

import android.content.Context;

import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.blecommon.DiscoveredBluetoothDevice;
import au.com.belrevik.app.fridge.FridgeHub;
import au.com.belrevik.app.fridge.packet.FridgeToAppPacket;

import java.util.Random;

public class FridgeDemoBleManager implements IFridgeManager {
    protected static final String TAG = "FridgeDemoBleManager";
    /**
     * Source of the simulated drift in requestData; it is unseeded, so runs are not repeatable.
     */
    private Random random = new Random();
    /**
     * Index passed to FridgeHub.getInstance on every call, so every change lands on the same hub
     * instance.
     */
    private int fridgeNumber;
    /**
     * The only flag behind isFridgeConnected; the connect methods set it and disconnectFridge
     * clears it.
     */
    private boolean isConnected = false;

    /**
     * The context is not kept.
     */
    public FridgeDemoBleManager(Context context, int fridgeNumber) {
        this.fridgeNumber = fridgeNumber;
    }

    @Override
    public void determineFridgeType() {

    }

    @Override
    public void connectToFridge(DiscoveredBluetoothDevice device) {
        // The device is not used; the hub is told with a null device, as in the name overload.
        FridgeHub.getInstance(fridgeNumber).onDeviceConnected(null);
        isConnected = true;
    }

    @Override
    public void connectToFridge(String name) {
        FridgeHub.getInstance(fridgeNumber).onDeviceConnected(null);
        isConnected = true;
    }

    @Override
    public void disconnectFridge() {
        FridgeHub.getInstance(fridgeNumber).onDeviceDisconnected(null);
        isConnected = false;
    }

    @Override
    public boolean isFridgeConnected() {
        return isConnected;
    }

    @Override
    public void requestData() {
        FridgeToAppPacket packet = FridgeHub.getInstance(fridgeNumber).getCurrentData();

        // Runs on about half the calls, with change of -1, 0 or 1. With a 4.0 C target, a change
        // of +1 gives temp 5 and shows the compressor running, while -1 gives 3 and shows it idle.
        if(random.nextInt(2) == 0) {
            int change = (random.nextInt(3) - 1);
            int temp = (int) Math.round(packet.getTargetTemp(GlobalSettingsHub.TemperatureUnit.CELSIUS) + change);
            packet.setTemp(temp);
            packet.setCompressorStatusRunning(temp > packet.getTargetTemp(GlobalSettingsHub.TemperatureUnit.CELSIUS));
        }
        // About one call in sixteen sets voltage to 128 plus a value from -10 to 9, so from 118 to
        // 137.
        if(random.nextInt(16) == 0) {
            packet.setVoltage((random.nextInt(20) - 10) + 128);
        }

        FridgeHub.getInstance(fridgeNumber).importPacketFromFridge(packet);
    }

    @Override
    public void sendLockEngaged(boolean isEngaged) {
        FridgeToAppPacket packet = FridgeHub.getInstance(fridgeNumber).getCurrentData();
        packet.setLockEngaged(isEngaged);
        FridgeHub.getInstance(fridgeNumber).importPacketFromFridge(packet);
    }

    @Override
    public void sendLockEnabled(boolean isEnabled, boolean sendCommand) {
        FridgeToAppPacket packet = FridgeHub.getInstance(fridgeNumber).getCurrentData();
        packet.setLockEnabled(isEnabled);
        FridgeHub.getInstance(fridgeNumber).importPacketFromFridge(packet);
    }

    @Override
    public void sendBrightnessSetting(int setting) {
        FridgeToAppPacket packet = FridgeHub.getInstance(fridgeNumber).getCurrentData();
        // Only setting 1 turns dimming on; any other value turns it off.
        packet.setDimValue(setting == 1);
        FridgeHub.getInstance(fridgeNumber).importPacketFromFridge(packet);
    }

    @Override
    public void sendTargetTemp(double temp) {
        FridgeToAppPacket packet = FridgeHub.getInstance(fridgeNumber).getCurrentData();
        // Setting a target temperature also takes the fridge out of standby.
        if(packet.isInStandbyMode()) {
            packet.setStandby(false);
        }
        packet.setTargetTemp(temp);
        FridgeHub.getInstance(fridgeNumber).importPacketFromFridge(packet);
    }

    @Override
    public void sendStandby(boolean isOn) {
        FridgeToAppPacket packet = FridgeHub.getInstance(fridgeNumber).getCurrentData();
        packet.setStandby(isOn);
        FridgeHub.getInstance(fridgeNumber).importPacketFromFridge(packet);
    }

    @Override
    public void sendAbsSetting(int setting) {
        FridgeToAppPacket packet = FridgeHub.getInstance(fridgeNumber).getCurrentData();
        // Values other than 0, 1 or 2 leave the ABS value unchanged, though the packet is still
        // imported.
        switch(setting) {
            case 0:
                packet.setAbsVoltageValue(0);
                break;
            case 1:
                packet.setAbsVoltageValue(1);
                break;
            case 2:
                packet.setAbsVoltageValue(2);
                break;
        }
        FridgeHub.getInstance(fridgeNumber).importPacketFromFridge(packet);
    }

    @Override
    public void updateLastChangeRequestTime() {

    }

    @Override
    public void setDeviceHasConnected(boolean connected) {

    }

    @Override
    public void setErrorDisplayed(boolean errorDisplayed) {

    }

    @Override
    public boolean shouldDisplayError() {
        return false;
    }

    @Override
    public boolean hasDeviceConnected() {
        return false;
    }

    @Override
    public boolean shouldUpdateUI() {
        return true;
    }

    @Override
    public boolean isDemoMode() {
        return true;
    }

    @Override
    public boolean ignoreACUpdate() {
        return false;
    }
}

/*
 * Simulates a connected controller without hardware. connect() marks itself connected, publishes
 * demo input states and module install flags, then starts two long-running threads that feed
 * made-up packets straight into BatteryHub and InclinometerHub. The battery thread sends a main
 * voltage every 3 s and auxiliary battery values every 60 s. While accessory power is on, the
 * inclinometer thread sends roll and pitch angles and their alarm flags every 1 s. That thread
 * keeps running only while the battery thread is alive, and voltages and angles move as bounded
 * random walks with small steps.
 */
package au.com.belrevik.app.serial;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.battery.BatteryHub;
import au.com.belrevik.app.inclinometer.InclinometerHub;
import au.com.belrevik.app.serial.modules.ARBModuleInclinometer;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketCommand;
import au.com.belrevik.app.traction.TractionHub;

import java.io.IOException;
import java.util.Random;

public class ARBDeviceDemo extends ARBDevice implements iARBDevice {
    private static final String TAG = "ARBDeviceDemo";
    /**
     * Connection state for isConnected(); only connect() changes it, and nothing in this class
     * sets it back to false.
     */
    private boolean isConnected;
    private Thread thread;
    private Thread inclinometerThread;

    /**
     * Deviation is measured from 90 in the alarm tests, and each tick moves an angle by at most 3
     * within 60 to 120.
     */
    private int liveInclinometerRoll = 90;
    private int liveInclinometerPitch = 90;

    public ARBDeviceDemo() {
    }

    @Override
    public boolean discoverSerialDevice() {
        // A device is reported only while ARBSerial is in demo mode.
        Log.i(TAG, "discoverSerialDevice returning " + ARBSerial.getInstance().demoMode);
        return ARBSerial.getInstance().demoMode;
    }

    /**
     * There are no sockets or streams to release.
     */
    @Override
    public void clearSocketsAndStreams() {

    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public boolean cancelConnect() {
        return false;
    }

    @Override
    public boolean connect() throws Exception {
        // The flag is set before any work, so a second call returns true and doesn't start a
        // second pair of threads.
        if (!isConnected) {
            isConnected = true;
        } else {
            return true;
        }

        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.DemoMode, true);
        SharedPreferences settings = App.getSettings();

        // Input states come from App.getSettings() with defaults of accessory power on and low
        // beam, high beam and reverse off.
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.InputStatusAccessoryPowerOn, settings.getBoolean("AccessoryPowerOn", true));
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.InputStatusLowBeamOn, settings.getBoolean("LowBeamOn", false));
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.InputStatusHighBeamOn, settings.getBoolean("HighBeamOn", false));
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.InputStatusReverseOn, settings.getBoolean("ReverseOn", false));

        sendDemoModuleInstallValues();
        thread = new Thread() {
            @Override
            public void run() {
                int count = 0;
                // Inside its own run() the thread is always alive, so the condition stays true and
                // the loop doesn't end by itself.
                while (thread.isAlive()) {
                    try {
                        ARBPacketCommand voltagePacket = new ARBPacketCommand();
                        voltagePacket.item = 0;
                        // Tenths of a volt, sent in millivolts as the hub reads them.
                        voltagePacket.data = getRandomVoltage() * 100;
                        BatteryHub.handleIncomingPacket(voltagePacket);

                        // count starts at 0, so the auxiliary packets go out on the first pass. It
                        // is then set to 20 and is back at 0 on the 21st pass, so they repeat
                        // every 20 passes, which at 3 s a pass is once a minute.
                        if(count ==0) {
                            count = 20;
                            // send some aux battery level packets
                            ARBPacketCommand auxVoltagePacket = new ARBPacketCommand();
                            auxVoltagePacket.item = 13;
                            // The same helper as the main reading shares currentVoltage, so both
                            // values follow one random walk.
                            auxVoltagePacket.data = getRandomVoltage() * 100;
                            BatteryHub.handleIncomingPacket(auxVoltagePacket);

                            ARBPacketCommand auxSoCPacket = new ARBPacketCommand();
                            auxSoCPacket.item = 12;
                            // Gives 750 to 790, tenths of a percent (75 to 79 %).
                            auxSoCPacket.data = (random.nextInt(5) + 75) * 10;
                            BatteryHub.handleIncomingPacket(auxSoCPacket);

                            ARBPacketCommand auxCCAMinPacket = new ARBPacketCommand();
                            auxCCAMinPacket.item = 14;
                            // Item 14 gets 400 to 599 and item 15, below, gets 600 to 674.
                            auxCCAMinPacket.data = random.nextInt(200) + 400;
                            BatteryHub.handleIncomingPacket(auxCCAMinPacket);

                            ARBPacketCommand auxCCAFullPacket = new ARBPacketCommand();
                            auxCCAFullPacket.item = 15;
                            auxCCAFullPacket.data = random.nextInt(75) + 600;
                            BatteryHub.handleIncomingPacket(auxCCAFullPacket);
                        }

                        count--;
                        sleep(3000);
                    } catch (InterruptedException e) {
                        // Only sleep() throws InterruptedException here; it is logged and the loop
                        // carries on.
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }
            }
        };
        thread.start();

        // Both setpoints are read from the hub's own store and default to 25 when nothing is saved.
        InclinometerHub.getInstance().exportValue(InclinometerHub.Key.RollAlarmSetpoint, App.getSettings("Inclinometer").getInt(InclinometerHub.kRollAlarmSetpoint, 25));
        InclinometerHub.getInstance().exportValue(InclinometerHub.Key.PitchAlarmSetpoint, App.getSettings("Inclinometer").getInt(InclinometerHub.kPitchAlarmSetpoint, 25));
        inclinometerThread = new Thread() {
            @Override
            public void run() {
                // The condition tests the battery thread, not this one, so this loop lasts as long
                // as that thread runs.
                while (thread.isAlive()) {
                    try {
                        boolean accessoryPowerOn = GlobalSettingsHub.getInstance().getBoolValue(GlobalSettingsHub.Key.InputStatusAccessoryPowerOn, false);
                        // Angles change, and packets go out, only while accessory power reads on
                        // and that axis's module (roll 8, pitch 7) is installed. Otherwise the last
                        // angles are kept.
                        if (accessoryPowerOn) {
                            Module TWLInclinometerModule = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.INCLINOMETER_ROLL);
                            if (TWLInclinometerModule != null && TWLInclinometerModule.isInstalled()) {
                                // The roll angle is advanced first, and the alarm packet that
                                // follows uses the new angle.
                                liveInclinometerRoll = getRandomInclinometerAngle(liveInclinometerRoll);
                                ARBPacketCommand packet = new ARBPacketCommand();
                                packet.module = ARBPacket.MODULE_INCLINOMETER;
                                packet.item = ARBModuleInclinometer.INCLINOMETER_ROLL_LIVE;
                                packet.data = liveInclinometerRoll;
                                InclinometerHub.handleIncomingPacket(packet);

                                // The alarm is set when the deviation reaches the setpoint's
                                // absolute value: with 25, an angle of 115 or 65 gives 1 and 114
                                // gives 0. Angles are clamped to 60..120, so a setpoint above 30
                                // never raises it.
                                boolean overSetpoint = (Math.abs(liveInclinometerRoll - 90) >= Math.abs(InclinometerHub.getInstance().getIntValue(InclinometerHub.Key.RollAlarmSetpoint)));
                                packet = new ARBPacketCommand();
                                packet.module = ARBPacket.MODULE_INCLINOMETER;
                                packet.item = ARBModuleInclinometer.INCLINOMETER_ROLL_ALARM;
                                packet.data = overSetpoint ? 1 : 0;
                                InclinometerHub.handleIncomingPacket(packet);
                            }

                            // The variable is reused for the pitch module, and this block mirrors
                            // roll using the pitch setpoint.
                            TWLInclinometerModule = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.INCLINOMETER_PITCH);
                            if (TWLInclinometerModule != null && TWLInclinometerModule.isInstalled()) {
                                liveInclinometerPitch = getRandomInclinometerAngle(liveInclinometerPitch);
                                ARBPacketCommand packet = new ARBPacketCommand();
                                packet.module = ARBPacket.MODULE_INCLINOMETER;
                                packet.item = ARBModuleInclinometer.INCLINOMETER_PITCH_LIVE;
                                packet.data = liveInclinometerPitch;
                                InclinometerHub.handleIncomingPacket(packet);

                                boolean overSetpoint = (Math.abs(liveInclinometerPitch - 90) >= Math.abs(InclinometerHub.getInstance().getIntValue(InclinometerHub.Key.PitchAlarmSetpoint)));
                                packet = new ARBPacketCommand();
                                packet.module = ARBPacket.MODULE_INCLINOMETER;
                                packet.item = ARBModuleInclinometer.INCLINOMETER_PITCH_ALARM;
                                packet.data = overSetpoint ? 1 : 0;
                                InclinometerHub.handleIncomingPacket(packet);
                            }
                        }

                        sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }
            }
        };
        inclinometerThread.start();

        // isConnected was set at the start, so this branch is taken and listeners get the local
        // arb_device_connected broadcast.
        if (this.isConnected()) {
            Log.e(TAG, "Demo connected. Sending broadcast.");
            Intent local = new Intent("arb_device_connected");
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(local);

            return true;
        }
        return false;
    }

    /**
     * Looks up each module type in turn and marks it install-notified, skipping types the registry
     * doesn't return; go by the ModuleType in each lookup. Only front and rear traction also push
     * an installed state, AIR_LOCKER, to TractionHub.
     */
    private void sendDemoModuleInstallValues() {
        Module TWLLinxModule = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TRACTION_FRONT);
        if (TWLLinxModule != null) {
            TWLLinxModule.setModuleInstalledNotified(true);
            TractionHub.getInstance().exportValue(TractionHub.Key.FrontInstalledState, TractionHub.InstalledState.AIR_LOCKER);
        }

        Module TWLFrontModule = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TRACTION_REAR);
        if (TWLFrontModule != null) {
            TWLFrontModule.setModuleInstalledNotified(true);
            TractionHub.getInstance().exportValue(TractionHub.Key.RearInstalledState, TractionHub.InstalledState.AIR_LOCKER);
        }

        Module TWLBatteryGen2Module = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.COMPRESSOR);
        if (TWLBatteryGen2Module != null) {
            TWLBatteryGen2Module.setModuleInstalledNotified(true);
        }

        Module TWLBatteryGen3Module = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.SWITCHBOARD);
        if (TWLBatteryGen3Module != null) {
            TWLBatteryGen3Module.setModuleInstalledNotified(true);
        }

        Module TWLMDRRModule = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.AIR_SUSPENSION);
        if (TWLMDRRModule != null) {
            TWLMDRRModule.setModuleInstalledNotified(true);
        }

        Module TWLDoorSensorModule = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.BATTERY);
        if (TWLDoorSensorModule != null) {
            TWLDoorSensorModule.setModuleInstalledNotified(true);
        }

        Module TWLFridgeSensorModule = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.GPS);
        if (TWLFridgeSensorModule != null) {
            TWLFridgeSensorModule.setModuleInstalledNotified(true);
        }

        Module TWLInclinometerModule = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.INCLINOMETER_PITCH);
        if (TWLInclinometerModule != null) {
            TWLInclinometerModule.setModuleInstalledNotified(true);
        }

        Module TWLHomeLinkModule = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.INCLINOMETER_ROLL);
        if (TWLHomeLinkModule != null) {
            TWLHomeLinkModule.setModuleInstalledNotified(true);
        }

        Module HighBeamLedDriverModule = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.CLOCK);
        if (HighBeamLedDriverModule != null) {
            HighBeamLedDriverModule.setModuleInstalledNotified(true);
        }

        Module TWLCommModule = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.FRIDGE1);
        if (TWLCommModule != null) {
            TWLCommModule.setModuleInstalledNotified(true);
        }

        Module VoltageMeterModule = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.FRIDGE2);
        if (VoltageMeterModule != null) {
            VoltageMeterModule.setModuleInstalledNotified(true);
        }
    }

    /**
     * Both I/O overrides just delegate to ARBDevice.
     */
    @Override
    public void sendBytes(byte[] buffer) {
        super.sendBytes(buffer);
    }

    @Override
    public void receiveData() throws IOException {
        super.receiveData();
    }

    /**
     * Tenths of a volt, so 130 starts the walk at 13.0 V.
     */
    private int currentVoltage = 130;

    /**
     * Draws 125..139 and accepts it only as a drop of at most 2 or a rise of at most 1; otherwise
     * it keeps the old value. Example: from 130, a draw of 128 is taken, but 132 is refused and
     * 130 returned.
     */
    public int getRandomVoltage() {
        int newVoltage = random.nextInt(15) + 125;
        if (currentVoltage - newVoltage > 2 || newVoltage - currentVoltage > 1) {
            return currentVoltage;
        }
        currentVoltage = newVoltage;
        return currentVoltage;
    }

    /**
     * nextInt(7) - 3 gives -3..3, so the angle moves by up to 3 either way and is clamped to
     * 60..120. Example: 119 minus -3 gives 122, returned as 120.
     */
    public int getRandomInclinometerAngle(int currentAngle) {
        int newAngle = currentAngle - (random.nextInt(7) - 3);
        if (newAngle > 120) {
            return 120;
        } else if (newAngle < 60) {
            return 60;
        }
        return newAngle;
    }

    /**
     * Field initialisers run during construction, so this exists before connect() starts the
     * threads that use it.
     */
    private Random random = new Random();
}

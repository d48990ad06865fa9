/*
 * Holds the compressor's values as a singleton hub and moves them between the UI and the
 * controller over serial. Incoming packets are decoded in handleIncomingPacket and imported under
 * a Key. UI changes go through exportValue; onCorrectValue clamps pressures, and doExportValue
 * encodes each value into a packet and saves some of them to preferences. Each device-connected
 * broadcast starts a full status refresh that repeats every five minutes. A separate 500 ms
 * live-pressure loop runs between startLiveValueUpdates and stopLiveValueUpdates.
 */
package au.com.belrevik.app.compressor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleCompressor;
import au.com.belrevik.app.serial.packets.ARBPacket;

public class CompressorHub extends HubBase {
    private static final String kInstalled = "CompressorInstalled";
    private static final String kMaxSetPressure = "MaxSetPressure";
    /**
     * InstalledState is saved by its enum ordinal, so changing the order of its constants would
     * change what saved values mean.
     */
    private static final String kInstalledState = "InstalledState";

    private static final String SETTINGS_NAME = "Compressor";

    public enum InstalledState {
        NOT_INSTALLED,
        INSTALLED,
        INSTALLED_PRESSURE_CONTROL
    }

    enum State {
        OFF,
        ON,
        AUTO_OFF,
        AUTO_ON
    }

    enum PressureControlState {
        OFF,
        ON,
        MAX
    }

    /**
     * Absolute bounds applied in onCorrectValue to both the target and the maximum pressure.
     */
    private static float PRESSURE_MIN = 0.0f;
    private static float PRESSURE_MAX = 1000.0f;

    public enum Key implements HubBase.IKey {
        Installed,
        InstalledState,
        CurrentPressure,
        TargetPressure,
        State,
        DisableWhenEngineOff,
        MaxSetPressure,
        PressureControlAdjusting,
        PressureControlState
    }

    private static CompressorHub sInstance;

    /**
     * A Handler made with no arguments uses the looper of the thread that creates it, so both
     * handlers run on the thread that first calls getInstance.
     */
    private Handler mLessFrequentUpdateHandler = new Handler();
    /**
     * Asks for every compressor item once, then posts itself again after 300000 ms. In update mode
     * it returns without rescheduling, so this chain stops until the next connect broadcast.
     */
    private Runnable mLessFrequentUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Don't send any request message in APP_MODE_UPDATE
            if (App.APP_MODE_UPDATE) {
                return;
            }

            ARBSerial serial = ARBSerial.getInstance();
            serial.sendMessage(ARBModuleCompressor.getInstalled());
            serial.sendMessage(ARBModuleCompressor.getState());
            serial.sendMessage(ARBModuleCompressor.getRestriction());
            serial.sendMessage(ARBModuleCompressor.getLivePressure());
            serial.sendMessage(ARBModuleCompressor.getPressure());
            serial.sendMessage(ARBModuleCompressor.getPressureControlAdjusting());
            serial.sendMessage(ARBModuleCompressor.getPressureControlState());

            // Update every 5 minutes
            mLessFrequentUpdateHandler.postDelayed(this, 300000);
        }
    };

    private CompressorHub() {
        super();

        SharedPreferences settings = App.getSettings(SETTINGS_NAME);

        // Only InstalledState and MaxSetPressure are restored from preferences; everything else
        // starts at a neutral default until packets arrive. MaxSetPressure defaults to 450 when
        // nothing is saved.
        values.put(Key.Installed, false);
        values.put(Key.InstalledState,
                InstalledState.values()[settings.getInt(kInstalledState, InstalledState.NOT_INSTALLED.ordinal())]);
        values.put(Key.CurrentPressure, 0.0f);
        values.put(Key.TargetPressure, 0.0f);
        values.put(Key.State, State.OFF);
        values.put(Key.DisableWhenEngineOff, false);
        values.put(Key.MaxSetPressure, settings.getFloat(kMaxSetPressure, 450.0f));
        values.put(Key.PressureControlAdjusting, false);
        values.put(Key.PressureControlState, PressureControlState.OFF);

        IntentFilter filter = new IntentFilter("arb_device_connected");
        // Every device-connected broadcast reaches Receiver, which posts the full refresh straight
        // away.
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new Receiver(), filter);
    }

    public static CompressorHub getInstance() {
        // Created lazily on first use; that first call also reads preferences and registers the
        // broadcast receiver.
        if (sInstance == null) {
            sInstance = new CompressorHub();
        }

        return sInstance;
    }

    /**
     * Turns a wire code into a state, the reverse of the encoding in doExportValue; any unknown
     * code falls back to OFF, for example data 7 gives OFF.
     */
    private static State getState(ARBPacket packet) {
        switch (packet.data) {
            case 0:
                return State.OFF;

            case 1:
                return State.ON;

            case 2:
                return State.AUTO_OFF;

            case 3:
                return State.AUTO_ON;

            default:
                return State.OFF;
        }
    }

    private static PressureControlState getPressureControlState(ARBPacket packet) {
        switch (packet.data) {
            case 0:
                return PressureControlState.OFF;

            case 1:
                return PressureControlState.ON;

            case 2:
                return PressureControlState.MAX;

            default:
                return PressureControlState.OFF;
        }
    }

    /**
     * Chooses the key by packet item; items not listed here are dropped. Pressures are stored as
     * the raw packet number cast to float, with no unit conversion at this point.
     */
    public static void handleIncomingPacket(ARBPacket packet) {
        switch (packet.item) {
            case ARBModuleCompressor.COMPRESSOR_INSTALLED: {
                InstalledState v;

                // 1 means INSTALLED and 2 means INSTALLED_PRESSURE_CONTROL; any other value,
                // including 0, counts as not installed.
                if (packet.data == 1) {
                    v = InstalledState.INSTALLED;
                } else if (packet.data == 2) {
                    v = InstalledState.INSTALLED_PRESSURE_CONTROL;
                } else {
                    v = InstalledState.NOT_INSTALLED;
                }

                getInstance().importValue(Key.InstalledState, v);
                break;
            }

            case ARBModuleCompressor.COMPRESSOR_STATE: {
                State state = getState(packet);
                getInstance().importValue(Key.State, state);
                break;
            }

            case ARBModuleCompressor.COMPRESSOR_LIVE_PRESSURE: {
                getInstance().importValue(Key.CurrentPressure, (float) packet.data);
                break;
            }

            case ARBModuleCompressor.COMPRESSOR_SET_PRESSURE: {
                getInstance().importValue(Key.TargetPressure, (float) packet.data);
                break;
            }

            case ARBModuleCompressor.COMPRESSOR_RESTRICTION: {
                getInstance().importValue(Key.DisableWhenEngineOff, packet.data == 1);
                break;
            }

            case ARBModuleCompressor.COMPRESSOR_PRESSURE_CONTROL_ADJUSTING: {
                getInstance().importValue(Key.PressureControlAdjusting, packet.data == 1);
                break;
            }

            case ARBModuleCompressor.COMPRESSOR_PRESSURE_CONTROL_STATE: {
                PressureControlState state = getPressureControlState(packet);
                getInstance().importValue(Key.PressureControlState, state);
                break;
            }
        }
    }

    @Override
    protected Object setValue(IKey key, Object value) {
        return super.setValue(key, value);
    }

    String getCurrentPressure() {
        return GlobalSettingsHub.getInstance().formatPressure(getFloatValue(Key.CurrentPressure));
    }

    /**
     * The entered value is converted to the hardware unit before export, and doExportValue then
     * cuts it down to an int.
     */
    void exportTargetPressure(float v) {
        exportValue(Key.TargetPressure, GlobalSettingsHub.getInstance().toHardwarePressureUnit(v));
    }

    String getTargetPressure() {
        return GlobalSettingsHub.getInstance().formatPressure(getFloatValue(Key.TargetPressure));
    }

    /**
     * Gives the display text for a pressure control state using string resources.
     */
    String getPressureControlStateText(PressureControlState s) {
        Resources res = App.getInstance().getResources();

        switch (s) {
            case OFF:
                return res.getString(R.string.pressure_control_off);
            case ON:
                return res.getString(R.string.pressure_control_on);
            case MAX:
                return res.getString(R.string.pressure_control_max);
            default:
                return "Unknown";
        }
    }

    void exportMaxSetPressure(float v) {
        exportValue(Key.MaxSetPressure, GlobalSettingsHub.getInstance().toHardwarePressureUnit(v));
    }

    void setPressureControlState(PressureControlState state) {
        exportValue(Key.PressureControlState, state);
    }

    String getMaxSetPressure() {
        return GlobalSettingsHub.getInstance().formatPressure(getFloatValue(Key.MaxSetPressure));
    }

    @Override
    public boolean exportValue(IKey key, Object newValue) {
        return super.exportValue(key, newValue);
    }

    @Override
    protected void doExportValue(IKey key, Object newValue) {
        // Keys with no case below, such as Installed, CurrentPressure and
        // PressureControlAdjusting, build no packet, so nothing is sent for them.
        if (!(key instanceof Key)) return;

        Key ikey = (Key) key;
        ARBPacket packet = null;

        switch (ikey) {
            case InstalledState: {
                InstalledState state = (InstalledState) newValue;
                // The starting value 0 already covers NOT_INSTALLED, so that case needs no branch.
                int ival = 0;

                switch (state) {
                    case INSTALLED:
                        ival = 1;
                        break;

                    case INSTALLED_PRESSURE_CONTROL:
                        ival = 2;
                        break;
                }

                packet = ARBModuleCompressor.setInstalled(ival);
                // Saved as an ordinal so the constructor can restore it on the next launch.
                App.getSettings(SETTINGS_NAME).edit().putInt(kInstalledState, state.ordinal()).commit();
                break;
            }

            case State: {
                State state = (State) newValue;
                int ival = 0;

                switch (state) {
                    case ON:
                        ival = 1;
                        break;

                    case AUTO_OFF:
                        ival = 2;
                        break;

                    case AUTO_ON:
                        ival = 3;
                        break;
                }

                packet = ARBModuleCompressor.setState(ival);
                break;
            }

            case PressureControlState: {
                PressureControlState state = (PressureControlState) newValue;
                int ival = 0;

                switch (state) {
                    case ON:
                        ival = 1;
                        break;

                    case MAX:
                        ival = 2;
                        break;
                }

                packet = ARBModuleCompressor.setPressureControlState(ival);
                break;
            }

            case TargetPressure: {
                // intValue truncates, so 123.9 becomes 123 on the wire.
                int ival = ((Float) newValue).intValue();
                packet = ARBModuleCompressor.setPressure(ival);
                break;
            }

            case DisableWhenEngineOff: {
                boolean bval = (boolean) newValue;
                packet = ARBModuleCompressor.setRestriction(bval ? 1 : 0);
                break;
            }

            case MaxSetPressure: {
                // The maximum is kept only in local preferences, and no packet is sent for it.
                float fval = (float) newValue;

                App.getSettings(SETTINGS_NAME).edit().putFloat(kMaxSetPressure, fval).commit();

                // If current target pressure is greater, cut it down.
                if (getFloatValue(Key.TargetPressure) > fval) {
                    exportValue(Key.TargetPressure, fval);
                }
                break;
            }
        }

        if (packet != null) {
            ARBSerial.getInstance().sendMessage(packet);
        }
    }

    @Override
    protected Object onCorrectValue(IKey key, Object value) {
        if (!(key instanceof Key)) return value;

        Key ikey = (Key) key;

        switch (ikey) {
            case TargetPressure:
                if (value instanceof Float) {
                    // Current maximum
                    float curMax = getFloatValue(Key.MaxSetPressure);
                    float fval = (float) value;

                    // The target is checked against the stored maximum first, then against the
                    // absolute bounds. With a maximum of 450, an input of 600 becomes 450 and an
                    // input of -5 becomes 0.
                    if (fval > curMax) {
                        return curMax;
                    } else if (fval > PRESSURE_MAX) {
                        return PRESSURE_MAX;
                    } else if (fval < PRESSURE_MIN) {
                        return PRESSURE_MIN;
                    }
                }

                break;

            case MaxSetPressure:
                if (value instanceof Float) {
                    float fval = (float) value;

                    if (fval > PRESSURE_MAX) {
                        return PRESSURE_MAX;
                    } else if (fval < PRESSURE_MIN) {
                        return PRESSURE_MIN;
                    }
                }

                break;

            case CurrentPressure:
                return null;
        }

        return value;
    }

    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLessFrequentUpdateHandler.post(mLessFrequentUpdateRunnable);
        }
    }

    /**
     * Guarded by the hub's own monitor. It is cleared either by stopLiveValueUpdates or by the
     * runnable when it stops itself, so a later start can begin the loop again.
     */
    private boolean isUpdatingLiveValues = false;
    private Handler mLiveValueUpdatesHandler = new Handler();
    private Runnable mLiveValueUpdatesRunnable = new Runnable() {
        @Override
        public void run() {
            // When the controller is disconnected or the app is in update mode, the loop stops
            // rescheduling and clears the flag.
            if (!App.controllerIsConnected()) {
                synchronized (CompressorHub.this) {
                    isUpdatingLiveValues = false;
                }
                return;
            }

            // Don't send any request message in APP_MODE_UPDATE
            if (App.APP_MODE_UPDATE) {
                synchronized (CompressorHub.this) {
                    isUpdatingLiveValues = false;
                }
                return;
            }

            InstalledState state = (InstalledState) getValue(Key.InstalledState);
            // Live pressure is requested only from pressure-control installs, at low priority. In
            // other states the loop keeps running every 500 ms but sends nothing.
            if (state == InstalledState.INSTALLED_PRESSURE_CONTROL) {
                ARBSerial.getInstance().sendMessageLowPriority(ARBModuleCompressor.getLivePressure());
            }

            mLiveValueUpdatesHandler.postDelayed(this, 500);
        }
    };

    synchronized void startLiveValueUpdates() {
        // Without this guard, a second start would post a second loop running alongside the first.
        if (isUpdatingLiveValues) return;
        isUpdatingLiveValues = true;
        mLiveValueUpdatesHandler.post(mLiveValueUpdatesRunnable);
    }

    synchronized void stopLiveValueUpdates() {
        if (!isUpdatingLiveValues) return;
        isUpdatingLiveValues = false;
        // Removing the pending delayed post ends the loop.
        mLiveValueUpdatesHandler.removeCallbacks(mLiveValueUpdatesRunnable);
    }
}

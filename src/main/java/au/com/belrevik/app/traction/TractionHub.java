/*
 * Keeps front and rear axle traction state in the base class's value map and keeps it in step with
 * the device over ARBSerial. The private constructor seeds the map from the "Traction" preferences
 * and resource defaults. It also registers for a local connect broadcast, which starts a polling
 * runnable. Device replies come in through the static handleIncomingPacket and are stored with
 * importValue. User changes go out through exportValue, whose saveValue and doExportValue persist
 * values and build at most one packet per call. Lock and mode changes also send their own packets
 * through setTractionLocked and setTractionMode.
 */
package au.com.belrevik.app.traction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import au.com.belrevik.app.App;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleTraction;
import au.com.belrevik.app.serial.packets.ARBPacket;

public class TractionHub extends HubBase {

	/**
	 * Name of the preferences file that every persisted traction setting in this class is read
	 * from and written to.
	 */
	private static final String SETTINGS_NAME = "Traction";
	/**
	 * Preference keys: the last-used modes are stored as enum names, the installed states as
	 * ordinals, the mode values as ints and the debug keys as an expiry time in milliseconds.
	 */
	private static final String kInstalledFront = "InstalledFront";
	private static final String kInstalledRear = "InstalledRear";
	private static final String kFrontLastUsedMode = "FrontLastUsedMode";
	private static final String kRearLastUsedMode = "RearLastUsedMode";
	private static final String kFrontInstalledState = "FrontInstalledState";
	private static final String kRearInstalledState = "RearInstalledState";
	private static final String kFrontOffLabel = "FrontOffLabel";
	private static final String kFrontMode1Label = "FrontMode1Label";
	private static final String kFrontMode2Label = "FrontMode2Label";
	private static final String kFrontMode3Label = "FrontMode3Label";
	private static final String kRearOffLabel = "RearOffLabel";
	private static final String kRearMode1Label = "RearMode1Label";
	private static final String kRearMode2Label = "RearMode2Label";
	private static final String kRearMode3Label = "RearMode3Label";
	private static final String kFrontMode1Value = "FrontMode1Value";
	private static final String kFrontMode2Value = "FrontMode2Value";
	private static final String kFrontMode3Value = "FrontMode3Value";
	private static final String kRearMode1Value = "RearMode1Value";
	private static final String kRearMode2Value = "RearMode2Value";
	private static final String kRearMode3Value = "RearMode3Value";
	private static final String kFrontDebugEnabled = "FrontDebugEnabled";
	private static final String kRearDebugEnabled = "RearDebugEnabled";

	/**
	 * Inclusive range that onCorrectValue clamps the six mode values and both lock bias values
	 * into.
	 */
	private static int MODE_VALUE_MIN = 0;
	private static int MODE_VALUE_MAX = 1000;

	/**
	 * Created lazily by the first getInstance call, which also runs the constructor's preference
	 * reads and receiver registration.
	 */
	private static TractionHub sInstance;


	public static TractionHub getInstance() {
		if (sInstance == null) {
			sInstance = new TractionHub();
		}
		return sInstance;
	}

	/**
	 * Persisted with toString and read back with valueOf, so renaming a constant makes a stored
	 * mode fall back to OFF at the next start.
	 */
	enum TractionMode {
		OFF,
		MODE1,
		MODE2,
		MODE3,

	}

	/**
	 * Decoded from device data by getLockState; setTractionLocked sends only LOCKED and UNLOCKED
	 * back and ignores the other three.
	 */
	enum LockState {
		UNLOCKED,
		LOCKED,
		UNLOCKED_DISABLED,
		UNLOCKED_DISABLED_AUTO,
		UNLOCKED_AUTO
	}

	/**
	 * Stored by ordinal in saveValue and read back with values()[ordinal], so reordering these
	 * constants would change what stored values mean.
	 */
	public enum InstalledState {
		NONE,
		AIR_LOCKER,
		IBD
	}

	/**
	 * Keys into the base class's value map, one front/rear pair per setting except
	 * FrontAxleSecond, which has no rear counterpart.
	 */
	public enum Key implements IKey {
		FrontInstalled,
		FrontInstalledState,
		FrontLockState,
		FrontLastUsedMode,
		FrontExternalLockSwitchInstalled,
		FrontAxleSecond,
		FrontLockBiasValue,
		FrontOffLabel,
		FrontMode1Label,
		FrontMode1Value,
		FrontMode2Label,
		FrontMode2Value,
		FrontMode3Label,
		FrontMode3Value,
		FrontLivePressure,
		FrontModePressure,
		RearInstalled,
		RearInstalledState,
		RearLockState,
		RearLastUsedMode,
		RearExternalLockSwitchInstalled,
		RearLockBiasValue,
		RearOffLabel,
		RearMode1Label,
		RearMode1Value,
		RearMode2Label,
		RearMode2Value,
		RearMode3Label,
		RearMode3Value,
		RearLivePressure,
		RearModePressure,
	}

	private TractionHub() {
		SharedPreferences prefs = App.getSettings(SETTINGS_NAME);
		TractionMode frontMode;
		TractionMode rearMode;

		// An empty or unknown stored name makes valueOf throw IllegalArgumentException; on a first
		// launch, for example, the default "" leads to OFF.
		try {
			frontMode = TractionMode.valueOf(prefs.getString(kFrontLastUsedMode, ""));
		} catch (Exception e) {
			frontMode = TractionMode.OFF;
		}

		try {
			rearMode = TractionMode.valueOf(prefs.getString(kRearLastUsedMode, ""));
		} catch (Exception e) {
			rearMode = TractionMode.OFF;
		}

		// Installed flags and states, labels and mode values come from preferences; lock state,
		// bias, switch, axle-second and pressure values start at defaults until the device reports
		// them.
		values.put(Key.FrontInstalled, prefs.getBoolean(kInstalledFront, false));
		values.put(Key.RearInstalled, prefs.getBoolean(kInstalledRear, false));
		values.put(Key.FrontInstalledState, InstalledState.values() [ prefs.getInt(kFrontInstalledState, InstalledState.NONE.ordinal()) ]);
		values.put(Key.RearInstalledState, InstalledState.values() [ prefs.getInt(kRearInstalledState, InstalledState.NONE.ordinal()) ]);
		values.put(Key.FrontLockState, LockState.UNLOCKED);
		values.put(Key.FrontLastUsedMode, frontMode);
		values.put(Key.FrontExternalLockSwitchInstalled, false);
		values.put(Key.FrontAxleSecond, false);
		values.put(Key.FrontLockBiasValue,  0);
		// When no label is stored, the resource default that getDefaultNameForKey gives for the
		// key is used.
		values.put(Key.FrontOffLabel, prefs.getString(kFrontOffLabel, getDefaultNameForKey(Key.FrontOffLabel)));
		values.put(Key.FrontMode1Label, prefs.getString(kFrontMode1Label, getDefaultNameForKey(Key.FrontMode1Label)));
		values.put(Key.FrontMode2Label, prefs.getString(kFrontMode2Label, getDefaultNameForKey(Key.FrontMode2Label)));
		values.put(Key.FrontMode3Label, prefs.getString(kFrontMode3Label, getDefaultNameForKey(Key.FrontMode3Label)));
		values.put(Key.FrontMode1Value, prefs.getInt(kFrontMode1Value, 0));
		values.put(Key.FrontMode2Value, prefs.getInt(kFrontMode2Value, 0));
		values.put(Key.FrontMode3Value, prefs.getInt(kFrontMode3Value, 0));
		values.put(Key.FrontLivePressure, 0);
		values.put(Key.FrontModePressure, 0);
		values.put(Key.RearLockState, LockState.UNLOCKED);
		values.put(Key.RearLastUsedMode, rearMode);
		values.put(Key.RearExternalLockSwitchInstalled, false);
		values.put(Key.RearLockBiasValue, 0);
		values.put(Key.RearOffLabel, prefs.getString(kRearOffLabel, getDefaultNameForKey(Key.RearOffLabel)));
		values.put(Key.RearMode1Label, prefs.getString(kRearMode1Label, getDefaultNameForKey(Key.RearMode1Label)));
		values.put(Key.RearMode2Label, prefs.getString(kRearMode2Label, getDefaultNameForKey(Key.RearMode2Label)));
		values.put(Key.RearMode3Label, prefs.getString(kRearMode3Label, getDefaultNameForKey(Key.RearMode3Label)));
		values.put(Key.RearMode1Value, prefs.getInt(kRearMode1Value, 0));
		values.put(Key.RearMode2Value, prefs.getInt(kRearMode2Value, 0));
		values.put(Key.RearMode3Value, prefs.getInt(kRearMode3Value, 0));
		values.put(Key.RearLivePressure, 0);
		values.put(Key.RearModePressure, 0);

		IntentFilter filter = new IntentFilter("arb_device_connected");
		LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new Receiver(), filter);
	}

	/**
	 * Every connect broadcast posts the polling runnable at once, which restarts the request cycle
	 * after a reconnect.
	 */
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mLessFrequentUpdateHandler.post(mLessFrequentUpdateRunnable);
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that first calls getInstance.
	 */
	private Handler mLessFrequentUpdateHandler = new Handler();
	private Runnable mLessFrequentUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			// Returning here also skips the reschedule, so polling stops until the next connect
			// broadcast.
			if(App.APP_MODE_UPDATE == true) {
				return;
			}

			ARBSerial serial = ARBSerial.getInstance();
			// These only request values; the replies arrive later through handleIncomingPacket.
			serial.sendMessage(ARBModuleTraction.getInstalledFront());
			serial.sendMessage(ARBModuleTraction.getInstalledRear());
			serial.sendMessage(ARBModuleTraction.getFrontLockSwitchInstalled());
			serial.sendMessage(ARBModuleTraction.getFrontLockState());
			serial.sendMessage(ARBModuleTraction.getFrontAxleSecond());
			serial.sendMessage(ARBModuleTraction.getFrontAxleLockPressure());
			serial.sendMessage(ARBModuleTraction.getRearLockSwitchInstalled());
			serial.sendMessage(ARBModuleTraction.getRearLockState());
			serial.sendMessage(ARBModuleTraction.getRearAxleLockPressure());

			// Repeats the whole request set every 5*60*1000 = 300000 ms, that is five minutes.
			mLessFrequentUpdateHandler.postDelayed(this, 5*60*1000);
		}
	};

	/**
	 * Device data 1 maps to AIR_LOCKER and 2 to IBD; any other value, 0 included, maps to NONE.
	 */
	private static InstalledState getInstalledState(ARBPacket p) {
		if (p.data == 1) {
			return InstalledState.AIR_LOCKER;
		} else if (p.data == 2) {
			return InstalledState.IBD;
		} else {
			return InstalledState.NONE;
		}
	}

	/**
	 * The codes differ per axle: front 2 is UNLOCKED_DISABLED but rear 2 is UNLOCKED_AUTO, and the
	 * front also accepts 3 and 4. Any unlisted code falls through to UNLOCKED.
	 */
	private static LockState getLockState(ARBPacket p, boolean isFront) {
		if (isFront) {
			switch (p.data) {
				case 0:
					return LockState.UNLOCKED;
				case 1:
					return LockState.LOCKED;
				case 2:
					return LockState.UNLOCKED_DISABLED;
				case 3:
					return LockState.UNLOCKED_DISABLED_AUTO;
				case 4:
					return LockState.UNLOCKED_AUTO;
			}
		} else {
			switch (p.data) {
				case 0:
					return LockState.UNLOCKED;
				case 1:
					return LockState.LOCKED;
				case 2:
					return LockState.UNLOCKED_AUTO;
			}
		}

		return LockState.UNLOCKED;
	}

	/**
	 * Dispatches on the packet item and stores the decoded value on the singleton; items with no
	 * case are ignored.
	 */
	public static void handleIncomingPacket(ARBPacket p) {
		switch (p.item) {
			case ARBModuleTraction.FRONT_AXLE_INSTALLED: {
				getInstance().importValue(Key.FrontInstalledState, getInstalledState(p));
				break;
			}

			case ARBModuleTraction.FRONT_AXLE_SWITCH_INSTALLED: {
				// Only data 1 counts as installed; 0 or any other value becomes false.
				getInstance().importValue(Key.FrontExternalLockSwitchInstalled, p.data==1?true:false);
				break;
			}

			case ARBModuleTraction.FRONT_AXLE_LOCK_STATE: {
				getInstance().importValue(Key.FrontLockState, getLockState(p, true));
				break;
			}

			case ARBModuleTraction.FRONT_AXLE_MODE_PRESSURE: {
				// Only a zero mode-pressure report acts; other reports are dropped and
				// FrontModePressure is not updated. The reset is posted to the main looper, where
				// setTractionMode(OFF) takes effect only for an unlocked IBD axle and the front
				// module is then refreshed.
				if(p.data == 0) {
					Handler mainHandler = new Handler(Looper.getMainLooper());
					Runnable positiveUpdateFail = new Runnable() {
						@Override
						public void run() {
							TractionHub model = TractionHub.getInstance();
							model.setTractionMode(TractionMode.OFF, true);
							// The cast relies on the registry returning a TractionModule for
							// TRACTION_FRONT.
							TractionModule f = (TractionModule) ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TRACTION_FRONT);
							f.update();
						}
					};
					mainHandler.post(positiveUpdateFail);
				}

				break;
			}

			case ARBModuleTraction.FRONT_AXLE_LOCK_PRESSURE: {
				getInstance().importValue(Key.FrontLockBiasValue, p.data);
				break;
			}

			case ARBModuleTraction.FRONT_AXLE_LIVE_PRESSURE: {
				getInstance().importValue(Key.FrontLivePressure, p.data);
				break;
			}

			case ARBModuleTraction.FRONT_AXLE_SECOND: {
				getInstance().importValue(Key.FrontAxleSecond, p.data==1?true:false);
				break;
			}

			case ARBModuleTraction.REAR_AXLE_INSTALLED: {
				getInstance().importValue(Key.RearInstalledState, getInstalledState(p));
				break;
			}

			case ARBModuleTraction.REAR_AXLE_SWITCH_INSTALLED: {
				getInstance().importValue(Key.RearExternalLockSwitchInstalled, p.data==1?true:false);
				break;
			}

			case ARBModuleTraction.REAR_AXLE_LOCK_STATE: {
				getInstance().importValue(Key.RearLockState, getLockState(p, false));
				break;
			}

			case ARBModuleTraction.REAR_AXLE_MODE_PRESSURE: {
				// Same zero-report reset as the front case, applied to the rear axle and the
				// TRACTION_REAR module.
				if(p.data == 0) {
					Handler mainHandler = new Handler(Looper.getMainLooper());
					Runnable positiveUpdateFail = new Runnable() {
						@Override
						public void run() {
							TractionHub model = TractionHub.getInstance();
							model.setTractionMode(TractionMode.OFF, false);
							TractionModule f = (TractionModule) ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TRACTION_REAR);
							f.update();
						}
					};
					mainHandler.post(positiveUpdateFail);
				}
				break;
			}

			case ARBModuleTraction.REAR_AXLE_LOCK_PRESSURE: {
				getInstance().importValue(Key.RearLockBiasValue, p.data);
				break;
			}

			case ARBModuleTraction.REAR_AXLE_LIVE_PRESSURE: {
				getInstance().importValue(Key.RearLivePressure, p.data);
				break;
			}
		}
	}

    /**
     * Returns whatever the base setValue returns, unchanged.
     */
    protected Object setValue(IKey key, Object value) {
		value = super.setValue(key, value);

		return value;
	}

    /**
     * Casts the stored int to float and formats it with no decimals, so a live pressure of 235
     * becomes "235".
     */
    String getLivePressure(boolean front) {
        return String.format("%.0f",(float)getIntValue(front ? Key.FrontLivePressure : Key.RearLivePressure));
    }


    /**
     * Maps one exported key to a preference write, a packet or both. The current modes are read
     * first so that edits to a mode value reach the device only when that mode is active.
     */
    protected void doExportValue(IKey key, Object value) {

        ARBPacket p = null;

		if (!(key instanceof Key)) {
			return;
		}

		Key item = (Key) key;
		TractionMode frontMode = (TractionMode) getValue(Key.FrontLastUsedMode);
		TractionMode rearMode = (TractionMode) getValue(Key.RearLastUsedMode);

		switch (item) {
			// Lock states send their own packets inside setTractionLocked, so p stays null and
			// nothing more is sent below.
			case FrontLockState:
				setTractionLocked((LockState) value, true);
				break;
			case RearLockState:
				setTractionLocked((LockState) value, false);
				break;
			// Stores the enum name, the form the constructor parses with valueOf.
			case FrontLastUsedMode:
				persistStringValue(kFrontLastUsedMode, value.toString());
				break;
			case RearLastUsedMode:
				persistStringValue(kRearLastUsedMode, value.toString());
				break;
			case FrontOffLabel:
				persistStringValue(kFrontOffLabel, (String)value);
				break;
			case FrontMode1Label:
				persistStringValue(kFrontMode1Label, (String)value);
				break;
			case FrontMode2Label:
				persistStringValue(kFrontMode2Label, (String)value);
				break;
			case FrontMode3Label:
				persistStringValue(kFrontMode3Label, (String)value);
				break;
			case RearOffLabel:
				persistStringValue(kRearOffLabel, (String)value);
				break;
			case RearMode1Label:
				persistStringValue(kRearMode1Label, (String)value);
				break;
			case RearMode2Label:
				persistStringValue(kRearMode2Label, (String) value);
				break;
			case RearMode3Label:
				persistStringValue(kRearMode3Label, (String) value);
				break;
			// For example, with the front mode at MODE1, setting FrontMode1Value to 400 persists
			// 400 and sends a front mode pressure of 400; in any other mode only the preference is
			// written.
			case FrontMode1Value: {
				Integer v = (Integer) value;
				persistIntValue(kFrontMode1Value, v);
				if (frontMode == TractionMode.MODE1) {
					p = ARBModuleTraction.setFrontAxleModePressure(v);
				}
				break;
			}
			case FrontMode2Value: {
				Integer v = (Integer) value;
				persistIntValue(kFrontMode2Value, v);
				if (frontMode == TractionMode.MODE2) {
					p = ARBModuleTraction.setFrontAxleModePressure(v);
				}
				break;
			}
			case FrontMode3Value: {
				Integer v = (Integer) value;
				persistIntValue(kFrontMode3Value, v);
				if (frontMode == TractionMode.MODE3) {
					p = ARBModuleTraction.setFrontAxleModePressure(v);
				}
				break;
			}
			case RearMode1Value: {
				Integer v = (Integer) value;
				persistIntValue(kRearMode1Value, v);
				if (rearMode == TractionMode.MODE1) {
					p = ARBModuleTraction.setRearAxleModePressure(v);
				}
				break;
			}
			case RearMode2Value: {
				Integer v = (Integer) value;
				persistIntValue(kRearMode2Value, v);
				if (rearMode == TractionMode.MODE2) {
					p = ARBModuleTraction.setRearAxleModePressure(v);
				}
				break;
			}
			case RearMode3Value: {
				Integer v = (Integer) value;
				persistIntValue(kRearMode3Value, v);
				if (rearMode == TractionMode.MODE3) {
					p = ARBModuleTraction.setRearAxleModePressure(v);
				}
				break;
			}
			// Only the device packet is built here; the ordinal is persisted separately by
			// saveValue.
			case FrontInstalledState: {
				InstalledState v = (InstalledState) value;
				if (v == InstalledState.NONE) {
					p = ARBModuleTraction.setInstalledFrontNone();
				} else if (v == InstalledState.AIR_LOCKER) {
					p = ARBModuleTraction.setInstalledFrontAirlocker();
				} else if (v == InstalledState.IBD) {
					p = ARBModuleTraction.setInstalledFrontIBD();
				}
				break;
			}
			case RearInstalledState: {
				InstalledState v = (InstalledState) value;
				if (v == InstalledState.NONE) {
					p = ARBModuleTraction.setInstalledRearNone();
				} else if (v == InstalledState.AIR_LOCKER) {
					p = ARBModuleTraction.setInstalledRearAirlocker();
				} else if (v == InstalledState.IBD) {
					p = ARBModuleTraction.setInstalledRearIBD();
				}
				break;
			}
			case FrontExternalLockSwitchInstalled: {
				if((Boolean)value) {
					p = ARBModuleTraction.setFrontLockSwitchInstalled();
				} else {
					p = ARBModuleTraction.setFrontLockSwitchNotInstalled();
				}
				break;
			}
			case RearExternalLockSwitchInstalled: {
				if((Boolean)value) {
					p = ARBModuleTraction.setRearLockSwitchInstalled();
				} else {
					p = ARBModuleTraction.setRearLockSwitchNotInstalled();
				}
				break;
			}
			// Encoded as 1 for true and 0 for false.
			case FrontAxleSecond: {
				p = ARBModuleTraction.setFrontAxleSecond((Boolean)value?1:0);
				break;
			}
			case FrontLockBiasValue: {
				p = ARBModuleTraction.setFrontAxleLockPressure((Integer) value);
				break;
			}
			case RearLockBiasValue: {
				p = ARBModuleTraction.setRearAxleLockPressure((Integer) value);
				break;
			}
		}

		// Keys that build no packet, such as labels and last-used modes, end with only their
		// preference write.
		if (p != null) {
			ARBSerial.getInstance().sendMessage(p);
		}
	}

    /**
     * saveValue runs before the base export, so the installed flags and states are committed
     * first.
     */
    public boolean exportValue(IKey key, Object value) {
        saveValue(key, value);
        return super.exportValue(key, value);
    }

    /**
     * The installed flags and installed states are written here; the states as ordinals that the
     * constructor reads back with values()[ordinal].
     */
    public void saveValue(IKey key, Object value) {
        if (key.equals(Key.FrontInstalled) || key.equals(Key.RearInstalled)) {
            App.getSettings(SETTINGS_NAME).edit().putBoolean(key.equals(Key.FrontInstalled) ? kInstalledFront : kInstalledRear, (Boolean) value).commit();
        }

        if (key.equals(Key.FrontInstalledState)) {
            App.getSettings(SETTINGS_NAME).edit().putInt(kFrontInstalledState, ((InstalledState) value).ordinal()).commit();
        }

        if (key.equals(Key.RearInstalledState)) {
            App.getSettings(SETTINGS_NAME).edit().putInt(kRearInstalledState, ((InstalledState) value).ordinal()).commit();
        }
    }


	/**
	 * Only LOCKED and UNLOCKED go further, and nothing is sent while the axle has nothing
	 * installed. The lock packet carries 1 for LOCKED and 0 otherwise. After an unlock on an IBD
	 * axle, the last-used mode's pressure is sent again; MODE3 with a mode-3 value of 700 sends
	 * 700, for example, and OFF sends 0.
	 */
	void setTractionLocked(LockState locked, boolean isFront) {
		if (locked == LockState.UNLOCKED_DISABLED || locked == LockState.UNLOCKED_DISABLED_AUTO || locked == LockState.UNLOCKED_AUTO) {
			return;
		}

		// get installed state
		InstalledState installed = (InstalledState) getValue(isFront?Key.FrontInstalledState:Key.RearInstalledState);
		if (installed == InstalledState.NONE) {
			return;
		}

		ARBPacket p = isFront ? ARBModuleTraction.setFrontLockState(locked == LockState.LOCKED ? 1 : 0) : ARBModuleTraction.setRearLockState(locked == LockState.LOCKED ? 1 : 0);
		ARBSerial.getInstance().sendMessage(p);

		if (installed == InstalledState.IBD && locked != LockState.LOCKED) {
			int pressure;
			TractionMode mode;

			mode = (TractionMode) getValue(isFront?Key.FrontLastUsedMode:Key.RearLastUsedMode);

			pressure = getPressure(mode, isFront);
			p = isFront ? ARBModuleTraction.setFrontAxleModePressure(pressure) : ARBModuleTraction.setRearAxleModePressure(pressure);
			ARBSerial.getInstance().sendMessage(p);
		}
	}

	/**
	 * Picks the mode-value key for the axle and reads it; OFF matches no case, leaves key null and
	 * gives 0.
	 */
	int getPressure(TractionMode mode, boolean isFront) {
		Key key = null;
		switch (mode) {
			case MODE1: {
				key = isFront ? Key.FrontMode1Value : Key.RearMode1Value;
				break;
			}
			case MODE2: {
				key = isFront ? Key.FrontMode2Value : Key.RearMode2Value;
				break;
			}
			case MODE3: {
				key = isFront ? Key.FrontMode3Value : Key.RearMode3Value;
				break;
			}
		}

		if (key == null) {
			return 0;
		}

		return getIntValue(key);
	}

	/**
	 * Acts only on an IBD axle that is not LOCKED; any other state leaves the stored mode and the
	 * device unchanged.
	 */
	void setTractionMode(TractionMode mode, boolean isFront) {
		// get installed state
		InstalledState installed = (InstalledState) getValue(isFront?Key.FrontInstalledState:Key.RearInstalledState);
		if (installed != InstalledState.IBD) {
			return;
		}

		// get current locked state
		boolean locked = (LockState) getValue(isFront?Key.FrontLockState:Key.RearLockState) == LockState.LOCKED;
		if (locked) {
			return;
		}

		// Goes through exportValue, so doExportValue persists the mode name before the pressure is
		// sent below.
		exportValue(isFront ? Key.FrontLastUsedMode : Key.RearLastUsedMode, mode);

		// send it to the linx
		int pressure = getPressure(mode, isFront);
		ARBPacket p = isFront ? ARBModuleTraction.setFrontAxleModePressure(pressure) : ARBModuleTraction.setRearAxleModePressure(pressure);
		ARBSerial.getInstance().sendMessage(p);
	}

	/**
	 * commit writes synchronously, so the value is on disk before this returns.
	 */
	private void persistStringValue(String key, String value) {
		SharedPreferences.Editor editor = App.getSettings(SETTINGS_NAME).edit();
		editor.putString(key, value).commit();
	}

	private void persistIntValue(String key, int value) {
		SharedPreferences.Editor editor = App.getSettings(SETTINGS_NAME).edit();
		editor.putInt(key, value).commit();
	}

	/**
	 * Clamps numeric values into 0..1000, so 1500 becomes 1000 and -5 becomes 0; non-Integer
	 * values pass unchanged. Labels are reset to their default when blank and cut to the resource
	 * length limit when too long.
	 */
	protected Object onCorrectValue(IKey key, Object value) {
		if(!(key instanceof Key)) {
			return value;
		}
		Key modeKey = (Key) key;

		switch(modeKey) {
			case FrontMode1Value:
			case FrontMode2Value:
			case FrontMode3Value:
			case RearMode1Value:
			case RearMode2Value:
			case RearMode3Value:
			case FrontLockBiasValue:
			case RearLockBiasValue: {
				if(value instanceof Integer) {
					int intValue = (Integer) value;
					if (intValue > MODE_VALUE_MAX) {
						return MODE_VALUE_MAX;
					} else if (intValue < MODE_VALUE_MIN) {
						return MODE_VALUE_MIN;
					}
				}
				break;
			}

			case FrontOffLabel:
			case FrontMode1Label:
			case FrontMode2Label:
			case FrontMode3Label:
			case RearOffLabel:
			case RearMode1Label:
			case RearMode2Label:
			case RearMode3Label: {
				if(value instanceof String) {
					String s = (String) value;
					int length = App.getInstance().getResources().getInteger(R.integer.string_value_length_limit);
					// The blank check trims first but the length check uses the untrimmed string,
					// so surrounding spaces count toward the limit.
					if(s.trim().length() == 0) {
						return getDefaultNameForKey(modeKey);
					} else if(s.length() > length) {
						return s.substring(0, length);
					}
				}
				break;
			}

			case FrontLivePressure:
			case RearLivePressure:
			case FrontModePressure:
			case RearModePressure: {
				// The four pressure keys return null instead of the given value.
				return null;
			}
		}

		return value;
	}

	/**
	 * Resource default for each of the eight label keys; any other key gets "".
	 */
	private String getDefaultNameForKey(Key key) {
		Resources r = App.getInstance().getResources();

		switch(key) {
			case FrontOffLabel:
			case RearOffLabel:
				return r.getString(R.string.ibd_off);
			case FrontMode1Label:
			case RearMode1Label:
				return r.getString(R.string.traction_mode_1);
			case FrontMode2Label:
			case RearMode2Label:
				return r.getString(R.string.traction_mode_2);
			case FrontMode3Label:
			case RearMode3Label:
				return r.getString(R.string.traction_mode_3);
		}

		return "";
	}

	/**
	 * True only while the stored expiry time is still in the future; 0 means disabled. Any read
	 * failure is logged and treated as disabled.
	 */
	public boolean isDebugEnabled(boolean front) {
		try {
			long millisEnable = App.getSettings(TractionHub.SETTINGS_NAME).getLong(front?kFrontDebugEnabled:kRearDebugEnabled, 0);
			if (millisEnable > 0 && millisEnable > System.currentTimeMillis()) {
				return true;
			}
		} catch (Exception e) {
			Log.e("LINX","Unable to read debug mode setting");
		}

		return false;
	}

	public void setDebugEnabled(boolean front, boolean enabled) {
		SharedPreferences.Editor editor = App.getSettings(TractionHub.SETTINGS_NAME).edit();
		// debug mode expires four hours after being enabled
		long disableAt = System.currentTimeMillis() + 4 * 60 * 60 * 1000;
		// Enabling stores now plus 14400000 ms; disabling stores 0, which isDebugEnabled treats as
		// off.
		editor.putLong(front ? kFrontDebugEnabled : kRearDebugEnabled, enabled ? disableAt : 0);
		editor.commit();
	}
}

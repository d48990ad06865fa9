/*
 * Lets the user view and edit tyre-pressure monitoring settings for either the vehicle module or a
 * trailer module, chosen by an intent extra, and pair a Bluetooth receiver picked from the BLE
 * scanner's results. Text fields write to TpmsHub only when they lose focus, through exportValue,
 * which drops writes closer than 100 ms apart. Sensor positions are managed by a configure mode
 * (learn, swap, delete): setConfigureMode colours the six sensor buttons and processButtonClick
 * turns a tap into a confirmation dialog that calls the hub. Hub changes arrive in onValueChanged,
 * which feeds raw packets to the shared learning session and refreshes the connection controls.
 */
package au.com.belrevik.app.tpms;

import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belrevik.app.App;
import au.com.belrevik.app.Conversion;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.blecommon.BleScannerLiveData;
import au.com.belrevik.app.blecommon.BleScannerViewModel;
import au.com.belrevik.app.blecommon.BleUtils;
import au.com.belrevik.app.blecommon.DiscoveredBluetoothDevice;
import au.com.belrevik.app.tpms.TpmsHub.Key;
import au.com.belrevik.app.tpms.packet.TpmsPacket;
import au.com.belrevik.app.ui.activities.BaseActivity;
import au.com.belrevik.app.ui.views.ARBEditText;
import au.com.belrevik.app.ui.views.AccessoryImageButton;
import au.com.belrevik.app.ui.views.TpmsSensorButton;

/**
 * Registered as a hub observer as the last step of onCreate and removed in onDestroy, so
 * onValueChanged only runs once every view reference has been assigned.
 */
public class TpmsSettingsActivity extends BaseActivity implements HubBase.Observer {
    /**
     * Obtained in onCreate; its scanner state both triggers startScan on each emission and
     * supplies the device list that the connect menu shows.
     */
    private BleScannerViewModel scannerViewModel;
    private static final String TAG = "TpmsSettingsActivity";
    private RadioGroup sensorRadioGroup;
    /**
     * Holds front left, front right, rear left, rear right, spare 1 and spare 2 in that fixed
     * order, which is also the order swapSensor searches for its pair. It stays null until late in
     * onCreate, which is why setConfigureMode checks it.
     */
    private TpmsSensorButton[] sensorButtons;
    private TpmsSensorButton frontLeft;
    private TpmsSensorButton frontRight;
    private TpmsSensorButton rearLeft;
    private TpmsSensorButton rearRight;
    private TpmsSensorButton spare1;
    private TpmsSensorButton spare2;
    /**
     * One learning session for the whole life of the activity; onValueChanged feeds it packets and
     * setButtonLearnMode replaces its callback for each new learn attempt.
     */
    private TpmsLearningData learningData = new TpmsLearningData();
    /**
     * All six trailer type buttons. tpmsTypeListener walks this list to check only the tapped one,
     * and updateSelectedTrailer attaches that listener to each; the order matches types 1 to 6 in
     * getTpmsTypeFromId.
     */
    private int[] trailerTypeButtonIds = {
            R.id.tpms_type_box_single,
            R.id.tpms_type_box_tandem,
            R.id.tpms_type_boat_single,
            R.id.tpms_type_boat_tandem,
            R.id.tpms_type_caravan_single,
            R.id.tpms_type_caravan_tandem
    };

    /**
     * Single-axle subset (types 1, 3 and 5), shown by updateTypesVisible only while the single
     * toggle is checked.
     */
    private int[] trailerTypeSingleButtonIds = {
            R.id.tpms_type_box_single,
            R.id.tpms_type_boat_single,
            R.id.tpms_type_caravan_single
    };

    /**
     * Tandem subset (types 2, 4 and 6), shown by updateTypesVisible only while the tandem toggle
     * is checked.
     */
    private int[] trailerTypeTandemButtonIds = {
            R.id.tpms_type_box_tandem,
            R.id.tpms_type_boat_tandem,
            R.id.tpms_type_caravan_tandem
    };

    /**
     * The four mode label fields; updateModeEditTexts fills them from the hub and the focus
     * listener saves them back under the key for the vehicle or the selected trailer.
     */
    private int[] modeEditTexts = {
            R.id.mode0,
            R.id.mode1,
            R.id.mode2,
            R.id.mode3
    };

    private int[] allEditTexts = {
    };

    /**
     * Label views that updateConnectionState dims while no receiver is connected.
     */
    private int[] labelTexts = {
            R.id.tpms_settings_sensor_label
    };

    /**
     * Each of these shows the selected pressure unit string, set once in onCreate; an id not found
     * in the inflated layout is skipped by a null check.
     */
    private int[] pressureUnitsTexts = {
            R.id.tpms_settings_alert_pressure_units,
            R.id.tpms_settings_spare_pressure_alert_units,
            R.id.tpms_settings_mode0_front_pressure_alert_units,
            R.id.tpms_settings_mode0_rear_pressure_alert_units,
            R.id.tpms_settings_mode1_front_pressure_alert_units,
            R.id.tpms_settings_mode1_rear_pressure_alert_units,
            R.id.tpms_settings_mode2_front_pressure_alert_units,
            R.id.tpms_settings_mode2_rear_pressure_alert_units,
            R.id.tpms_settings_mode3_front_pressure_alert_units,
            R.id.tpms_settings_mode3_rear_pressure_alert_units
    };

    /**
     * Hidden for trailer modules, leaving one pressure field per mode.
     */
    private int[] rearTyreLayouts = {
            R.id.tpms_settings_mode0_rear_layout,
            R.id.tpms_settings_mode1_rear_layout,
            R.id.tpms_settings_mode2_rear_layout,
            R.id.tpms_settings_mode3_rear_layout,
    };

    /**
     * For trailer modules these front titles are retitled to the all-tyres text, because the rear
     * rows are hidden and the front field stands for every tyre.
     */
    private int[] tyreTitleViews = {
            R.id.tpms_settings_mode0_front_pressure_alert_title,
            R.id.tpms_settings_mode1_front_pressure_alert_title,
            R.id.tpms_settings_mode2_front_pressure_alert_title,
            R.id.tpms_settings_mode3_front_pressure_alert_title,
    };

    /**
     * Decides both how setConfigureMode colours the sensor buttons and what processButtonClick
     * does with a tap; NONE means taps are ignored.
     */
    private ConfigureSensorMode configureMode = ConfigureSensorMode.NONE;
    /**
     * Only assigned for trailer modules; for the vehicle it stays null and is only read from
     * trailer code paths.
     */
    private EditText trailerName;
    /**
     * Time of the last write that exportValue let through; starting at 0 means the first write is
     * always accepted.
     */
    private long lastExportTime = 0;
    /**
     * The learn, swap and delete toggles, enabled by updateConnectionState only while a receiver
     * is connected.
     */
    private TpmsRadioButton swapButton;
    private TpmsRadioButton learnButton;
    private TpmsRadioButton delButton;
    /**
     * Single and tandem toggles, assigned only for trailer modules, which is why
     * updateTypesVisible returns early for the vehicle.
     */
    private TpmsRadioButton trailerSingle;
    private TpmsRadioButton trailerTandem;
    // 12 is the vehicle TPMS module type, anything else is a trailer
    private int moduleType = Module.ModuleType.TPMS_VEHICLE;

    /**
     * Update parameters when the view loses focus
     */
    View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
        // Acting only on focus loss means a value is saved once when the user leaves the field,
        // not on every keystroke; the switch below routes by the id of the field that lost focus.
        if (hasFocus) return;

        // Trailer modules keep separate mode labels per selected trailer, while the vehicle uses
        // the four fixed Mode0Label to Mode3Label keys.
        boolean isTrailer = moduleType != Module.ModuleType.TPMS_VEHICLE;
        TpmsHub hub = getHub();
        switch (v.getId()) {
            case R.id.mode0: {
                // For example, with trailer 2 selected, leaving the first mode field saves under
                // getModeLabelKeyForTrailer(2, 0).
                Key key = isTrailer ? hub.getModeLabelKeyForTrailer(hub.getSelectedTrailer(), 0) : Key.Mode0Label;
                exportValue(key, ((EditText) v).getText().toString());
                break;
            }

            case R.id.mode1: {
                Key key = isTrailer ? hub.getModeLabelKeyForTrailer(hub.getSelectedTrailer(), 1) : Key.Mode1Label;
                exportValue(key, ((EditText) v).getText().toString());
                break;
            }

            case R.id.mode2: {
                Key key = isTrailer ? hub.getModeLabelKeyForTrailer(hub.getSelectedTrailer(), 2) : Key.Mode2Label;
                exportValue(key, ((EditText) v).getText().toString());
                break;
            }

            case R.id.mode3: {
                Key key = isTrailer ? hub.getModeLabelKeyForTrailer(hub.getSelectedTrailer(), 3) : Key.Mode3Label;
                exportValue(key, ((EditText) v).getText().toString());
                break;
            }

            // The three general alert fields go through helper setters that convert, clamp,
            // rewrite the field and export.
            case R.id.tpms_settings_alert_pressure_value: {
                setAlertPressureValue((EditText) v);
                break;
            }

            case R.id.tpms_settings_spare_pressure_alert: {
                setSparePressureAlert((EditText) v);
                break;
            }

            case R.id.tpms_settings_alert_temp: {
                setTempAlert((EditText) v);
                break;
            }

            // After saving, the trailer tabs are relabelled from the hub so the selected tab shows
            // the name the hub now holds.
            case R.id.tpms_setting_trailer_name: {
                exportValue(getHub().getTrailerNameKey(getHub().getSelectedTrailer()), ((EditText) v).getText().toString());
                updateTrailerTabNames();
                break;
            }

            // The spare name key depends on the spare number, the module type and the selected
            // trailer, so the same field saves to a different key per trailer.
            case R.id.tpms_setting_spare_1_edit: {
                exportValue(getHub().getSpareTextKey(1, moduleType, getHub().getSelectedTrailer()),
                        ((EditText) v).getText().toString());
                break;
            }

            case R.id.tpms_setting_spare_2_edit: {
                exportValue(getHub().getSpareTextKey(2, moduleType, getHub().getSelectedTrailer()),
                        ((EditText) v).getText().toString());
                break;
            }

            // All eight per-mode pressure fields share this branch; the inner switch derives the
            // mode index and whether the field is front or rear.
            case R.id.tpms_settings_mode0_front_pressure_alert:
            case R.id.tpms_settings_mode0_rear_pressure_alert:
            case R.id.tpms_settings_mode1_front_pressure_alert:
            case R.id.tpms_settings_mode1_rear_pressure_alert:
            case R.id.tpms_settings_mode2_front_pressure_alert:
            case R.id.tpms_settings_mode2_rear_pressure_alert:
            case R.id.tpms_settings_mode3_front_pressure_alert:
            case R.id.tpms_settings_mode3_rear_pressure_alert: {

                // These defaults are always overwritten, because every case label of the outer
                // group appears again in the inner switch.
                int mode = -1;
                boolean front = false;

                // For example, the mode 2 rear field gives mode = 2 and front = false, so the
                // value is saved under getPressureAlertKey(moduleType, false, 2).
                switch (v.getId()) {
                    case R.id.tpms_settings_mode0_front_pressure_alert: {
                        front = true;
                        mode = 0;
                        break;
                    }

                    case R.id.tpms_settings_mode0_rear_pressure_alert: {
                        front = false;
                        mode = 0;
                        break;
                    }

                    case R.id.tpms_settings_mode1_front_pressure_alert: {
                        front = true;
                        mode = 1;
                        break;
                    }

                    case R.id.tpms_settings_mode1_rear_pressure_alert: {
                        front = false;
                        mode = 1;
                        break;
                    }

                    case R.id.tpms_settings_mode2_front_pressure_alert: {
                        front = true;
                        mode = 2;
                        break;
                    }

                    case R.id.tpms_settings_mode2_rear_pressure_alert: {
                        front = false;
                        mode = 2;
                        break;
                    }

                    case R.id.tpms_settings_mode3_front_pressure_alert: {
                        front = true;
                        mode = 3;
                        break;
                    }

                    case R.id.tpms_settings_mode3_rear_pressure_alert: {
                        front = false;
                        mode = 3;
                        break;
                    }
                }

                // setModePressureValue converts the entry to hardware units, clamps it, rewrites
                // the field and exports it under the derived key.
                setModePressureValue(getHub().getPressureAlertKey(moduleType, front, mode), (EditText) v);
                break;
            }
        }
    };

    /**
     * Calling setSelectedTrailerType for every id checks the tapped button and unchecks the other
     * five; only the checked one has its type exported.
     */
    private View.OnClickListener tpmsTypeListener = (v) -> {
        for(int buttonId : trailerTypeButtonIds) {
            setSelectedTrailerType(v, buttonId);
        }
    };

    /**
     * Steps in onCreate rely on their order: moduleType is read before any layout choice, the
     * trailer branch reloads the selected trailer before sensorButtons exists, the array is built
     * only after setupSpareTyres assigns spare1 and spare2, and the hub observer is added last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is scoped to this activity; each scanner state emission calls startScan,
        // which only starts scanning when location permission is granted.
        scannerViewModel = ViewModelProviders.of(this).get(BleScannerViewModel.class);
        scannerViewModel.getScannerState().observe(this,
                bleScannerLiveData -> startScan(bleScannerLiveData));

        TpmsHub hub = TpmsHub.getInstance();

        // When the extra is absent the screen edits the vehicle module.
        moduleType = getIntent().getIntExtra("arg_module_type", Module.ModuleType.TPMS_VEHICLE);
        setContentView(R.layout.activity_settings_tpms);

        // Runs after setContentView because it hides rows of the inflated layout.
        setConnectButtonDisplay();

        frontLeft = findViewById(R.id.tpms_setting_front_left);
        frontRight = findViewById(R.id.tpms_setting_front_right);
        rearLeft = findViewById(R.id.tpms_setting_rear_left);
        rearRight = findViewById(R.id.tpms_setting_rear_right);

        learnButton = findViewById(R.id.tpms_sensor_learn);
        learnButton.setBackground(ThemeManager.getToggleButtonDrawable(this));
        // Each toggle goes through toggleConfigureMode, so tapping the active mode again returns
        // to NONE.
        learnButton.setOnClickListener(v -> toggleConfigureMode(ConfigureSensorMode.LEARN));

        swapButton = findViewById(R.id.tpms_sensor_swap);
        swapButton.setBackground(ThemeManager.getToggleButtonDrawable(this));
        swapButton.setOnClickListener(v -> toggleConfigureMode(ConfigureSensorMode.SWAP));

        delButton = findViewById(R.id.tpms_sensor_delete);
        delButton.setBackground(ThemeManager.getToggleButtonDrawable(this));
        delButton.setOnClickListener(v -> toggleConfigureMode(ConfigureSensorMode.DELETE));

        Button disconnectButton = (Button) findViewById(R.id.tpms_disconnect_button);
        // Clears the stored receiver address and name before asking the manager to disconnect,
        // then refreshes the connect and disconnect buttons.
        disconnectButton.setOnClickListener((v) -> {
            exportValue(Key.TpmsBluetoothAddress, "");
            // The name is written straight to the hub because a second call through exportValue,
            // within 100 ms of the address write, would be dropped.
            hub.exportValue(Key.TpmsBluetoothName, "");
            TpmsHub.getInstance().getTpmsManager().disconnectTpms();

            updateUI();
        });

        // Tpms Only: set the tpms layout depending on their configuration
        if (moduleType == Module.ModuleType.TPMS_VEHICLE) {
            // The vehicle module has no trailer tabs, name or type controls.
            findViewById(R.id.tpms_trailer_details).setVisibility(View.GONE);
        } else {
            // For trailers the rear rows are hidden so each mode shows a single pressure field.
            for(int layout : rearTyreLayouts) {
                findViewById(layout).setVisibility(View.GONE);
            }
            for(int title : tyreTitleViews) {
                ((TextView) findViewById(title)).setText(R.string.tpms_settings_all_tyres);
            }

            findViewById(R.id.tpms_trailer_details).setVisibility(View.VISIBLE);

            // Three trailer tabs; each tab sets the selected trailer in the hub and then reloads
            // every per-trailer field through updateSelectedTrailer.
            TpmsRadioButton trailer1 = findViewById(R.id.tpms_trailer1);
            TpmsRadioButton trailer2 = findViewById(R.id.tpms_trailer2);
            TpmsRadioButton trailer3 = findViewById(R.id.tpms_trailer3);

            trailer1.setBackground(ThemeManager.getToggleButtonDrawable(this));
            trailer2.setBackground(ThemeManager.getToggleButtonDrawable(this));
            trailer3.setBackground(ThemeManager.getToggleButtonDrawable(this));

            trailerSingle = findViewById(R.id.tpms_trailer_single);
            trailerSingle.setBackground(ThemeManager.getToggleButtonDrawable(getApplicationContext()));

            trailerTandem = findViewById(R.id.tpms_trailer_tandem);
            trailerTandem.setBackground(ThemeManager.getToggleButtonDrawable(getApplicationContext()));

            // Trailer types: 1/2 box, 3/4 boat, 5/6 caravan (single/tandem)
            trailerSingle.setOnCheckedChangeListener((button, isChecked) -> {
                // Checking single maps the current tandem type to its single counterpart: 2 to 1,
                // 4 to 3, 6 to 5. A type that is already single matches no case and nothing is
                // exported. The type buttons are refreshed whether the toggle was checked or
                // unchecked.
                if (isChecked) {
                    switch (getHub().getTrailerType()) {
                        case 2: {
                            exportValue(hub.getTrailerTypeKey(), 1);
                            break;
                        }

                        case 4: {
                            exportValue(hub.getTrailerTypeKey(), 3);
                            break;
                        }

                        case 6: {
                            exportValue(hub.getTrailerTypeKey(), 5);
                            break;
                        }
                    }
                }

                updateTypesVisible();
            });

            trailerTandem.setOnCheckedChangeListener((button, isChecked) -> {
                // The reverse mapping: 1 to 2, 3 to 4, 5 to 6; a type that is already tandem
                // exports nothing.
                if (isChecked) {
                    switch (getHub().getTrailerType()) {
                        case 1: {
                            exportValue(hub.getTrailerTypeKey(), 2);
                            break;
                        }

                        case 3: {
                            exportValue(hub.getTrailerTypeKey(), 4);
                            break;
                        }

                        case 5: {
                            exportValue(hub.getTrailerTypeKey(), 6);
                            break;
                        }
                    }
                }

                updateTypesVisible();
            });

            // Each tab starts checked only if it is the trailer the hub has selected, and is
            // labelled with that trailer's stored name.
            trailer1.setChecked(hub.getSelectedTrailer() == 1);
            trailer1.setText(hub.getTrailerName(1));
            trailer1.setOnClickListener( (v) -> {
                hub.setSelectedTrailer(1);
                updateSelectedTrailer();
            });

            trailer2.setChecked(hub.getSelectedTrailer() == 2);
            trailer2.setText(hub.getTrailerName(2));
            trailer2.setOnClickListener( (v) -> {
                hub.setSelectedTrailer(2);
                updateSelectedTrailer();
            });

            trailer3.setChecked(hub.getSelectedTrailer() == 3);
            trailer3.setText(hub.getTrailerName(3));
            trailer3.setOnClickListener( (v) -> {
                hub.setSelectedTrailer(3);
                updateSelectedTrailer();
            });

            // trailerName must be assigned before the updateSelectedTrailer call below, which
            // writes the selected trailer's name into it.
            trailerName = findViewById(R.id.tpms_setting_trailer_name);
            trailerName.setOnFocusChangeListener(focusChangeListener);

            // Loads the selected trailer's name, type, mode labels, spare names and pressure
            // alerts into the views.
            updateSelectedTrailer();
        }

        // The connect button replaces the settings view with a device menu built at tap time.
        Button connectButton = (Button) findViewById(R.id.tpms_connect_button);
        connectButton.setEnabled(true);
        connectButton.setBackground(ThemeManager.getLightDropdownButton(this));
        connectButton.setOnClickListener((View v) -> {

            // The BleScanner uses location services.
            // Check if it is enabled. If it isn't, ask the user to enable it.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Starts as true so that an exception from the provider query lets the menu open
            // rather than blocking the user.
            boolean gps_enabled = true;
            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ignore) { }

            // With location off, the dialog's OK opens the system location settings and closes
            // this screen; the return stops the device menu from being built.
            if (!gps_enabled) {
                // notify user
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getString(R.string.ble_location_services_disabled));
                dialog.setMessage(getString(R.string.ble_location_services_disabled_msg));
                dialog.setPositiveButton(R.string.ok, (paramDialogInterface, paramInt) -> {

                    // send user to enable location services
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                    // close this settings menu
                    finish();
                });
                dialog.create().show();
                return;
            }

            // The settings view is hidden while the device menu is shown; the cancel entry and
            // every device entry switch the two back.
            LinearLayout settingsLayout = findViewById(R.id.tpms_settings);
            settingsLayout.setVisibility(View.GONE);

            LinearLayout bleMenuLayout = findViewById(R.id.tpms_settings_ble_menu);
            bleMenuLayout.setVisibility(View.VISIBLE);
            // Clearing first means repeated taps rebuild the menu instead of appending a second
            // copy.
            bleMenuLayout.removeAllViews();

            // The menu is built as a title row, a cancel entry and then one entry per device.
            View titleLayout = getLayoutInflater().inflate(R.layout.fridge_settings_ble_device_list_title, null);
            TextView titleText = titleLayout.findViewById(R.id.ble_device_title);
            titleText.setText(R.string.tpms_select_tpms);
            bleMenuLayout.addView(titleLayout);

            View menuItemLayout = getLayoutInflater().inflate(R.layout.fridge_settings_ble_device_list_item, null);
            TextView menuItemText = menuItemLayout.findViewById(R.id.ble_device_item);
            menuItemText.setText(getText(R.string.cancel));
            menuItemText.setOnClickListener((cancelView) -> {
                settingsLayout.setVisibility(View.VISIBLE);
                bleMenuLayout.setVisibility(View.GONE);
            });

            bleMenuLayout.addView(menuItemLayout);

            // Demo mode lists the demo receiver; tapping it only closes the menu and makes no
            // connection.
            if (hub.isTpmsDemo()) {
                // The demo entry is labelled with the hub's stored receiver name and drawn
                // activated.
                View deviceLayout = getLayoutInflater().inflate(R.layout.fridge_settings_ble_device_list_item, null);
                Button deviceButton = deviceLayout.findViewById(R.id.ble_device_item);
                deviceButton.setText(hub.getTpmsBluetoothName());
                bleMenuLayout.addView(deviceLayout);

                deviceButton.setBackgroundDrawable(ThemeManager.getToggleButtonNoPressDrawable(deviceButton.getContext()));
                deviceButton.setActivated(true);
                deviceButton.setOnClickListener(bleDeviceView -> {
                    settingsLayout.setVisibility(View.VISIBLE);
                    bleMenuLayout.setVisibility(View.GONE);
                });

            } else {
                // The list is a snapshot of the devices the scanner has found at the moment of the
                // tap; devices found later only appear when the menu is opened again.
                for (DiscoveredBluetoothDevice bleDevice : scannerViewModel.getScannerState().getDevices()) {
                    // The name is upper-cased before the substring test, so the match ignores
                    // case; other devices are not listed.
                    if (!bleDevice.getName().toUpperCase().contains("LINXTPMS")) continue;

                    View deviceLayout = getLayoutInflater().inflate(R.layout.fridge_settings_ble_device_list_item, null);
                    Button deviceButton = (Button) deviceLayout.findViewById(R.id.ble_device_item);
                    deviceButton.setText(bleDevice.getName());
                    deviceButton.setOnClickListener((bleDeviceView) -> {
                        settingsLayout.setVisibility(View.VISIBLE);
                        bleMenuLayout.setVisibility(View.GONE);

                        // If a receiver is already connected, tapping a device only closes the
                        // menu and leaves the stored address unchanged.
                        if (!hub.getTpmsManager().isTpmsConnected() ) {
                            exportValue(Key.TpmsBluetoothAddress, bleDevice.getAddress());
                            // As in the disconnect handler, the name bypasses exportValue so it is
                            // not dropped right after the address write.
                            hub.exportValue(Key.TpmsBluetoothName, bleDevice.getName());
                            // The address is stored before connecting, and updateUI then shows the
                            // state the manager reports.
                            hub.getTpmsManager().connectToTpms(bleDevice.getAddress());
                            updateUI();
                        }
                    });

                    bleMenuLayout.addView(deviceLayout);
                }
            }
        });

        // Fills the four mode label fields for the vehicle or for the selected trailer.
        updateModeEditTexts();

        ARBEditText tempAlert = (ARBEditText) findViewById(R.id.tpms_settings_alert_temp);
        // The temperature alert is shown in the hub's formatted form, next to the unit from the
        // global settings.
        tempAlert.setText(hub.getTpmsFormattedTempAlertValue());
        tempAlert.setOnFocusChangeListener(focusChangeListener);

        TextView tempUnits = (TextView) findViewById(R.id.tpms_settings_alert_units);
        tempUnits.setText(GlobalSettingsHub.getInstance().getSelectedTemperatureUnitString());

        ARBEditText pressureAlert = (ARBEditText) findViewById(R.id.tpms_settings_alert_pressure_value);
        // The general and spare pressure alerts are shown in the hub's formatted form and saved on
        // focus loss.
        pressureAlert.setText(hub.getTpmsFormattedPressureAlertInflationValue());
        pressureAlert.setOnFocusChangeListener(focusChangeListener);

        ARBEditText sparePressureAlert = (ARBEditText) findViewById(R.id.tpms_settings_spare_pressure_alert);
        sparePressureAlert.setText(hub.getTpmsFormattedSparePressureAlertValue());
        sparePressureAlert.setOnFocusChangeListener(focusChangeListener);

        for(int textViewId : pressureUnitsTexts) {
            TextView textView = (TextView) findViewById(textViewId);
            if (textView != null) {
                textView.setText(GlobalSettingsHub.getInstance().getSelectedPressureUnitString());
            }
        }

        // setupSpareTyres assigns spare1 and spare2, so it has to run before they are placed in
        // sensorButtons below.
        setupSpareTyres();
        setupModePressureViews();

        sensorRadioGroup = findViewById(R.id.tpms_settings_sensor_group);
        sensorButtons = new TpmsSensorButton[] { frontLeft, frontRight, rearLeft, rearRight, spare1, spare2 };

        // The vehicle passes type 0 to the buttons; trailers pass the stored type, 1 to 6.
        int trailerType = moduleType == Module.ModuleType.TPMS_VEHICLE ? 0 : getHub().getTrailerType();
        // The selected mode index for this module type, passed to every sensor button.
        int selectedMode = getHub().getMode(moduleType);

        for(TpmsSensorButton button : sensorButtons) {
            button.setTpmsType(trailerType);
            button.setSelectedMode(selectedMode);
            // Each tap is dispatched according to the configure mode current at tap time.
            button.setOnClickListener((v) -> processButtonClick(button));
        }

        // Starts idle: every sensor button DISABLED_EDITABLE and the radio group cleared.
        setConfigureMode(ConfigureSensorMode.NONE);
        updateTypesVisible();
        // updateUI iterates sensorButtons, so it must follow the creation of that array.
        updateUI();

        // Adding the observer last means hub changes cannot reach onValueChanged before the views
        // are set up.
        TpmsHub.getInstance().addObserver(this);
    }

    @Override
    protected void onStop() {
        // Scanning stops whenever the activity leaves the screen; the scanner state observer calls
        // startScan again when it becomes active.
        stopScan();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with addObserver in onCreate so the hub stops calling back into a destroyed
        // activity.
        TpmsHub.getInstance().removeObserver(this);
        super.onDestroy();
    }

    /**
     * Fills both spare name fields from the hub for this module type, saves them on focus loss,
     * and links each field to its sensor button; updateSelectedTrailer runs it again on every
     * trailer change, reassigning spare1 and spare2 to the same views.
     */
    private void setupSpareTyres() {
        TpmsHub hub = TpmsHub.getInstance();
        ARBEditText spare1Name = (ARBEditText) findViewById(R.id.tpms_setting_spare_1_edit);
        spare1Name.setText(hub.getTpmsSpare1Name(moduleType));
        spare1Name.setOnFocusChangeListener(focusChangeListener);
        this.spare1 = (TpmsSensorButton) findViewById(R.id.tpms_setting_spare_1);
        this.spare1.setEditText(spare1Name);

        ARBEditText spare2Name = (ARBEditText) findViewById(R.id.tpms_setting_spare_2_edit);
        spare2Name.setText(hub.getTpmsSpare2Name(moduleType));
        spare2Name.setOnFocusChangeListener(focusChangeListener);
        this.spare2 = (TpmsSensorButton) findViewById(R.id.tpms_setting_spare_2);
        this.spare2.setEditText(spare2Name);
    }

    /**
     * Fills the eight per-mode pressure fields (modes 0 to 3, front and rear) from the hub and
     * saves each on focus loss; rear fields are filled for trailers too, although hidden.
     */
    private void setupModePressureViews() {
        ARBEditText modeFront0 = (ARBEditText) findViewById(R.id.tpms_settings_mode0_front_pressure_alert);
        // getAlertPressure turns the stored hardware value into the display unit, and
        // getPressureString converts it back to hardware units, clamps it to 0..700 and formats
        // it.
        modeFront0.setText(getPressureString(getAlertPressure(true, 0)));
        modeFront0.setOnFocusChangeListener(focusChangeListener);

        ARBEditText modeRear0 = (ARBEditText) findViewById(R.id.tpms_settings_mode0_rear_pressure_alert);
        modeRear0.setText(getPressureString(getAlertPressure(false, 0)));
        modeRear0.setOnFocusChangeListener(focusChangeListener);

        ARBEditText modeFront1 = (ARBEditText) findViewById(R.id.tpms_settings_mode1_front_pressure_alert);
        modeFront1.setText(getPressureString(getAlertPressure(true, 1)));
        modeFront1.setOnFocusChangeListener(focusChangeListener);

        ARBEditText modeRear1 = (ARBEditText) findViewById(R.id.tpms_settings_mode1_rear_pressure_alert);
        modeRear1.setText(getPressureString(getAlertPressure(false, 1)));
        modeRear1.setOnFocusChangeListener(focusChangeListener);

        ARBEditText modeFront2 = (ARBEditText) findViewById(R.id.tpms_settings_mode2_front_pressure_alert);
        modeFront2.setText(getPressureString(getAlertPressure(true, 2)));
        modeFront2.setOnFocusChangeListener(focusChangeListener);

        ARBEditText modeRear2 = (ARBEditText) findViewById(R.id.tpms_settings_mode2_rear_pressure_alert);
        modeRear2.setText(getPressureString(getAlertPressure(false, 2)));
        modeRear2.setOnFocusChangeListener(focusChangeListener);

        ARBEditText modeFront3 = (ARBEditText) findViewById(R.id.tpms_settings_mode3_front_pressure_alert);
        modeFront3.setText(getPressureString(getAlertPressure(true, 3)));
        modeFront3.setOnFocusChangeListener(focusChangeListener);

        ARBEditText modeRear3 = (ARBEditText) findViewById(R.id.tpms_settings_mode3_rear_pressure_alert);
        modeRear3.setText(getPressureString(getAlertPressure(false, 3)));
        modeRear3.setOnFocusChangeListener(focusChangeListener);
    }

    /**
     * Rereads all three names from the hub, so the tabs show whatever the hub holds after an
     * export.
     */
    private void updateTrailerTabNames() {
        TpmsHub mHub = TpmsHub.getInstance();
        TpmsRadioButton trailer1 = (TpmsRadioButton) findViewById(R.id.tpms_trailer1);
        TpmsRadioButton trailer2 = (TpmsRadioButton) findViewById(R.id.tpms_trailer2);
        TpmsRadioButton trailer3 = (TpmsRadioButton) findViewById(R.id.tpms_trailer3);
        trailer1.setText(mHub.getTrailerName(1));
        trailer2.setText(mHub.getTrailerName(2));
        trailer3.setText(mHub.getTrailerName(3));
    }

    /**
     * For each of the four label fields the key is the fixed vehicle key or the selected trailer's
     * key; the value stays null if the id matches no case.
     */
    private void updateModeEditTexts() {
        TpmsHub mHub = TpmsHub.getInstance();

        for(int editId : modeEditTexts) {
            String value = null;

            if (moduleType == Module.ModuleType.TPMS_VEHICLE) {
                switch(editId) {
                    case R.id.mode0: {
                        value = mHub.getStringValue(Key.Mode0Label);
                        break;
                    }
                    case R.id.mode1: {
                        value = mHub.getStringValue(Key.Mode1Label);
                        break;
                    }
                    case R.id.mode2: {
                        value = mHub.getStringValue(Key.Mode2Label);
                        break;
                    }
                    case R.id.mode3: {
                        value = mHub.getStringValue(Key.Mode3Label);
                        break;
                    }
                }
            } else {
                switch(editId) {
                    case R.id.mode0: {
                        value = mHub.getStringValue(mHub.getModeLabelKeyForTrailer(mHub.getSelectedTrailer(), 0));
                        break;
                    }
                    case R.id.mode1: {
                        value = mHub.getStringValue(mHub.getModeLabelKeyForTrailer(mHub.getSelectedTrailer(), 1));
                        break;
                    }
                    case R.id.mode2: {
                        value = mHub.getStringValue(mHub.getModeLabelKeyForTrailer(mHub.getSelectedTrailer(), 2));
                        break;
                    }
                    case R.id.mode3: {
                        value = mHub.getStringValue(mHub.getModeLabelKeyForTrailer(mHub.getSelectedTrailer(), 3));
                        break;
                    }
                }
            }

            EditText text = findViewById(editId);
            text.setText(value);

            // The listener is attached only once; later calls on trailer change just refresh the
            // text.
            if (text.getOnFocusChangeListener() == null) {
                text.setOnFocusChangeListener(focusChangeListener);
            }
        }
    }

    /**
     * Reloads every per-trailer control after the selected trailer changes: name, configure mode,
     * single or tandem toggle, type buttons, mode labels, mode toggles, spare names and pressure
     * alerts.
     */
    private void updateSelectedTrailer() {
        TpmsHub mHub = getHub();
        trailerName.setText(mHub.getTrailerName(mHub.getSelectedTrailer()));
        // Sensor positions are looked up with the selected trailer, so resetting to NONE stops a
        // half-chosen swap pair or learn state from carrying over to a different trailer.
        setConfigureMode(ConfigureSensorMode.NONE);

        // Types 1, 3 and 5 check the single toggle; any other value, including 0 or an unset type,
        // checks tandem.
        switch(getHub().getTrailerType()) {
            case 1:
            case 3:
            case 5: {
                trailerSingle.setChecked(true);
                break;
            }

            default: {
                trailerTandem.setChecked(true);
                break;
            }
        }

        // The listener is attached again on every call; setting it replaces the earlier one, so
        // each button still has exactly one.
        for(int trailerTypeButtonId : trailerTypeButtonIds) {
            AccessoryImageButton button = findViewById(trailerTypeButtonId);
            button.setOnClickListener(tpmsTypeListener);
        }

        updateTypesVisible();
        updateModeEditTexts();

        learnButton.setChecked(false);
        swapButton.setChecked(false);
        delButton.setChecked(false);

        setupSpareTyres();
        setupModePressureViews();
    }

    private void setConnectButtonDisplay() {
        // Only show the connection controls for the TPMS module itself, or when no TPMS module is installed
        ModuleRegistry registry = ModuleRegistry.getInstance();
        au.com.belrevik.app.Module tpmsModule = registry.getModuleForType(Module.ModuleType.TPMS_VEHICLE);
        // The connection rows are shown when this screen edits the vehicle module itself or when
        // no vehicle module is installed; otherwise both rows are hidden.
        boolean show = moduleType == Module.ModuleType.TPMS_VEHICLE || !tpmsModule.isInstalled();

        if (!show) {
            findViewById(R.id.connect_layout).setVisibility(View.GONE);
            findViewById(R.id.disconnect_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Tapping the active mode returns to NONE; tapping a different mode switches to it directly
     * without passing through NONE.
     */
    private void toggleConfigureMode(ConfigureSensorMode mode) {
        if (configureMode == mode) {
            setConfigureMode(ConfigureSensorMode.NONE);
        } else {
            setConfigureMode(mode);
        }
    }

    /**
     * The mode is stored before the null check, so a call from updateSelectedTrailer during
     * onCreate, before sensorButtons exists, still records NONE; the button states are applied
     * later by onCreate.
     */
    private void setConfigureMode(ConfigureSensorMode mode) {
        this.configureMode = mode;
        if (sensorButtons == null) return;

        switch(configureMode) {
            // In SWAP, positions holding a valid sensor start OFF and can be picked; empty
            // positions are DISABLED.
            case SWAP: {
                for(TpmsSensorButton button : sensorButtons) {
                    // The sensor ID is looked up by the button's position for the selected
                    // trailer, so the same button maps to different stored sensors per trailer.
                    TpmsSensorId sensorId = TpmsHub.getSensorId(button.getParameterSensorIdPosition(getHub().getSelectedTrailer()));
                    if (sensorId.isValid()) {
                        button.setButtonState(TpmsSensorButton.State.OFF);
                    } else {
                        button.setButtonState(TpmsSensorButton.State.DISABLED);
                    }
                }
                break;
            }

            // In LEARN, ON marks a position that already holds a valid sensor and OFF an empty
            // one; either can be tapped to learn.
            case LEARN: {
                for(TpmsSensorButton button : sensorButtons) {
                    TpmsSensorId sensorId = TpmsHub.getSensorId(button.getParameterSensorIdPosition(getHub().getSelectedTrailer()));
                    Log.d(TAG, "Learning. SensorID: " + sensorId.toString());
                    if (sensorId != null && sensorId.isValid()) {
                        button.setButtonState(TpmsSensorButton.State.ON);
                    } else {
                        button.setButtonState(TpmsSensorButton.State.OFF);
                    }
                }
                break;
            }

            // DELETE uses the same colouring as SWAP: only positions holding a valid sensor can be
            // picked.
            case DELETE: {
                for(TpmsSensorButton button : sensorButtons) {
                    TpmsSensorId sensorId = TpmsHub.getSensorId(button.getParameterSensorIdPosition(getHub().getSelectedTrailer()));
                    if (sensorId.isValid()) {
                        button.setButtonState(TpmsSensorButton.State.OFF);
                    } else {
                        button.setButtonState(TpmsSensorButton.State.DISABLED);
                    }
                }
                break;
            }

            // NONE, and any other value, puts every button in DISABLED_EDITABLE and clears the
            // radio group.
            case NONE:
            default: {
                for(TpmsSensorButton button : sensorButtons) {
                    button.setButtonState(TpmsSensorButton.State.DISABLED_EDITABLE);
                }

                sensorRadioGroup.clearCheck();
                break;
            }
        }
    }

    /**
     * Runs after connect and disconnect, and on every hub change through onValueChanged.
     */
    private void updateUI() {
        updateConnectionState(getHub().getTpmsManager().isTpmsConnected());
    }

    private void updateConnectionState(boolean isConnected) {
        Button disconnectBtn = (Button) findViewById(R.id.tpms_disconnect_button);
        Button connectBtn = (Button) findViewById(R.id.tpms_connect_button);

        // Connected and disconnected states swap which button is enabled, styled light, and greyed
        // out.
        if (!isConnected) {

            connectBtn.setEnabled(true);
            connectBtn.setBackground(ThemeManager.getLightDropdownButton(this));
            connectBtn.setTextColor(getResources().getColor(R.color.text_light));
            connectBtn.setText(getString(R.string.tpms_connect));

            disconnectBtn.setEnabled(false);
            disconnectBtn.setBackground(ThemeManager.getToggleButtonDrawable(this));
            disconnectBtn.setTextColor(getResources().getColor(R.color.text_disabled));
        } else {

            connectBtn.setEnabled(false);
            connectBtn.setBackground(ThemeManager.getToggleButtonDrawable(this));
            connectBtn.setTextColor(getResources().getColor(R.color.text_disabled));
            // With an empty stored name the button reads the connected text followed by "TPMS";
            // otherwise it shows the stored receiver name.
            connectBtn.setText(getString(R.string.tpms_connected_to) + " " + (getHub().getTpmsBluetoothName().isEmpty() ? "TPMS" : getHub().getTpmsBluetoothName()));

            disconnectBtn.setEnabled(true);
            disconnectBtn.setBackground(ThemeManager.getToggleButtonDrawable(this));
            disconnectBtn.setTextColor(getResources().getColor(R.color.text_light));
        }

        // Sensor configuration is only possible while a receiver is connected.
        learnButton.setEnabled(isConnected);
        swapButton.setEnabled(isConnected);
        delButton.setEnabled(isConnected);

        // Losing the connection ends any active mode and unchecks the toggles; the sensor buttons
        // are then reset by the block below.
        if (!isConnected) {
            configureMode = ConfigureSensorMode.NONE;
            learnButton.setChecked(false);
            swapButton.setChecked(false);
            delButton.setChecked(false);
        }

        for(int editTextId : allEditTexts) {
            setEnabledEditTextColor(editTextId, isConnected);
        }

        for(int textId : labelTexts) {
            setTextViewColor(textId, isConnected);
        }

        // Reset the sensor buttons when no configure mode is active
        if (!learnButton.isChecked() && !swapButton.isChecked() && !delButton.isChecked()) {
            // Only runs when no toggle is checked, so while a mode is active the learn, swap or
            // delete states survive the frequent refreshes from onValueChanged.
            for (TpmsSensorButton button : sensorButtons) {
                button.setButtonState(TpmsSensorButton.State.DISABLED_EDITABLE);
            }
        }
    }

    /**
     * Taps in NONE are ignored; the other modes each lead to a confirmation dialog.
     */
    private void processButtonClick(TpmsSensorButton button) {
        switch(configureMode) {
            case SWAP: {
                swapSensor(button);
                break;
            }

            case LEARN: {
                learnSensor(button);
                break;
            }

            case DELETE: {
                displayDeletePrompt(button);
                break;
            }

            case NONE:
            default: {
                break;
            }
        }
    }

    /**
     * Learning always goes through the confirmation prompt first.
     */
    private void learnSensor(TpmsSensorButton button) {
        displayLearnPrompt(button);
    }

    /**
     * Marks the tapped button ON, then walks sensorButtons in array order for the first two ON
     * buttons. For example, tapping rear left then front right gives firstButton = front right and
     * secondButton = rear left. Tapping the same button twice leaves only one ON, so no prompt
     * appears.
     */
    private void swapSensor(TpmsSensorButton button) {
        button.setButtonState(TpmsSensorButton.State.ON);

        TpmsSensorButton firstButton = null;
        TpmsSensorButton secondButton = null;

        for(TpmsSensorButton sensorButton : sensorButtons) {
            if(sensorButton.getButtonState() == TpmsSensorButton.State.ON && firstButton == null) {
                firstButton = sensorButton;
            } else if(sensorButton.getButtonState() == TpmsSensorButton.State.ON && secondButton == null) {
                secondButton = sensorButton;
            }
        }

        // The prompt appears only once two distinct buttons are ON.
        if(firstButton != null && secondButton != null) {
            displaySwapPrompt(firstButton, secondButton);
        }
    }

    /**
     * Asks the user to confirm before learning starts; the dialog can be dismissed.
     */
    private void displayLearnPrompt(final TpmsSensorButton button) {
        ContextThemeWrapper dialogContextThemeWrapper = new ContextThemeWrapper(this, R.style.FridgeAlertDialogStyle);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContextThemeWrapper);

        builder.setTitle(getString(R.string.tpms_learn_sensor_title));
        builder.setMessage(getString(R.string.tpms_learn_sensor_desc));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.tpms_settings_confirm),
                (dialog, which) -> setButtonLearnMode(button));

        // Cancel restores the LEARN colouring for this position: ON if a valid sensor is stored
        // there, OFF otherwise.
        builder.setNegativeButton(R.string.cancel,
                (dialog, which) -> {
                    TpmsSensorId sensorId = TpmsHub.getSensorId(button.getParameterSensorIdPosition(getHub().getSelectedTrailer()));
                    if (sensorId != null && sensorId.isValid()) {
                        button.setButtonState(TpmsSensorButton.State.ON);
                    } else {
                        button.setButtonState(TpmsSensorButton.State.OFF);
                    }
                });

        builder.show();
    }

    /**
     * This presents the UI of the learning process and then starts the operation
     */
    private void setButtonLearnMode(TpmsSensorButton button) {
        // The button flashes while the session waits for a sensor.
        button.setButtonState(TpmsSensorButton.State.FLASHING);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.tpms_learn_scanning));

        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // A custom layout holds the progress bar and message, both of which the session callbacks
        // below update.
        View dialogLayout = inflater.inflate(R.layout.dialog_progress, null);
        TextView messageText = (TextView) dialogLayout.findViewById(R.id.message);
        ProgressBar progress = (ProgressBar) dialogLayout.findViewById(R.id.progress);

        builder.setView(dialogLayout);
        // The message ends with the label of the position being learned.
        messageText.setText(getString(R.string.tpms_learn_scanning_text) + " " + button.getText().toString());

        AlertDialog alert = builder.create();

        // Cancel stops the learning; OK stays hidden until the learning has finished
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                (dialogInterface, i) -> {
                    button.setButtonState(TpmsSensorButton.State.OFF);
                    learningData.stop();
                });

        // OK has no action of its own; it only closes the dialog once a result is shown.
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                (dialogInterface, i) -> { });

        // Not cancellable, so the dialog can only be closed through its buttons, and the Cancel
        // path always stops the session.
        alert.setCancelable(false);
        alert.show();
        // getButton returns the dialog's buttons only after it has been shown, so OK can only be
        // hidden after show().
        alert.getButton(alert.BUTTON_POSITIVE).setVisibility(View.GONE);

        // The callback is installed before start so no result of this session is missed; it
        // replaces any earlier session's callback.
        learningData.setSensorCallback(new TpmsLearningData.OnSensorCallback() {
            @Override
            public void sensorFound(TpmsSensorId sensorId) {
                // A sensor ID already stored anywhere in the list (position 0 or higher) is not
                // stored again; the button goes OFF and only OK remains.
                if (TpmsHub.getTpmsSensorList().findSensorPosition(sensorId.formattedString()) >= 0) {
                    messageText.setText(getString(R.string.tpms_learn_sensor_allocated));
                    alert.getButton(alert.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                    alert.getButton(alert.BUTTON_NEGATIVE).setVisibility(View.GONE);
                    button.setButtonState(TpmsSensorButton.State.OFF);
                    progress.setVisibility(View.GONE);
                } else {

                    button.setButtonState(TpmsSensorButton.State.ON);

                    // A new ID is stored at this button's position for the selected trailer and
                    // the dialog switches to OK only.
                    getHub().addSensorId(button.getParameterSensorIdPosition(getHub().getSelectedTrailer()), sensorId);
                    messageText.setText(getString(R.string.tpms_learn_sensor_found));
                    // The toast with the sensor ID appears only when debugging is enabled.
                    if (App.isDebugEnabled()) {
                        Toast.makeText(App.getInstance(), "Connected to sensor: " + sensorId.formattedString(), Toast.LENGTH_SHORT).show();
                    }

                    progress.setVisibility(View.GONE);
                    alert.getButton(alert.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                    alert.getButton(alert.BUTTON_NEGATIVE).setVisibility(View.GONE);
                }
            }

            @Override
            public void multipleSensorsFound() {
                messageText.setText(getString(R.string.tpms_learn_multiple_sensors));
                progress.setVisibility(View.GONE);
                alert.getButton(alert.BUTTON_NEGATIVE).setText(getString(R.string.ok));
            }

            @Override
            public void noSensorDataDetected() {
                // Same handling as multiple sensors: a message, no progress bar, and the Cancel
                // button relabelled OK.
                messageText.setText(getString(R.string.tpms_learn_sensor_none));
                progress.setVisibility(View.GONE);
                alert.getButton(alert.BUTTON_NEGATIVE).setText(getString(R.string.ok));
            }

            @Override
            public void connectionLost() {
                messageText.setText(getString(R.string.tpms_learn_connection_lost));
                progress.setVisibility(View.GONE);
                alert.getButton(alert.BUTTON_POSITIVE).setText(getString(R.string.ok));
                alert.getButton(alert.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                alert.getButton(alert.BUTTON_NEGATIVE).setVisibility(View.GONE);
            }
        });

        // Starts the session last, once the dialog and callback are in place.
        learningData.start();
    }

    /**
     * Not cancellable, so the user must confirm or cancel. The message has the form: description,
     * then quoted first label, joining word and second label.
     */
    private void displaySwapPrompt(final TpmsSensorButton firstButton, final TpmsSensorButton secondButton) {
        ContextThemeWrapper dialogContextThemeWrapper = new ContextThemeWrapper(this, R.style.FridgeAlertDialogStyle);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContextThemeWrapper);

        builder.setTitle(getString(R.string.tpms_swap_sensor_title));
        builder.setMessage(String.format("%s '%s %s %s'",
                getString(R.string.tpms_swap_sensor_desc),
                firstButton.getText().toString(),
                getString(R.string.tpms_swap_sensor_desc_and),
                secondButton.getText().toString()));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.tpms_settings_confirm),
                (dialog, which) -> {
                    // Both positions are resolved for the selected trailer before the hub swaps
                    // them.
                    TpmsHub.getInstance().swapSensors(firstButton.getParameterSensorIdPosition(getHub().getSelectedTrailer()),
                            secondButton.getParameterSensorIdPosition(getHub().getSelectedTrailer()));
                    // Confirm and cancel both reapply SWAP, which turns the two ON buttons back to
                    // OFF or DISABLED so a new pair can be picked.
                    setConfigureMode(ConfigureSensorMode.SWAP);
                });

        builder.setNegativeButton(getString(R.string.cancel),
                (dialog, which) -> {
                    setConfigureMode(ConfigureSensorMode.SWAP);
                });

        builder.show();
    }

    /**
     * Confirm removes the sensor at the tapped position; reapplying DELETE recolours the buttons
     * from the list as it is after removal.
     */
    private void displayDeletePrompt(final TpmsSensorButton button) {
        ContextThemeWrapper dialogContextThemeWrapper = new ContextThemeWrapper(this, R.style.FridgeAlertDialogStyle);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContextThemeWrapper);

        builder.setTitle(getString(R.string.tpms_remove_sensor_title));
        builder.setMessage(getString(R.string.tpms_remove_sensor_title) + " '" + button.getText().toString() + "'?");
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.tpms_settings_confirm),
                (dialog, which) -> {
                    TpmsHub.getInstance().removeSensor(button.getParameterSensorIdPosition(getHub().getSelectedTrailer()));
                    setConfigureMode(ConfigureSensorMode.DELETE);
                });

        // Cancel changes nothing; in DELETE mode the tap never altered the button's state.
        builder.setNegativeButton(R.string.cancel,
                (dialog, which) -> {

                });

        builder.show();
    }

    /**
     * Checks the button only if its id equals the tapped view's id, and exports the checked
     * button's type directly to the hub, without the throttle; for example, tapping boat tandem
     * exports 4.
     */
    private void setSelectedTrailerType(View v, int viewId) {
        AccessoryImageButton button = findViewById(viewId);
        boolean selected = v.getId() == viewId;
        button.setChecked(selected);

        if (button.isChecked()) {
            getHub().exportValue(getHub().getTrailerTypeKey(), getTpmsTypeFromId(viewId));
        }
    }

    /**
     * The vehicle has no trailer type controls and its single and tandem toggles are null.
     */
    private void updateTypesVisible() {
        if (moduleType == Module.ModuleType.TPMS_VEHICLE) return;

        int selectedType = getHub().getTrailerType();

        // Tandem buttons are visible only while the tandem toggle is checked, and each is checked
        // only when its type equals the stored type.
        for (int viewId : trailerTypeTandemButtonIds) {
            AccessoryImageButton button = findViewById(viewId);

            if (button != null) {
                button.setVisibility(trailerTandem.isChecked() ? View.VISIBLE : View.GONE);
                button.setChecked(getTpmsTypeFromId(viewId) == selectedType);
            }
        }

        // Single-axle buttons follow the single toggle in the same way.
        for (int viewId : trailerTypeSingleButtonIds) {
            AccessoryImageButton button = findViewById(viewId);

            if (button != null) {
                findViewById(viewId).setVisibility(trailerSingle.isChecked() ? View.VISIBLE : View.GONE);
                button.setChecked(getTpmsTypeFromId(viewId) == selectedType);
            }
        }

        // The front sensor section is hidden for single-axle trailers and shown otherwise.
        findViewById(R.id.tpms_settings_front_sensor_layout).setVisibility(trailerSingle.isChecked() ? View.GONE : View.VISIBLE);
    }

    /**
     * Maps a type button id to its stored type; for example, caravan tandem gives 6. An unknown id
     * is logged and returns -1, which matches no stored type.
     */
    private int getTpmsTypeFromId(int viewId) {
        switch (viewId) {
            case R.id.tpms_type_box_single: return 1;
            case R.id.tpms_type_box_tandem: return 2;
            case R.id.tpms_type_boat_single: return 3;
            case R.id.tpms_type_boat_tandem: return 4;
            case R.id.tpms_type_caravan_single: return 5;
            case R.id.tpms_type_caravan_tandem: return 6;
            default: {
                Log.e(TAG, "Unable to find tpms type from id: " + viewId);
                return -1;
            }
        }
    }

    /**
     * The four configure modes; NONE is the idle state in which sensor taps do nothing.
     */
    public enum ConfigureSensorMode {
        NONE,
        LEARN,
        SWAP,
        DELETE
    }

    /**
     * Fetches the hub singleton on every call instead of caching it.
     */
    public TpmsHub getHub() { return TpmsHub.getInstance(); }

    /**
     * This stops us attempting to send data too often
     */
    private void exportValue(Key key, Object value) {
        // A call within 100 ms of the last accepted write is dropped, not queued, and
        // lastExportTime moves only on acceptance. For example, writes at 1000, 1050 and 1100 ms:
        // the first is sent, the second dropped, and the third sent, since 100 is not below 100.
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastExportTime < 100) return;

        lastExportTime = currentTimeMillis;
        TpmsHub.getInstance().exportValue(key, value);
    }

    /**
     * Reads the entry in the user's unit, converts it to Celsius, clamps it, rewrites the field in
     * the user's unit and exports it. For example, 212 F becomes 100 C, shows 212, and exports
     * 160; 400 F becomes about 204.4 C, clamps to 150, shows 302, and exports 210.
     */
    private void setTempAlert(EditText view) {
        // The number is read in the user's selected unit and may include a decimal part.
        double tempAlert = GlobalSettingsHub.parseFloat(view.getText().toString());
        GlobalSettingsHub.TemperatureUnit units = GlobalSettingsHub.getInstance().getSelectedTemperatureUnit();
        tempAlert = units == GlobalSettingsHub.TemperatureUnit.FAHRENHEIT ? Conversion.FtoC(tempAlert) : tempAlert;
        // Limit the alert to -50..150 degrees Celsius
        tempAlert = Math.min(150.0, Math.max(-50.0, tempAlert));

        if (units == GlobalSettingsHub.TemperatureUnit.FAHRENHEIT) {
            view.setText(String.format("%d", Math.round(Conversion.CtoF(tempAlert))));
        } else {
            view.setText(String.format("%d", Math.round(tempAlert)));
        }

        // The hardware value is offset by 60 degrees
        exportValue(Key.TpmsMaxTempAlarm, (int) Math.round(tempAlert - -60.0));
    }

    /**
     * Converts the entry to hardware units, clamps it to 0..70 and rounds it; the field is
     * rewritten from the rounded value so it shows what is stored. For example, an entry that
     * converts to 85.4 is stored as 70.
     */
    private void setAlertPressureValue(EditText view) {
        float alertValue = GlobalSettingsHub.parseFloat(view.getText().toString());
        alertValue = GlobalSettingsHub.getInstance().toHardwarePressureUnit(alertValue);
        alertValue = alertValue > 70 ? 70 : alertValue < 0 ? 0 : alertValue;

        view.setText(GlobalSettingsHub.getInstance().formatPressure(Math.round(alertValue)));
        exportValue(Key.TpmsPressureAlertInflation, Math.round(alertValue));
    }

    /**
     * Same flow as the general alert but clamped to 0..700; for example, an entry converting to -5
     * is stored as 0.
     */
    private void setSparePressureAlert(EditText view) {
        float alertValue = GlobalSettingsHub.parseFloat(view.getText().toString());
        alertValue = GlobalSettingsHub.getInstance().toHardwarePressureUnit(alertValue);
        alertValue = alertValue > 700 ? 700 : alertValue < 0 ? 0 : alertValue;

        view.setText(GlobalSettingsHub.getInstance().formatPressure(Math.round(alertValue)));
        exportValue(Key.SpareAlertPressure, Math.round(alertValue));
    }

    /**
     * Shared by all eight mode fields; the focus listener picks the key from the mode and front or
     * rear.
     */
    private void setModePressureValue(Key key, EditText view) {
        // Convert the entered value to hardware pressure units before limiting and exporting it.
        float modeValue = GlobalSettingsHub.parseFloat(view.getText().toString());
        modeValue = GlobalSettingsHub.getInstance().toHardwarePressureUnit(modeValue);
        modeValue = modeValue > 700 ? 700 : modeValue < 0 ? 0 : modeValue;

        view.setText(GlobalSettingsHub.getInstance().formatPressure(Math.round(modeValue)));
        exportValue(key, Math.round(modeValue));
    }

    /**
     * Reads the stored integer for the key and converts it from hardware units into the display
     * unit.
     */
    private float getAlertPressure(boolean isFront, int mode) {
        TpmsHub hub = TpmsHub.getInstance();
        return GlobalSettingsHub.getInstance().fromHardwarePressureUnit(hub.getIntValue(getAlertPressureKey(isFront, mode)));
    }

    /**
     * The key depends on this screen's module type, front or rear, and the mode index.
     */
    private Key getAlertPressureKey(boolean isFront, int mode) {
        return TpmsHub.getInstance().getPressureAlertKey(moduleType, isFront, mode);
    }

    private String getPressureString(float value) {
        // Convert to hardware pressure units and limit to 0..700 before formatting.
        value = GlobalSettingsHub.getInstance().toHardwarePressureUnit(value);
        value = value < 0 ? 0 : value > 700 ? 700 : value;
        return GlobalSettingsHub.getInstance().formatPressure(value);
    }

    /**
     * Sets the light or disabled colour; an id not found in the layout is skipped.
     */
    private void setTextViewColor(int textViewResource, boolean enabled) {
        TextView textView = findViewById(textViewResource);

        if (textView != null) {
            int normalColor = getResources().getColor(R.color.text_light);
            int disabledColor = getResources().getColor(R.color.text_disabled);
            int textColor = enabled ? normalColor : disabledColor;
            textView.setTextColor(textColor);
        }
    }

    /**
     * Like setTextViewColor but also enables or disables editing, so a field cannot be edited
     * while shown disabled.
     */
    private void setEnabledEditTextColor(int editTextResource, boolean enabled) {
        EditText editText = findViewById(editTextResource);

        if (editText != null) {
            int normalColor = getResources().getColor(R.color.text_light);
            int disabledColor = getResources().getColor(R.color.text_disabled);
            int editColor = enabled ? normalColor : disabledColor;
            editText.setTextColor(editColor);
            editText.setEnabled(enabled);
        }
    }

    /**
     * Every hub change under a Key refreshes the connection controls; other key types are ignored.
     */
    @Override
    public void onValueChanged(HubBase.IKey key, Object value, Object extra) {
        if (!(key instanceof Key)) return;

        // Raw incoming packets arrive Base64-encoded; a packet that fails to decode (null) is
        // skipped and never reaches the learning session.
        if ((Key) key == Key.RawTpmsIncomingPacketData && learningData != null) {
            TpmsPacket packet = TpmsPacket.CreateFromBase64((String) value);

            if (packet != null) {
                learningData.incomingData(packet);
            }
        }
        updateUI();
    }

    /**
     * Starts scanning only when location permission has been granted; otherwise nothing happens
     * and the device list is left as it is.
     */
    private void startScan(BleScannerLiveData data) {
        boolean permissionGranted = BleUtils.isLocationPermissionsGranted(this);

        if (permissionGranted)
            scannerViewModel.startScan();
    }
    /**
     * Stops the scanner through the view model; called from onStop.
     */
    private void stopScan() {

        scannerViewModel.stopScan();
    }
}

/*
 * Edits the settings of one fridge module (1 or 2) and connects it to a Bluetooth fridge. Stored
 * values are read from that module's FridgeHub, shown in edit texts and radio buttons, and written
 * back through exportValue when a field loses focus or a button is tapped. The connect button
 * swaps the settings panel for a device list built from the BLE scanner's results; picking a
 * fridge stores its address and name, then connects only once the hub validates a pin code, which
 * may come from the keyboard activity. The activity observes the hub and redraws through updateUI
 * whenever the fridge asks for it.
 */
package au.com.belrevik.app.fridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import au.com.belrevik.app.App;
import au.com.belrevik.app.Conversion;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.blecommon.BleScannerLiveData;
import au.com.belrevik.app.blecommon.BleScannerViewModel;
import au.com.belrevik.app.blecommon.BleUtils;
import au.com.belrevik.app.blecommon.DiscoveredBluetoothDevice;
import au.com.belrevik.app.ui.activities.BaseActivity;
import au.com.belrevik.app.ui.activities.CustomKeyboardActivity;
import au.com.belrevik.app.ui.views.ARBEditText;

/**
 * Observes its module's FridgeHub from the end of onCreate until onDestroy.
 */
public class FridgeSettingsActivity extends BaseActivity  implements HubBase.Observer {
    /**
     * Request code for the pin keyboard activity; onActivityResult matches it to store the entered
     * code and retry the connection.
     */
    public static final int PIN_REQUEST_CODE = 9010;
    /**
     * Intent extra selecting the module. The ternaries below treat 1 as the first module and any
     * other value as the second.
     */
    public static final String ARG_FRIDGE_NUMBER="arg_fridge_number";

    private static final String TAG = "FridgeSettingsActivity";

    /**
     * Its state LiveData triggers startScan, and its device list is read when the connect menu is
     * built.
     */
    private BleScannerViewModel scannerViewModel;

    /**
     * The seven editable fields. loadEditTexts, the focus listener setup and updateUI all loop
     * over this array, so a new field must be added here and to the switch statements in
     * loadEditTexts and the focus listener.
     */
    private int[] modeEditTexts = {
            R.id.fridge_setting_name,
            R.id.fridge_setting_mode1_name,
            R.id.fridge_setting_mode2_name,
            R.id.fridge_setting_mode3_name,
            R.id.fridge_setting_mode1_value,
            R.id.fridge_setting_mode2_value,
            R.id.fridge_setting_mode3_value
    };

    /**
     * Passed to every FridgeHub.getInstance call, so each read and write targets this module only.
     */
    private int fridgeNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_fridge);

        // Get BleScanner from construction
        scannerViewModel = ViewModelProviders.of(this).get(BleScannerViewModel.class);
        // Every emission of scanner state calls startScan, which starts scanning only when
        // location permission is granted.
        scannerViewModel.getScannerState().observe(this, scannerState -> {
            startScan(scannerState);
        });

        // Falls back to module 1 when the extra is absent.
        fridgeNumber = getIntent().getIntExtra(ARG_FRIDGE_NUMBER, 1);
        // Kept for the observer registration at the end of onCreate and for the device item
        // listeners; other methods fetch the hub again by number.
        FridgeHub hub = FridgeHub.getInstance(fridgeNumber);

        int[] temperatureUnitViews = {
                R.id.fridge_setting_mode3_unit_label,
                R.id.fridge_setting_mode2_unit_label,
                R.id.fridge_setting_mode1_unit_label
        };

        // Show the currently selected temperature units
        for (int viewId : temperatureUnitViews) {
            TextView temperatureUnitsLabel = findViewById(viewId);
            if (temperatureUnitsLabel != null) {
                // The unit text is set once here; updateUI only recolours these labels afterwards.
                temperatureUnitsLabel.setText(GlobalSettingsHub.getInstance().getSelectedTemperatureUnitString());
            }
        }

        // A single listener serves all seven fields and acts only on focus loss. Name fields
        // reject empty text by reloading, and temperature fields are parsed and clamped by
        // setModeTempSetting.
        View.OnFocusChangeListener onFocusLostListener = (view, focused) -> {
            // We only care when view has stopped Focus. (Focused == false).
            if (focused) return;
            switch (view.getId()) {
                case R.id.fridge_setting_name: {
                    EditText editTextName = (EditText) view;
                    // An empty name is not stored; loadEditTexts rewrites every field from the
                    // hub, which puts the previous name back.
                    if (editTextName.getText().toString().isEmpty()) {
                        loadEditTexts(); //Load from before as nothing changed
                    } else {
                        exportValue(FridgeHub.Key.NameFridge, editTextName.getText().toString());
                    }
                }
                break;

                case R.id.fridge_setting_mode1_name: {
                    EditText editText = (EditText) view;
                    if (editText.getText().toString().isEmpty()) {
                        loadEditTexts(); //Load from before as nothing changed
                    } else {
                        exportValue(FridgeHub.Key.Mode1Fridge, editText.getText().toString());
                    }
                }
                break;

                case R.id.fridge_setting_mode2_name: {
                    EditText editText = (EditText) view;
                    if (editText.getText().toString().isEmpty()) {
                        loadEditTexts();
                    } else {
                        exportValue(FridgeHub.Key.Mode2Fridge, editText.getText().toString());
                    }
                }
                break;

                case R.id.fridge_setting_mode3_name: {
                    EditText editText = (EditText) view;
                    if (editText.getText().toString().isEmpty()) {
                        loadEditTexts();
                    } else {
                        exportValue(FridgeHub.Key.Mode3Fridge, editText.getText().toString());
                    }
                }
                break;

                // Temperature fields go through parsing, unit conversion and clamping instead of a
                // direct export.
                case R.id.fridge_setting_mode1_value: {
                    setModeTempSetting((EditText) view, FridgeHub.Key.Mode1ValueFridge);
                }
                break;

                case R.id.fridge_setting_mode2_value: {
                    setModeTempSetting((EditText) view, FridgeHub.Key.Mode2ValueFridge);
                }
                break;

                case R.id.fridge_setting_mode3_value: {
                    setModeTempSetting((EditText) view, FridgeHub.Key.Mode3ValueFridge);
                }
                break;
            }
        };

        // Load the edit texts with values
        loadEditTexts();

        // Setup on Focus changed listeners for each text edit.
        for (int id : modeEditTexts) {
            // Each id in modeEditTexts must exist in the layout, or the setter call on the next
            // line throws.
            EditText editText = findViewById(id);
            editText.setOnFocusChangeListener(onFocusLostListener);
        }

        // Setup Disconnect button
        Button disconnectFridge = findViewById(R.id.fridge_disconnect_button);
        // Forgets the paired fridge by clearing its address and name and setting the type to -1,
        // the same reset that a failed pin check performs, then disconnects it.
        disconnectFridge.setOnClickListener(v -> {
            // Disconnect the fridge from our app.
            exportValue(FridgeHub.Key.FridgeBluetoothAddress, "");
            exportValue(FridgeHub.Key.FridgeBluetoothName, "");
            exportValue(FridgeHub.Key.FridgeType, -1);
            FridgeHub.getInstance(fridgeNumber).disconnectFridge();
            // Ensure the ui is updated.
            updateUI();
        });

        // Setup connect button
        Button connectFridge = findViewById(R.id.fridge_connect_button);
        // Initial state only; updateUI at the end of onCreate sets both buttons from the real
        // connection state.
        connectFridge.setEnabled(true);
        connectFridge.setBackground(ThemeManager.getLightDropdownButton(this));
        // Opens the device picker. If the GPS provider is off, a dialog is shown instead, and its
        // OK button opens the system location settings and finishes this activity.
        connectFridge.setOnClickListener(v -> {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Starts as true, so if isProviderEnabled throws, the exception is swallowed and the
            // picker still opens.
            boolean gps_enabled = true;

            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {}

            if(!gps_enabled) {
                // notify user
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getString(R.string.ble_location_services_disabled));
                dialog.setMessage(getString(R.string.ble_location_services_disabled_msg));
                dialog.setPositiveButton(R.string.ok, (paramDialogInterface, paramInt) -> {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    finish();
                });
                dialog.create().show();
                return;
            }


            // Show the devices list.
            LinearLayout fridgeSettings = findViewById(R.id.fridge_settings);
            // The picker reuses the fridge_settings_ble_menu container. It is cleared on every
            // open so entries are not duplicated, and the title, cancel and back handling each
            // restore the settings panel.
            fridgeSettings.setVisibility(View.GONE);

            LinearLayout bleDeviceList = findViewById(R.id.fridge_settings_ble_menu);
            LayoutInflater inflater = getLayoutInflater();

            bleDeviceList.setVisibility(View.VISIBLE);
            bleDeviceList.removeAllViews();

            // Add Title
            View selectFridgeTitle = inflater.inflate(R.layout.fridge_settings_ble_device_list_title, null);
            TextView textView = selectFridgeTitle.findViewById(R.id.ble_device_title);
            textView.setText(R.string.fridge_select_fridge);
            // Tapping the title closes the picker, just like Cancel does.
            selectFridgeTitle.setOnClickListener(v6 -> {
                fridgeSettings.setVisibility(View.VISIBLE);
                bleDeviceList.setVisibility(View.GONE);
            });
            bleDeviceList.addView(selectFridgeTitle);

            // Add Cancel Button to menu.
            View selectCancelMenu = inflater.inflate(R.layout.fridge_settings_ble_device_list_item, null);
            TextView selectCancel = selectCancelMenu.findViewById(R.id.ble_device_item);
            selectCancel.setText(getText(R.string.cancel));
            selectCancel.setOnClickListener(v6 -> {
                fridgeSettings.setVisibility(View.VISIBLE);
                bleDeviceList.setVisibility(View.GONE);
            });
            bleDeviceList.addView(selectCancelMenu);

            // List the scanned bluetooth devices
            if (FridgeHub.getInstance(fridgeNumber).isFridgeDemo() ) {
                View fridgeSettingsBleDeviceListItem = inflater.inflate(R.layout.fridge_settings_ble_device_list_item, null);
                Button menuItemButton = fridgeSettingsBleDeviceListItem.findViewById(R.id.ble_device_item);
                menuItemButton.setText(FridgeHub.getInstance(fridgeNumber).getFridgeBluetoothName());
                bleDeviceList.addView(fridgeSettingsBleDeviceListItem);
                // Show the demo fridge as the selected entry.
                menuItemButton.setBackground(ThemeManager.getToggleButtonNoPressDrawable(menuItemButton.getContext()));
                menuItemButton.setActivated(true);
                menuItemButton.setOnClickListener( v7->{
                    fridgeSettings.setVisibility(View.VISIBLE);
                    bleDeviceList.setVisibility(View.GONE);
                    App.getInstance().sendBroadcast(new Intent(fridgeNumber == 1 ? "connect_fridge1" : "connect_fridge2"));
                    updateUI();
                });
            } else {

                // Read the other module's fridge address, this can change while this activity is visible.
                String otherModule = FridgeHub.getInstance(fridgeNumber == 1 ? 2 : 1).getFridgeBluetoothAddress();

                // The device list is a snapshot taken at click time; fridges found later appear
                // only when the picker is opened again.
                for (DiscoveredBluetoothDevice device : scannerViewModel.getScannerState().getDevices()) {
                    // True when this device is the fridge already stored for this module,
                    // comparing addresses case-insensitively, so "aa:bb" matches "AA:BB".
                    // onDeviceItemClick uses it to skip reconnecting a connected fridge.
                    boolean enable = (device.getAddress().compareToIgnoreCase(FridgeHub.getInstance(fridgeNumber).getFridgeBluetoothAddress()) == 0) ? true : false;

                    // We are only interested in arb LinX F devices.
                    if (!device.getName().toUpperCase().contains("LINXF")) {
                        continue;
                    }
                    // We are also not interested in any LinX that is already selected as our other module's LinX F.
                    if (device.getAddress().compareToIgnoreCase(otherModule) == 0) {
                        Log.d(TAG, "Ignoring fridge as it is selected in alternate module: " + otherModule);
                        continue;
                    }

                    View fridgeSettingsBleDeviceListItem = inflater.inflate(R.layout.fridge_settings_ble_device_list_item, null);
                    Button menuItemButton = fridgeSettingsBleDeviceListItem.findViewById(R.id.ble_device_item);
                    menuItemButton.setText(device.getName());
                    // The listener receives this activity and the same values that
                    // onDeviceItemClick takes.
                    menuItemButton.setOnClickListener(new FridgeSettingsClickListener(this, fridgeSettings, bleDeviceList, enable, hub, device, menuItemButton));
                    bleDeviceList.addView(fridgeSettingsBleDeviceListItem);
                }
            }
        });

        // Brings buttons, colours and radio states in line with the hub before the first observer
        // callback arrives.
        updateUI();

        // Registered after the first updateUI; onDestroy removes it.
        hub.addObserver(this);
    }

    /**
     * Handles a tap on a scanned fridge. It closes the picker, stores the device as this module's
     * fridge and tries a silent connect. If the stored pin fails, it asks whether to enter a pin
     * and starts the keyboard activity for PIN_REQUEST_CODE.
     */
    void onDeviceItemClick(LinearLayout fridgeSettings, LinearLayout bleDeviceList, boolean enable, FridgeHub hub, DiscoveredBluetoothDevice device, Button menuItemButton, View v7) {
        fridgeSettings.setVisibility(View.VISIBLE);
        bleDeviceList.setVisibility(View.GONE);

        // Nothing to do if this is the fridge that is already connected.
        if (!enable || !hub.getFridge().isFridgeConnected()) {
            exportValue(FridgeHub.Key.FridgeBluetoothAddress, device.getAddress());
            exportValue(FridgeHub.Key.FridgeBluetoothName, device.getName());
            // Passes false so a failed check keeps the just-stored address and name for the pin
            // prompt that follows.
            if (!connectIfValidatedPinCode(false)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(FridgeSettingsActivity.this);
                dialog.setTitle(getString(R.string.fridge_enter_pin));
                dialog.setMessage(getString(R.string.fridge_enter_pin_message));
                dialog.setPositiveButton(R.string.ok, (paramDialogInterface, paramInt) -> {
                    // The hub's prompting flag is raised while the keyboard is open; onResume and
                    // a successful onActivityResult lower it again.
                    hub.isPromptingForPin(true);
                    Intent intent = new Intent(menuItemButton.getContext(), CustomKeyboardActivity.class);
                    intent.putExtra("input_type", 2);
                    ((Activity)menuItemButton.getContext()).startActivityForResult(intent, PIN_REQUEST_CODE);
                });
                // Cancelling leaves the new address and name stored but does not connect.
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.create().show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs again on return from the keyboard activity, so the prompting flag stays set only
        // while the keyboard is in front.
        FridgeHub.getInstance(fridgeNumber).isPromptingForPin(false);
    }

    @Override
    protected void onDestroy() {
        // Stops hub callbacks from reaching this activity after its views are torn down.
        FridgeHub.getInstance(fridgeNumber).removeObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Scanning runs only while the activity is visible.
        stopScan();
    }

    /**
     * Loads the edit texts with the values currently stored in the fridge hub.
     */
    private void loadEditTexts() {
        // Every field is rewritten, including ones the user may be editing, so callers use it to
        // discard input.
        FridgeHub hub = FridgeHub.getInstance(fridgeNumber);

        for (int id : modeEditTexts) {
            String txt = null;
            switch (id) {
                case R.id.fridge_setting_name: txt = hub.getStringValue(FridgeHub.Key.NameFridge);
                    break;
                case R.id.fridge_setting_mode1_name: txt = hub.getStringValue(FridgeHub.Key.Mode1Fridge);
                    break;
                case R.id.fridge_setting_mode2_name: txt = hub.getStringValue(FridgeHub.Key.Mode2Fridge);
                    break;
                case R.id.fridge_setting_mode3_name: txt = hub.getStringValue(FridgeHub.Key.Mode3Fridge);
                    break;
                // The hub stores Celsius; the value is converted to the chosen unit and rounded to
                // a whole degree, so a converted 39.2 is shown as "39".
                case R.id.fridge_setting_mode1_value: txt = String.format("%d", Math.round(convertToLocalUnits(hub.getFloatValue(FridgeHub.Key.Mode1ValueFridge)))); // Stored value is celsius
                    break;
                case R.id.fridge_setting_mode2_value: txt = String.format("%d", Math.round(convertToLocalUnits(hub.getFloatValue(FridgeHub.Key.Mode2ValueFridge))));
                    break;
                case R.id.fridge_setting_mode3_value: txt = String.format("%d", Math.round(convertToLocalUnits(hub.getFloatValue(FridgeHub.Key.Mode3ValueFridge))));
                    break;
            }
            // All seven ids are covered by the switch, so each field is set.
            if (txt != null) {
                EditText textEdit = findViewById(id);
                textEdit.setText(txt);
            }
        }
    }

    // Sets a new temp for a mode. If the fridge target matches the mode's old temp, the target is updated too.
    private void setModeTempSetting( EditText editText, FridgeHub.Key fridgeModeKey) {
        FridgeHub hub = FridgeHub.getInstance(fridgeNumber);
        // The old mode value must be read before the export below overwrites it; it is rounded to
        // whole degrees Celsius for the target comparison.
        int currentTemp = Math.round(hub.getFloatValue(fridgeModeKey));
        String txt = editText.getText().toString();
        int value;
        try {
            // Decimals such as "3.5", empty text and other non-integers throw here, and all fields
            // then revert to their stored values.
            value = (Integer.valueOf(txt));
        } catch (NumberFormatException e) {
            loadEditTexts(); // Not a number, restore the stored values
            return;
        }
        double constrainTemp;

        // Fahrenheit input is converted to Celsius before clamping, then converted back for
        // display, so an out-of-range entry shows the rounded Fahrenheit of the limit while
        // Celsius is stored.
        if (GlobalSettingsHub.getInstance().getSelectedTemperatureUnit() == GlobalSettingsHub.TemperatureUnit.FAHRENHEIT) {

            // Convert F to C
            constrainTemp = FridgeHub.constrainTemp(Conversion.FtoC(value));

            txt = String.format("%d", Math.round(Conversion.CtoF(constrainTemp)));
            editText.setText(txt);
            // Store as C
            exportValue(fridgeModeKey, (float)constrainTemp);
        } else {
            // Celsius input is clamped directly, and the field shows the clamped whole number.
            constrainTemp = FridgeHub.constrainTemp(value);

            txt = String.format("%d", Math.round(constrainTemp));
            editText.setText(txt);
            exportValue(fridgeModeKey,(float)constrainTemp);
        }

        // Both sides are whole degrees Celsius. For example, with a mode stored as 3.6 (rounded to
        // 4) and a fridge target of 4.2 (also rounded to 4), the target follows the new mode
        // value. A target of 5 would stay put.
        if ( Math.round( FridgeHub.getInstance(fridgeNumber).getCurrentData().getTargetTemp(GlobalSettingsHub.TemperatureUnit.CELSIUS) ) == currentTemp ) {
            FridgeModule.setFridgeTargetTemp(constrainTemp, fridgeNumber);
        }
    }

    /**
     * Returns Celsius input unchanged when Celsius is selected; any other unit gets the
     * Celsius-to-Fahrenheit conversion.
     */
    private double convertToLocalUnits(double temperature) {
        if (GlobalSettingsHub.getInstance().getSelectedTemperatureUnit() == GlobalSettingsHub.TemperatureUnit.CELSIUS) {
            return temperature;
        }
        return Conversion.CtoF(temperature);
    }

    /**
     * Helper function to handle most interactions for having a RadioButton as a 3 state.
     * @param id The radio buttons view id.
     * @param enable Whether the radio button is checked.
     * @return The configured radio button.
     */
    private RadioButton configureButton(int id, boolean enable) {
        // updateUI calls this for every fridge radio button on every refresh.
        RadioButton button = findViewById(id);
        FridgeHub hub = FridgeHub.getInstance(fridgeNumber);

        // If we are offline or disconnected we can't send any commands.
        if (hub.getCommsDirection() == 0 || !hub.getFridge().isFridgeConnected()) {
            button.setEnabled(false);
            button.setActivated(false);
            button.setChecked(false);
            return button;
        }

        // Reaching here means the fridge is connected and comms direction is non-zero; the button
        // is enabled when that direction is positive.
        button.setEnabled(hub.getFridge().isFridgeConnected() && hub.getCommsDirection() > 0);
        button.setChecked(enable);
        button.setActivated(enable);
        button.setBackground(ThemeManager.getFridgeToggleButtonDrawable(this));

        // Turn off support for non-supported features.
        // Current support
        // abs - All fridges have this.
        // brightness - fridge 2 and 4 support this.
        // Lid lock - only supported in fridge 4.

        switch (id) {
            // Lid lock is kept only for fridge type 4; other types have both lock buttons forced
            // off.
            case R.id.fridge_lock_disabled:
            case R.id.fridge_lock_enabled:{
                if (!isLidLockSupported()) {
                    button.setChecked(false);
                    button.setEnabled(false);
                    button.setActivated(false);
                } else {
                    button.setEnabled(true);
                    button.setActivated(enable);
                }
            }
            break;

            // Brightness is kept only for types 2 and 4; other types have both brightness buttons
            // disabled and unchecked.
            case R.id.fridge_brightness_high:
            case R.id.fridge_brightness_low: {
                button.setEnabled(isBrightnessSupported());
                if (!isBrightnessSupported()) {
                    button.setChecked(false);
                    button.setActivated(false);
                }
            }
            break;
        }

        // A new listener replaces the old one on each refresh. Clicks need two-way comms
        // (direction above 1); otherwise updateUI redraws to undo the radio button's own visual
        // toggle.
        button.setOnClickListener(v -> {
            if (hub.getCommsDirection() <= 1) {
                Log.d("FridgeSettings", "Ignoring click no 2 way comms");
                updateUI();
                return;
            }

            switch (id) {
                // ABS codes 0, 1 and 2 match the values updateUI compares against getAbsVoltage
                // for low, medium and high.
                case R.id.fridge_abs_low:{
                    hub.getFridge().sendAbsSetting(0);
                }
                break;

                case R.id.fridge_abs_med:{
                    hub.getFridge().sendAbsSetting(1);
                }
                break;

                case R.id.fridge_abs_high:{
                    hub.getFridge().sendAbsSetting(2);
                }
                break;

                // Brightness high sends 0 and low sends 1, the same mapping updateUI uses when
                // reading getFridgeDisplayBrightness.
                case R.id.fridge_brightness_high: {
                    hub.getFridge().sendBrightnessSetting(0);
                }
                break;

                case R.id.fridge_brightness_low: {
                    hub.getFridge().sendBrightnessSetting(1);
                }
                break;

                case R.id.fridge_lock_enabled:{
                    hub.getFridge().sendLockEnabled(true, true);
                }
                break;

                case R.id.fridge_lock_disabled: {
                    hub.getFridge().sendLockEnabled(false, true);
                }
                break;
            }
        });

        return button;
    }

    /**
     * Every write in this activity passes through here, so it always lands in this module's hub.
     */
    private void exportValue(FridgeHub.Key key, Object value) {
        FridgeHub.getInstance(fridgeNumber).exportValue(key, value);
    }

    @Override
    public void onBackPressed() {
        // If we are in any of the extra sub menus, handle them here.
        int bleMenuId = R.id.fridge_settings_ble_menu;
        int deviceTypeMenuId = R.id.fridge_settings_device_type_menu;
        int[] subMenus = { bleMenuId, deviceTypeMenuId };

        boolean backHandled = false;
        for (int menu : subMenus) {
            View view = findViewById(menu);
            if (view != null  && view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.GONE);
                LinearLayout ll = findViewById(R.id.fridge_settings);
                ll.setVisibility(View.VISIBLE);
                backHandled = true;
            }
        }

        if (!backHandled) {
            super.onBackPressed();
        }
    }

    // Start the device scan if location permissions are granted.
    private void startScan(BleScannerLiveData data) {
        // Without location permission no scan is started, and the picker lists only what the
        // scanner state already holds.
        if (BleUtils.isLocationPermissionsGranted(this)) {
            scannerViewModel.startScan();
        }
    }

    private void stopScan() {
        scannerViewModel.stopScan();
    }

    /**
     * Fridge types 2 and 4 report brightness support; configureButton disables brightness for all
     * others.
     */
    private boolean isBrightnessSupported() {
        int fridgeType = FridgeHub.getInstance(fridgeNumber).getFridgeType();
        if (fridgeType == 2) {
            return true;
        }
        if (fridgeType == 4) {
            return true;
        }
        return false;
    }

    /**
     * Only fridge type 4 supports the lid lock.
     */
    private boolean isLidLockSupported() {
        int fridgeType = FridgeHub.getInstance(fridgeNumber).getFridgeType();
        if (fridgeType == 4) {
            return true;
        }
        return false;
    }


    /**
     * Recomputes all enabled states, colours, radio selections and the name field from the hub. It
     * runs at creation, after connect or disconnect, after rejected clicks, and on hub changes.
     */
    private void updateUI() {
        FridgeHub hub = FridgeHub.getInstance(fridgeNumber);

        boolean fridgeConnected = hub.getFridge().isFridgeConnected();

        // One-way or two-way comms show live values; editing additionally requires two-way comms
        // (direction above 1).
        boolean enableNormal = fridgeConnected && hub.getCommsDirection() > 0; // normal operation 1 way or 2 way comms.

        for ( int id : modeEditTexts) {
            setEnabledEditTextColor(id, enableNormal && hub.getCommsDirection() > 1); // only allow modifications in 2 way comms mode.
        }
        int[] adjustableTextViews = {
                R.id.fridge_setting_mode3_unit_label,
                R.id.fridge_setting_mode2_unit_label,
                R.id.fridge_setting_mode1_unit_label,
        };

        for (int id : adjustableTextViews) {
            setTextViewColor(id, enableNormal && hub.getCommsDirection() > 1); // Dim text view
        }


        updateConnectButtons(hub.getFridge().isFridgeConnected());

        // Set Fridge Settings
        setTextViewColor(R.id.fridge_settings_abs_label, enableNormal);
        setTextViewColor(R.id.fridge_settings_abs_value, enableNormal);

        setTextViewColor(R.id.fridge_settings_brightness_label, enableNormal && hub.getCommsDirection() > 1);
        setTextViewColor(R.id.fridge_settings_lid_lock_label, enableNormal && hub.getCommsDirection() > 1);

        // 0, 1 and 2 select low, medium and high; any other value leaves all three ABS buttons
        // unchecked.
        int AbsVoltage = hub.getAbsVoltage();
        configureButton(R.id.fridge_abs_low,AbsVoltage == 0);
        configureButton(R.id.fridge_abs_med,AbsVoltage == 1);
        configureButton(R.id.fridge_abs_high,AbsVoltage == 2);

        TextView absVoltage = findViewById(R.id.fridge_settings_abs_value);
        // In 1 way comms the abs voltage is shown as text instead of the buttons.
        absVoltage.setText(hub.getFridge().isFridgeConnected() ? hub.getAbsVoltageText() : "-");
        absVoltage.setVisibility(FridgeHub.getInstance(fridgeNumber).getCommsDirection() == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.fridge_settings_abs_group).setVisibility(FridgeHub.getInstance(fridgeNumber).getCommsDirection() != 1 ? View.VISIBLE : View.GONE);

        // 1 checks low and 0 checks high, matching the codes sent in configureButton.
        int Brightness = hub.getFridgeDisplayBrightness();
        configureButton(R.id.fridge_brightness_low, Brightness == 1);
        configureButton(R.id.fridge_brightness_high,Brightness == 0);

        configureButton(R.id.fridge_lock_disabled,!hub.isLockEnabled());
        configureButton(R.id.fridge_lock_enabled,hub.isLockEnabled());

        String fridgeName = hub.getStringValue(FridgeHub.Key.NameFridge);
        ARBEditText nameText = findViewById(R.id.fridge_setting_name);
        // A focused name field is left alone so that hub updates do not overwrite text being
        // typed.
        if (!nameText.hasFocus()) {
            nameText.setText(fridgeName);
        }
    }

    /**
     * Update the fridge connection buttons to reflect current connection state.
     * @param fridgeConnected Whether the fridge is connected.
     */
    private void updateConnectButtons(boolean fridgeConnected) {
        // Connect is enabled only while disconnected, and disconnect only while connected. The
        // connected label names the stored fridge, or falls back to a generic text when no name is
        // stored.
        FridgeHub hub = FridgeHub.getInstance(fridgeNumber);

        Button disconnectFridge = findViewById(R.id.fridge_disconnect_button);
        Button connectFridge = findViewById(R.id.fridge_connect_button);

        if (!fridgeConnected) {
            connectFridge.setEnabled(true);
            connectFridge.setBackground(ThemeManager.getLightDropdownButton(this));
            connectFridge.setTextColor(getResources().getColor(R.color.text_light));
            connectFridge.setText(getString(R.string.fridge_connect));

            disconnectFridge.setEnabled(false);
            disconnectFridge.setBackground(ThemeManager.getToggleButtonDrawable(this));
            disconnectFridge.setTextColor(getResources().getColor(R.color.text_dark));
        } else {
            connectFridge.setEnabled(false);
            connectFridge.setBackground(ThemeManager.getToggleButtonDrawable(this));
            connectFridge.setTextColor(getResources().getColor(R.color.text_dark));
            // A null or empty stored name selects the generic "connected" text.
            if ( hub.getFridgeBluetoothName() != null && !hub.getFridgeBluetoothName().isEmpty()) {
                connectFridge.setText(getString(R.string.fridge_connected_to) + " " + hub.getFridgeBluetoothName());
            } else {
                connectFridge.setText(getString(R.string.fridge_connected_to_fridge));
            }

            disconnectFridge.setEnabled(true);
            disconnectFridge.setBackground(ThemeManager.getToggleButtonDrawable(this));
            disconnectFridge.setTextColor(getResources().getColor(R.color.text_light));
        }
    }

    private void setTextViewColor(int id, boolean enable) {
        // Ids missing from the layout are skipped. Only the colour changes; the view stays
        // enabled.
        TextView label = findViewById(id);
        if (label != null) {
            int enabledColor = getResources().getColor(R.color.text_light);
            int disabledColor = getResources().getColor(R.color.text_disabled);
            int color = enable ? enabledColor : disabledColor;
            label.setTextColor(color);
        }
    }

    private void setEnabledEditTextColor(int id, boolean enable) {
        // Unlike setTextViewColor, this also enables or disables the field, which blocks editing
        // without two-way comms.
        EditText label = findViewById(id);
        if (label != null) {
            int enabledColor = getResources().getColor(R.color.text_light);
            int disabledColor = getResources().getColor(R.color.text_disabled);
            int color = enable ? enabledColor : disabledColor;
            label.setTextColor(color);
            label.setEnabled(enable);
        }

    }

    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {
        if (!(key instanceof FridgeHub.Key))
            return;

        if ( key == FridgeHub.Key.FridgeHistoryDataTime) {
            return;
        }

        if (FridgeHub.getInstance(fridgeNumber).getFridge().shouldUpdateUI()) {
            updateUI();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PIN_REQUEST_CODE:
                // Store the entered pin code and try to connect
                if (resultCode == Activity.RESULT_OK) {
                    FridgeHub.getInstance(fridgeNumber).isPromptingForPin(false);
                    // The keyboard activity returns the code in its "value" extra.
                    String code = data.getStringExtra("value");
                    exportValue(FridgeHub.Key.FridgeCode, code);
                    connectIfValidatedPinCode(true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Connects this module when the hub validates the stored pin code. onDeviceItemClick calls it
     * first without errors, so a fridge whose code already validates connects without a prompt;
     * after pin entry it runs again with errors shown.
     */
    private boolean connectIfValidatedPinCode(boolean showErrorOnFailure) {
        if (FridgeHub.getInstance(fridgeNumber).validateDeviceCode()) {
            Log.d(TAG, "Validated Pin code. Connecting to fridge!");
            // Module 1 maps to FRIDGE1, and any other number maps to FRIDGE2.
            App.connectToBleDevice(fridgeNumber == 1 ? Module.ModuleType.FRIDGE1 : Module.ModuleType.FRIDGE2);
            updateUI();
            return true;
        }
        // Validation failed.
        Log.d(TAG, "Validation Failed :(");

        // Flush attempted connected device.
        if (showErrorOnFailure) {
            exportValue(FridgeHub.Key.FridgeBluetoothAddress, "");
            exportValue(FridgeHub.Key.FridgeBluetoothName, "");
            exportValue(FridgeHub.Key.FridgeType, -1);

            AlertDialog.Builder dialog = new AlertDialog.Builder(FridgeSettingsActivity.this);
            dialog.setTitle(getString(R.string.fridge_pin_code_wrong_title));
            dialog.setMessage(getString(R.string.fridge_pin_code_wrong_message));
            // OK only dismisses the dialog; the cleared fridge stays unpaired.
            dialog.setPositiveButton(R.string.ok, (paramDialogInterface, paramInt) -> {

            });
            dialog.create().show();
        }
        return false;
    }

}

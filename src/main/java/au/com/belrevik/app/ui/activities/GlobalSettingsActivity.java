package au.com.belrevik.app.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belrevik.app.App;
import au.com.belrevik.app.Conversion;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.dummy.DummyHub;
import au.com.belrevik.app.fridge.FridgeHub;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.tpms.TpmsHub;
import au.com.belrevik.app.ui.adapters.ColorAdapter;
import au.com.belrevik.app.ui.views.ARBEditText;
import au.com.belrevik.app.ui.views.CircularCheckbox;
import au.com.belrevik.app.ui.views.ThemedSeekBar;
import au.com.belrevik.app.updates.FirmwareSearch;
import au.com.belrevik.app.updates.FirmwareVersion;

import java.security.MessageDigest;

/**
 * App-wide settings: units, night brightness, theme colour, the vehicle inputs (editable only in
 * demo), demo mode, updates, inclinometer calibration and the module code.
 */
public class GlobalSettingsActivity extends BaseActivity implements HubBase.Observer {

    private GlobalSettingsHub hub;

    private CircularCheckbox accessoryInput;
    private CircularCheckbox lowBeamInput;
    private CircularCheckbox highBeamInput;
    private CircularCheckbox reverseInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_global_settings);

        hub = GlobalSettingsHub.getInstance();

        /* Units: each group is set to the stored unit before its listener is added */

        RadioGroup temperatureGroup = findViewById(R.id.settings_temperature_unit);
        temperatureGroup.check(hub.getSelectedTemperatureUnit() == GlobalSettingsHub.TemperatureUnit.FAHRENHEIT ? R.id.settings_fahrenheit : R.id.settings_celsius);
        temperatureGroup.setOnCheckedChangeListener((group, checkedId) -> hub.exportValue(GlobalSettingsHub.Key.TemperatureUnit,
                checkedId == R.id.settings_fahrenheit ? GlobalSettingsHub.TemperatureUnit.FAHRENHEIT : GlobalSettingsHub.TemperatureUnit.CELSIUS));

        RadioGroup pressureGroup = findViewById(R.id.settings_pressure_unit);
        switch (hub.getSelectedPressureUnit()) {
            case BAR:
                pressureGroup.check(R.id.settings_bar);
                break;
            case PSI:
                pressureGroup.check(R.id.settings_psi);
                break;
            default:
                pressureGroup.check(R.id.settings_kpa);
                break;
        }
        pressureGroup.setOnCheckedChangeListener((group, checkedId) -> hub.exportValue(GlobalSettingsHub.Key.PressureUnit,
                checkedId == R.id.settings_bar ? GlobalSettingsHub.PressureUnit.BAR
                        : checkedId == R.id.settings_psi ? GlobalSettingsHub.PressureUnit.PSI : GlobalSettingsHub.PressureUnit.KPA));

        RadioGroup speedGroup = findViewById(R.id.settings_speed_unit);
        speedGroup.check(hub.getSelectedSpeedUnit() == GlobalSettingsHub.SpeedUnit.IMPERIAL ? R.id.settings_imperial : R.id.settings_metric);
        speedGroup.setOnCheckedChangeListener((group, checkedId) -> hub.exportValue(GlobalSettingsHub.Key.SpeedUnit,
                checkedId == R.id.settings_imperial ? GlobalSettingsHub.SpeedUnit.IMPERIAL : GlobalSettingsHub.SpeedUnit.METRIC));

        RadioGroup angleGroup = findViewById(R.id.settings_angle_unit);
        angleGroup.check(hub.getSelectedAngleUnit() == GlobalSettingsHub.AngleUnit.GRADIENT ? R.id.settings_gradient : R.id.settings_degrees);
        angleGroup.setOnCheckedChangeListener((group, checkedId) -> hub.exportValue(GlobalSettingsHub.Key.AngleUnit,
                checkedId == R.id.settings_gradient ? GlobalSettingsHub.AngleUnit.GRADIENT : GlobalSettingsHub.AngleUnit.DEGREES));

        /* Night brightness, used while the low or high beam is on. -1 means never set: full */

        ThemedSeekBar brightness = findViewById(R.id.settings_night_brightness);
        float storedBrightness = hub.getFloatValue(GlobalSettingsHub.Key.AutoNightModeBrightness);
        brightness.setProgress(storedBrightness < 0 ? brightness.getMax() : Math.round(storedBrightness * brightness.getMax()));
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The hub keeps a Float; other types are refused.
                hub.exportValue(GlobalSettingsHub.Key.AutoNightModeBrightness, Float.valueOf((float) seekBar.getProgress() / seekBar.getMax()));
            }
        });

        /* Theme colour */

        View themeColour = findViewById(R.id.settings_theme_colour);
        themeColour.setBackgroundColor(ThemeManager.getInstance().getThemeColor());
        themeColour.setOnClickListener(v -> showColourDialog());

        /* Vehicle inputs */

        accessoryInput = findViewById(R.id.settings_input_accessory);
        lowBeamInput = findViewById(R.id.settings_input_low_beam);
        highBeamInput = findViewById(R.id.settings_input_high_beam);
        reverseInput = findViewById(R.id.settings_input_reverse);
        updateInputs();
        addInputListener(accessoryInput, GlobalSettingsHub.Key.InputStatusAccessoryPowerOn);
        addInputListener(lowBeamInput, GlobalSettingsHub.Key.InputStatusLowBeamOn);
        addInputListener(highBeamInput, GlobalSettingsHub.Key.InputStatusHighBeamOn);
        addInputListener(reverseInput, GlobalSettingsHub.Key.InputStatusReverseOn);
        hub.addObserver(this);

        /* Demo, updates, calibration, module code and about */

        findViewById(R.id.settings_demo_mode).setOnClickListener(v -> {
            ARBSerial.getInstance().enableDemoMode();
            FridgeHub.getInstance(1).enableDemoMode();
            FridgeHub.getInstance(2).enableDemoMode();
            TpmsHub.getInstance().enableDemoMode();
            v.setEnabled(false);
        });

        TextView firmware = findViewById(R.id.settings_firmware_version);
        firmware.setText(getString(R.string.firmware_version_info, hub.getFirmwareMajorVersionNumber() + "." + hub.getFirmwareMinorVersionNumber() + "." + hub.getFirmwareBuildNumber()));

        findViewById(R.id.settings_check_updates).setOnClickListener(v -> {
            // Asking again undoes an earlier Skip on the update screen.
            App.getSettings(UpdateActivity.SETTINGS_NAME).edit().putBoolean(UpdateActivity.SETTINGS_IGNORE_UPDATE, false).commit();
            showCheckForUpdatesDialog(this);
        });

        findViewById(R.id.settings_calibrate).setOnClickListener(v -> startActivity(new Intent(this, CalibrationActivity.class)));

        final ARBEditText moduleCode = findViewById(R.id.settings_module_code);
        findViewById(R.id.settings_module_code_apply).setOnClickListener(v -> {
            DummyHub.getInstance().exportValue(DummyHub.Key.Setting, moduleCode.getText().toString());
            Toast.makeText(this, DummyHub.getInstance().hasValidCode() ? R.string.settings_module_code_accepted : R.string.settings_module_code_refused, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.settings_demo_mode).setEnabled(!ARBSerial.getInstance().demoMode);
    }

    @Override
    protected void onDestroy() {
        hub.removeObserver(this);
        super.onDestroy();
    }

    private void addInputListener(CheckBox checkBox, final GlobalSettingsHub.Key key) {
        checkBox.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> {
            // Only the demo device takes inputs from here; a controller reports its own.
            if (!hub.getIsInDemoMode())
                return;

            hub.exportValue(key, Boolean.valueOf(checked));
            if (key == GlobalSettingsHub.Key.InputStatusLowBeamOn || key == GlobalSettingsHub.Key.InputStatusHighBeamOn)
                App.adjustScreenBrightness();
        });
    }

    private void updateInputs() {
        boolean demo = hub.getIsInDemoMode();
        CheckBox[] boxes = {accessoryInput, lowBeamInput, highBeamInput, reverseInput};
        GlobalSettingsHub.Key[] keys = {GlobalSettingsHub.Key.InputStatusAccessoryPowerOn, GlobalSettingsHub.Key.InputStatusLowBeamOn,
                GlobalSettingsHub.Key.InputStatusHighBeamOn, GlobalSettingsHub.Key.InputStatusReverseOn};
        for (int i = 0; i < boxes.length; i++) {
            boxes[i].setChecked(hub.getBoolValue(keys[i]));
            boxes[i].setEnabled(demo);
        }
    }

    @Override
    public void onValueChanged(HubBase.IKey key, Object value, Object oldValue) {
        // The demo device and the serial thread change these off the main thread.
        runOnUiThread(this::updateInputs);
    }

    private void showColourDialog() {
        final ColorAdapter adapter = new ColorAdapter();
        GridView grid = new GridView(this);
        grid.setNumColumns(4);
        grid.setAdapter(adapter);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.settings_theme_colour)
                .setView(grid)
                .setNegativeButton(R.string.cancel, null)
                .create();

        grid.setOnItemClickListener((parent, view, position, id) -> {
            ThemeManager.getInstance().setThemeColor(adapter.getItem(position));
            findViewById(R.id.settings_theme_colour).setBackgroundColor(adapter.getItem(position));
            // Every open screen repaints its Themeable views on this broadcast.
            sendBroadcast(new Intent(GlobalSettingsHub.THEME_CHANGED));
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Records the check, says so when there is no network, and opens the firmware update when the
     * app holds a newer controller firmware. The tree names no server for the app itself. Called
     * from the splash screen, whose only way on it is: the splash is then closed and, unless an
     * update starts, the main screen opened.
     */
    public static void showCheckForUpdatesDialog(Activity activity) {
        GlobalSettingsHub settingsHub = GlobalSettingsHub.getInstance();
        long now = System.currentTimeMillis();
        settingsHub.setLastUpdateCheck(now);

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager == null ? null : manager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
            settingsHub.setLastUpdateNoInternetMessage(now);
            Toast.makeText(App.getInstance(), R.string.settings_update_no_internet, Toast.LENGTH_LONG).show();
        }

        // From the splash the main screen opens first, so Back on the update screen lands on it.
        boolean fromSplash = activity instanceof SplashActivity;
        if (fromSplash)
            activity.startActivity(new Intent(activity, MainActivity.class));

        boolean updating = checkForFirmwareUpdate(activity);

        if (fromSplash) {
            activity.finish();
        } else if (!updating) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.settings_check_updates)
                    .setMessage(R.string.settings_update_none_found)
                    .setPositiveButton(R.string.ok, null)
                    .create().show();
        }
    }

    /**
     * Opens UpdateActivity when a firmware newer than the one the controller reported is in the
     * app's assets or on external storage. Needs the controller's version and memory bank, so it
     * does nothing before they arrive, in demo, during an update or after Skip was chosen.
     *
     * @return true if the update screen was opened.
     */
    public static boolean checkForFirmwareUpdate(Activity activity) {
        GlobalSettingsHub settingsHub = GlobalSettingsHub.getInstance();
        int bank = settingsHub.getFirmwareMemoryBank();
        int major = settingsHub.getFirmwareMajorVersionNumber();
        int minor = settingsHub.getFirmwareMinorVersionNumber();

        if (App.APP_MODE_UPDATE || settingsHub.getIsInDemoMode() || !App.controllerIsConnected() || bank == -1 || (major == 0 && minor == 0))
            return false;
        if (App.getSettings(UpdateActivity.SETTINGS_NAME).getBoolean(UpdateActivity.SETTINGS_IGNORE_UPDATE, false))
            return false;

        FirmwareVersion running = new FirmwareVersion(major, minor, settingsHub.getFirmwareBuildNumber(), bank);

        // FirmwareSearch skips ignored asset files and files for the running bank. File names are
        // passed bare, so the "Ignored_" key UpdateActivity writes on failure matches.
        boolean fromApp = true;
        String fileName = FirmwareSearch.findNewestVersionInAssets(activity);
        if (fileName == null || !new FirmwareVersion(fileName).isNewerThan(running)) {
            fromApp = false;
            fileName = FirmwareSearch.findNewestVersionOnSdCard();
            if (fileName == null || !new FirmwareVersion(fileName).isNewerThan(running)
                    || App.getSettings(UpdateActivity.SETTINGS_NAME).getBoolean(UpdateActivity.SETTINGS_FIRMWARE_UPDATE + fileName, false))
                return false;
        }

        if (fromApp && !FirmwareSearch.extractAssetToStorage(activity, fileName, fileName))
            return false;

        App.APP_MODE_UPDATE = true;
        Intent intent = new Intent(activity, UpdateActivity.class);
        intent.putExtra(UpdateActivity.EXTRA_FILENAME, fileName);
        intent.putExtra(UpdateActivity.EXTRA_FROM_APP, fromApp);
        activity.startActivity(intent);
        return true;
    }

    /**
     * Turns an entered module code into the number DummyHub compares with the module's id. The
     * number comes from every character of the text, not from the text read as a number. Empty
     * text, "0" (the stored default) and unreadable text give -1, which matches no module.
     */
    public static long transformCode(String code) {
        if (code == null)
            return -1;

        String text = code.trim();
        if (text.isEmpty() || text.equals("0"))
            return -1;

        for (int i = 0; i < text.length(); i++) {
            if (!Character.isLetterOrDigit(text.charAt(i)))
                return -1;
        }

        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            // The first eight bytes of the digest, as a positive number.
            return Conversion.bytesToLong(digest) & Long.MAX_VALUE;
        } catch (Exception e) {
            return -1;
        }
    }
}

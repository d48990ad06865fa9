/*
 * Edits the name, installed flag, low-voltage alarm and type of one battery, chosen by the
 * container resource id passed under BATTERY_ID. onCreate maps that id to four matching BatteryHub
 * keys and loads the current hub values into the widgets. It then attaches listeners that export
 * each edit back to the hub: text fields on losing focus, the checkbox on change, the type buttons
 * on click. An absent or unknown id closes the activity before any widget is read or wired.
 */
package au.com.belrevik.app.battery;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.ui.activities.BaseActivity;
import au.com.belrevik.app.ui.views.ARBEditText;
import au.com.belrevik.app.ui.views.ThemedCheckBox;

public class BatterySettingsActivity extends BaseActivity
{
    /**
     * Intent extra key; BatteryModule fills it with a battery container resource id.
     */
    static final String BATTERY_ID = "BATTERY_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_battery);

        // -1 marks a missing extra and lands in the default branch.
        int batteryId = getIntent().getIntExtra(BATTERY_ID, -1);

        BatteryHub.Key nameKey;
        BatteryHub.Key installedKey;
        BatteryHub.Key lowVoltageKey;
        BatteryHub.Key typeKey;

        switch (batteryId)
        {
            case R.id.battery_1_container:
                nameKey = BatteryHub.Key.Battery1Name;
                installedKey = BatteryHub.Key.Battery1Installed;
                lowVoltageKey = BatteryHub.Key.Battery1LowVoltageAlarm;
                typeKey = BatteryHub.Key.Battery1Type;
                break;

            case R.id.battery_2_container:
                nameKey = BatteryHub.Key.Battery2Name;
                installedKey = BatteryHub.Key.Battery2Installed;
                lowVoltageKey = BatteryHub.Key.Battery2LowVoltageAlarm;
                typeKey = BatteryHub.Key.Battery2Type;
                break;

            case R.id.battery_3_container:
                nameKey = BatteryHub.Key.Battery3Name;
                installedKey = BatteryHub.Key.Battery3Installed;
                lowVoltageKey = BatteryHub.Key.Battery3LowVoltageAlarm;
                typeKey = BatteryHub.Key.Battery3Type;
                break;

            default:
                finish();
                return;
        }

        final BatteryHub hub = BatteryHub.getInstance();
        final EditText batteryName = (EditText)findViewById(R.id.battery_name);
        final ThemedCheckBox batteryInstalled = (ThemedCheckBox)findViewById(R.id.battery_installed);
        final ARBEditText lowVoltageAlarm = (ARBEditText)findViewById(R.id.low_voltage_alarm_value);
        final RadioButton typeFla = (RadioButton)findViewById(R.id.battery_type_fla);
        final RadioButton typeAgm = (RadioButton)findViewById(R.id.battery_type_agm);

        batteryName.setText(hub.getStringValue(nameKey));
        // The checked state is set before the change listener below is attached, so loading the
        // stored value does not export it back.
        batteryInstalled.setChecked(hub.getBoolValue(installedKey));
        batteryInstalled.setEnabled(batteryId != R.id.battery_1_container); // Cannot disable battery 1.
        batteryInstalled.updateThemeColor();
        lowVoltageAlarm.setText(formatLowVoltageValue(lowVoltageKey));

        final BatteryHub.Key nameKeyLambda = nameKey;
        batteryName.setOnFocusChangeListener((View v, boolean hasFocus) ->
        {
            if (hasFocus)
                return;

            // Exported only on focus loss. The field is then reloaded from the hub so it shows the
            // value the hub holds.
            hub.exportValue(nameKeyLambda, batteryName.getText().toString());
            batteryName.setText(hub.getStringValue(nameKeyLambda));
        });

        final BatteryHub.Key installedKeyLambda = installedKey;
        batteryInstalled.setOnCheckedChangeListener((buttonView, isChecked) -> hub.exportValue(installedKeyLambda, isChecked));

        final BatteryHub.Key lowVoltageKeyLambda = lowVoltageKey;
        lowVoltageAlarm.setOnFocusChangeListener((View v, boolean hasFocus) ->
        {
            // Text still showing the rounded stored value is not saved back.
            if (hasFocus || lowVoltageAlarm.getText().toString().equals(formatLowVoltageValue(lowVoltageKeyLambda)))
                return;

            // A stored 11.84 shows "11.8". Typing 11.5 exports 11.5, and the field is reset to the
            // formatted hub value. Text that fails to parse is logged, and the field is likewise
            // reset to the stored value.
            try
            {
                hub.exportValue(lowVoltageKeyLambda, GlobalSettingsHub.parseFloat(lowVoltageAlarm.getText().toString()));
            }
            catch (Exception e)
            {
                Log.e("ARBLINX", "Low voltage failure, unable to parse float.");
            }

            lowVoltageAlarm.setText(formatLowVoltageValue(lowVoltageKeyLambda));
        });

        final BatteryHub.Key typeKeyLambda = typeKey;
        typeFla.setBackground(ThemeManager.getToggleButtonDrawable(getApplicationContext()));
        // FLA is stored as 0 and AGM as 1; any other stored type leaves both buttons unchecked.
        typeFla.setOnClickListener((v) -> hub.exportValue(typeKeyLambda, 0));
        typeFla.setChecked(hub.getIntValue(typeKey) == 0);
        typeAgm.setBackground(ThemeManager.getToggleButtonDrawable(getApplicationContext()));
        typeAgm.setOnClickListener((v) -> hub.exportValue(typeKeyLambda, 1));
        typeAgm.setChecked(hub.getIntValue(typeKey) == 1);
    }

    /**
     * Used both for the initial fill and inside the focus listener, so the unchanged-text check
     * compares against the same one-decimal string that was displayed.
     */
    private String formatLowVoltageValue(BatteryHub.Key key)
    {
        return String.format("%.1f", BatteryHub.getInstance().getFloatValue(key));
    }
}

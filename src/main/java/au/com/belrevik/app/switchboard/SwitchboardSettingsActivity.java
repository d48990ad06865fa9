/*
 * Edits the settings of one switchboard accessory: its name, installed flag, automation source and
 * low-battery battery. The accessory is chosen by the ACCESSORY_ID extra, which holds the panel
 * button's view id. onCreate maps that id to the accessory's hub keys, loads the current values
 * into the widgets, labels the battery choices from BatteryHub, and attaches listeners. Each
 * change is exported to SwitchboardHub as soon as the widget changes. The automation buttons and
 * the battery buttons each behave as a single-choice group, and checking one clears the others
 * with setCheckedSilent.
 */
package au.com.belrevik.app.switchboard;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import au.com.belrevik.app.R;
import au.com.belrevik.app.battery.BatteryHub;
import au.com.belrevik.app.ui.activities.BaseActivity;
import au.com.belrevik.app.ui.views.AccessoryButton;
import au.com.belrevik.app.ui.views.AccessoryImageButton;
import au.com.belrevik.app.ui.views.CheckableFrameLayout;

public class SwitchboardSettingsActivity extends BaseActivity implements CheckableFrameLayout.OnCheckedChangeListener {
    /**
     * Extra key under which SwitchboardModule puts the view id of the touched accessory button.
     */
    static final String ACCESSORY_ID = "ACCESSORY_ID";

    /**
     * batteryKey, automationKey and nameKey are set in onCreate and read later by the listeners
     * and onPause. They stay null if onCreate finishes early.
     */
    private SwitchboardHub.Key batteryKey;
    private SwitchboardHub.Key automationKey;

    private SwitchboardHub.Key nameKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_switchboard);

        AccessoryImageButton imageButton = (AccessoryImageButton)findViewById(R.id.low_beam);
        // One listener serves all seven selectors, and onCheckedChanged tells them apart by view
        // id.
        imageButton.setOnCheckedChangeListener(this);

        imageButton = (AccessoryImageButton)findViewById(R.id.high_beam);
        imageButton.setOnCheckedChangeListener(this);

        imageButton = (AccessoryImageButton)findViewById(R.id.reverse_light);
        imageButton.setOnCheckedChangeListener(this);

        imageButton = (AccessoryImageButton)findViewById(R.id.accessory_power);
        imageButton.setOnCheckedChangeListener(this);

        AccessoryButton batteryButton = (AccessoryButton)findViewById(R.id.switchboard_battery_1);
        batteryButton.setOnCheckedChangeListener(this);

        batteryButton = (AccessoryButton)findViewById(R.id.switchboard_battery_2);
        batteryButton.setOnCheckedChangeListener(this);

        batteryButton = (AccessoryButton)findViewById(R.id.switchboard_battery_3);
        batteryButton.setOnCheckedChangeListener(this);

        // Falls back to the first accessory button when the intent carries no extra.
        int accessoryId = getIntent().getIntExtra(ACCESSORY_ID, R.id.accessory_button_1);
        // These starting values are replaced in every matching case, and the default case returns
        // before they are used.
        SwitchboardHub.Key accessoryKey = SwitchboardHub.Key.Accessory1Name;
        SwitchboardHub.Key accessoryInstalledKey = SwitchboardHub.Key.Accessory1Installed;
        SwitchboardHub.Key accessoryActiveKey = SwitchboardHub.Key.Accessory1State;

        switch (accessoryId) {
            default:
                // An id outside the six buttons closes the screen, and none of the setup below
                // runs.
                finish();
                return;

            case R.id.accessory_button_1:
                accessoryKey = SwitchboardHub.Key.Accessory1Name;
                accessoryInstalledKey = SwitchboardHub.Key.Accessory1Installed;
                accessoryActiveKey = SwitchboardHub.Key.Accessory1State;
                automationKey = SwitchboardHub.Key.Accessory1Automation;
                batteryKey = SwitchboardHub.Key.Accessory1LowBatteryProtection;
                break;

            case R.id.accessory_button_2:
                accessoryKey = SwitchboardHub.Key.Accessory2Name;
                accessoryInstalledKey = SwitchboardHub.Key.Accessory2Installed;
                accessoryActiveKey = SwitchboardHub.Key.Accessory2State;
                automationKey = SwitchboardHub.Key.Accessory2Automation;
                batteryKey = SwitchboardHub.Key.Accessory2LowBatteryProtection;
                break;

            case R.id.accessory_button_3:
                accessoryKey = SwitchboardHub.Key.Accessory3Name;
                accessoryInstalledKey = SwitchboardHub.Key.Accessory3Installed;
                accessoryActiveKey = SwitchboardHub.Key.Accessory3State;
                automationKey = SwitchboardHub.Key.Accessory3Automation;
                batteryKey = SwitchboardHub.Key.Accessory3LowBatteryProtection;
                break;

            case R.id.accessory_button_4:
                accessoryKey = SwitchboardHub.Key.Accessory4Name;
                accessoryInstalledKey = SwitchboardHub.Key.Accessory4Installed;
                accessoryActiveKey = SwitchboardHub.Key.Accessory4State;
                automationKey = SwitchboardHub.Key.Accessory4Automation;
                batteryKey = SwitchboardHub.Key.Accessory4LowBatteryProtection;
                break;

            case R.id.accessory_button_5:
                accessoryKey = SwitchboardHub.Key.Accessory5Name;
                accessoryInstalledKey = SwitchboardHub.Key.Accessory5Installed;
                accessoryActiveKey = SwitchboardHub.Key.Accessory5State;
                automationKey = SwitchboardHub.Key.Accessory5Automation;
                batteryKey = SwitchboardHub.Key.Accessory5LowBatteryProtection;
                break;

            case R.id.accessory_button_6:
                accessoryKey = SwitchboardHub.Key.Accessory6Name;
                accessoryInstalledKey = SwitchboardHub.Key.Accessory6Installed;
                accessoryActiveKey = SwitchboardHub.Key.Accessory6State;
                automationKey = SwitchboardHub.Key.Accessory6Automation;
                batteryKey = SwitchboardHub.Key.Accessory6LowBatteryProtection;
                break;
        }

        final SwitchboardHub hub = SwitchboardHub.getInstance();

        final EditText nameEdit = (EditText)findViewById(R.id.accessory_name);
        nameEdit.setText(hub.getStringValue(accessoryKey));

        CompoundButton installedCheckbox = (CompoundButton)findViewById(R.id.accessory_installed);
        installedCheckbox.setChecked(hub.getBoolValue(accessoryInstalledKey));

        // The value is cast to AccessoryAutomation, so the hub must hold one for this key;
        // switching on null throws.
        SwitchboardHub.AccessoryAutomation accessoryAutomation = (SwitchboardHub.AccessoryAutomation)hub.getValue(automationKey);
        // At most one automation button is checked here, and NONE leaves all four unchecked.
        switch (accessoryAutomation) {
            case LOW_BEAM:
                imageButton = (AccessoryImageButton)findViewById(R.id.low_beam);
                imageButton.setChecked(true);
                break;

            case HIGH_BEAM:
                imageButton = (AccessoryImageButton)findViewById(R.id.high_beam);
                imageButton.setChecked(true);
                break;

            case REVERSE_LIGHT:
                imageButton = (AccessoryImageButton)findViewById(R.id.reverse_light);
                imageButton.setChecked(true);
                break;

            case ACCESSORY_POWER:
                imageButton = (AccessoryImageButton)findViewById(R.id.accessory_power);
                imageButton.setChecked(true);
                break;

            case NONE:
            default:
                break;
        }

        // Same pattern for the battery choice: the stored value checks at most one of the three
        // battery buttons.
        SwitchboardHub.LowBatteryProtection batteryProtection = (SwitchboardHub.LowBatteryProtection)hub.getValue(batteryKey);
        switch (batteryProtection) {
            case BATTERY_1:
                batteryButton = (AccessoryButton)findViewById(R.id.switchboard_battery_1);
                batteryButton.setChecked(true);
                break;

            case BATTERY_2:
                batteryButton = (AccessoryButton)findViewById(R.id.switchboard_battery_2);
                batteryButton.setChecked(true);
                break;

            case BATTERY_3:
                batteryButton = (AccessoryButton)findViewById(R.id.switchboard_battery_3);
                batteryButton.setChecked(true);
                break;

            case NONE:
            default:
                break;
        }


        final BatteryHub batteryHub = BatteryHub.getInstance();

        // Each battery button shows its BatteryHub name and is disabled when that battery is not
        // installed. A stored choice of a disabled battery still appears checked, since setChecked
        // ran above.
        batteryButton = (AccessoryButton)findViewById(R.id.switchboard_battery_1);
        batteryButton.setText(batteryHub.getStringValue(BatteryHub.Key.Battery1Name));
        batteryButton.setEnabled(batteryHub.getBoolValue(BatteryHub.Key.Battery1Installed));

        batteryButton = (AccessoryButton)findViewById(R.id.switchboard_battery_2);
        batteryButton.setText(batteryHub.getStringValue(BatteryHub.Key.Battery2Name));
        batteryButton.setEnabled(batteryHub.getBoolValue(BatteryHub.Key.Battery2Installed));

        batteryButton = (AccessoryButton)findViewById(R.id.switchboard_battery_3);
        batteryButton.setText(batteryHub.getStringValue(BatteryHub.Key.Battery3Name));
        batteryButton.setEnabled(batteryHub.getBoolValue(BatteryHub.Key.Battery3Installed));


        // Kept in a field so that onPause, outside onCreate, can export under the same key.
        nameKey = accessoryKey;
        // The name is exported when the field loses focus, or in onPause while it still has focus.
        // On focus loss it is then read back, so the field shows whatever the hub kept.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                    return;

                hub.exportValue(nameKey, nameEdit.getText().toString());
                nameEdit.setText(hub.getStringValue(nameKey));
            }
        });

        // Copied into final locals so the anonymous listener can capture them.
        final SwitchboardHub.Key activeKey = accessoryActiveKey;
        final SwitchboardHub.Key installedKey = accessoryInstalledKey;
        installedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unchecking exports state OFF first, then installed=false. Checking exports only
                // installed=true and leaves the stored state as it was.
                if(!b)
                    hub.exportValue(activeKey, SwitchboardHub.State.OFF);

                hub.exportValue(installedKey, b);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        EditText nameEdit = (EditText)findViewById(R.id.accessory_name);
        // A field without focus has already been exported by its focus-loss listener.
        if(nameEdit.hasFocus())
            SwitchboardHub.getInstance().exportValue(nameKey, nameEdit.getText().toString());
    }

    @Override
    public void onCheckedChanged(View view, boolean checked) {
        // The four automation buttons form one group.
        if(view.getId() == R.id.low_beam ||
           view.getId() == R.id.high_beam ||
           view.getId() == R.id.reverse_light ||
           view.getId() == R.id.accessory_power) {

            if(!checked) {
                // Unchecking the selected source leaves the accessory with no automation.
                SwitchboardHub.getInstance().exportValue(automationKey, SwitchboardHub.AccessoryAutomation.NONE);
            } else {
                int[] buttons = new int[]{
                        R.id.low_beam,
                        R.id.high_beam,
                        R.id.reverse_light,
                        R.id.accessory_power
                };

                // Only one automation source can be selected at a time
                for (int button : buttons)
                    if (view.getId() != button) {
                        CheckableFrameLayout checkableFrameLayout = (CheckableFrameLayout)findViewById(button);
                        // The other three are cleared with setCheckedSilent, so only the touched
                        // button stays checked, and the single export below carries the choice.
                        checkableFrameLayout.setCheckedSilent(false);
                    }

                // For example, checking high_beam with the screen opened from accessory_button_3
                // clears the other three and exports HIGH_BEAM under Accessory3Automation.
                SwitchboardHub.AccessoryAutomation automation = SwitchboardHub.AccessoryAutomation.NONE;

                switch(view.getId()) {
                    case R.id.low_beam: automation = SwitchboardHub.AccessoryAutomation.LOW_BEAM; break;
                    case R.id.high_beam: automation = SwitchboardHub.AccessoryAutomation.HIGH_BEAM; break;
                    case R.id.reverse_light: automation = SwitchboardHub.AccessoryAutomation.REVERSE_LIGHT; break;
                    case R.id.accessory_power: automation = SwitchboardHub.AccessoryAutomation.ACCESSORY_POWER; break;
                    default: break;
                }

                SwitchboardHub.getInstance().exportValue(automationKey, automation);
            }
        } else if(view.getId() == R.id.switchboard_battery_1 ||
                  view.getId() == R.id.switchboard_battery_2 ||
                  view.getId() == R.id.switchboard_battery_3) {

            if(!checked) {
                // Unchecking the selected battery exports NONE, which turns off the low-battery
                // link for this accessory.
                SwitchboardHub.getInstance().exportValue(batteryKey, SwitchboardHub.LowBatteryProtection.NONE);
            } else {
                int[] buttons = new int[]{
                        R.id.switchboard_battery_1,
                        R.id.switchboard_battery_2,
                        R.id.switchboard_battery_3
                };

                // Only one battery can be selected at a time
                for (int button : buttons)
                    if (view.getId() != button) {
                        CheckableFrameLayout checkableFrameLayout = (CheckableFrameLayout)findViewById(button);
                        // As with automation, the other battery buttons are cleared silently, so
                        // exactly one stays checked.
                        checkableFrameLayout.setCheckedSilent(false);
                    }

                // For example, checking switchboard_battery_2 exports BATTERY_2 under this
                // accessory's LowBatteryProtection key.
                SwitchboardHub.LowBatteryProtection battery = SwitchboardHub.LowBatteryProtection.NONE;

                switch(view.getId()) {
                    case R.id.switchboard_battery_1: battery = SwitchboardHub.LowBatteryProtection.BATTERY_1; break;
                    case R.id.switchboard_battery_2: battery = SwitchboardHub.LowBatteryProtection.BATTERY_2; break;
                    case R.id.switchboard_battery_3: battery = SwitchboardHub.LowBatteryProtection.BATTERY_3; break;
                    default: break;
                }

                SwitchboardHub.getInstance().exportValue(batteryKey, battery);
            }
        }
    }
}

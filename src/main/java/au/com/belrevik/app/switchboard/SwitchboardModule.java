/*
 * Shows six accessory buttons on each panel, draws them from the values held in SwitchboardHub,
 * and sends presses back to that hub. The constructor registers the module as a hub observer, so
 * onValueChanged redraws every panel when an accessory's name, installed flag or state changes. A
 * press, by click or multi-touch, toggles only installed accessories: it flips the checked tag,
 * redraws the button and exports the new ON or OFF state. A touch on the panel opens settings for
 * the button under the finger, passing that button's view id. The module's own installed flag goes
 * out as a serial packet and is also exported to the hub.
 */
package au.com.belrevik.app.switchboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import au.com.belrevik.app.App;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleMisc;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.ui.activities.BaseActivity;
import au.com.belrevik.app.ui.activities.MainActivity;
import au.com.belrevik.app.ui.views.MultiTouchButton;

public class SwitchboardModule extends au.com.belrevik.app.Module implements HubBase.Observer {
    private static final String TAG = "SwitchboardModule";

    /**
     * The position in this array is the accessory index: entry i pairs with the Accessory(i+1)
     * keys in updatePanelUi, and it sets the hit-test order in getSettingsIntent.
     */
    private static int[] buttonIds = new int[] {
        R.id.accessory_button_1,
        R.id.accessory_button_2,
        R.id.accessory_button_3,
        R.id.accessory_button_4,
        R.id.accessory_button_5,
        R.id.accessory_button_6
    };

    public SwitchboardModule() {
        super();
        // Registers in the constructor so hub changes reach onValueChanged from the moment the
        // module exists.
        SwitchboardHub.getInstance().addObserver(this);
    }

    @Override
    public String getName() {
        Resources resources = App.getInstance().getResources();
        return resources.getString(R.string.module_switchboard);
    }

    @Override
    public boolean isInstalled() {
        return SwitchboardHub.getInstance().getBoolValue(SwitchboardHub.Key.Installed);
    }

    @Override
    public void setModuleInstalled(boolean installed) {
        ARBPacket packet = ARBModuleMisc.setValue(ARBModuleMisc.CHECKBOX_SWITCHBOARD, installed ? 1 : 0);
        // The packet is sent only when setValue returns one, but the hub export and the base-class
        // update run either way.
        if(packet != null)
            ARBSerial.getInstance().sendMessage(packet);

        SwitchboardHub.getInstance().exportValue(SwitchboardHub.Key.Installed, installed);
        super.setModuleInstalled(installed);
    }

    @Override
    public void setModuleInstalledNotified(boolean installedNotified) {
        // Unlike setModuleInstalled, this stores the flag with setValue and sends no serial
        // packet.
        SwitchboardHub.getInstance().setValue(SwitchboardHub.Key.Installed, installedNotified);
        super.setModuleInstalledNotified(installedNotified);
    }

    @Override protected Class<?> getFullscreenActivityClass() {
        return SwitchboardFullscreenActivity.class;
    }

    @Override protected Class<?> getSettingsActivityClass() {
        return SwitchboardSettingsActivity.class;
    }

    @Override
    public Intent getSettingsIntent(Activity activity, boolean fullscreen, MotionEvent event, View panel) {
        // Raw coordinates are relative to the screen, which matches the getLocationOnScreen values
        // compared below.
        float x = event.getRawX();
        float y = event.getRawY();

        View panelView = getPanelView(panel);

        int buttonId = -1;

        // Find the accessory button under the touch point
        int[] buttonLocation = new int[2];
        for(int id : buttonIds) {
            View button = panelView.findViewById(id);
            button.getLocationOnScreen(buttonLocation);

            // Both edges are inclusive. A button at x=100 with width 50 takes touches from 100 to
            // 150, so a touch on a shared border goes to the earlier button in buttonIds.
            if(x >= buttonLocation[0] && x <= buttonLocation[0] + button.getWidth() && y >= buttonLocation[1] && y <= buttonLocation[1] + button.getHeight()) {
                buttonId = id;
                break;
            }
        }

        // A touch that lands on none of the six buttons gives callers null.
        if(buttonId == -1)
            return null;

        Intent intent = super.getSettingsIntent(activity, fullscreen, event, panel);

        // The extra holds the layout view id, not an index, and SwitchboardSettingsActivity maps
        // it back to that accessory's keys.
        intent.putExtra(SwitchboardSettingsActivity.ACCESSORY_ID, buttonId);

        return intent;
    }

    @Override
    public void setVisibility(boolean visible) {
    }

    @Override
    public View createPanelView(Context context, ViewGroup container) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.panel_switchboard, container, false);
        addPanelView(view, container);

        // The panel is drawn from the hub before any listener is attached.
        updatePanelUi(view);

        for(int i = 0; i<buttonIds.length; i++) {
            // Only MultiTouchButton instances get this listener; other buttons receive no
            // multi-touch callbacks.
            if(view.findViewById(buttonIds[i]) instanceof MultiTouchButton) {
                final MultiTouchButton button = (MultiTouchButton)view.findViewById(buttonIds[i]);
                button.multiTouchListener = new MultiTouchButton.OnMultiTouchListener() {
                    @Override
                    public void onMultiTouchDown() {
                        // Down and up both toggle, so the press is momentary. An installed
                        // accessory that is OFF goes ON at touch-down and back to OFF at release,
                        // with an export each time.
                        toggleButtonPress(button);

                        removePressHandler();
                    }

                    @Override
                    public void onMultiTouchUp() {
                        toggleButtonPress(button);

                        removePressHandler();
                    }
                };
            }
        }

        return view;
    }

    private void removePressHandler() {
        BaseActivity baseActivity = App.getInstance().getTopMostBaseActivity();
        // Does nothing unless the top-most base activity is a MainActivity.
        if(baseActivity != null && baseActivity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)baseActivity;
            mainActivity.removePressHandler();
        }
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_module_switchboard;
    }


    @Override
    public void handleOnButtonClick(View view, int buttonId, View panel) {
        View panelView = getPanelView(panel);

        Button button = (Button)panelView.findViewById(buttonId);

        // Starts as false, so if isChecked throws, the click is logged and then ignored.
        boolean installed = false;
        try {
            installed = App.isChecked(button, R.id.switchboard_accessory_installed);
        } catch (Exception e) {
            Log.e(TAG, "Exception on click: " + e.getLocalizedMessage());
        }

        if(!installed)
            return;

        toggleButtonPress(button);
    }

    @Override public boolean handleLongPress(MotionEvent event, View panel) {
        // Long presses are never consumed here.
        return false;
    }

    /**
     * Presses on accessories not marked installed do nothing. Toggle first, because both the
     * redraw and the export read the new checked tag.
     */
    private void toggleButtonPress(Button button) {
        if (!App.isChecked(button, R.id.switchboard_accessory_installed))
            return;
        App.toggleButton(button);

        updateAccessoryButtonUi(button);
        exportAccessoryOnValue(button);
    }

    static void exportAccessoryOnValue(Button button) {
        // Accessory1State is the fallback, so a button id outside the six cases exports into
        // accessory 1's state.
        SwitchboardHub.Key key = SwitchboardHub.Key.Accessory1State;
        switch (button.getId()) {
            case R.id.accessory_button_1: key = SwitchboardHub.Key.Accessory1State; break;
            case R.id.accessory_button_2: key = SwitchboardHub.Key.Accessory2State; break;
            case R.id.accessory_button_3: key = SwitchboardHub.Key.Accessory3State; break;
            case R.id.accessory_button_4: key = SwitchboardHub.Key.Accessory4State; break;
            case R.id.accessory_button_5: key = SwitchboardHub.Key.Accessory5State; break;
            case R.id.accessory_button_6: key = SwitchboardHub.Key.Accessory6State; break;
        }

        // The checked tag must hold a Boolean; if it is unset, unboxing null throws.
        SwitchboardHub.State state = ((Boolean)button.getTag(R.id.button_checked)) ? SwitchboardHub.State.ON : SwitchboardHub.State.OFF;
        SwitchboardHub.getInstance().exportValue(key, state);
    }

    @Override
    public void update() {
        // Redraws every registered panel from the current hub values.
        for(View view : panels.values())
            updatePanelUi(view);
    }

    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {
        // Keys from other hubs share this callback and are ignored.
        if(!(key instanceof SwitchboardHub.Key))
            return;

        SwitchboardHub.Key accessoryKey = (SwitchboardHub.Key)key;

        switch (accessoryKey) {
            // Only the Name, Installed and State keys of the six accessories trigger a redraw.
            // Other switchboard keys, such as the module's Installed key or the automation keys,
            // fall through here.
            default:
                break;
            case Accessory1Name:
            case Accessory1Installed:
            case Accessory1State:
            case Accessory2Name:
            case Accessory2Installed:
            case Accessory2State:
            case Accessory3Name:
            case Accessory3Installed:
            case Accessory3State:
            case Accessory4Name:
            case Accessory4Installed:
            case Accessory4State:
            case Accessory5Name:
            case Accessory5Installed:
            case Accessory5State:
            case Accessory6Name:
            case Accessory6Installed:
            case Accessory6State: {
                for(View view : panels.values())
                    updatePanelUi(view);
                break;
            }
        }
    }

    @Override
    public int getModuleType() {
        return ModuleType.SWITCHBOARD;
    }

    static void updatePanelUi(View panelView) {
        // These arrays and the states array are parallel to buttonIds, so index i always refers to
        // the same accessory.
        SwitchboardHub.Key[] keys_installed = new SwitchboardHub.Key[] {
            SwitchboardHub.Key.Accessory1Installed,
            SwitchboardHub.Key.Accessory2Installed,
            SwitchboardHub.Key.Accessory3Installed,
            SwitchboardHub.Key.Accessory4Installed,
            SwitchboardHub.Key.Accessory5Installed,
            SwitchboardHub.Key.Accessory6Installed,
        };
        SwitchboardHub.Key[] keys_names = new SwitchboardHub.Key[] {
            SwitchboardHub.Key.Accessory1Name,
            SwitchboardHub.Key.Accessory2Name,
            SwitchboardHub.Key.Accessory3Name,
            SwitchboardHub.Key.Accessory4Name,
            SwitchboardHub.Key.Accessory5Name,
            SwitchboardHub.Key.Accessory6Name,
        };

        SwitchboardHub hub = SwitchboardHub.getInstance();
        // Each state value is cast to State, so the hub must hold a State for all six keys; the
        // isOn and isAuto calls below need it to be non-null.
        SwitchboardHub.State[] states = new SwitchboardHub.State[] {
            (SwitchboardHub.State)hub.getValue(SwitchboardHub.Key.Accessory1State),
            (SwitchboardHub.State)hub.getValue(SwitchboardHub.Key.Accessory2State),
            (SwitchboardHub.State)hub.getValue(SwitchboardHub.Key.Accessory3State),
            (SwitchboardHub.State)hub.getValue(SwitchboardHub.Key.Accessory4State),
            (SwitchboardHub.State)hub.getValue(SwitchboardHub.Key.Accessory5State),
            (SwitchboardHub.State)hub.getValue(SwitchboardHub.Key.Accessory6State)
        };

        for(int i = 0; i < buttonIds.length; i++) {
            Button button = (Button)panelView.findViewById(buttonIds[i]);

            CharSequence name = hub.getStringValue(keys_names[i]);
            button.setText(name);

            // The checked, installed and auto tags are all set before updateAccessoryButtonUi,
            // because that method reads all three.
            App.checkButton(button, states[i].isOn());
            App.checkButton(button, hub.getBoolValue(keys_installed[i]), R.id.switchboard_accessory_installed);
            App.checkButton(button, states[i].isAuto(), R.id.switchboard_accessory_auto);

            updateAccessoryButtonUi(button);
        }
    }

    /**
     * The colours depend on the tags. A button that is not installed is dark grey with disabled
     * text, whatever its on or auto tag says. An auto-controlled button uses the themed checked or
     * unchecked drawable. A manual button is the theme colour when on and light grey when off.
     * Text is dark when on and light when off.
     */
    static void updateAccessoryButtonUi(Button button) {
        boolean installed = App.isChecked(button, R.id.switchboard_accessory_installed);
        // Both tags are unboxed, so they must be set beforehand, as updatePanelUi does; a missing
        // tag throws.
        boolean isButtonChecked = (Boolean)button.getTag(R.id.button_checked);
        boolean autoControlled = (Boolean)button.getTag(R.id.switchboard_accessory_auto);

        Resources resources = App.getInstance().getResources();

        if(!installed) {
            button.setBackgroundResource(R.color.dark_grey);
            button.setTextColor(resources.getColor(R.color.text_disabled));
            return;
        }

        if(autoControlled) {
            if(isButtonChecked)
                button.setBackgroundDrawable(ThemeManager.getAccessoryCheckedDrawable(button.getContext()));
            else
                button.setBackgroundDrawable(ThemeManager.getAccessoryUncheckedDrawable(button.getContext()));
        }
        else {
            button.setBackgroundDrawable(new ColorDrawable(isButtonChecked ? ThemeManager.getInstance().getThemeColor() : button.getResources().getColor(R.color.light_grey)));
        }

        int textColorResource = isButtonChecked ? R.color.text_dark : R.color.text_light;
        button.setTextColor(resources.getColor(textColorResource));
    }
}

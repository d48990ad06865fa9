/*
 * Shows and controls the compressor through the CompressorHub state, without keeping its own copy
 * of the values. The constructor subscribes to the compressor hub and the global settings hub, and
 * onValueChanged redraws every attached panel through updatePanelUi. Clicks and the target field
 * send changes out through the hub's export and set methods, and the panels change when the hub
 * reports new values. setVisibility turns live pressure polling on and off with the panel, and
 * back and long-press handling first check the options view and the target field.
 */
package au.com.belrevik.app.compressor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleMisc;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.ui.activities.BaseActivity;

/**
 * Panel module for the compressor: on/off, and for pressure-control installs the current and target
 * pressure and the pressure-control state. setupUI and updatePanelUi work on any root holding the
 * panel_compressor views, so the fullscreen activity uses them on its own root.
 */
public class CompressorModule extends au.com.belrevik.app.Module implements HubBase.Observer {

    public CompressorModule() {
        super();
        // Each instance then hears every change from both hubs; onValueChanged passes on only the
        // compressor keys and the pressure unit.
        CompressorHub.getInstance().addObserver(this);
        // A pressure unit change redraws the pressures.
        GlobalSettingsHub.getInstance().addObserver(this);
    }

    @Override
    public int getModuleType() {
        return ModuleType.COMPRESSOR;
    }

    @Override
    public String getName() {
        return App.getInstance().getResources().getString(R.string.module_compressor);
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_module_compressor;
    }

    @Override
    public boolean isInstalled() {
        return CompressorHub.getInstance().getBoolValue(CompressorHub.Key.Installed);
    }

    @Override
    public void setModuleInstalled(boolean installed) {
        // A user choice goes to the controller first. The hub and the base class are updated even
        // when setValue builds no packet, so the screen shows the choice whether or not a packet
        // was sent.
        ARBPacket packet = ARBModuleMisc.setValue(ARBModuleMisc.CHECKBOX_COMPRESSOR, installed ? 1 : 0);
        if (packet != null)
            ARBSerial.getInstance().sendMessage(packet);

        CompressorHub.getInstance().setValue(CompressorHub.Key.Installed, installed);
        super.setModuleInstalled(installed);
    }

    @Override
    public void setModuleInstalledNotified(boolean installed) {
        // Records the state reported by the controller; no packet is sent.
        CompressorHub.getInstance().setValue(CompressorHub.Key.Installed, installed);
        // Unlike setModuleInstalled, this sends nothing, so a state reported by the controller is
        // not echoed back to it.
        super.setModuleInstalledNotified(installed);
    }

    @Override
    protected Class<?> getFullscreenActivityClass() {
        return CompressorFullscreenActivity.class;
    }

    @Override
    protected Class<?> getSettingsActivityClass() {
        return CompressorSettingsActivity.class;
    }

    @Override
    public View createPanelView(Context context, ViewGroup container) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot false, inflate returns the panel itself rather than the container, so
        // the setup below works on the panel root.
        View view = inflater.inflate(R.layout.panel_compressor, container, false);
        addPanelView(view, container);

        // setupUI comes before updatePanelUi so the buttons are themed and the focus listener is
        // set before the first state is drawn.
        setupUI(view);
        updatePanelUi(view);

        return view;
    }

    /**
     * Themes the buttons and hooks the target pressure field to the hub. Uses no instance state.
     */
    public static void setupUI(final View root) {
        Context context = root.getContext();
        int[] toggleIds = {R.id.pressure_control_off, R.id.pressure_control_on, R.id.pressure_control_max};
        for (int id : toggleIds)
            root.findViewById(id).setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(context));

        final EditText target = (EditText) root.findViewById(R.id.target_pressure_value);
        // Gaining focus only records this root for the keypad result. Losing focus parses and
        // sends the typed value, then puts the hub's target text back in the field.
        target.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                CompressorHub hub = CompressorHub.getInstance();
                if (hasFocus) {
                    // The keypad result is looked up in this panel, not in the other pager's.
                    Activity activity = App.getInstance().getTopMostActivity();
                    if (activity instanceof BaseActivity)
                        ((BaseActivity) activity).resultFindRoot = root;
                    return;
                }

                // Any exception from parsing or exporting is swallowed, so text that does not
                // parse sends nothing.
                try {
                    // Typed in the user's unit; the hub converts to the hardware unit.
                    hub.exportTargetPressure(GlobalSettingsHub.parseFloat(target.getText().toString()));
                } catch (Exception e) {
                    // Nothing is sent; the field shows the stored value again below.
                }
                // Runs after a successful export too, replacing the typed text with the hub's
                // getTargetPressure string.
                target.setText(hub.getTargetPressure());
            }
        });
    }

    public static void updatePanelUi(View root) {
        CompressorHub hub = CompressorHub.getInstance();
        Context context = root.getContext();

        CompressorHub.InstalledState installedState = (CompressorHub.InstalledState) hub.getValue(CompressorHub.Key.InstalledState);
        CompressorHub.State state = (CompressorHub.State) hub.getValue(CompressorHub.Key.State);
        CompressorHub.PressureControlState pcState = (CompressorHub.PressureControlState) hub.getValue(CompressorHub.Key.PressureControlState);

        boolean notInstalled = installedState == CompressorHub.InstalledState.NOT_INSTALLED;
        // Any installed state other than these two shows the on/off button but hides the pressure
        // section.
        boolean pressureControl = installedState == CompressorHub.InstalledState.INSTALLED_PRESSURE_CONTROL;

        // Until the type is known (from the controller or settings), only a hint is shown.
        root.findViewById(R.id.compressor_not_configured).setVisibility(notInstalled ? View.VISIBLE : View.GONE);

        Button stateButton = (Button) root.findViewById(R.id.compressor_state_button);
        stateButton.setVisibility(notInstalled ? View.GONE : View.VISIBLE);
        boolean on = state == CompressorHub.State.ON || state == CompressorHub.State.AUTO_ON;
        // Worked states: AUTO_ON gives on and auto, so a checked, activated button with the auto
        // drawable and dark text. AUTO_OFF gives auto but off. ON gives on without auto. OFF gives
        // neither.
        boolean auto = state == CompressorHub.State.AUTO_ON || state == CompressorHub.State.AUTO_OFF;
        stateButton.setBackgroundDrawable(ThemeManager.getToggleButtonSelectedDrawable(context, auto));
        App.checkButton(stateButton, on, true);
        stateButton.setTextColor(context.getResources().getColor(on ? R.color.text_dark : R.color.text_light));

        root.findViewById(R.id.compressor_pressure_section).setVisibility(pressureControl ? View.VISIBLE : View.GONE);
        if (!pressureControl) {
            // The options can only be open for pressure-control installs.
            showOptions(root, false);
        }

        // The unit comes from global settings; a unit change reaches onValueChanged and redraws
        // these labels.
        String unit = GlobalSettingsHub.getInstance().getSelectedPressureUnitString();
        ((TextView) root.findViewById(R.id.current_pressure_value)).setText(hub.getCurrentPressure());
        ((TextView) root.findViewById(R.id.current_pressure_unit)).setText(unit);
        ((TextView) root.findViewById(R.id.target_pressure_unit)).setText(unit);

        EditText target = (EditText) root.findViewById(R.id.target_pressure_value);
        // An incoming value must not overwrite what the user is typing.
        if (!target.hasFocus())
            target.setText(hub.getTargetPressure());

        TextView selected = (TextView) root.findViewById(R.id.pressure_control_selected);
        selected.setText(hub.getPressureControlStateText(pcState));
        boolean pcOff = pcState == CompressorHub.PressureControlState.OFF;
        selected.setBackgroundDrawable(pcOff ? ThemeManager.getLightDropdownButton(context) : ThemeManager.getDarkDropdownButton(context));
        selected.setActivated(!pcOff);
        // OFF shows the light dropdown with light text, not activated; ON and MAX show the dark,
        // activated one with dark text.
        selected.setTextColor(context.getResources().getColor(pcOff ? R.color.text_light : R.color.text_dark));

        // Exactly one option button is checked for OFF, ON or MAX; any other pcState leaves all
        // three unchecked.
        App.checkButton((Button) root.findViewById(R.id.pressure_control_off), pcOff, true);
        App.checkButton((Button) root.findViewById(R.id.pressure_control_on), pcState == CompressorHub.PressureControlState.ON, true);
        App.checkButton((Button) root.findViewById(R.id.pressure_control_max), pcState == CompressorHub.PressureControlState.MAX, true);

        // INVISIBLE rather than GONE keeps the indicator's space, so the layout does not shift
        // when adjusting starts or stops.
        root.findViewById(R.id.pressure_control_adjusting).setVisibility(
                hub.getBoolValue(CompressorHub.Key.PressureControlAdjusting) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void handleOnButtonClick(View v, int id, View container) {
        // Finds the panel for this container and hands it to the shared handler.
        handleOnButtonClick(v, getPanelView(container));
    }

    /**
     * panel is the panel view, or the fullscreen root.
     */
    @Override
    public void handleOnButtonClick(View v, View panel) {
        CompressorHub hub = CompressorHub.getInstance();

        switch (v.getId()) {
            case R.id.compressor_state_button: {
                CompressorHub.State current = (CompressorHub.State) hub.getValue(CompressorHub.Key.State);
                boolean on = current == CompressorHub.State.ON || current == CompressorHub.State.AUTO_ON;
                // ON or AUTO_ON sends OFF, and any other state, AUTO_OFF included, sends ON. A
                // press in auto off therefore asks for plain ON.
                hub.exportValue(CompressorHub.Key.State, on ? CompressorHub.State.OFF : CompressorHub.State.ON);
                break;
            }
            case R.id.pressure_control_selected:
                showOptions(panel, true);
                break;
            case R.id.pressure_control_off:
                // Each option sets the state through the hub and closes the options at once; the
                // buttons redraw when the hub reports the change.
                hub.setPressureControlState(CompressorHub.PressureControlState.OFF);
                showOptions(panel, false);
                break;
            case R.id.pressure_control_on:
                hub.setPressureControlState(CompressorHub.PressureControlState.ON);
                showOptions(panel, false);
                break;
            case R.id.pressure_control_max:
                hub.setPressureControlState(CompressorHub.PressureControlState.MAX);
                showOptions(panel, false);
                break;
            case R.id.pressure_control_back:
                showOptions(panel, false);
                break;
        }
    }

    private static void showOptions(View panel, boolean show) {
        // The main panel becomes INVISIBLE, keeping its layout space, while the options become
        // GONE when closed.
        panel.findViewById(R.id.compressor_main_panel).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        panel.findViewById(R.id.pressure_control_options).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean handleBackPress(View container) {
        View panel = getPanelView(container);
        // Back first closes open options and consumes the press; false lets the caller handle
        // back.
        if (panel != null && panel.findViewById(R.id.pressure_control_options).getVisibility() == View.VISIBLE) {
            showOptions(panel, false);
            return true;
        }
        return false;
    }

    /**
     * A long press on the shown target pressure field opens its keypad, so it must not also
     * open the settings screen.
     */
    @Override
    public boolean handleLongPress(MotionEvent event, View container) {
        View panel = getPanelView(container);
        if (panel == null) return false;

        View field = panel.findViewById(R.id.target_pressure_value);
        // isShown is false when the field or any ancestor is hidden, so a hidden pressure section
        // or open options means the press is not consumed.
        if (!field.isShown()) return false;

        int[] location = new int[2];
        field.getLocationOnScreen(location);
        // Raw screen coordinates are compared with the field's on-screen bounds, edges included.
        // For example, a field at (100, 200) sized 300x80 covers x 100 to 400 and y 200 to 280, so
        // a press at (250, 240) is consumed.
        return event.getRawX() >= location[0] && event.getRawX() <= location[0] + field.getWidth()
                && event.getRawY() >= location[1] && event.getRawY() <= location[1] + field.getHeight();
    }

    /**
     * Live pressure is polled only while a compressor panel is shown.
     */
    @Override
    public void setVisibility(boolean visible) {
        // Polling starts when the panel is shown and stops when it is hidden.
        if (visible)
            CompressorHub.getInstance().startLiveValueUpdates();
        else
            CompressorHub.getInstance().stopLiveValueUpdates();
    }

    @Override
    public void update() {
        // Redraws every panel this module has in panels, not only the one that is shown.
        for (View view : panels.values())
            updatePanelUi(view);
    }

    @Override
    public void onValueChanged(HubBase.IKey key, Object value, Object oldValue) {
        // Any compressor key redraws, but of the global settings only the pressure unit does.
        if (key instanceof CompressorHub.Key || key == GlobalSettingsHub.Key.PressureUnit)
            update();
    }
}

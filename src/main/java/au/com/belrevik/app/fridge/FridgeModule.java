/*
 * Builds and drives the home-screen panel for one numbered fridge: it inflates the panel layout,
 * wires its listeners once in setupUI, and redraws every widget from the FridgeHub instance for
 * that number in updatePanelUi. Data flows from the hub's current packet and settings into the
 * views. User actions flow back as target-temperature, standby and lock commands sent through the
 * hub's fridge object, and as chart-duration values exported to the hub. The module registers
 * itself as a hub observer in its constructor, so each relevant value change redraws all of its
 * panels, while the mode and duration panels are overlays toggled against the main panel by
 * visibility.
 */
package au.com.belrevik.app.fridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collection;

import au.com.belrevik.app.App;
import au.com.belrevik.app.Conversion;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.GlobalSettingsHub.TemperatureUnit;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.charting.DataMonitorView;
import au.com.belrevik.app.fridge.packet.FridgeToAppPacket;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleMisc;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.ui.activities.BaseActivity;
import au.com.belrevik.app.ui.views.AccessoryImageButton;

/**
 * One instance per fridge number; the fridge state lives in FridgeHub, so the static helpers take
 * the fridge number and look up the hub on each call instead of holding it.
 */
public class FridgeModule extends au.com.belrevik.app.Module implements HubBase.Observer {
    final static protected String TAG = "FridgeModule";

    /**
     * Selects the FridgeHub instance; the value 1 picks the fridge-1 icon, module type and serial
     * checkbox, and any other value picks the fridge-2 variants.
     */
    final private int fridgeNumber;

    /**
     * Shorthand for the static helpers, which have no Context of their own.
     */
    static Resources getResources() {
        return App.getInstance().getResources();
    }

    /**
     * Re-renders every widget of one panel from the hub's current packet and settings, and can be
     * called repeatedly: after creation, on each observed hub change, and after a
     * target-temperature edit. Widgets fetched with a null check are optional in the layout; the
     * rest are used without one.
     */
    @SuppressLint("SetTextI18n")
    static void updatePanelUi(View panel, int fridgeNumber) {
        // A null panel is logged and ignored instead of throwing.
        if(panel == null) {
            Log.e(TAG,"Unable to update UI without root panel");
            return;
        }

        final Resources resources = App.getInstance().getResources();
        final FridgeHub fridgeHub = FridgeHub.getInstance(fridgeNumber);
        final boolean isFridgeConnected = fridgeHub.getFridge().isFridgeConnected();
        final FridgeToAppPacket packet = fridgeHub.getCurrentData();

        // Fridge name
        final TextView fridgeName = panel.findViewById(R.id.fridge_name);
        if (fridgeName != null) {
            fridgeName.setText(fridgeHub.getFridgeName());
        }

        // Chart Duration button
        final Button fridgeChartDurationButton = panel.findViewById(R.id.fridge_chart_duration_button);
        if (fridgeChartDurationButton != null) {
            // Shows the stored history span with the hours suffix, e.g. a duration of 12 renders
            // as "12" followed by the clock_hours_character string.
            fridgeChartDurationButton.setText(String.format("%d %s", fridgeHub.getChartDuration(), getResources().getString(R.string.clock_hours_character)));
        }

        // Chart name
        final TextView fridgeChartName = panel.findViewById(R.id.fridge_chart_name);
        if (fridgeChartName != null) {
            fridgeChartName.setText(fridgeHub.getFridgeName());
        }

        // Units
        final TemperatureUnit unit = GlobalSettingsHub.getInstance().getSelectedTemperatureUnit();
        final boolean isCelsius = unit == TemperatureUnit.CELSIUS;
        final String unitText = isCelsius ? resources.getString(R.string.celsius) : resources.getString(R.string.fahrenheit);
        final TextView setUnitLabel = panel.findViewById(R.id.fridge_temp_setting_unit_label);
        setUnitLabel.setText(unitText);
        final TextView currentUnitLabel = panel.findViewById(R.id.fridge_temp_current_unit_label);
        currentUnitLabel.setText(unitText);

        final TextView currentTempLabel = panel.findViewById(R.id.fridge_temp_current);
        final EditText editTemp = panel.findViewById(R.id.fridge_temp_setting);
        final TextView currentVoltLabel = panel.findViewById(R.id.fridge_voltage_current);
        final ImageView imageVolt = panel.findViewById(R.id.fridge_voltage_level);
        final TextView mMode = panel.findViewById(R.id.fridge_mode_button);
        final TextView currentStatusLabel = panel.findViewById(R.id.fridge_status_current);
        final TextView statusError = panel.findViewById(R.id.fridge_status_error_text);
        final TextView setLabel = panel.findViewById(R.id.fridge_set_label);
        final LinearLayout setReadonlyLayout = panel.findViewById(R.id.fridge_set_layout_readonly);
        final TextView setReadonlyText = panel.findViewById(R.id.fridge_set_value_readonly);
        final TextView notConnectedLabel = panel.findViewById(R.id.fridge_temp_disconnected_label);
        final FrameLayout setLayout = panel.findViewById(R.id.fridge_set_frame);

        // Greyed out covers both a null or invalid packet and a disconnected fridge; the target
        // editor appears only when, in addition, the hub's comms direction is exactly 0x02.
        // Example: connected, valid packet, direction 0x01 gives isGreyedOut false but
        // isSetEnabled false, so the read-only target text shows instead of the editor.
        final boolean hasInvalidPacket = packet == null || !packet.isValid();
        final boolean isGreyedOut = hasInvalidPacket || !isFridgeConnected;
        final boolean isInAdvancedMode = fridgeHub.getCommsDirection() == 0x02;
        final boolean isSetEnabled = isInAdvancedMode && !isGreyedOut;

        // textColor is reused below for the standby button and is replaced with text_dark while
        // standby is active.
        int textColor = panel.getResources().getColor(R.color.text_light);
        int textColorDisabled = panel.getResources().getColor(R.color.text_disabled);
        final int fontColor = ThemeManager.getInstance().getThemeColor();

        // If disconnected, show label
        notConnectedLabel.setVisibility(isFridgeConnected ? View.GONE : View.VISIBLE);

        // Set text color
        setTextColorArray(new TextView[] {
            currentTempLabel,
            currentUnitLabel,
            currentVoltLabel,
            setReadonlyText,
            currentStatusLabel,
            statusError,
        }, isGreyedOut ? textColorDisabled : fontColor);

        // Make target and actual temps editable or not
        editTemp.setEnabled(!isGreyedOut);
        setReadonlyLayout.setVisibility(isSetEnabled ? View.GONE : View.VISIBLE);
        mMode.setVisibility(isSetEnabled ? View.VISIBLE : View.GONE);
        setUnitLabel.setVisibility(isSetEnabled ? View.VISIBLE : View.GONE);
        editTemp.setVisibility(isSetEnabled ? View.VISIBLE : View.GONE);
        setLabel.setVisibility(isSetEnabled ? View.VISIBLE : View.GONE);
        if (setLayout != null) {
            setLayout.setVisibility(isSetEnabled ? View.VISIBLE : View.GONE);
        }

        // Standby mode button
        final TextView standbyOptionMode = panel.findViewById(R.id.fridge_option_standby);
        // isStandby is also passed to the option buttons below so that no preset option is
        // highlighted while in standby.
        final boolean isStandby = fridgeHub.getCurrentData().isInStandbyMode();
        standbyOptionMode.setActivated(isStandby);
        textColor = isStandby ? getResources().getColor(R.color.text_dark) : textColor;
        standbyOptionMode.setTextColor(textColor);

        if (packet != null && packet.isValid()) {
            // Current temperature
            currentTempLabel.setText(String.format("%d", packet.getTemp(unit)));

            // Target temperature
            final double targetTemp = packet.getTargetTemp(unit);
            // Math.round rounds halves up, so 3.5 becomes 4 and -2.5 becomes -2; the same rounded
            // string feeds both the read-only text (with the unit suffix) and the editor.
            final int roundedTemp = (int)Math.round(targetTemp);
            final String tempString = String.format("%d", roundedTemp);
            setReadonlyText.setText(String.format("%s%s", tempString, isCelsius ? resources.getString(R.string.celsius) : resources.getString(R.string.fahrenheit)));
            editTemp.setText(tempString);

            // Voltage
            String currentVoltText = packet.isAcCutInSet() ? getResources().getString(R.string.fridge_power_ac) : String.format("%.1f V", packet.getVoltage());
            currentVoltLabel.setText(currentVoltText);

            if(imageVolt != null) {
                float v = packet.getVoltage();
                int absValue = packet.getAbsValue();
                // The icon tint follows the voltage and the packet's abs value through the
                // threshold pairs in getVoltageImageColour.
                int color = getVoltageImageColour(v, absValue);

                // Don't show for AC mode
                imageVolt.setVisibility(isFridgeConnected && !packet.isAcCutInSet() ? View.VISIBLE : View.GONE);

                Drawable drawable = panel.getResources().getDrawable(R.drawable.ic_fridge_voltage);
                DrawableCompat.setTint(drawable, color);
                imageVolt.setImageDrawable(drawable);
            }
        } else {
            // Without valid data the target shows 0 with the unit suffix and both the editor and
            // the current temperature show 0, so values from an earlier packet do not linger in
            // these three fields.
            setReadonlyText.setText(String.format("0%s", isCelsius ?
                            resources.getString(R.string.celsius) : resources.getString(R.string.fahrenheit)));
            editTemp.setText("0");
            currentTempLabel.setText("0");
        }

        // With no valid packet the status is the plain idle string, not upper-cased, and the mode
        // button stays enabled but not activated.
        if (hasInvalidPacket) {
            String text = resources.getString(R.string.fridge_idle);
            setStatusText(panel, text, false, isFridgeConnected);
            imageVolt.setVisibility(View.GONE);

            mMode.setActivated(false);
            mMode.setEnabled(true);
        } else {
            // Priority, lowest to highest: compressor status (0 is idle, any other value running),
            // then standby, then a non-null status error, which calls setStatusText a second time
            // in error mode and hides the normal status line.
            String text = packet.getCompressorStatus() == 0 ? getResources().getString(R.string.fridge_idle) : getResources().getString(R.string.fridge_running);
            if (packet.isInStandbyMode()) {
                text = getResources().getString(R.string.fridge_standby);
            }
            setStatusText(panel, text.toUpperCase(), false, isFridgeConnected);

            // Override if error
            String error = packet.getStatusError();
            if (error != null) {
                setStatusText(panel, error, true, isFridgeConnected);
            }

            updateModeButtonText(mMode, packet, fridgeNumber);

            // Check which options we are on
            int targetTempCelcius = (int)Math.round(packet.getTargetTemp(TemperatureUnit.CELSIUS));
            final TextView mode1Option = panel.findViewById(R.id.fridge_option_1);
            // Each option's previousModeActive argument carries the earlier matches, so at most
            // one option is activated even if two presets share a value. Example: target 4 with
            // presets 1 and 2 both 4 activates option 1 only; isOption2Selected is still true
            // because it ORs in option 1, and that blocks option 3.
            boolean isOption1Selected = updateModeOptionButton(mode1Option, fridgeHub.getMode1Value(false), targetTempCelcius, isStandby);

            final TextView mode2Option = panel.findViewById(R.id.fridge_option_2);
            boolean isOption2Selected = isOption1Selected | updateModeOptionButton(mode2Option, fridgeHub.getMode2Value(false), targetTempCelcius, isStandby || isOption1Selected);

            final TextView mode3Option = panel.findViewById(R.id.fridge_option_3);
            updateModeOptionButton(mode3Option, fridgeHub.getMode3Value(false), targetTempCelcius, isStandby || isOption1Selected || isOption2Selected);
        }

        // The lid and lock icons are redrawn on every refresh, whatever the packet state.
        updateLid(panel, fridgeNumber);
    }

    /**
     * Three bands with an inclusive lower edge: at or below min is red, above max is green,
     * anything between is yellow. Example: min 11.4 and max 12.2 give red for 11.4, yellow for
     * 11.8 and green for 12.3.
     */
    private static int getColorFromRange(float voltage, float min, float max) {
        final Resources resources = App.getInstance().getResources();
        int color;
        if( voltage <= min) {
            color = resources.getColor(R.color.voltage_red);
        } else if( voltage > max) {
            color = resources.getColor(R.color.voltage_green);
        } else {
            color = resources.getColor(R.color.voltage_yellow);
        }
        return color;
    }

    /**
     * Picks the threshold pair from the voltage magnitude (readings below 16.0 use the first
     * table) and absValue (0, 1, or any other value for the third pair). Example: v 24.8 with
     * absValue 1 uses 24.1/25.3 and yields yellow; with absValue 5 it uses 24.6/26.2 and is also
     * yellow.
     */
    private static int getVoltageImageColour(float v, int absValue) {
        if( v < 16.0f) {
            if( absValue == 0) {
                return getColorFromRange(v, 10.1f, 11.1f);
            } else if(absValue == 1) {
                return getColorFromRange(v, 11.4f, 12.2f);
            } else {
                return getColorFromRange(v, 11.8f, 12.6f);
            }
        } else {
            if( absValue == 0) {
                return getColorFromRange(v, 21.5f, 23.0f);
            } else if(absValue == 1) {
                return getColorFromRange(v, 24.1f, 25.3f);
            } else {
                return getColorFromRange(v, 24.6f, 26.2f);
            }
        }
    }

    // Bulk set text color
    private static void setTextColorArray(TextView[] views, int color) {
        for(TextView view : views) {
            view.setTextColor(color);
        }
    }

    // Check if lid is locked, enabled, open.  Update icons accordingly. Disable if not valid
    private static void updateLid(View view, int fridgeNumber) {
        // Reads its own hub state instead of taking it from updatePanelUi, so it needs only the
        // panel and the fridge number.
        final FridgeHub fridgeHub = FridgeHub.getInstance(fridgeNumber);
        final boolean isFridgeConnected = fridgeHub.getFridge().isFridgeConnected();
        final FridgeToAppPacket packet = fridgeHub.getCurrentData();

        final AccessoryImageButton lockButton = view.findViewById(R.id.fridge_lock_state);
        final AccessoryImageButton openButton = view.findViewById(R.id.fridge_open_state);

        // Disable lock button
        lockButton.tint(getResources().getColor(R.color.medium_grey));
        lockButton.setEnabled(false);

        // Lid and lock states are shown only for a connected fridge with a valid packet and a
        // comms direction of 0x02 or higher; otherwise the open indicator is inactive and grey and
        // the lock is unchecked.
        if(!isFridgeConnected || !packet.isValid() || fridgeHub.getCommsDirection() < 0x02) {
            openButton.setActivated(false);
            openButton.tint(getResources().getColor(R.color.medium_grey));
            lockButton.setCheckedSilent(false);
            return;
        }

        // Activated marks the open indicator as live; setupUI disabled it and nothing here enables
        // it, so it only displays state.
        openButton.setActivated(true);

        // Open button
        if(packet.isLidOpen()) {
            openButton.tint(getResources().getColor(R.color.text_light));
            openButton.setCheckedSilent(true);
            lockButton.setCheckedSilent(false);
        } else {
            // Lock is only available on fridge type 4 with the lock enabled
            boolean isLockEnabled = fridgeHub.getFridgeType() != 4 ? false : packet.isLockEnabled();

            // Locked
            boolean isLockEngaged = isLockEnabled && packet.isLockEngaged() && !packet.isLidOpen();
            openButton.tint(getResources().getColor(R.color.text_light));
            openButton.setCheckedSilent(false);
            lockButton.setCheckedSilent( isLockEngaged);

            // Tint lock button
            int colorRes = !isLockEnabled || packet.isLockEngaged() ? R.color.medium_grey : R.color.text_light;
            lockButton.tint(getResources().getColor(colorRes));

            // Enable button
            if (isLockEnabled && !packet.isLidOpen()) {
                lockButton.setEnabled(true);
            }
        }
    }

    /**
     * Labels the mode button with the first preset, checked in order 1, 2, 3, whose value equals
     * the target rounded in Celsius, falling back to the custom string; in standby it shows the
     * standby string instead. Example: a target of 3.6 rounds to 4, so with presets 4, 4 and -18
     * the button reads preset 1's name.
     */
    private static void updateModeButtonText(TextView modeButton, FridgeToAppPacket status, int fridgeNumber) {
        if (modeButton != null) {
            final FridgeHub fridgeHub = FridgeHub.getInstance(fridgeNumber);
            int targetTemp = (int)Math.round(status.getTargetTemp(TemperatureUnit.CELSIUS));
            if(!status.isInStandbyMode()) {
                modeButton.setText(getResources().getString(R.string.fridge_custom));
                if (targetTemp == fridgeHub.getMode1Value(false)) {
                    modeButton.setText(fridgeHub.getMode1Name());
                } else if (targetTemp == fridgeHub.getMode2Value(false)) {
                    modeButton.setText(fridgeHub.getMode2Name());
                } else if (targetTemp == fridgeHub.getMode3Value(false)) {
                    modeButton.setText(fridgeHub.getMode3Name());
                }
            } else {
                modeButton.setText(getResources().getString(R.string.fridge_standby));
            }

            // Outside standby the button is activated with the dark dropdown background and dark
            // text; in standby it is not activated and uses the light background with light text.
            modeButton.setActivated(!status.isInStandbyMode());
            modeButton.setEnabled(true);
            if (!status.isInStandbyMode()) {
                modeButton.setBackground(ThemeManager.getDarkDropdownButton(App.getInstance().getApplicationContext()));
                modeButton.setTextColor(getResources().getColor(R.color.text_dark));

            } else {
                modeButton.setBackground(ThemeManager.getLightDropdownButton(App.getInstance().getApplicationContext()));
                modeButton.setTextColor(getResources().getColor(R.color.text_light));
            }
        }
    }

    /**
     * Activates the option only when neither standby nor an earlier option has claimed the
     * highlight and its value equals the target; a null view returns false so later options are
     * not blocked.
     */
    private static boolean updateModeOptionButton(TextView modeOption, int value, int targetTempCelcius, boolean previousModeActive) {
        boolean isOptionSelected = false;
        if(modeOption != null) {
            isOptionSelected = !previousModeActive && targetTempCelcius == value;
            modeOption.setActivated(isOptionSelected);
        }
        return isOptionSelected;
    }

    /**
     * Wires listeners and fixed styling once per inflated panel; values are filled by
     * updatePanelUi afterwards. The listeners capture the panel and the hub and read live hub
     * state when they fire.
     */
    public static void setupUI(final View view,final int fridgeNumber) {
        final FridgeHub fridgeHub = FridgeHub.getInstance(fridgeNumber);

        EditText mEditTemp = (EditText) view.findViewById(R.id.fridge_temp_setting);
        if(mEditTemp != null) {
            // Gaining focus records this panel on the top activity as resultFindRoot; losing focus
            // commits the typed value.
            mEditTemp.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    // Register this panel as the root for keypad handling
                    Activity activity = App.getInstance().getTopMostActivity();
                    if (activity instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) activity;
                        baseActivity.resultFindRoot = view;
                    }
                } else {
                    try {
                        EditText editTemp = (EditText) view.findViewById(R.id.fridge_temp_setting);
                        // Integer.parseInt accepts only whole numbers, so text such as "3.5" or an
                        // empty field throws NumberFormatException, which is logged and sends
                        // nothing.
                        double tempWithoutDegree = Integer.parseInt(editTemp.getText().toString());
                        TemperatureUnit unit = GlobalSettingsHub.getInstance().getSelectedTemperatureUnit();
                        // Fahrenheit entries are converted with FtoC, so setFridgeTargetTemp
                        // always receives Celsius from this path.
                        if(unit == TemperatureUnit.FAHRENHEIT) {
                            tempWithoutDegree = Conversion.FtoC(tempWithoutDegree);
                        }
                        setFridgeTargetTemp(tempWithoutDegree, fridgeNumber);

                        DataMonitorView graphView = view.findViewById(R.id.fridge_monitor_view);
                        updateChart(graphView, fridgeNumber);
                    } catch(NumberFormatException ex) {
                        Log.e(TAG,"Unable to set fridge temp: " + mEditTemp.getText().toString());
                    }
                    // The panel is redrawn after every focus loss, success or failure, which
                    // rewrites the editor from the current packet.
                    updatePanelUi(view, fridgeNumber);
                }
            });
        }

        // Open Button
        final AccessoryImageButton openButton = view.findViewById(R.id.fridge_open_state);
        // Disabled for touch; updateLid only changes its activated, tint and checked states.
        openButton.setEnabled(false);

        // Graph View
        final DataMonitorView graphView = view.findViewById(R.id.fridge_monitor_view);

        // Error text
        TextView statusError = view.findViewById(R.id.fridge_status_error_text);
        // Both the error text and its icon open the hub's current error.
        statusError.setOnClickListener(view1 -> fridgeHub.showCurrentError(true));

        ImageView statusErrorImage = view.findViewById(R.id.fridge_status_error);
        statusErrorImage.setOnClickListener(view12 -> fridgeHub.showCurrentError(true));

        // Theme buttons
        themeButton(view, R.id.fridge_option_standby);
        themeButton(view, R.id.fridge_option_1);
        themeButton(view, R.id.fridge_option_2);
        themeButton(view, R.id.fridge_option_3);

        // Title
        final View durationOptionPanel = view.findViewById(R.id.duration_option_panel);
        if(durationOptionPanel != null) {
            TextView durationTitle = durationOptionPanel.findViewById(R.id.duration_option_title);
            if (durationTitle != null) {
                durationTitle.setText(getResources().getString(R.string.fridge_duration_options_title));
            }
        }


        final View mainPanel = view.findViewById(R.id.mainPanel);
        final View modePanel = view.findViewById(R.id.modePanel);

        // Mode button
        final Button mModeButton = view.findViewById(R.id.fridge_mode_button);
        mModeButton.setActivated(true);
        mModeButton.setEnabled(true);
        Drawable drawableDark = ThemeManager.getDarkDropdownButton(view.getContext());
        mModeButton.setBackgroundDrawable(drawableDark);

        // Lock button
        final AccessoryImageButton lockButton = view.findViewById(R.id.fridge_lock_state);
        // Sends the lock button's checked state to the fridge when clicked; updateLid later sets
        // the displayed state from the packet again.
        lockButton.setOnClickListener(view13 -> fridgeHub.getFridge().sendLockEngaged(lockButton.isChecked()));

        // History duration button
        View historyDurationButton = view.findViewById(R.id.fridge_chart_duration_button);
        if (historyDurationButton != null) {
            // Opens the duration chooser and hides the mode panel; the cancel button and each
            // duration option restore the main panel.
            historyDurationButton.setOnClickListener(view14 -> {
                durationOptionPanel.setVisibility(View.VISIBLE);
                modePanel.setVisibility(View.GONE);
            });
        }

        // Standby mode button
        final TextView standbyOptionMode = view.findViewById(R.id.fridge_option_standby);
        // Sends the opposite of the current standby flag, so each tap toggles; the label is set to
        // standby at once, and the next redraw with a valid packet rewrites it through
        // updateModeButtonText.
        standbyOptionMode.setOnClickListener(view15 -> {
            mainPanel.setVisibility(View.VISIBLE);
            modePanel.setVisibility(View.GONE);
            mModeButton.setText(getResources().getString(R.string.fridge_standby));
            fridgeHub.getFridge().sendStandby(!fridgeHub.getCurrentData().isInStandbyMode());
        });

        final View durationOptionCancelButton = view.findViewById(R.id.option_duration_cancel);
        if(durationOptionCancelButton != null) {
            durationOptionCancelButton.setOnClickListener(view16 -> {
                mainPanel.setVisibility(View.VISIBLE);
                durationOptionPanel.setVisibility(View.GONE);
            });
        }

        // Duration click listeners
        addDurationClickListener(view, R.id.option_duration6, 6, mainPanel, durationOptionPanel, graphView, fridgeNumber);
        addDurationClickListener(view, R.id.option_duration12, 12, mainPanel, durationOptionPanel, graphView, fridgeNumber);
        addDurationClickListener(view, R.id.option_duration24, 24, mainPanel, durationOptionPanel, graphView, fridgeNumber);

        // Set button item states
        if (historyDurationButton != null) {
            historyDurationButton.setEnabled(true);
            Drawable drawable = ThemeManager.getLightDropdownButton(view.getContext());
            historyDurationButton.setBackground(drawable);
            Drawable drawableDropDown = view.getResources().getDrawable(R.drawable.ic_traction_dropdown);
            DrawableCompat.setTint(drawableDropDown, view.getResources().getColor(R.color.text_light));
            historyDurationButton.setBackground(drawableDropDown);
        }
    }

    /**
     * Gives each option its own toggle drawable from ThemeManager; a null view is skipped.
     */
    private static void themeButton(View view, int id) {
        TextView button = view.findViewById(id);
        if(button != null) {
            Drawable drawable = ThemeManager.getToggleButtonDrawable(view.getContext());
            button.setBackground(drawable);
        }
    }

    /**
     * Redraws the history chart with the stored duration and with the target rounded in the
     * selected unit, so the target line matches the displayed number; a null chart is ignored.
     */
    private static void updateChart(DataMonitorView graphView, int fridgeNumber) {
        if (graphView != null) {
            final FridgeHub fridgeHub = FridgeHub.getInstance(fridgeNumber);
            TemperatureUnit unit = GlobalSettingsHub.getInstance().getSelectedTemperatureUnit();
            int targetTemp = (int)Math.round(fridgeHub.getCurrentData().getTargetTemp(unit));
            graphView.setData(DataMonitorView.ChartType.CHART_FRIDGE, fridgeHub.getHistoryData(), targetTemp, fridgeHub.getChartDuration(), fridgeHub.getFridge().isFridgeConnected());
        }
    }

    /**
     * Switches the status block between normal and error presentation. The red background and dark
     * title appear only for an error on a connected fridge, so a disconnected error keeps the grey
     * background. The same text goes to both the normal and the error field, and isError decides
     * which one is visible.
     */
    private static void setStatusText(View view, String text, boolean isError, boolean isConnected) {
        // Set up main body of text
        View statusLayout = view.findViewById(R.id.fridge_status_layout);
        statusLayout.setBackgroundColor(getResources().getColor(isError && isConnected ? R.color.red : R.color.medium_grey));

        TextView title = view.findViewById(R.id.fridge_status_title);
        title.setTextColor(getResources().getColor(isError && isConnected ? R.color.text_dark : R.color.text_light));

        // Standard status
        TextView statusText = view.findViewById(R.id.fridge_status_current);
        if(statusText != null) {
            statusText.setVisibility(!isError ? View.VISIBLE : View.GONE);
            statusText.setText(text);
        }

        // Error status
        TextView errorText = view.findViewById(R.id.fridge_status_error_text);
        if(isConnected) {
            errorText.setTextColor(getResources().getColor(isError ? R.color.text_dark : R.color.text_light));
        }
        if(errorText != null) {
            errorText.setVisibility(isError ? View.VISIBLE : View.GONE);
            errorText.setText(text);
        }

        ImageView errorImage = view.findViewById(R.id.fridge_status_error);
        if(errorImage != null) {
            errorImage.setVisibility(isError ? View.VISIBLE : View.GONE);
            if(isError) {
                // The error icon is tinted dark when connected and with the disabled colour
                // otherwise.
                DrawableCompat.setTint(errorImage.getDrawable(), getResources().getColor(isConnected ? R.color.text_dark : R.color.text_disabled));
            }
        }
    }

    /**
     * Constrains the value through FridgeHub before sending; callers in this class pass Celsius,
     * either the converted editor value or a preset value.
     */
    public static void setFridgeTargetTemp(double targetTemp, int fridgeNumber) {
        targetTemp = FridgeHub.constrainTemp(targetTemp);
        FridgeHub.getInstance(fridgeNumber).getFridge().sendTargetTemp(targetTemp);
    }

    /**
     * Binds one duration option: a click closes the chooser, exports the span to the hub, redraws
     * the chart and moves the activated state to this button.
     */
    private static void addDurationClickListener(final View view, int id, final int duration, final View mainPanel, final View durationOptionPanel, final DataMonitorView monitorView, final int fridgeNumber) {
        final View durationButton = view.findViewById(id);

        final FridgeHub fridgeHub = FridgeHub.getInstance(fridgeNumber);

        if(durationButton != null) {
            durationButton.setOnClickListener(view17 -> {
                mainPanel.setVisibility(View.VISIBLE);
                durationOptionPanel.setVisibility(View.GONE);

                // The chart call below uses the clicked duration directly instead of reading it
                // back from the hub.
                fridgeHub.exportValue(FridgeHub.Key.HistoryChartDuration, duration);

                if(monitorView != null) {
                    int targetTemp = (int)Math.round(fridgeHub.getCurrentData().getTargetTemp(GlobalSettingsHub.getInstance().getSelectedTemperatureUnit()));
                    monitorView.setData(DataMonitorView.ChartType.CHART_FRIDGE, fridgeHub.getHistoryData(), targetTemp, duration, fridgeHub.getFridge().isFridgeConnected());
                }

                // All three options are cleared before the clicked one is activated, so only one
                // shows as selected.
                view.findViewById(R.id.option_duration6).setActivated(false);
                view.findViewById(R.id.option_duration12).setActivated(false);
                view.findViewById(R.id.option_duration24).setActivated(false);
                durationButton.setActivated(true);
                Drawable drawableLight = ThemeManager.getToggleButtonDrawable(view.getContext());
                durationButton.setBackground(drawableLight);

                // Update button
                Button fridgeChartDurationButton = view.findViewById(R.id.fridge_chart_duration_button);
                if (fridgeChartDurationButton != null) {
                    fridgeChartDurationButton.setText(String.format("%d h", duration));
                }
            });

            // Set initial
            if( duration == fridgeHub.getChartDuration()) {
                durationButton.setActivated(true);
                Drawable drawableLight = ThemeManager.getToggleButtonDrawable(view.getContext());
                durationButton.setBackground(drawableLight);
            }
        }
    }

    public FridgeModule(int fridgeNumber) {
        this.fridgeNumber = fridgeNumber;

        // Registering as an observer here is what routes hub value changes into onValueChanged for
        // this module.
        FridgeHub fridgeHub = FridgeHub.getInstance(fridgeNumber);
        fridgeHub.addObserver(this);
    }

    @Override
    public String getName() {
        // e.g. fridge number 2 yields the module name string followed by " 2".
        String fridgeString = App.getInstance().getResources().getString(R.string.fridge_module_name);
        return fridgeString + " " + fridgeNumber;
    }

    @Override
    public int getIconResourceId() { return fridgeNumber == 1 ? R.drawable.ic_module_fridge1 : R.drawable.ic_module_fridge2; }

    @Override
    public int getModuleLockType() { return 0; }

    @Override
    public boolean isInstalled() {
        if( getModuleLockType() == 2) return false;
        // The installed flag is read from the hub's InstalledFridge key.
        FridgeHub fridgeHub = FridgeHub.getInstance(fridgeNumber);
        return fridgeHub.getBoolValue(FridgeHub.Key.InstalledFridge);
    }

    @Override
    public void setModuleInstalled(boolean isInstalled) {
        // Module ID
        int moduleFeatureId = fridgeNumber == 1 ? ARBModuleMisc.CHECKBOX_FRIDGE_1 : ARBModuleMisc.CHECKBOX_FRIDGE_2;

        // Update ARB
        ARBPacket packet = ARBModuleMisc.setValue(moduleFeatureId, isInstalled ? 1 : 0);
        // The serial message is skipped when setValue returns no packet, but the hub and the
        // superclass are still updated.
        if(packet != null) {
            ARBSerial.getInstance().sendMessage(packet);
        }

        // Update hub
        FridgeHub fridgeHub = FridgeHub.getInstance(fridgeNumber);
        fridgeHub.exportValue(FridgeHub.Key.InstalledFridge, isInstalled);

        super.setModuleInstalled(isInstalled);
    }

    @Override
    public void setModuleInstalledNotified(boolean isInstalled) {
        // Unlike setModuleInstalled, nothing is sent over serial, and the hub is updated with
        // setValue instead of exportValue.
        FridgeHub fridgeHub = FridgeHub.getInstance(fridgeNumber);
        fridgeHub.setValue(FridgeHub.Key.InstalledFridge, isInstalled);

        super.setModuleInstalledNotified(isInstalled);
    }


    @Override
    protected Class<?> getFullscreenActivityClass() { return FridgeFullscreenActivity.class; }

    @Override
    public Intent getFullscreenIntent(Activity activity, boolean forLeftPanel) {
        // Returns null when no activity class is configured; otherwise the intent carries the
        // panel side and fridge number under the same extra keys that getSettingsIntent uses.
        Intent fullscreenIntent = null;
        Class<?> cls = getFullscreenActivityClass();
        if(cls != null) {
            fullscreenIntent = new Intent(activity, cls);
            fullscreenIntent.putExtra("for_left_panel", forLeftPanel);
            fullscreenIntent.putExtra("arg_fridge_number", fridgeNumber);
        }
        return fullscreenIntent;
    }

    @Override
    protected Class<?> getSettingsActivityClass() { return FridgeSettingsActivity.class; }

    @Override
    public Intent getSettingsIntent(Activity activity, boolean forLeftPanel, MotionEvent event, View callingView) {
        // The superclass intent is used without a null check and gets the same two extras.
        Intent settingsIntent = super.getSettingsIntent(activity,forLeftPanel, event, callingView);
        settingsIntent.putExtra("for_left_panel", forLeftPanel);
        settingsIntent.putExtra("arg_fridge_number", fridgeNumber);
        return settingsIntent;
    }

    @Override
    public View createPanelView(Context ctx, ViewGroup parent) {

        // Inflate panel from XML
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, then registered through addPanelView; setupUI runs before
        // the first updatePanelUi so the listeners are in place when values first appear.
        View view = inflater.inflate(R.layout.panel_fridge, parent, false);
        addPanelView(view, parent);

        setupUI(view, this.fridgeNumber);
        updatePanelUi(view, this.fridgeNumber);

        return view;
    }

    @Override
    public void handleOnButtonClick(final View v, int panelId, View settingsMenuView) {
        // Resolves the panel that belongs to the settings menu view, then dispatches by view id.
        View panel = getPanelView(settingsMenuView);
        handleOnButtonClick(v, panel);
    }

    @Override
    public void handleOnButtonClick(final View v, View panel) {
        final int viewId = v.getId();

        // Only the cancel and mode-button ids are handled; clicks on other views are ignored.
        switch (viewId) {
            case R.id.fridge_option_cancel:
                handleCloseMenuClick(panel);
                break;
            case R.id.fridge_mode_button:
                handleModeButtonClick(panel);
                break;
        }
    }


    private void handleCloseMenuClick(View panel) {
        final View mainPanel = panel.findViewById(R.id.mainPanel);
        final View modePanel = panel.findViewById(R.id.modePanel);

        mainPanel.setVisibility(View.VISIBLE);
        modePanel.setVisibility(View.GONE);
    }

    /**
     * Opens the mode panel over the main panel, setting each preset's label and click handler
     * every time it opens, so changed preset labels show without rebuilding the panel. When
     * App.ignoreButtonPress() returns true it returns before touching any view.
     */
    private void handleModeButtonClick(final View settingsMenuView) {
        final FridgeHub fridgeHub = FridgeHub.getInstance(fridgeNumber);
        final DataMonitorView graphView = settingsMenuView.findViewById(R.id.fridge_monitor_view);
        final TextView mode1Option = settingsMenuView.findViewById(R.id.fridge_option_1);
        final TextView mode2Option = settingsMenuView.findViewById(R.id.fridge_option_2);
        final TextView mode3Option = settingsMenuView.findViewById(R.id.fridge_option_3);
        final Button mModeButton = settingsMenuView.findViewById(R.id.fridge_mode_button);
        final View mainPanel = settingsMenuView.findViewById(R.id.mainPanel);
        final View modePanel = settingsMenuView.findViewById(R.id.modePanel);

        if (App.ignoreButtonPress()) {
            return;
        }

        // Set option click listeners
        if (mode1Option != null) {
            mode1Option.setText(fridgeHub.getMode1Label());
            // Option 1 uses FridgeModuleModeButtonClickListener built with this module and the
            // same views; options 2 and 3 use inline lambdas that send the preset, redraw the
            // chart, relabel the mode button and close the mode panel.
            mode1Option.setOnClickListener(new FridgeModuleModeButtonClickListener(this, fridgeHub, graphView, mModeButton, mainPanel, modePanel));
        }

        if (mode2Option != null) {
            mode2Option.setText(fridgeHub.getMode2Label());
            mode2Option.setOnClickListener(view -> {
                setFridgeTargetTemp(fridgeHub.getMode2Value(false), fridgeNumber);
                updateChart(graphView, fridgeNumber);

                mModeButton.setText(fridgeHub.getMode2Name());
                mainPanel.setVisibility(View.VISIBLE);
                modePanel.setVisibility(View.GONE);
            });
        }

        if (mode3Option != null) {
            mode3Option.setText(fridgeHub.getMode3Label());
            mode3Option.setOnClickListener(view -> {
                setFridgeTargetTemp(fridgeHub.getMode3Value(false), fridgeNumber);
                updateChart(graphView, fridgeNumber);
                mModeButton.setText(fridgeHub.getMode3Name());
                mainPanel.setVisibility(View.VISIBLE);
                modePanel.setVisibility(View.GONE);
            });
        }

        mainPanel.setVisibility(View.GONE);
        modePanel.setVisibility(View.VISIBLE);
    }

    /**
     * Applies preset 1 with the same steps as the inline option 2 and 3 handlers: send the preset,
     * redraw the chart, relabel the mode button and return to the main panel.
     */
    void onMode1OptionClick(FridgeHub fridgeHub, DataMonitorView graphView, Button mModeButton, View mainPanel, View modePanel, View view) {
        setFridgeTargetTemp(fridgeHub.getMode1Value(false), fridgeNumber);
        updateChart(graphView, fridgeNumber);
        mModeButton.setText(fridgeHub.getMode1Name());
        mainPanel.setVisibility(View.VISIBLE);
        modePanel.setVisibility(View.GONE);
    }

    @Override
    public boolean handleLongPress(MotionEvent ev, View settingsMenuView) {
        // Raw coordinates are screen-absolute, matching getLocationOnScreen, so the hit test does
        // not depend on where the panel sits. Example: a field at (100, 200) sized 80 by 40
        // intercepts presses at (150, 230) and at the corner (180, 240), since both bounds are
        // inclusive.
        float x = ev.getRawX();
        float y = ev.getRawY();

        View panel = getPanelView(settingsMenuView);

        boolean intercepted = false;

        // Target Temp Edit Text
        int[] resIds = {
                R.id.fridge_temp_setting
        };

        for(int resId : resIds) {
            View view = panel.findViewById(resId);

            // Only enabled fields count, so a greyed-out temperature editor does not intercept the
            // long press.
            if (view != null && view.isEnabled()) { // checking to see if its null, just in case
                int[] location = new int[2];
                view.getLocationOnScreen(location);

                if (x >= location[0] && x <= location[0] + view.getWidth() &&
                        y >= location[1] && y <= location[1] + view.getHeight()) {
                    intercepted = true;
                    break;
                }
            }
        }
        return intercepted;
    }

    @Override
    public boolean handleBackPress(View settingsMenuView) {
        // Back first closes an open mode panel and returns true to consume the press; otherwise it
        // returns false and normal back navigation proceeds.
        View panel = getPanelView(settingsMenuView);
        View modePanel = panel.findViewById(R.id.modePanel);
        if (modePanel.getVisibility() == View.VISIBLE) {
            panel.findViewById(R.id.modePanel).setVisibility(View.GONE);
            panel.findViewById(R.id.mainPanel).setVisibility(View.VISIBLE);
            // Cancel back navigation
            return true;
        }
        return false;
    }

    @Override
    public void setVisibility(boolean visible) {
        // Becoming visible starts the hub's live value updates; hiding does nothing here.
        if(visible) {
            FridgeHub.getInstance(fridgeNumber).startLiveValueUpdates();
        }
    }

    @Override
    public void update() {
        // Redraws every panel registered with this module.
        Collection<View> views = panels.values();
        for(View view : views) {
            updatePanelUi(view, this.fridgeNumber);
        }
    }

    @Override
    public int getModuleType() {
        return fridgeNumber == 1 ? ModuleType.FRIDGE1 : ModuleType.FRIDGE2;
    }

    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {
        // Keys from other hubs are ignored and history-time changes are skipped, so only other
        // fridge value changes redraw every panel.
        if(!(key instanceof FridgeHub.Key)) return;

        // Ignore history data time updates
        FridgeHub.Key fridgeKey = (FridgeHub.Key)key;
        if(fridgeKey == FridgeHub.Key.FridgeHistoryDataTime) return;

        Collection<View> views = panels.values();
        for(View view : views) {
            updatePanelUi(view, this.fridgeNumber);
        }
    }
}

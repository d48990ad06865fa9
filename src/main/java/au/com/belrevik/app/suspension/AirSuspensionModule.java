/*
 * Runs the air suspension panel. The user checks pressure tiles (left, right or joined, per axle)
 * and steps them with the increment and decrement buttons. About a second after the last step, the
 * edited values go into AirSuspensionHub and the panel is redrawn from hub state. The mode buttons
 * pick one of four modes through the hub and send a getValue request for each config item over the
 * serial link. The instance observes AirSuspensionHub and GlobalSettingsHub and redraws every
 * registered panel when a watched key changes. All panels of an instance share checkedViews and
 * pendingViews, and every instance shares one static timer.
 */
package au.com.belrevik.app.suspension;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleAirSuspension;
import au.com.belrevik.app.serial.modules.ARBModuleMisc;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.ui.views.CheckableFrameLayout;
import au.com.belrevik.app.ui.views.HalfCircleFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AirSuspensionModule extends au.com.belrevik.app.Module implements HubBase.Observer {
    private Button dropdownButton, mode0Button, mode1Button, mode2Button, mode3Button, closeModePanelButton;
    /**
     * Tiles that are checked now, kept free of duplicates by the listener in handleOnButtonClick
     * and emptied by clearCheckedViews. Each pressure step applies to them in list order. While
     * the list is non-empty, long presses and double taps on the pressure buttons are consumed.
     */
    public final List<View> checkedViews = new ArrayList<>();
    /**
     * Tiles edited since the last push to the hub. The pressure listener fills it and
     * updatePressureValues drains it. A tile stays here after it is unchecked, so it is still
     * written when the timer fires.
     */
    private final List<View> pendingViews = new ArrayList<>();
    private View fullscreenPanel;
    /**
     * Static, so one timer serves every instance. Each pressure step cancels the earlier schedule,
     * and only the step that ends 1000 ms of inactivity pushes values to the hub.
     */
    private static Timer updateDelayTimer;

    @Override
    public void setVisibility(boolean visible) {
    }

    /**
     * Registers with both hubs so that onValueChanged gets changes to suspension keys and to the
     * pressure unit. Each new instance registers itself again.
     */
    public AirSuspensionModule() {
        AirSuspensionHub.getInstance().addObserver(this);
        GlobalSettingsHub.getInstance().addObserver(this);
    }

    public void setFullscreenPanel(View fullscreenPanel) {
        this.fullscreenPanel = fullscreenPanel;
    }

    @Override
    public String getName() {
        return App.getInstance().getResources().getString(R.string.module_air_suspension);
    }

    @Override
    public boolean isInstalled() {
        return AirSuspensionHub.getInstance().getBoolValue(AirSuspensionHub.Key.Installed);
    }

    @Override
    public void setModuleInstalled(boolean value) {
        // The packet is sent only when ARBModuleMisc returns one: true maps to 1 and false to 0.
        ARBPacket moduleSetInstall = ARBModuleMisc.setValue(ARBModuleMisc.CHECKBOX_AIR_SUSPENSION, value ? 1 : 0);
        if (moduleSetInstall != null) {
            ARBSerial.getInstance().sendMessage(moduleSetInstall);
        }

        // The local path sends a packet and calls exportValue. setModuleInstalledNotified below
        // only calls setValue and sends nothing.
        AirSuspensionHub.getInstance().exportValue(AirSuspensionHub.Key.Installed, value);

        super.setModuleInstalled(value);
    }

    @Override
    public void setModuleInstalledNotified(boolean value) {
        AirSuspensionHub.getInstance().setValue(AirSuspensionHub.Key.Installed, value);
        super.setModuleInstalledNotified(value);
    }

    @Override
    public boolean handleLongPress(MotionEvent event, View panelView) {

        // Returns true only when at least one tile is checked and the raw screen point lies inside
        // the increment or decrement button's on-screen rectangle, edges included. Example: a
        // button at (100,200) sized 50x40 covers x 100..150 and y 200..240, so a touch at
        // (150,240) counts as inside.
        if (checkedViews.size() > 0) {
            float touchX = event.getRawX();
            float touchY = event.getRawY();

            // The buttons are looked up under the root returned by getPanelView, not under the
            // view passed in. The screen coordinates of each are then compared with the raw touch
            // point.
            View incButton = getPanelView(panelView).findViewById(R.id.increment);
            int[] location = new int[2];
            incButton.getLocationOnScreen(location);
            int btnLeft = location[0];
            int btnTop = location[1];
            int btnRight = btnLeft + incButton.getWidth();
            int btnBottom = btnTop + incButton.getHeight();
            if (touchX >= btnLeft && touchX <= btnRight && touchY >= btnTop && touchY <= btnBottom) {
                return true;
            }

            View decButton = getPanelView(panelView).findViewById(R.id.decrement);
            int[] location2 = new int[2];
            decButton.getLocationOnScreen(location2);
            int btnLeft2 = location2[0];
            int btnTop2 = location2[1];
            int btnRight2 = btnLeft2 + decButton.getWidth();
            int btnBottom2 = btnTop2 + decButton.getHeight();
            return touchX >= btnLeft2 && touchX <= btnRight2 && touchY >= btnTop2 && touchY <= btnBottom2;
        }

        return false;
    }

    @Override
    public boolean handleDoubleTap(MotionEvent event, View panelView) {

        // Uses the same hit test as handleLongPress, so a double tap is consumed only on a
        // pressure button while a tile is checked.
        if (checkedViews.size() > 0) {
            float touchX = event.getRawX();
            float touchY = event.getRawY();

            View incButton = getPanelView(panelView).findViewById(R.id.increment);
            int[] location = new int[2];
            incButton.getLocationOnScreen(location);
            int btnLeft = location[0];
            int btnTop = location[1];
            int btnRight = btnLeft + incButton.getWidth();
            int btnBottom = btnTop + incButton.getHeight();
            if (touchX >= btnLeft && touchX <= btnRight && touchY >= btnTop && touchY <= btnBottom) {
                return true;
            }

            View decButton = getPanelView(panelView).findViewById(R.id.decrement);
            int[] location2 = new int[2];
            decButton.getLocationOnScreen(location2);
            int btnLeft2 = location2[0];
            int btnTop2 = location2[1];
            int btnRight2 = btnLeft2 + decButton.getWidth();
            int btnBottom2 = btnTop2 + decButton.getHeight();
            return touchX >= btnLeft2 && touchX <= btnRight2 && touchY >= btnTop2 && touchY <= btnBottom2;
        }

        return false;
    }

    @Override
    protected Class<?> getFullscreenActivityClass() {
        // Opening the fullscreen or settings screen first drops the selection and hides the
        // pressure buttons on every registered panel.
        clearCheckedViews();
        return AirSuspensionFullscreenActivity.class;
    }

    @Override
    protected Class<?> getSettingsActivityClass() {
        clearCheckedViews();
        return AirSuspensionSettingsActivity.class;
    }

    @Override
    public View createPanelView(Context context, ViewGroup parent) {
        // setupUI runs before addPanelView, so its clearCheckedViews pass reaches only the panels
        // already registered. updatePanelUi then fills the new panel from the hub before it is
        // returned.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View panel = inflater.inflate(R.layout.panel_air_suspension, parent, false);
        setupUI(panel);
        addPanelView(panel, parent);
        updatePanelUi(panel);
        return panel;
    }

    /**
     * The button fields are overwritten on each call, so they hold the buttons of the panel set up
     * most recently. processActionButton looks the buttons up on the clicked panel instead.
     */
    public void setupUI(View panel) {
        // Setting up any panel clears the selection that all panels of this module share.
        clearCheckedViews();

        AirSuspensionHub.getInstance();

        View pressureChangePanel = panel.findViewById(R.id.pressureChangeButtonHolder);

        View frontSplit = panel.findViewById(R.id.config_front_split);
        View rearSplit = panel.findViewById(R.id.config_rear_split);

        final CheckableFrameLayout frontLeftBtn = (CheckableFrameLayout) frontSplit.findViewById(R.id.checkableFrameLeft);
        final CheckableFrameLayout frontRightBtn = (CheckableFrameLayout) frontSplit.findViewById(R.id.checkableFrameRight);
        final CheckableFrameLayout frontJoinedBtn = (CheckableFrameLayout) panel.findViewById(R.id.config_front_joined);
        final CheckableFrameLayout rearLeftBtn = (CheckableFrameLayout) rearSplit.findViewById(R.id.checkableFrameLeft);
        final CheckableFrameLayout rearRightBtn = (CheckableFrameLayout) rearSplit.findViewById(R.id.checkableFrameRight);
        final CheckableFrameLayout rearJoinedBtn = (CheckableFrameLayout) panel.findViewById(R.id.config_rear_joined);

        final HalfCircleFrameLayout incrementButton = (HalfCircleFrameLayout) pressureChangePanel.findViewById(R.id.increment);
        final HalfCircleFrameLayout decrementButton = (HalfCircleFrameLayout) pressureChangePanel.findViewById(R.id.decrement);

        // Works out one step in the displayed unit. Only the increment button gives +1; any other
        // view gives -1. KPA multiplies the step by 10 and BAR divides it by 10, while other units
        // keep ±1. Example: increment in KPA adds 10, and decrement in BAR subtracts 0.1.
        View.OnClickListener pressureChangeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalSettingsHub.PressureUnit unit = GlobalSettingsHub.getInstance().getSelectedPressureUnit();
                float delta = 1;
                if (v == incrementButton) {
                    delta = 1;
                } else {
                    delta = -1;
                }

                if (unit == GlobalSettingsHub.PressureUnit.KPA) {
                    delta *= 10;
                } else if (unit == GlobalSettingsHub.PressureUnit.BAR) {
                    delta /= 10;
                }

                // All six tiles are read before any text changes, so each checked tile steps from
                // the value shown before this press. If a joined tile and its side tile are both
                // checked, whichever comes later in checkedViews decides the side tile's text.
                float frontLeftVal = GlobalSettingsHub.parseFloat(((TextView) frontLeftBtn.findViewById(R.id.pressure_value)).getText().toString());
                float frontRightVal = GlobalSettingsHub.parseFloat(((TextView) frontRightBtn.findViewById(R.id.pressure_value)).getText().toString());
                float rearLeftVal = GlobalSettingsHub.parseFloat(((TextView) rearLeftBtn.findViewById(R.id.pressure_value)).getText().toString());
                float rearRightVal = GlobalSettingsHub.parseFloat(((TextView) rearRightBtn.findViewById(R.id.pressure_value)).getText().toString());
                float frontJoinedVal = GlobalSettingsHub.parseFloat(((TextView) frontJoinedBtn.findViewById(R.id.pressure_value)).getText().toString());
                float rearJoinedVal = GlobalSettingsHub.parseFloat(((TextView) rearJoinedBtn.findViewById(R.id.pressure_value)).getText().toString());
                for (View view : checkedViews) {
                    if (view == frontLeftBtn) {
                        // Axle 0 is passed for front tiles and 1 for rear tiles, so
                        // getPressureString uses the matching min and max limits.
                        String val = getPressureString(0, frontLeftVal + delta);
                        ((TextView) frontLeftBtn.findViewById(R.id.pressure_value)).setText(val);
                    } else if (view == frontRightBtn) {
                        String val = getPressureString(0, frontRightVal + delta);
                        ((TextView) frontRightBtn.findViewById(R.id.pressure_value)).setText(val);
                    } else if (view == frontJoinedBtn) {
                        // A joined tile writes its new text into both hidden split tiles too, so
                        // the two sides match if the layout switches to split.
                        String val = getPressureString(0, frontJoinedVal + delta);
                        ((TextView) frontJoinedBtn.findViewById(R.id.pressure_value)).setText(val);
                        ((TextView) frontLeftBtn.findViewById(R.id.pressure_value)).setText(val);
                        ((TextView) frontRightBtn.findViewById(R.id.pressure_value)).setText(val);
                    } else if (view == rearLeftBtn) {
                        String val = getPressureString(1, rearLeftVal + delta);
                        ((TextView) rearLeftBtn.findViewById(R.id.pressure_value)).setText(val);
                    } else if (view == rearRightBtn) {
                        String val = getPressureString(1, rearRightVal + delta);
                        ((TextView) rearRightBtn.findViewById(R.id.pressure_value)).setText(val);
                    } else if (view == rearJoinedBtn) {
                        String val = getPressureString(1, rearJoinedVal + delta);
                        ((TextView) rearJoinedBtn.findViewById(R.id.pressure_value)).setText(val);
                        ((TextView) rearLeftBtn.findViewById(R.id.pressure_value)).setText(val);
                        ((TextView) rearRightBtn.findViewById(R.id.pressure_value)).setText(val);
                    }
                }

                // Records every tile stepped by this press, without duplicates, for the delayed
                // push.
                for (View view : checkedViews) {
                    if (!pendingViews.contains(view)) {
                        pendingViews.add(view);
                    }
                }

                // Update pressure values after a delay
                if (updateDelayTimer != null) {
                    updateDelayTimer.cancel();
                }

                // The TimerTask runs on the timer's own thread, so it posts to the main looper
                // before touching views. The panel captured here is the one this setupUI call
                // wired. Holding a button keeps pushing the hub update back until one second after
                // the last repeat.
                updateDelayTimer = new Timer();
                updateDelayTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updatePressureValues(panel);
                            }
                        });
                    }
                }, 1000);
            }
        };

        incrementButton.setOnClickListener(pressureChangeClickListener);
        decrementButton.setOnClickListener(pressureChangeClickListener);

        // Each repeat event counts as one click, giving one step. The duration and repeatCount
        // arguments are ignored.
        HalfCircleFrameLayout.RepeatListener repeatListener = new HalfCircleFrameLayout.RepeatListener() {
            @Override
            public void onRepeat(View v, long duration, int repeatCount) {
                pressureChangeClickListener.onClick(v);
            }
        };

        incrementButton.setRepeatListener(repeatListener);
        decrementButton.setRepeatListener(repeatListener);

        // The dropdown gets the no-press toggle drawable and the four mode buttons get the normal
        // toggle drawable, both themed from the panel's context.
        dropdownButton = (Button) panel.findViewById(R.id.dropdownButton);
        dropdownButton.setBackground(ThemeManager.getToggleButtonNoPressDrawable(panel.getContext()));
        mode0Button = (Button) panel.findViewById(R.id.mode_0);
        mode0Button.setBackground(ThemeManager.getToggleButtonDrawable(panel.getContext()));
        mode1Button = (Button) panel.findViewById(R.id.mode_1);
        mode1Button.setBackground(ThemeManager.getToggleButtonDrawable(panel.getContext()));
        mode2Button = (Button) panel.findViewById(R.id.mode_2);
        mode2Button.setBackground(ThemeManager.getToggleButtonDrawable(panel.getContext()));
        mode3Button = (Button) panel.findViewById(R.id.mode_3);
        mode3Button.setBackground(ThemeManager.getToggleButtonDrawable(panel.getContext()));
        closeModePanelButton = (Button) panel.findViewById(R.id.back_to_panel1);
    }


    /**
     * Converts a displayed value to the hardware unit, clamps it to the axle's limits and formats
     * it. The limits are read as ints and compared after conversion, so they are in hardware
     * units. The minimum is applied first and the maximum second, so if min exceeds max the result
     * is max. Example: with front limits 10..50, a converted 55 becomes 50 and 4 becomes 10.
     */
    private String getPressureString(int axle, float newVal) {
        AirSuspensionHub hub = AirSuspensionHub.getInstance();
        newVal = GlobalSettingsHub.getInstance().toHardwarePressureUnit(newVal);
        // Bounds check and limiting
        int maxPressure = hub.getIntValue(axle == 0 ? AirSuspensionHub.Key.FrontMaxPressure : AirSuspensionHub.Key.RearMaxPressure);
        float minPressure = hub.getIntValue(axle == 0 ? AirSuspensionHub.Key.FrontMinPressure : AirSuspensionHub.Key.RearMinPressure);
        if (newVal < minPressure) {
            newVal = minPressure;
        }
        if (newVal > maxPressure) {
            newVal = maxPressure;
        }

        return GlobalSettingsHub.getInstance().formatPressure(newVal);
    }

    /**
     * Pushes the edited text of each tile changed since the last update into the hub, then redraws
     * the panel from hub values. Other tiles are not written. The first index is the axle (0 front, 1
     * rear) and the second is the side (0 left, 1 right). A joined tile writes both sides of its
     * axle.
     */
    private void updatePressureValues(View panel) {

        // With no panel, the method logs and returns, and pendingViews keeps its entries for the
        // next push.
        if (panel == null) {
            Log.e("ARBLINX", "No pressure panel found");
            return;
        }

        View frontSplit = panel.findViewById(R.id.config_front_split);
        View rearSplit = panel.findViewById(R.id.config_rear_split);

        CheckableFrameLayout frontLeftBtn = ((CheckableFrameLayout) frontSplit.findViewById(R.id.checkableFrameLeft));
        CheckableFrameLayout frontRightBtn = ((CheckableFrameLayout) frontSplit.findViewById(R.id.checkableFrameRight));
        CheckableFrameLayout rearLeftBtn = ((CheckableFrameLayout) rearSplit.findViewById(R.id.checkableFrameLeft));
        CheckableFrameLayout rearRightBtn = ((CheckableFrameLayout) rearSplit.findViewById(R.id.checkableFrameRight));

        // The shown text of every tile is parsed whether or not it is pending. Only pending tiles
        // are written below.
        float frontLeftVal = GlobalSettingsHub.parseFloat(((TextView) frontLeftBtn.findViewById(R.id.pressure_value)).getText().toString());
        float frontRightVal = GlobalSettingsHub.parseFloat(((TextView) frontRightBtn.findViewById(R.id.pressure_value)).getText().toString());

        float rearLeftVal = GlobalSettingsHub.parseFloat(((TextView) rearLeftBtn.findViewById(R.id.pressure_value)).getText().toString());
        float rearRightVal = GlobalSettingsHub.parseFloat(((TextView) rearRightBtn.findViewById(R.id.pressure_value)).getText().toString());

        CheckableFrameLayout frontJoinedBtn = ((CheckableFrameLayout) panel.findViewById(R.id.config_front_joined));
        CheckableFrameLayout rearJoinedBtn = ((CheckableFrameLayout) panel.findViewById(R.id.config_rear_joined));

        float frontJoinedVal = GlobalSettingsHub.parseFloat(((TextView) frontJoinedBtn.findViewById(R.id.pressure_value)).getText().toString());
        float rearJoinedVal = GlobalSettingsHub.parseFloat(((TextView) rearJoinedBtn.findViewById(R.id.pressure_value)).getText().toString());

        AirSuspensionHub hub = AirSuspensionHub.getInstance();
        // Pending tiles are matched by identity against this panel's tiles. Entries from another
        // panel match nothing here but are still cleared below.
        for (View view : pendingViews) {
            if (view == frontLeftBtn) {
                hub.setPressureValue(0, 0, frontLeftVal);
            } else if (view == frontRightBtn) {
                hub.setPressureValue(0, 1, frontRightVal);
            } else if (view == frontJoinedBtn) {
                hub.setPressureValue(0, 0, frontJoinedVal);
                hub.setPressureValue(0, 1, frontJoinedVal);
            } else if (view == rearLeftBtn) {
                hub.setPressureValue(1, 0, rearLeftVal);
            } else if (view == rearRightBtn) {
                hub.setPressureValue(1, 1, rearRightVal);
            } else if (view == rearJoinedBtn) {
                hub.setPressureValue(1, 0, rearJoinedVal);
                hub.setPressureValue(1, 1, rearJoinedVal);
            }
        }
        // Cleared after the loop, so tiles edited again later are pushed again.
        pendingViews.clear();

        // Redrawing from the hub replaces the edited text with the values the hub now reports.
        updatePanelUi(panel);
    }

    /**
     * Resets the selected, checked and activated state of each checked tile. The checked state is
     * cleared through setCheckedSilent. The method then empties the list and hides the pressure
     * buttons on every registered panel and on fullscreenPanel when one is set. pendingViews is
     * left alone, so a scheduled push still runs.
     */
    public void clearCheckedViews() {
        if (checkedViews == null) {
            return;
        }

        for (View v : checkedViews) {
            v.setSelected(false);
            if (v instanceof CheckableFrameLayout)
                ((CheckableFrameLayout) v).setCheckedSilent(false);
            v.setActivated(false);
        }

        checkedViews.clear();

        // panels comes from the base class. Null entries and panels without a pressure button
        // holder are skipped.
        for (View panel : panels.values()) {
            if (panel == null)
                continue;
            View pressurePanel = panel.findViewById(R.id.pressureChangeButtonHolder);
            if (pressurePanel != null)
                pressurePanel.setVisibility(View.GONE);
        }

        if (fullscreenPanel != null) {
            View pressurePanel = fullscreenPanel.findViewById(R.id.pressureChangeButtonHolder);
            if (pressurePanel != null)
                pressurePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the sender is one of this panel's six action buttons and the press was
     * handled. When it returns false, handleOnButtonClick goes on to the tile checks. An action
     * button press that App.ignoreButtonPress rejects also returns false; it then matches no tile
     * and changes nothing.
     */
    private boolean processActionButton(View sender, View panel) {
        Button mode0Button = (Button) panel.findViewById(R.id.mode_0);
        Button mode1Button = (Button) panel.findViewById(R.id.mode_1);
        Button mode2Button = (Button) panel.findViewById(R.id.mode_2);
        Button mode3Button = (Button) panel.findViewById(R.id.mode_3);
        Button closeModePanelButton = (Button) panel.findViewById(R.id.back_to_panel1);
        Button dropdownButton = (Button) panel.findViewById(R.id.dropdownButton);
        // Buttons come from the given panel, not from the fields, so a click on any panel is
        // matched against that panel's own buttons.
        Button[] buttonArray = new Button[]{mode0Button, mode1Button, mode2Button, mode3Button, closeModePanelButton, dropdownButton};
        Button tmp = null;
        for (Button button : buttonArray) {
            if (button == sender) {
                tmp = button;
            }
        }

        // Fell through, no buttons match
        if (tmp == null)
            return false;

        if (App.ignoreButtonPress()) {
            return false;
        }

        AirSuspensionHub hub = AirSuspensionHub.getInstance();
        View modePanel = panel.findViewById(R.id.modePanel);

        // The dropdown opens the mode panel and first clears the tile selection. While
        // DeflateDisable is set, the press is consumed and nothing opens.
        if (sender == dropdownButton) {
            if (hub.getBoolValue(AirSuspensionHub.Key.DeflateDisable))
                return true;

            clearCheckedViews();
            modePanel.setVisibility(View.VISIBLE);
        } else {
            // Every other action button closes the mode panel. The close button does nothing more.
            modePanel.setVisibility(View.GONE);

            if (sender == closeModePanelButton) {
                return true;
            }

            // Modes 0 to 3 map to the four buttons. updatePanelUi treats mode 4 as the state in
            // which the dropdown is not activated.
            if (sender == mode0Button) {
                hub.setMode(0);
            } else if (sender == mode1Button) {
                hub.setMode(1);
            } else if (sender == mode2Button) {
                hub.setMode(2);
            } else if (sender == mode3Button) {
                hub.setMode(3);
            }

            // If front is joined, copy the front right value to the left
            if (hub.getIntValue(AirSuspensionHub.Key.FrontConfig) == 1) {
                // The right value comes back from the hub as formatted text and is parsed again,
                // so the copy passes through the display format.
                hub.setPressureValue(0, 0, GlobalSettingsHub.parseFloat(hub.getPressureValue(0, 1)));
            }

            // If rear is joined, copy the rear right value to the left
            if (hub.getIntValue(AirSuspensionHub.Key.RearConfig) == 1) {
                hub.setPressureValue(1, 0, GlobalSettingsHub.parseFloat(hub.getPressureValue(1, 1)));
            }

            // Send a getValue message for each air suspension config item
            ARBSerial serial = ARBSerial.getInstance();
            // An instance is created only to read configItems. One getValue packet is sent per
            // item, in array order.
            ARBModuleAirSuspension airSuspension = new ARBModuleAirSuspension();
            for (int key : airSuspension.configItems) {
                serial.sendMessage(ARBModuleAirSuspension.getValue(key));
            }
        }

        return true;
    }

    @Override
    public void handleOnButtonClick(View sender, int panelNumber, View panel) {
        handleOnButtonClick(sender, getPanelView(panel));
    }

    @Override
    public void handleOnButtonClick(View sender, View panel) {
        // Action buttons are handled first. Only other senders reach the tile toggling below.
        if (processActionButton(sender, panel))
            return;

        final View pressureChangePanel = panel.findViewById(R.id.pressureChangeButtonHolder);

        View frontSplit = panel.findViewById(R.id.config_front_split);
        View rearSplit = panel.findViewById(R.id.config_rear_split);

        final CheckableFrameLayout frontLeftBtn = (CheckableFrameLayout) frontSplit.findViewById(R.id.checkableFrameLeft);
        final CheckableFrameLayout frontRightBtn = (CheckableFrameLayout) frontSplit.findViewById(R.id.checkableFrameRight);
        final CheckableFrameLayout frontJoinedBtn = (CheckableFrameLayout) panel.findViewById(R.id.config_front_joined);
        final CheckableFrameLayout rearLeftBtn = (CheckableFrameLayout) rearSplit.findViewById(R.id.checkableFrameLeft);
        final CheckableFrameLayout rearRightBtn = (CheckableFrameLayout) rearSplit.findViewById(R.id.checkableFrameRight);
        final CheckableFrameLayout rearJoinedBtn = (CheckableFrameLayout) panel.findViewById(R.id.config_rear_joined);

        // Built anew on each click and called directly, not registered on the tiles. It keeps
        // checkedViews free of duplicates. Unchecking the last tile calls clearCheckedViews, which
        // hides the pressure buttons on every panel. Otherwise this panel's pressure buttons are
        // shown.
        CheckableFrameLayout.OnCheckedChangeListener checkedChangedListener = new CheckableFrameLayout.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View sender, boolean isChecked) {
                if (isChecked) {
                    if (!checkedViews.contains(sender)) {
                        checkedViews.add(sender);
                    }
                } else {
                    if (checkedViews.contains(sender)) {
                        checkedViews.remove(sender);
                    }
                }

                if (checkedViews.size() <= 0) {
                    clearCheckedViews();
                } else {
                    pressureChangePanel.setVisibility(View.VISIBLE);
                }
            }
        };

        // Each tile flips its own checked state and reports the new state. Tiles toggle
        // independently, so tiles on both axles can be checked together. A sender that is no tile
        // changes nothing.
        if (sender == frontLeftBtn) {
            frontLeftBtn.setChecked(!frontLeftBtn.isChecked()); // Invert the checked state
            checkedChangedListener.onCheckedChanged(sender, frontLeftBtn.isChecked());
        }
        if (sender == frontRightBtn) {
            frontRightBtn.setChecked(!frontRightBtn.isChecked());
            checkedChangedListener.onCheckedChanged(sender, frontRightBtn.isChecked());
        }
        if (sender == frontJoinedBtn) {
            frontJoinedBtn.setChecked(!frontJoinedBtn.isChecked());
            checkedChangedListener.onCheckedChanged(sender, frontJoinedBtn.isChecked());
        }
        if (sender == rearLeftBtn) {
            rearLeftBtn.setChecked(!rearLeftBtn.isChecked());
            checkedChangedListener.onCheckedChanged(sender, rearLeftBtn.isChecked());
        }
        if (sender == rearRightBtn) {
            rearRightBtn.setChecked(!rearRightBtn.isChecked());
            checkedChangedListener.onCheckedChanged(sender, rearRightBtn.isChecked());
        }
        if (sender == rearJoinedBtn) {
            rearJoinedBtn.setChecked(!rearJoinedBtn.isChecked());
            checkedChangedListener.onCheckedChanged(sender, rearJoinedBtn.isChecked());
        }
    }

    @Override
    public boolean handleBackPress(View sender) {
        // Back press first closes an open mode panel, then clears any selection. It returns false
        // only when neither applies, so the caller handles the press.
        View panel = getPanelView(sender);
        View modePanel = panel.findViewById(R.id.modePanel);
        if (modePanel.getVisibility() == View.VISIBLE) {
            modePanel.setVisibility(View.GONE);
            return true;
        }

        if (checkedViews.size() > 0) {
            clearCheckedViews();
            return true;
        }

        return false;
    }

    @Override
    public void update() {
        // Redraws every registered panel from the current hub state.
        for (View panel : panels.values()) {
            updatePanelUi(panel);
        }
    }

    @Override
    public void onValueChanged(HubBase.IKey key, Object old, Object newValue) {
        // Only layout, mode, DeflateDisable and per-mode label or pressure keys trigger a redraw.
        // Other suspension keys, such as Installed or the pressure limits, are ignored. From
        // GlobalSettingsHub only PressureUnit counts, and keys of any other type are ignored.
        if (key instanceof AirSuspensionHub.Key) {
            switch ((AirSuspensionHub.Key) key) {
                case FrontConfig:
                case RearConfig:
                case LastUsedMode:
                case DeflateDisable:
                case Mode0Label:
                case Mode0FrontLeftValue:
                case Mode0FrontRightValue:
                case Mode0RearLeftValue:
                case Mode0RearRightValue:
                case Mode1Label:
                case Mode1FrontLeftValue:
                case Mode1FrontRightValue:
                case Mode1RearLeftValue:
                case Mode1RearRightValue:
                case Mode2Label:
                case Mode2FrontLeftValue:
                case Mode2FrontRightValue:
                case Mode2RearLeftValue:
                case Mode2RearRightValue:
                case Mode3Label:
                case Mode3FrontLeftValue:
                case Mode3FrontRightValue:
                case Mode3RearLeftValue:
                case Mode3RearRightValue:

                    for (View panel : panels.values()) {
                        updatePanelUi(panel);
                    }
                    break;
            }

            return;
        }

        if (key instanceof GlobalSettingsHub.Key) {
            switch ((GlobalSettingsHub.Key) key) {
                case PressureUnit: {
                    for (View panel : panels.values()) {
                        updatePanelUi(panel);
                    }
                    break;
                }
            }
            return;
        }
    }

    /**
     * Has two branches. With deflate disabled, the split tiles show 0 and are disabled, the joined
     * tiles are hidden and the mode buttons are left untouched. Otherwise, FrontConfig and
     * RearConfig choose the layout, the tiles show hub pressures and the mode buttons reflect the
     * current mode. The unit labels are refreshed in both cases.
     */
    public void updatePanelUi(View panel) {
        AirSuspensionHub hub = AirSuspensionHub.getInstance();

        boolean deflateDisabled = hub.getBoolValue(AirSuspensionHub.Key.DeflateDisable);

        CheckableFrameLayout frontJoined = (CheckableFrameLayout) panel.findViewById(R.id.config_front_joined);
        View frontSplit = panel.findViewById(R.id.config_front_split);
        CheckableFrameLayout rearJoined = (CheckableFrameLayout) panel.findViewById(R.id.config_rear_joined);
        View rearSplit = panel.findViewById(R.id.config_rear_split);

        CheckableFrameLayout frontLeft = (CheckableFrameLayout) frontSplit.findViewById(R.id.checkableFrameLeft);
        CheckableFrameLayout frontRight = (CheckableFrameLayout) frontSplit.findViewById(R.id.checkableFrameRight);

        CheckableFrameLayout rearLeft = (CheckableFrameLayout) rearSplit.findViewById(R.id.checkableFrameLeft);
        CheckableFrameLayout rearRight = (CheckableFrameLayout) rearSplit.findViewById(R.id.checkableFrameRight);

        TextView frontLeftText = ((TextView) frontLeft.findViewById(R.id.pressure_value));
        TextView frontRightText = ((TextView) frontRight.findViewById(R.id.pressure_value));
        TextView rearLeftText = ((TextView) rearLeft.findViewById(R.id.pressure_value));
        TextView rearRightText = ((TextView) rearRight.findViewById(R.id.pressure_value));

        TextView frontLeftUnit = ((TextView) frontLeft.findViewById(R.id.pressure_unit));
        TextView frontRightUnit = ((TextView) frontRight.findViewById(R.id.pressure_unit));
        TextView rearLeftUnit = ((TextView) rearLeft.findViewById(R.id.pressure_unit));
        TextView rearRightUnit = ((TextView) rearRight.findViewById(R.id.pressure_unit));

        TextView frontJoinedText = ((TextView) frontJoined.findViewById(R.id.pressure_value));
        TextView rearJoinedText = ((TextView) rearJoined.findViewById(R.id.pressure_value));

        TextView frontJoinedUnit = ((TextView) frontJoined.findViewById(R.id.pressure_unit));
        TextView rearJoinedUnit = ((TextView) rearJoined.findViewById(R.id.pressure_unit));

        Button mode0Button = (Button) panel.findViewById(R.id.mode_0);
        Button mode1Button = (Button) panel.findViewById(R.id.mode_1);
        Button mode2Button = (Button) panel.findViewById(R.id.mode_2);
        Button mode3Button = (Button) panel.findViewById(R.id.mode_3);
        Button dropdownButton = (Button) panel.findViewById(R.id.dropdownButton);

        // The dropdown is activated and shows the current mode text, but it keeps its enabled
        // state and background from earlier draws.
        if (deflateDisabled) {
            frontSplit.setVisibility(View.VISIBLE);
            frontJoined.setVisibility(View.GONE);
            rearSplit.setVisibility(View.VISIBLE);
            rearJoined.setVisibility(View.GONE);

            frontLeftText.setText(String.valueOf(0));
            frontRightText.setText(String.valueOf(0));
            rearLeftText.setText(String.valueOf(0));
            rearRightText.setText(String.valueOf(0));

            frontLeft.setEnabled(false);
            frontRight.setEnabled(false);
            rearLeft.setEnabled(false);
            rearRight.setEnabled(false);

            dropdownButton.setText(hub.getCurrentModeText());
            dropdownButton.setActivated(true);
        } else {
            // Only the split tiles are enabled here. The joined tiles' enabled state is set by the
            // config switch below.
            frontLeft.setEnabled(true);
            frontRight.setEnabled(true);
            rearLeft.setEnabled(true);
            rearRight.setEnabled(true);

            // Config 0 shows the joined tile with its text hidden and disabled. Config 1 shows it
            // with text and enabled. Config 2 shows the split tiles. Any other value leaves
            // visibility as it was. The rear switch below uses the same codes.
            switch (hub.getIntValue(AirSuspensionHub.Key.FrontConfig)) {
                case 0:
                    frontSplit.setVisibility(View.GONE);
                    frontJoined.setVisibility(View.VISIBLE);
                    frontJoined.findViewById(R.id.text_container).setVisibility(View.INVISIBLE);
                    frontJoined.setEnabled(false);
                    break;
                case 1:
                    frontSplit.setVisibility(View.GONE);
                    frontJoined.setVisibility(View.VISIBLE);
                    frontJoined.findViewById(R.id.text_container).setVisibility(View.VISIBLE);
                    frontJoined.setEnabled(true);
                    break;
                case 2:
                    frontSplit.setVisibility(View.VISIBLE);
                    frontJoined.setVisibility(View.GONE);
                    break;
            }

            switch (hub.getIntValue(AirSuspensionHub.Key.RearConfig)) {
                case 0:
                    rearSplit.setVisibility(View.GONE);
                    rearJoined.setVisibility(View.VISIBLE);
                    rearJoined.findViewById(R.id.text_container).setVisibility(View.INVISIBLE);
                    rearJoined.setEnabled(false);
                    break;
                case 1:
                    rearSplit.setVisibility(View.GONE);
                    rearJoined.setVisibility(View.VISIBLE);
                    rearJoined.findViewById(R.id.text_container).setVisibility(View.VISIBLE);
                    rearJoined.setEnabled(true);
                    break;
                case 2:
                    rearSplit.setVisibility(View.VISIBLE);
                    rearJoined.setVisibility(View.GONE);
                    break;
            }

            // Joined tiles show the left value of their axle, which is why processActionButton
            // copies right into left when an axle is joined.
            frontLeftText.setText(hub.getPressureValue(0, 0));
            frontRightText.setText(hub.getPressureValue(0, 1));
            frontJoinedText.setText(hub.getPressureValue(0, 0));

            rearLeftText.setText(hub.getPressureValue(1, 0));
            rearRightText.setText(hub.getPressureValue(1, 1));
            rearJoinedText.setText(hub.getPressureValue(1, 0));

            dropdownButton.setEnabled(true);
            dropdownButton.setBackgroundDrawable(ThemeManager.getDarkDropdownButton(panel.getContext()));
            dropdownButton.setText(hub.getCurrentModeText());
            // The dropdown is activated for every mode except 4.
            dropdownButton.setActivated(hub.getMode() != 4);

            mode0Button.setText(hub.getModeText(0));
            mode1Button.setText(hub.getModeText(1));
            mode2Button.setText(hub.getModeText(2));
            mode3Button.setText(hub.getModeText(3));

            // A mode outside 0 to 3 leaves the activated state of all four mode buttons as it was.
            switch (hub.getMode()) {
                case 0:
                    mode0Button.setActivated(true);
                    mode1Button.setActivated(false);
                    mode2Button.setActivated(false);
                    mode3Button.setActivated(false);
                    break;
                case 1:
                    mode0Button.setActivated(false);
                    mode1Button.setActivated(true);
                    mode2Button.setActivated(false);
                    mode3Button.setActivated(false);
                    break;
                case 2:
                    mode0Button.setActivated(false);
                    mode1Button.setActivated(false);
                    mode2Button.setActivated(true);
                    mode3Button.setActivated(false);
                    break;
                case 3:
                    mode0Button.setActivated(false);
                    mode1Button.setActivated(false);
                    mode2Button.setActivated(false);
                    mode3Button.setActivated(true);
                    break;
            }
        }

        // Runs in both branches, so the unit labels follow the selected unit even while deflate is
        // disabled.
        String unit = GlobalSettingsHub.getInstance().getSelectedPressureUnitString();
        frontLeftUnit.setText(unit);
        frontRightUnit.setText(unit);
        rearLeftUnit.setText(unit);
        rearRightUnit.setText(unit);
        frontJoinedUnit.setText(unit);
        rearJoinedUnit.setText(unit);
    }

    @Override
    public int getModuleType() {
        return ModuleType.AIR_SUSPENSION;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_module_air_suspension;
    }
}

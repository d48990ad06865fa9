/*
 * Builds and refreshes the clock module's dashboard panel, whose main area shows the time plus one
 * of five function views (stop watch, timer, date, alarm, world clock). setupUI fills the static
 * feature list, binds each feature to the panel and wires the mode picker. The chosen mode is
 * stored in ClockHub, and setMode shows the matching function view. Panels are redrawn through
 * updatePanelUi: on any ClockHub key change this module observes, and every 10 seconds while the
 * module is visible. createPanelView must run before the instance alarmActivated, because it
 * records the panel that call uses.
 */
package au.com.belrevik.app.clock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import au.com.belrevik.app.App;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;

import java.util.ArrayList;

public class ClockModule extends au.com.belrevik.app.Module implements HubBase.Observer {
    /**
     * Shared by every instance. Each setupUI call clears and refills it, so only the features
     * bound to the most recently set-up panel are kept and refreshed.
     */
    public static ArrayList<ClockPanelFeature> clockFeatures = new ArrayList<>();

    private boolean isUpdatingLiveValues = false;
    private Handler timeHandler;
    private View panelRoot;

    /**
     * Refreshes first, then reposts itself after 10000 ms only while the flag is set. Clearing the
     * flag in stopLiveValueUpdates therefore ends the loop even if a run is already executing.
     */
    private Runnable timeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            ClockModule.this.update();
            if(isUpdatingLiveValues) {
                timeHandler.postDelayed(this, 10000);
            }
        }
    };

    /**
     * Registers with ClockHub so value changes reach onValueChanged. The no-argument Handler binds
     * to the Looper of the constructing thread, so the refresh loop runs on that thread.
     */
    public ClockModule() {
        ClockHub.getInstance().addObserver(this);
        timeHandler = new Handler();
    }

    /**
     * Does nothing for a null root. Otherwise it refreshes every feature in the shared list,
     * whichever panel they belong to, and then draws the time in the theme colour. If the panel
     * has no AM/PM view it stops after the time. In 24-hour mode the AM/PM view is hidden;
     * otherwise it shows the hub's AM/PM text.
     */
    static void updatePanelUi(View root) {
        if(root == null)
            return;

        ClockHub hub = ClockHub.getInstance();

        for(ClockPanelFeature feature : clockFeatures) {
            feature.updateUI();
        }

        TextView clockTime = (TextView) root.findViewById(R.id.clock_time);
        if(clockTime != null) {
            clockTime.setTextColor(ThemeManager.getInstance().getThemeColor());
            clockTime.setText(hub.getTimeString());
        }

        TextView clockAmPm = (TextView) root.findViewById(R.id.clock_am_pm);
        if(clockAmPm == null)
            return;

        if(hub.getBoolValue(ClockHub.Key.ClockUse24Hour)) {
            clockAmPm.setVisibility(View.GONE);
        }
        else {
            clockAmPm.setVisibility(View.VISIBLE);
            clockAmPm.setTextColor(ThemeManager.getInstance().getThemeColor());
            clockAmPm.setText(hub.getAmPmString());
        }
    }

    /**
     * Maps the stored mode to its localised title. It returns an empty string if the mode matches
     * none of the five cases.
     */
    private static String getModeTitle(Context context) {
        ClockHub hub = ClockHub.getInstance();

        switch(hub.getClockMode()) {
            case ALARM:
                return context.getString(R.string.clock_alarm_title);
            case DATE:
                return context.getString(R.string.clock_date_title);
            case STOP_WATCH:
                return context.getString(R.string.clock_stop_watch_title);
            case TIMER:
                return context.getString(R.string.clock_timer_title);
            case WORLD_CLOCK:
                return context.getString(R.string.clock_world_time_title);
        }
        return "";
    }

    /**
     * Switches the panel to alarm mode, then refreshes every feature so the alarm view shows the
     * current ringing and enabled state.
     */
    private static void activateAlarm(View v) {
        setMode(v, ClockHub.ClockMode.ALARM);
        for(ClockPanelFeature feature: clockFeatures) {
            feature.updateUI();
        }
    }

    /**
     * Stores the mode in the hub, retitles the mode button and leaves exactly one function view
     * visible. For example, TIMER shows clock_function_timer and hides the other four.
     */
    private static void setMode(View panelView, ClockHub.ClockMode mode) {
        ClockHub hub = ClockHub.getInstance();

        hub.setClockMode(mode);
        ((TextView) panelView.findViewById(R.id.clock_function_button)).setText(getModeTitle(panelView.getContext()));

        panelView.findViewById(R.id.clock_function_date).setVisibility(mode == ClockHub.ClockMode.DATE ? View.VISIBLE : View.GONE);
        panelView.findViewById(R.id.clock_function_timer).setVisibility(mode == ClockHub.ClockMode.TIMER ? View.VISIBLE : View.GONE);
        panelView.findViewById(R.id.clock_function_world_clock).setVisibility(mode == ClockHub.ClockMode.WORLD_CLOCK ? View.VISIBLE : View.GONE);
        panelView.findViewById(R.id.clock_function_stop_watch).setVisibility(mode == ClockHub.ClockMode.STOP_WATCH ? View.VISIBLE : View.GONE);
        panelView.findViewById(R.id.clock_function_alarm).setVisibility(mode == ClockHub.ClockMode.ALARM ? View.VISIBLE : View.GONE);
    }

    /**
     * Features are created and bound before the mode listeners are added. The final setMode call
     * restores the mode held in the hub, so a new panel opens on the last chosen function.
     */
    public static void setupUI(final View root) {
        ClockHub hub = ClockHub.getInstance();

        clockFeatures.clear();

        clockFeatures.add(new ClockPanelStopWatch());
        clockFeatures.add(new ClockPanelTimer());
        clockFeatures.add(new ClockPanelDate());
        clockFeatures.add(new ClockPanelAlarm());
        clockFeatures.add(new ClockPanelWorld());

        for(ClockPanelFeature feature : clockFeatures) {
            feature.setupUI(root);
        }

        final View mainPanel = root.findViewById(R.id.mainPanel);
        final View modePanel = root.findViewById(R.id.modePanel);

        Button clockMode = (Button) root.findViewById(R.id.clock_function_button);
        clockMode.setActivated(true);
        clockMode.setEnabled(true);
        clockMode.setBackgroundDrawable(ThemeManager.getDarkDropdownButton(root.getContext()));

        // Opens the mode picker in place of the main area. Clicks that App.ignoreButtonPress
        // rejects change nothing.
        clockMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(App.ignoreButtonPress()) return;
                mainPanel.setVisibility(View.GONE);
                modePanel.setVisibility(View.VISIBLE);
            }
        });

        addClockFunctionClickListener(root, R.id.clock_option_timer, ClockHub.ClockMode.TIMER, mainPanel, modePanel);
        addClockFunctionClickListener(root, R.id.clock_option_alarm, ClockHub.ClockMode.ALARM, mainPanel, modePanel);
        addClockFunctionClickListener(root, R.id.clock_option_date, ClockHub.ClockMode.DATE, mainPanel, modePanel);
        addClockFunctionClickListener(root, R.id.clock_option_stop_watch, ClockHub.ClockMode.STOP_WATCH, mainPanel, modePanel);
        addClockFunctionClickListener(root, R.id.clock_option_world_clock, ClockHub.ClockMode.WORLD_CLOCK, mainPanel, modePanel);

        setMode(root, hub.getClockMode());
    }

    /**
     * An option view the layout lacks gets no listener. The option matching the stored mode starts
     * activated with the toggle background, marking the current choice.
     */
    private static void addClockFunctionClickListener(final View panel, int viewId, final ClockHub.ClockMode mode, final View mainPanel, final View modePanel) {
        ClockHub hub = ClockHub.getInstance();

        final View clockFunction = panel.findViewById(viewId);
        if(clockFunction == null)
            return;

        if(mode == hub.getClockMode()) {
            clockFunction.setActivated(true);
            clockFunction.setBackground(ThemeManager.getToggleButtonDrawable(panel.getContext()));
        }

        clockFunction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // turn off all buttons
                panel.findViewById(R.id.clock_option_timer).setActivated(false);
                panel.findViewById(R.id.clock_option_alarm).setActivated(false);
                panel.findViewById(R.id.clock_option_date).setActivated(false);
                panel.findViewById(R.id.clock_option_stop_watch).setActivated(false);
                panel.findViewById(R.id.clock_option_world_clock).setActivated(false);

                // Closes the picker before setMode, so the main area reappears already showing the
                // chosen function.
                mainPanel.setVisibility(View.VISIBLE);
                modePanel.setVisibility(View.GONE);

                setMode(panel, mode);

                // Only the clicked option is activated again, because all five were cleared above.
                clockFunction.setActivated(true);
                clockFunction.setBackground(ThemeManager.getToggleButtonDrawable(panel.getContext()));
            }
        });
    }

    @Override
    public String getName() {
        return App.getInstance().getResources().getString(R.string.module_clock);
    }

    @Override
    public boolean isInstalled() {
        return ClockHub.getInstance().getBoolValue(ClockHub.Key.Installed);
    }

    /**
     * Writes the flag into ClockHub with exportValue before the base class records it; isInstalled
     * reads the same key back.
     */
    @Override
    public void setModuleInstalled(boolean installed) {
        ClockHub.getInstance().exportValue(ClockHub.Key.Installed, installed);
        super.setModuleInstalled(installed);
    }

    @Override
    public void setModuleInstalledNotified(boolean notified) {
        // Uses setValue on the same Installed key that isInstalled reads, so the notified flag
        // also drives the installed state.
        ClockHub.getInstance().setValue(ClockHub.Key.Installed, notified);
        super.setModuleInstalledNotified(notified);
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_module_clock;
    }

    @Override
    public int getModuleType() {
        return ModuleType.CLOCK;
    }

    @Override
    protected Class<?> getFullscreenActivityClass() {
        return ClockFullscreenActivity.class;
    }

    @Override
    protected Class<?> getSettingsActivityClass() {
        return ClockSettingsActivity.class;
    }

    @Override
    public Intent getSettingsIntent(Activity parent, boolean opaque, MotionEvent anchor, View buttonView) {
        return super.getSettingsIntent(parent, opaque, anchor, buttonView);
    }

    /**
     * Inflates without attaching; addPanelView then attaches the view. The view is kept in
     * panelRoot for alarmActivated(). It is set up before the first draw so the features exist
     * when updatePanelUi refreshes them.
     */
    @Override
    public View createPanelView(Context context, ViewGroup rootView) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.panel_clock, rootView, false);
        panelRoot = root;
        setupUI(root);
        addPanelView(root, rootView);
        updatePanelUi(root);
        return root;
    }

    /**
     * Consumes the back press only while the mode picker is open, closing it and showing the main
     * area again. Otherwise it returns false.
     */
    @Override
    public boolean handleBackPress(View rootView) {
        View panelView = getPanelView(rootView);
        View modePanel = panelView.findViewById(R.id.modePanel);
        if(modePanel.getVisibility() == View.VISIBLE) {
            panelView.findViewById(R.id.modePanel).setVisibility(View.GONE);
            panelView.findViewById(R.id.mainPanel).setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    /**
     * Finds the panel that owns the pressed button, then delegates.
     */
    @Override
    public void handleOnButtonClick(View button, int id, View panelButton) {
        handleOnButtonClick(button, getPanelView(panelButton));
    }

    @Override
    public void handleOnButtonClick(View button, View panelView) {
        // Only the mode button reacts; any other id is ignored.
        switch(button.getId()) {
            case R.id.clock_function_button:
                App.toggleButton((Button) button, true);
                break;
        }
    }

    /**
     * Uses raw screen coordinates and inclusive bounds. A view at (100, 200) sized 50x30 claims
     * presses from x 100 to 150 and y 200 to 230. Disabled views are skipped, so a disabled alarm
     * time field does not take the press. Returns true at the first enabled view hit.
     */
    @Override
    public boolean handleLongPress(MotionEvent e, View rootView) {
        float x = e.getRawX();
        float y = e.getRawY();

        int[] viewIds = new int[] {
                R.id.clock_alarm_time, R.id.clock_timer_hours, R.id.clock_timer_minutes, R.id.clock_timer_seconds
        };

        for(int viewId : viewIds) {
            View view = getPanelView(rootView).findViewById(viewId);
            if(!view.isEnabled())
                continue;

            int[] location = new int[2];
            view.getLocationOnScreen(location);
            if (x >= location[0]
                    && x <= (location[0] + view.getWidth())
                    && y >= location[1]
                    && y <= (location[1] + view.getHeight())) {
                return true;
            }

        }
        return false;
    }

    /**
     * Drives the 10-second refresh loop from panel visibility.
     */
    @Override
    public void setVisibility(boolean visible) {
        if(visible)
            startLiveValueUpdates();
        else
            stopLiveValueUpdates();
    }

    @Override
    public void update() {
        for (View panel : panels.values()) {
            updatePanelUi(panel);
        }
    }

    /**
     * Keys from other hubs are ignored. Any ClockHub key redraws every registered panel.
     */
    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {
        if(!(key instanceof ClockHub.Key))
            return;

        for (View panel: panels.values()) {
            updatePanelUi(panel);
        }
    }

    /**
     * The guard stops a second post while running, which would start a second loop refreshing
     * twice as often. post runs the first refresh at once.
     */
    synchronized void startLiveValueUpdates() {
        if (isUpdatingLiveValues) {
            return;
        }
        isUpdatingLiveValues = true;
        timeHandler.post(timeUpdateRunnable);
    }

    synchronized void stopLiveValueUpdates() {
        if(!isUpdatingLiveValues)
            return;

        isUpdatingLiveValues = false;
        timeHandler.removeCallbacks(timeUpdateRunnable);
    }

    /**
     * Uses the panel recorded by createPanelView; before that call panelRoot is null.
     */
    public void alarmActivated() {
        activateAlarm(panelRoot);
    }

    public static void alarmActivated(View t) {
        activateAlarm(t);
    }
}

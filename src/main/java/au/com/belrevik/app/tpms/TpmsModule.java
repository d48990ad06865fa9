/*
 * Runs a TPMS dashboard panel for either the vehicle or the trailer, chosen by the module type
 * given at construction. Static helpers set up and refresh each inflated panel held in panels,
 * reaching its data view, mode button and option buttons by id. Instance methods answer the base
 * module's queries and route clicks, long presses, double taps and back presses to those views.
 * The instance observes the TpmsHub singleton, and onValueChanged redraws every panel when a hub
 * key changes. While visible, a Handler checks sensor comms on each panel 2 seconds after
 * startCommsCheck and then every 30 seconds.
 */
package au.com.belrevik.app.tpms;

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
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleMisc;
import au.com.belrevik.app.serial.packets.ARBPacket;

import java.util.List;

public class TpmsModule extends au.com.belrevik.app.Module implements HubBase.Observer {

    /**
     * Extra key under which both getFullscreenIntent and getSettingsIntent pass the module type to
     * the started activity.
     */
    public static final String ARG_TPMS_MODULE_TYPE = "arg_module_type";

    /**
     * Compared with ModuleType.TPMS_TRAILER and TPMS_VEHICLE to pick the title, icon, hub keys and
     * controller checkbox.
     */
    private int type;
    /**
     * Guards startCommsCheck and stopCommsCheck against running twice, and is read by the runnable
     * to decide whether to repost, so clearing it ends the loop.
     */
    private boolean isRunningCommsCheck = false;

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs the
     * module, and the runnable runs there.
     */
    private Handler commsCheckHandler = new Handler();
    /**
     * Each run checks every panel, then reposts itself 30 seconds later while the check is still
     * flagged as running.
     */
    private Runnable commsCheckRunnable = new Runnable() {
        @Override
        public void run() {
            for(View v : panels.values()) {
                checkComms(v);
            }

            if (isRunningCommsCheck) {
                commsCheckHandler.postDelayed(this, 30000);
            }
        }
    };

    /**
     * Registering here means onValueChanged is called for hub changes from construction on, even
     * before any panel exists.
     */
    public TpmsModule(int moduleType) {
        type = moduleType;
        TpmsHub hub = TpmsHub.getInstance();
        hub.addObserver(this);
    }

    /**
     * The cast is unchecked; the view passed must contain R.id.tpms_data_view, such as a panel
     * root from createPanelView.
     */
    public static TpmsDataView getDataView(View view) {
        View dataView = view.findViewById(R.id.tpms_data_view);

        return (TpmsDataView) dataView;
    }

    /**
     * Fills the title, tags the data view, sets the mode button text to the hub's current mode and
     * themes the option buttons; the isFullScreen flag is only stored as a tag for the data view.
     */
    public static void setupUI(View view, int moduleType, boolean isFullScreen) {
        TpmsHub hub = TpmsHub.getInstance();

        //Set text
        TextView title = (TextView) view.findViewById(R.id.tpms_title_text);
        title.setText(App.getInstance().getString(moduleType == ModuleType.TPMS_TRAILER ? R.string.tpms_title_trailer : R.string.tpms_title_vehicle));

        //Setup data view variables
        TpmsDataView dataView = (TpmsDataView) view.findViewById(R.id.tpms_data_view);
        // Trailer modules tag the hub's current trailer type and vehicle modules tag 0, so the
        // data view can tell which layout to draw.
        dataView.setTag(R.id.tagTpmsType, moduleType == ModuleType.TPMS_TRAILER ? TpmsHub.getInstance().getTrailerType() : 0);
        dataView.setTag(R.id.tagFullScreen, isFullScreen);

        //Mode button
        Button modeButton = (Button) view.findViewById(R.id.tpms_mode_button);
        modeButton.setActivated(true);
        modeButton.setEnabled(true);
        modeButton.setBackground(ThemeManager.getDarkDropdownButton(view.getContext()));
        modeButton.setText(hub.getModeText(moduleType, hub.getMode(moduleType)));

        //Menu buttons
        themeButton(view, R.id.tpms_option_cancel);
        themeButton(view, R.id.tpms_option_1);
        themeButton(view, R.id.tpms_option_2);
        themeButton(view, R.id.tpms_option_3);
        themeButton(view, R.id.tpms_option_4);
    }

    static void updatePanelUi(View view, int moduleType) {
        updatePanelUi(view, moduleType, false);
    }

    /**
     * The tag is set again on every refresh because the hub's trailer type can change after
     * setupUI; updateMode is passed on to TpmsDataView.updateData.
     */
    static void updatePanelUi(View view, int moduleType, boolean updateMode) {
        TpmsDataView dataView = (TpmsDataView) view.findViewById(R.id.tpms_data_view);
        dataView.setTag(R.id.tagTpmsType, moduleType == ModuleType.TPMS_TRAILER ? TpmsHub.getInstance().getTrailerType() : 0);
        dataView.updateData(updateMode);
    }

    /**
     * Does nothing while the TPMS manager reports no connection, so the data view only verifies
     * sensors when data can arrive.
     */
    public static void checkComms(View view) {
        TpmsHub hub = TpmsHub.getInstance();
        if (!hub.getTpmsManager().isTpmsConnected()) {
            return;
        }

        getDataView(view).verifySensorComms();
    }

    /**
     * A missing id yields null and is skipped, so a layout lacking one of the option buttons does
     * not crash.
     */
    private static void themeButton(View view, int buttonID) {
        TextView modeButton1 = (TextView) view.findViewById(buttonID);
        if(modeButton1 != null) {
            modeButton1.setBackground(ThemeManager.getToggleButtonDrawable(view.getContext()));
        }
    }

    /* ------------------ Base Module Methods ------------------ */
    @Override
    public String getName() {
        return App.getInstance().getString(type == ModuleType.TPMS_TRAILER ? R.string.tpms_title_trailer : R.string.tpms_title_vehicle);
    }

    @Override
    public int getIconResourceId() {
        return (type == ModuleType.TPMS_TRAILER ? R.drawable.ic_module_tpms_trailer : R.drawable.ic_module_tpms_vehicle);
    }

    @Override
    public boolean isAvailable() {
        // always available
        return true;
    }

    @Override
    public int getModuleLockType() {
        return 0;
    }

    @Override
    public boolean isInstalled() {
        // True only when the hub's stored flag for this side, InstalledVehicle or
        // InstalledTrailer, is true.
        return (isAvailable() && TpmsHub.getInstance().getBoolValue(isVehicle() ? TpmsHub.Key.InstalledVehicle : TpmsHub.Key.InstalledTrailer));
    }

    @Override
    public void setModuleInstalled(boolean newInstalledState) {
        // propagate this back to the controller
        ARBPacket packet = ARBModuleMisc.setValue(isVehicle() ? ARBModuleMisc.CHECKBOX_TPMS_VEHICLE : ARBModuleMisc.CHECKBOX_TPMS_TRAILER, newInstalledState ? 1 : 0);
        // If ARBModuleMisc.setValue returns null nothing is sent, yet the local setting and
        // superclass state are still updated below.
        if (packet != null) {
            // send the setting to the controller
            ARBSerial.getInstance().sendMessage(packet);
        }

        // update our own copy of the setting
        TpmsHub.getInstance().exportValue(isVehicle() ? TpmsHub.Key.InstalledVehicle : TpmsHub.Key.InstalledTrailer, newInstalledState);

        // call superclass last
        super.setModuleInstalled(newInstalledState);
    }

    /**
     * Unlike setModuleInstalled, this sends no packet and uses setValue instead of exportValue,
     * for changes that came from the controller.
     */
    @Override
    public void setModuleInstalledNotified(boolean newInstalledState) {
        // update the local value only, without sending the change back to the controller
        TpmsHub.getInstance().setValue(isVehicle() ? TpmsHub.Key.InstalledVehicle : TpmsHub.Key.InstalledTrailer, newInstalledState);

        super.setModuleInstalledNotified(newInstalledState);
    }

    @Override
    public boolean handleDoubleTap(MotionEvent event, View view) {
        //If a tyre is selected and the user double taps the increment/decrement button,
        //the event is consumed here
        if (getSelectedTyres(view).size() > 0) {
            // Raw screen coordinates are compared with each button's on-screen rectangle, edges
            // inclusive: a button at (100, 200) sized 50 by 40 consumes touches with x from 100 to
            // 150 and y from 200 to 240.
            float touchX = event.getRawX();
            float touchY = event.getRawY();

            View incrementView = getPanelView(view).findViewById(R.id.increment);
            int[] incrementLocation = new int[2];
            incrementView.getLocationOnScreen(incrementLocation);

            if (touchX >= incrementLocation[0] && touchX <= incrementLocation[0] + incrementView.getWidth() &&
                    touchY >= incrementLocation[1] && touchY <= incrementLocation[1] + incrementView.getHeight()) {
                return true;
            }

            View decrementView = getPanelView(view).findViewById(R.id.decrement);
            int[] decrementLocation = new int[2];
            decrementView.getLocationOnScreen(decrementLocation);

            if (touchX >= decrementLocation[0] && touchX <= decrementLocation[0] + decrementView.getWidth() &&
                    touchY >= decrementLocation[1] && touchY <= decrementLocation[1] + decrementView.getHeight()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> getFullscreenActivityClass() {
        return TpmsFullscreenActivity.class;
    }

    @Override
    public Intent getFullscreenIntent(Activity context, boolean isLeft) {
        Class clazz = getFullscreenActivityClass();
        if (clazz == null) {
            return null;
        }

        // The left or right panel flag and the module type travel as extras so the full-screen
        // activity can show the matching side.
        Intent intent = new Intent(context, clazz);
        intent.putExtra("for_left_panel", isLeft);
        intent.putExtra(ARG_TPMS_MODULE_TYPE, type);
        return intent;
    }

    @Override
    protected Class<?> getSettingsActivityClass() {
        return TpmsSettingsActivity.class;
    }

    @Override
    public Intent getSettingsIntent(Activity context, boolean isLeft, MotionEvent event, View view) {
        // Relies on the superclass returning a non-null intent, since extras are added without a
        // check.
        Intent intent = super.getSettingsIntent(context, isLeft, event, view);
        intent.putExtra("for_left_panel", isLeft);
        intent.putExtra(ARG_TPMS_MODULE_TYPE, type);
        return intent;
    }

    @Override
    public View createPanelView(Context context, ViewGroup container) {
        //inflate view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching; addPanelView is given the container and adds the view before
        // the UI is set up.
        View panelView = inflater.inflate(R.layout.panel_tpms, container, false);

        addPanelView(panelView, container);

        setupUI(panelView, type, false);
        updatePanelUi(panelView, type);
        // Runs a comms check at once so a new panel shows sensor state before the first timed
        // check.
        checkComms(panelView);
        return panelView;
    }

    @Override
    public void handleOnButtonClick(View anchor, int btnId, View view) {
        // Resolves the panel root from the touched view so the overload below finds the mode and
        // cancel buttons by id.
        handleOnButtonClick(anchor, getPanelView(view));
    }

    @Override
    public void handleOnButtonClick(View anchor, View container) {

        // Only the mode and cancel buttons are routed here; the four option buttons get their own
        // listeners in handleModeButtonClick.
        switch (anchor.getId()) {
            case R.id.tpms_mode_button:
                handleModeButtonClick(container);
                break;
            case R.id.tpms_option_cancel:
                handleCloseMenuClick(container);
                break;
        }
    }

    @Override
    public boolean handleLongPress(MotionEvent event, View view) {

        // Unlike handleDoubleTap, the data view is looked up on the given view directly rather
        // than on its panel root.
        if (getDataView(view).getSelectedTyres().size() > 0) {
            float touchX = event.getRawX();
            float touchY = event.getRawY();

            View incrementView = getPanelView(view).findViewById(R.id.increment);
            int[] incrementLocation = new int[2];
            incrementView.getLocationOnScreen(incrementLocation);

            if (touchX >= incrementLocation[0] && touchX <= incrementLocation[0] + incrementView.getWidth() &&
                    touchY >= incrementLocation[1] && touchY <= incrementLocation[1] + incrementView.getHeight()) {
                return true;
            }

            View decrementView = getPanelView(view).findViewById(R.id.decrement);
            int[] decrementLocation = new int[2];
            decrementView.getLocationOnScreen(decrementLocation);

            if (touchX >= decrementLocation[0] && touchX <= decrementLocation[0] + decrementView.getWidth() &&
                    touchY >= decrementLocation[1] && touchY <= decrementLocation[1] + decrementView.getHeight()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean handleBackPress(View view) {
        //We capture the back press when in the mode menu view and hide this
        //If we have a tyre selected, we capture this and deselect the tyre
        View container = getPanelView(view);
        TpmsDataView dataView = getDataView(view);

        // The open mode menu is closed first; only when it is hidden does a back press clear the
        // tyre selection.
        if (container.findViewById(R.id.modePanel).getVisibility() == View.VISIBLE) {
            container.findViewById(R.id.modePanel).setVisibility(View.GONE);
            container.findViewById(R.id.mainPanel).setVisibility(View.VISIBLE);
            return true;
        } else if (dataView.getSelectedTyres().size() > 0) {
            dataView.clearSelectedTyres();
            return true;
        }

        return false;
    }

    @Override
    public void setVisibility(boolean isVisible) {

        // Becoming visible starts hub live updates and the comms loop; becoming hidden stops only
        // the comms loop.
        if (isVisible) {
            TpmsHub hub = TpmsHub.getInstance();
            hub.startLiveValueUpdates();
            startCommsCheck();
        } else {
            stopCommsCheck();
        }
    }

    @Override
    public void update() {

        // Redraws every panel without forcing a mode refresh.
        for (View v : panels.values()) {
            updatePanelUi(v, type);
        }
    }

    @Override
    public int getModuleType() {
        return type;
    }

    /* -------------------------- Observable Methods ------------------------------ */
    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {
        // Keys from other hubs are ignored.
        if (!(key instanceof TpmsHub.Key)) {
            return;
        }

        //Check if we have just connected the ARB network
        boolean justConnected = key == TpmsHub.Key.RawTpmsStateDataTime && -1 == (long) oldValue;

        //Check if mode has changed
        boolean modeUpdated = key == TpmsHub.Key.VehicleCurrentMode || key == TpmsHub.Key.TrailerCurrentMode;

        for (View v : panels.values()) {
            // A mode change or a fresh connection forces updateData to refresh the mode as well as
            // the values.
            updatePanelUi(v, getModuleType(), modeUpdated || justConnected);
            if (justConnected) {
                TpmsHub hub = TpmsHub.getInstance();
                boolean isConnected = hub.getTpmsManager().isTpmsConnected();
                // After the first raw state time arrives, each panel's connection indicator is
                // updated from the TPMS manager.
                getDataView(v).updateConnectionStatus(isConnected);
            }
        }
    }

    /* ---------------------- UI Event Methods ------------------------- */
    private void handleCloseMenuClick(View container) {

        // Restores the main panel and rereads the mode from the hub, so after an option click the
        // button shows the newly set mode.
        View mainPanel = container.findViewById(R.id.mainPanel);
        View modePanel = container.findViewById(R.id.modePanel);

        mainPanel.setVisibility(View.VISIBLE);
        modePanel.setVisibility(View.GONE);

        //Update button text
        TpmsHub hub = TpmsHub.getInstance();
        int currentMode = hub.getMode(getModuleType());
        Button settingsButton = (Button) container.findViewById(R.id.tpms_mode_button);
        settingsButton.setText(hub.getModeText(getModuleType(), currentMode));
    }

    private void handleModeButtonClick(final View container) {
        View mainPanel = container.findViewById(R.id.mainPanel);
        View modePanel = container.findViewById(R.id.modePanel);

        // Checked before any visibility change, so an ignored press leaves both panels as they
        // were.
        if(App.ignoreButtonPress()) return;

        //Hide main panel
        mainPanel.setVisibility(View.GONE);

        //Set the display text on each option button
        TpmsHub hub = TpmsHub.getInstance();
        int currentMode = hub.getMode(getModuleType());
        Button option1 = (Button) container.findViewById(R.id.tpms_option_1);
        // Options 1 to 4 stand for modes 0 to 3; each is labelled with the hub's text for that
        // mode and activated when it is the current one.
        option1.setText(hub.getModeText(type, 0));
        option1.setActivated(currentMode == 0);
        // Listeners are set again on every opening, replacing earlier ones; each sets the mode in
        // the hub and then closes the menu.
        option1.setOnClickListener(v -> {
            TpmsHub hub1 = TpmsHub.getInstance();
            hub1.setMode(type, 0);
            handleCloseMenuClick(container);
        });

        Button option2 = (Button) container.findViewById(R.id.tpms_option_2);
        option2.setText(hub.getModeText(type, 1));
        option2.setActivated(currentMode == 1);
        option2.setOnClickListener(v -> {
            TpmsHub hub1 = TpmsHub.getInstance();
            hub1.setMode(type, 1);
            handleCloseMenuClick(container);
        });

        Button option3 = (Button) container.findViewById(R.id.tpms_option_3);
        option3.setText(hub.getModeText(type, 2));
        option3.setActivated(currentMode == 2);
        option3.setOnClickListener(v -> {
            TpmsHub hub1 = TpmsHub.getInstance();
            hub1.setMode(type, 2);
            handleCloseMenuClick(container);
        });

        Button option4 = (Button) container.findViewById(R.id.tpms_option_4);
        option4.setText(hub.getModeText(type, 3));
        option4.setActivated(currentMode == 3);
        option4.setOnClickListener(v -> {
            TpmsHub hub1 = TpmsHub.getInstance();
            hub1.setMode(type, 3);
            handleCloseMenuClick(container);
        });

        //Show the mode panel
        modePanel.setVisibility(View.VISIBLE);
    }

    /* ---------------------- Helper Methods ----------------------------------*/
    public boolean isVehicle() {
        // Any type other than TPMS_VEHICLE is handled as the trailer when picking hub keys and
        // controller checkboxes.
        return type == ModuleType.TPMS_VEHICLE;
    }

    public List<TpmsTyreView> getSelectedTyres(View view) {
        // Goes through getPanelView first, so any view inside a panel can be passed.
        TpmsDataView dataView = getDataView(getPanelView(view));
        return dataView.getSelectedTyres();
    }

    synchronized void startCommsCheck() {
        if (isRunningCommsCheck) {
            return;
        }

        isRunningCommsCheck = true;
        // Pending callbacks are cleared before the first run, queued 2 seconds later, so at most
        // one check is queued.
        commsCheckHandler.removeCallbacksAndMessages(null);
        commsCheckHandler.postDelayed(commsCheckRunnable, 2000);
    }

    synchronized void stopCommsCheck() {
        if (!isRunningCommsCheck) {
            return;
        }

        // Removing callbacks drops the queued run, and clearing the flag stops a run already in
        // progress from reposting.
        commsCheckHandler.removeCallbacksAndMessages(null);
        isRunningCommsCheck = false;
    }
}

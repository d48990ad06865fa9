/*
 * Connects the dummy module to the app's module framework. It reports its icon, name, type and
 * activity classes, and reads or writes its installed state through the DummyHub singleton. Each
 * panel from createPanelView is registered with addPanelView and refreshed through updatePanelUi.
 * Hub changes and update() repeat that refresh for every panel in the panels map. Panel visibility
 * starts or stops the hub's live polling.
 */
package au.com.belrevik.app.dummy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.R;

public class DummyModule extends Module implements HubBase.Observer {

    /**
     * Registers with the hub when constructed and is not removed here, so the hub keeps a
     * reference to each instance.
     */
    public DummyModule() {
        super();
        DummyHub.getInstance().addObserver(this);
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_module_dummy;
    }

    @Override
    public boolean isInstalled() {
        // True only when isAvailable (always true here) and the hub's Installed value is true,
        // whose stored default is true.
        return (isAvailable() && DummyHub.getInstance().getBoolValue(DummyHub.Key.Installed));
    }

    @Override
    public String getName() {
        return "Restricted Module";
    }

    @Override
    public void setModuleInstalled(boolean moduleInstalled) {
        // exportValue also saves to preferences. setModuleInstalledNotified below only sets the
        // in-memory value through setValue.
        DummyHub.getInstance().exportValue(DummyHub.Key.Installed,moduleInstalled);

        super.setModuleInstalled(moduleInstalled);
    }

    @Override
    public int getModuleLockType() {
        // Returns 0 when the Setting code transforms to the module ID, otherwise 1.
        if (DummyHub.getInstance().hasValidCode()) {
            return 0;
        }

        return 1;
    }

    @Override
    public void setModuleInstalledNotified(boolean moduleInstalled) {
        DummyHub.getInstance().setValue(DummyHub.Key.Installed, moduleInstalled);

        super.setModuleInstalledNotified(moduleInstalled);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    protected Class<?> getFullscreenActivityClass() {
        return DummyFullscreenActivity.class;
    }

    protected Class<?> getSettingsActivityClass() {
        return DummySettingsActivity.class;
    }

    public int getModuleType() {
        return ModuleType.DUMMY;
    }

    public Intent getSettingsIntent(Activity sourceActivity, boolean forLeftController, MotionEvent motionEvent, View panel) {

        return super.getSettingsIntent(sourceActivity, forLeftController, motionEvent, panel);
    }

    @Override
    public View createPanelView(Context context, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Uses attachToRoot false, so the parent only supplies layout parameters and attaching is
        // left to addPanelView.
        View panelView = inflater.inflate(R.layout.panel_dummy, parent, false);

        addPanelView(panelView, parent);

        updatePanelUi(panelView);

        return panelView;
    }


    // Handle start/stop of live value updates
    public void setVisibility(boolean visible) {
        // Showing a panel does not guarantee polling: start does nothing in update mode, when
        // polling is already running, or when accessory power is off.
        if (visible) {
            DummyHub.getInstance().startLiveValueUpdates();
        } else {
            DummyHub.getInstance().stopLiveValueUpdates();
        }
    }

    @Override
    public boolean handleLongPress(MotionEvent motionEvent, View view) {
        return false;
    }

    @Override
    public void handleOnButtonClick(View panel, int viewResourceID, View root) {

    }

    @Override
    public void update() {
        for (View panelView : panels.values()) {
            updatePanelUi(panelView);
        }
    }

    /**
     * Static so that DummyFullscreenActivity can refresh its own root view with the same routine.
     */
    static void updatePanelUi(View panelView) {
        DummyHub.getInstance();
    }

    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {
        if (!(key instanceof DummyHub.Key)) {
            return;
        }

        for (View panelView : panels.values()) {
            updatePanelUi(panelView);
        }
    }
}

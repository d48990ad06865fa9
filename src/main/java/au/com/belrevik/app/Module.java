package au.com.belrevik.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Base module class for metrics used by the controller,
 * for example Battery, GPS, Fridge, etc.
 */
public abstract class Module {
    public static final String ARG_FOR_LEFT_PANEL = "for_left_panel";

    @ModuleType
    public abstract int getModuleType();
    public abstract String getName();
    public abstract int getIconResourceId();
    public abstract View createPanelView(Context context, ViewGroup parent);
    public abstract void update();
    public abstract void handleOnButtonClick(View v, int secondButtonResource, View linx_mainView);
    public void handleOnButtonClick(View v, View linx_mainView)
    {
    }
    public boolean isAvailable()
    {
        return true;
    }
    public abstract void setVisibility(boolean visible);
    public abstract boolean isInstalled();
    public void setModuleInstalled(boolean installed)
    {
    }
    public boolean handleDoubleTap(MotionEvent event, View linx_mainView)
    {
        return false;
    }
    public boolean handleLongPress(MotionEvent event, View mainView)
    {
        return false;
    }

    public boolean handleHiddenFeature(MotionEvent event, View mainView)
    {
        return false;
    }

    public void setModuleInstalledNotified(boolean installed)
    {
    }

    public boolean handleBackPress(View linx_mainView)
    {
        return false;
    }

    @ModuleLockType
    public int getModuleLockType()
    {
        return ModuleLockType.MODULE_OPEN;
    }

    /// <summary>
    /// Gets the fullscreen Activity class.
    /// </summary>
    /// <returns>The fullscreen Activity class, or null if one does not exist.</returns>
    protected abstract Class<?> getFullscreenActivityClass();

    /// <summary>
    /// Gets the fullscreen Intent.
    /// <param name="forLeftPanel">If true, the intent is for the left panel.</param>
    /// </summary>
    /// <returns>The fullscreen Intent, or null if one does not exist.</returns>
    public Intent getFullscreenIntent(Activity activity, boolean forLeftPanel) {
        Class<?> activityClass = getFullscreenActivityClass();
        if (activityClass == null) return null;
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra(ARG_FOR_LEFT_PANEL, forLeftPanel);
        return intent;
    }

    /// <summary>
    /// Gets the Settings Activity class.
    /// </summary>
    /// <returns>The Settings Activity class, or null if one does not exist.</returns>
    protected abstract Class<?> getSettingsActivityClass();

    /// <summary>
    /// Gets the Settings Intent.
    /// <param name="forLeftPanel">If true, the intent is for the left panel.</param>
    /// </summary>
    /// <returns>The Settings Intent, or null if one does not exist.</returns>
    public Intent getSettingsIntent(Activity activity, boolean forLeftPanel, MotionEvent event, View mainView) {
        Class<?> activityClass = getSettingsActivityClass();
        if (activityClass == null) return null;
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra(ARG_FOR_LEFT_PANEL, forLeftPanel);
        return intent;
    }

    protected Map<Integer, View> panels;

    protected Module()
    {
        panels = new HashMap<>();
    }

    protected void addPanelView(View panel, View root)
    {
        panels.put(root.hashCode(), panel);
    }

    protected View getPanelView(View root)
    {
        return panels.get(root.hashCode());
    }

    public String toString()
    {
        return getModuleType() + ": " + parseType(getModuleType());
    }

    public static String parseType(int type)
    {
        switch (type) {
            case ModuleType.COMPRESSOR:  return "COMPRESSOR";
            case ModuleType.BATTERY:  return "BATTERY";
            case ModuleType.DUMMY:  return "DUMMY";
            case ModuleType.SWITCHBOARD:  return "SWITCHBOARD";
            case ModuleType.CLOCK:  return "CLOCK";
            case ModuleType.FRIDGE1:  return "FRIDGE1";
            case ModuleType.FRIDGE2:  return "FRIDGE2";
            case ModuleType.TPMS_TRAILER:  return "TPMS (TRAILER)";
            case ModuleType.TPMS_VEHICLE:  return "TPMS (VEHICLE)";
            case ModuleType.AIR_SUSPENSION:  return "AIR_SUSPENSION";
            case ModuleType.GPS:  return "GPS";
            case ModuleType.INCLINOMETER_PITCH:  return "INCLINOMETER (PITCH)";
            case ModuleType.INCLINOMETER_ROLL:  return "INCLINOMETER (ROLL)";
            case ModuleType.TRACTION_FRONT:  return "TRACTION_FRONT";
            case ModuleType.TRACTION_REAR:  return "TRACTION_REAR";
            default: return "UNKNOWN";
        }
    }

    // IMPORTANT: please update parseType() above after adding new values to this.
    public @interface ModuleType {
        int TRACTION_FRONT = 0;
        int TRACTION_REAR = 1;
        int COMPRESSOR = 2;
        int SWITCHBOARD = 3;
        int BATTERY = 4;
        int GPS = 5;
        int AIR_SUSPENSION = 6;
        int INCLINOMETER_PITCH = 7;
        int INCLINOMETER_ROLL = 8;
        int CLOCK = 9;
        int FRIDGE1 = 10;
        int FRIDGE2 = 11;
        int TPMS_VEHICLE = 12;
        int TPMS_TRAILER = 13;
        int DUMMY = 99;
    }

    public @interface ModuleLockType {
        int MODULE_OPEN = 0;
        int MODULE_RESTRICTED = 1;
        int MODULE_LOCKED = 2;
    }
}

/*
 * Shows up to three battery voltages in a dashboard panel and turns touches on a battery into an
 * intent for its own fullscreen or settings screen. The constructor registers with the BatteryHub
 * singleton. Any battery key change (onValueChanged) and update() both redraw every panel through
 * updatePanelUi. updatePanelUi derives a NORMAL, LOW or DISABLED status per battery and passes it
 * to setBatteryStatus for colouring. Touches are resolved by hit-testing the raw screen point
 * against the three battery containers, and the matching container's resource id travels in the
 * intent extra. Live hub updates are started and stopped from setVisibility.
 */
package au.com.belrevik.app.battery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.belrevik.app.App;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleMisc;
import au.com.belrevik.app.serial.packets.ARBPacket;

/**
 * Panel module for the battery monitor; every view in the inherited panels map is refreshed from
 * BatteryHub values.
 */
public class BatteryModule extends au.com.belrevik.app.Module implements HubBase.Observer
{
    /**
     * Display state of one battery: NORMAL when installed and not flagged below the low-voltage
     * point, LOW when installed and flagged, DISABLED when not installed.
     */
    enum BatteryStatus
    {
        NORMAL,
        LOW,
        DISABLED
    }

    public BatteryModule()
    {
        super();

        // From here on, each constructed module receives hub changes through onValueChanged.
        BatteryHub.getInstance().addObserver(this);
    }

    /**
     * Fills one panel from the current hub values, repeating the same steps for each of the three
     * battery slots. The view must hold every battery_N name, value, unit and container id, since
     * each findViewById result is used without a null check.
     */
    static void updatePanelUi(View view)
    {
        final BatteryHub hub = BatteryHub.getInstance();

        // The voltage is read even for a disabled battery but replaced by 0.0 when formatted; an
        // installed battery at 12.64 V shows "12.6".
        final float voltageBattery1 = hub.getFloatValue(BatteryHub.Key.Battery1Voltage);
        // The installed flag is tested first, so an uninstalled battery is DISABLED even when its
        // below-LVP flag is true.
        final BatteryStatus statusBattery1 = hub.getBoolValue(BatteryHub.Key.Battery1Installed)
            ? (hub.getBoolValue(BatteryHub.Key.Battery1BelowLvp) ? BatteryStatus.LOW : BatteryStatus.NORMAL)
            : BatteryStatus.DISABLED;

        ((TextView)view.findViewById(R.id.battery_1_name)).setText(hub.getStringValue(BatteryHub.Key.Battery1Name));
        ((TextView)view.findViewById(R.id.battery_1_value)).setText(String.format("%.1f",
                (statusBattery1 == BatteryStatus.DISABLED ? 0.0f : voltageBattery1)));
        setBatteryStatus(view, R.id.battery_1_container, statusBattery1);

        final float voltageBattery2 = hub.getFloatValue(BatteryHub.Key.Battery2Voltage);
        final BatteryStatus statusBattery2 = hub.getBoolValue(BatteryHub.Key.Battery2Installed)
            ? (hub.getBoolValue(BatteryHub.Key.Battery2BelowLvp) ? BatteryStatus.LOW : BatteryStatus.NORMAL)
            : BatteryStatus.DISABLED;

        ((TextView)view.findViewById(R.id.battery_2_name)).setText(hub.getStringValue(BatteryHub.Key.Battery2Name));
        ((TextView)view.findViewById(R.id.battery_2_value)).setText(String.format("%.1f",
                (statusBattery2 == BatteryStatus.DISABLED ? 0.0f : voltageBattery2)));
        setBatteryStatus(view, R.id.battery_2_container, statusBattery2);

        final float voltageBattery3 = hub.getFloatValue(BatteryHub.Key.Battery3Voltage);
        final BatteryStatus statusBattery3 = hub.getBoolValue(BatteryHub.Key.Battery3Installed)
            ? (hub.getBoolValue(BatteryHub.Key.Battery3BelowLvp) ? BatteryStatus.LOW : BatteryStatus.NORMAL)
            : BatteryStatus.DISABLED;

        ((TextView)view.findViewById(R.id.battery_3_name)).setText(hub.getStringValue(BatteryHub.Key.Battery3Name));
        ((TextView)view.findViewById(R.id.battery_3_value)).setText(String.format("%.1f",
                (statusBattery3 == BatteryStatus.DISABLED ? 0.0f : voltageBattery3)));
        setBatteryStatus(view, R.id.battery_3_container, statusBattery3);
    }

    /**
     * Colours a battery container and its three labels for the given status; the container id
     * selects which name, value and unit labels belong to it. Any id other than the first two
     * containers falls to the battery 3 labels.
     */
    private static void setBatteryStatus(View view, int batteryPanelId, BatteryStatus status)
    {
        int nameId;
        int voltageId;
        int unitId;

        switch (batteryPanelId)
        {
            case R.id.battery_1_container:
                nameId    = R.id.battery_1_name;
                voltageId = R.id.battery_1_value;
                unitId    = R.id.battery_1_unit;

                break;

            case R.id.battery_2_container:
                nameId    = R.id.battery_2_name;
                voltageId = R.id.battery_2_value;
                unitId    = R.id.battery_2_unit;

                break;

            default:
                nameId    = R.id.battery_3_name;
                voltageId = R.id.battery_3_value;
                unitId    = R.id.battery_3_unit;
        }

        final View container = view.findViewById(batteryPanelId);
        final TextView name = view.findViewById(nameId);
        final TextView voltage = view.findViewById(voltageId);
        final TextView unit = view.findViewById(unitId);
        final Resources resources = view.getResources();

        switch(status)
        {
            case NORMAL:
                container.setBackgroundColor(resources.getColor(R.color.medium_grey));
                name.setTextColor(resources.getColor(R.color.text_light));
                // Only NORMAL takes the reading colour from ThemeManager; LOW and DISABLED use
                // fixed resource colours.
                voltage.setTextColor(ThemeManager.getInstance().getThemeColor());
                unit.setTextColor(ThemeManager.getInstance().getThemeColor());
                break;

            case LOW:
                container.setBackgroundColor(resources.getColor(R.color.red));
                name.setTextColor(resources.getColor(R.color.text_dark));
                voltage.setTextColor(resources.getColor(R.color.text_dark));
                unit.setTextColor(resources.getColor(R.color.text_dark));
                break;

            default:
                container.setBackgroundColor(resources.getColor(R.color.dark_grey));
                name.setTextColor(resources.getColor(R.color.text_disabled));
                voltage.setTextColor(resources.getColor(R.color.text_disabled));
                unit.setTextColor(resources.getColor(R.color.text_disabled));
                break;
        }
    }

    @Override
    public int getIconResourceId()
    {
        return R.drawable.ic_module_battery;
    }

    @Override
    public int getModuleType()
    {
        return ModuleType.BATTERY;
    }

    @Override
    public String getName()
    {
        return App.getInstance().getResources().getString(R.string.module_battery);
    }

    @Override
    public boolean isInstalled()
    {
        return BatteryHub.getInstance().getBoolValue(BatteryHub.Key.Installed);
    }

    @Override
    public void setModuleInstalled(boolean installed)
    {
        // The checkbox state goes to the device as 1 or 0 only when ARBModuleMisc builds a packet;
        // the hub value and base-class state are updated either way.
        ARBPacket packet = ARBModuleMisc.setValue(ARBModuleMisc.CHECKBOX_BATTERY, (installed ? 1 : 0));

        if (packet != null)
        {
            ARBSerial.getInstance().sendMessage(packet);
        }

        BatteryHub.getInstance().exportValue(BatteryHub.Key.Installed, installed);
        super.setModuleInstalled(installed);
    }

    @Override
    public void setModuleInstalledNotified(boolean installed)
    {
        // Applies an installed state reported from elsewhere: unlike setModuleInstalled, it writes
        // the hub with setValue instead of exportValue and sends no serial packet.
        BatteryHub.getInstance().setValue(BatteryHub.Key.Installed, installed);
        super.setModuleInstalledNotified(installed);
    }

    @Override
    protected Class<?> getFullscreenActivityClass()
    {
        return BatteryFullscreenActivity.class;
    }

    @Override
    protected Class<?> getSettingsActivityClass()
    {
        return BatterySettingsActivity.class;
    }

    /**
     * Returns null when the touch lies on no enabled battery container. Otherwise the container's
     * resource id, not a 1 to 3 index, is stored under "BATTERY_ID".
     */
    public Intent getFullscreenIntent(Activity activity, boolean module, MotionEvent event, View view)
    {
        int batteryId = getBatteryIdFromMotionEvent(event, view);

        if (batteryId != -1)
        {
            Intent intent = super.getFullscreenIntent(activity, module);
            intent.putExtra("BATTERY_ID", batteryId);

            return intent;
        }

        return null;
    }

    @Override
    public Intent getSettingsIntent(Activity activity, boolean module, MotionEvent event, View view)
    {
        int batteryId = getBatteryIdFromMotionEvent(event, view);

        if (batteryId != -1)
        {
            Intent intent = super.getSettingsIntent(activity, module, event, view);
            // BatterySettingsActivity switches on these same container ids and finishes for any
            // other value.
            intent.putExtra(BatterySettingsActivity.BATTERY_ID, batteryId);

            return intent;
        }

        return null;
    }

    @Override
    public boolean handleLongPress(MotionEvent event, View view)
    {
        // Long presses are not consumed by this module.
        return false;
    }

    private int getBatteryIdFromMotionEvent(MotionEvent event, View view)
    {
        // Raw coordinates are screen-relative, matching getLocationOnScreen below, so the test
        // holds wherever the panel sits in its parent.
        float x = event.getRawX();
        float y = event.getRawY();

        View panelView = getPanelView(view);

        int[] batteryIds = { R.id.battery_1_container, R.id.battery_2_container, R.id.battery_3_container };

        int[] location = new int[2];

        for (int viewId : batteryIds)
        {
            View child = panelView.findViewById(viewId);

            // Disabled containers are skipped, so a touch on one resolves to no battery.
            if (child.isEnabled())
            {
                child.getLocationOnScreen(location);

                // Bounds are inclusive on both edges. A container at x=100 with width 200 matches
                // raw x from 100 to 300, so a point on a shared edge goes to the earlier container
                // in the array.
                if (x >= location[0] && x <= location[0] + child.getWidth() &&
                    y >= location[1] && y <= location[1] + child.getHeight())
                {
                    return viewId;
                }
            }
        }

        return -1;
    }

    @Override
    public View createPanelView(Context context, ViewGroup root)
    {
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with attachToRoot false so the view joins root only through addPanelView. It is
        // then filled once so it shows values before the first hub change.
        final View view = inflater.inflate(R.layout.panel_battery, root, false);

        addPanelView(view, root);
        updatePanelUi(view);

        return view;
    }

    @Override
    public void handleOnButtonClick(View view, int buttonType, View v)
    {
        // Do nothing.
    }

    @Override
    public void setVisibility(boolean isForeground)
    {
        // Live hub updates run only while the module is in the foreground.
        if (isForeground)
        {
            BatteryHub.getInstance().startLiveValueUpdates();
        }
        else
        {
            BatteryHub.getInstance().stopLiveValueUpdates();
        }
    }

    @Override
    public void update()
    {
        for (View panel : panels.values())
        {
            updatePanelUi(panel);
        }
    }

    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue)
    {
        // Keys from other hubs are ignored. Any battery key redraws all three batteries on every
        // panel, not only the changed one.
        if (key instanceof BatteryHub.Key)
        {
            for (View panel : panels.values())
            {
                updatePanelUi(panel);
            }
        }
    }
}

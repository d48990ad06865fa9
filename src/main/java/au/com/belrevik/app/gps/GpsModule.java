/*
 * Presents the GPS hub as a dashboard module: it builds speedometer panels, keeps them painted and
 * routes install and settings actions. Its constructor subscribes to GpsHub and GlobalSettingsHub.
 * Both onValueChanged and update repaint every panel in panels through the static updatePanelUi,
 * which GpsFullscreenActivity also uses on its own layout. Installing sends a packet over
 * ARBSerial and stores the flag in the hub. A tap on a panel is hit-tested so that only the speed
 * area yields a settings intent.
 */
package au.com.belrevik.app.gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleMisc;
import au.com.belrevik.app.serial.packets.ARBPacket;

public class GpsModule extends au.com.belrevik.app.Module implements HubBase.Observer
{
    public GpsModule()
    {
        GpsHub.getInstance().addObserver(this);
        GlobalSettingsHub.getInstance().addObserver(this);
    }

    /**
     * Repaints a view holding the speed, altitude and bearing fields from the hub and the unit
     * settings on each call, so it can be run for any change. speed_title and every value and unit
     * view are used without a null check, so any layout passed in must contain them; only the
     * altitude and bearing titles may be missing. Titles stay text_light whether or not a reading
     * is present.
     */
    static void updatePanelUi(View v)
    {
        final GpsHub gps = GpsHub.getInstance();

        TextView l_speed = (TextView) v.findViewById(R.id.speed_title);
        TextView l_altitude = (TextView) v.findViewById(R.id.altitude_title);
        TextView l_bearing = (TextView) v.findViewById(R.id.bearing_title);

        TextView speed = (TextView) v.findViewById(R.id.speed_value);
        TextView speed_unit = (TextView) v.findViewById(R.id.speed_unit);
        final String sSpeed_unit_text = GlobalSettingsHub.getInstance().getSelectedSpeedUnitString();

        // With a speed present, the value and unit take the theme colour, except that the value
        // turns red when the alarm is on and isOverSpeedLimit holds. Because of the &&, the limit
        // is checked only while the alarm is enabled.
        if (gps.hasSpeed()) {
            l_speed.setTextColor(v.getContext().getResources().getColor(R.color.text_light));

            speed.setText(gps.getCurrentSpeed());
            speed_unit.setText(sSpeed_unit_text);

            speed_unit.setTextColor(ThemeManager.getInstance().getThemeColor());

            if (gps.getBoolValue(GpsHub.Key.SpeedLimitAlarmEnabled) &&
                    gps.isOverSpeedLimit())
                speed.setTextColor(App.getInstance().getResources().getColor(R.color.red));
            else
                speed.setTextColor(ThemeManager.getInstance().getThemeColor());

        } else {
            l_speed.setTextColor(v.getContext().getResources().getColor(R.color.text_light));

            // Without a speed the value reads 0 in text_disabled, and the unit text is left as
            // last set but also greyed.
            speed.setText(String.format("%d", 0));
            speed.setTextColor(v.getContext().getResources().getColor(R.color.text_disabled));
            speed_unit.setTextColor(v.getContext().getResources().getColor(R.color.text_disabled));
        }


        TextView altitude = (TextView) v.findViewById(R.id.altitude_value);
        TextView altitude_unit = (TextView) v.findViewById(R.id.altitude_unit);
        final String sAltitude_unit_text = GlobalSettingsHub.getInstance().getSelectedAltitudeUnitString();
        if (gps.hasAltitude()) {
            if (l_altitude != null)
                l_altitude.setTextColor(v.getContext().getResources().getColor(R.color.text_light));

            altitude.setText(gps.getCurrentAltitude());
            altitude_unit.setText(sAltitude_unit_text);

            altitude.setTextColor(ThemeManager.getInstance().getThemeColor());
            altitude_unit.setTextColor(ThemeManager.getInstance().getThemeColor());
        } else {
            if (l_altitude != null)
                l_altitude.setTextColor(v.getContext().getResources().getColor(R.color.text_light));

            // Same empty state as speed: 0 in text_disabled, with the unit text unchanged.
            altitude.setText(String.format("%d", 0));
            altitude.setTextColor(v.getContext().getResources().getColor(R.color.text_disabled));
            altitude_unit.setTextColor(v.getContext().getResources().getColor(R.color.text_disabled));
        }


        TextView bearing = (TextView) v.findViewById(R.id.bearing_value);

        if (gps.hasBearing()) {
            if (l_bearing != null)
                l_bearing.setTextColor(v.getContext().getResources().getColor(R.color.text_light));
            bearing.setTextColor(ThemeManager.getInstance().getThemeColor());
            bearing.setText(GlobalSettingsHub.getInstance().formatBearing(gps.getCurrentBearing()));
        }
        else
        {
            if (l_bearing != null)
                l_bearing.setTextColor(v.getContext().getResources().getColor(R.color.text_light));
            // Bearing has no unit view, and a missing bearing shows "--" instead of 0.
            bearing.setText("--");
            bearing.setTextColor(v.getContext().getResources().getColor(R.color.text_disabled));
        }
    }

    @Override
    public String getName()
    {
        return App.getInstance().getResources().getString(R.string.module_speedometer);
    }

    @Override
    public boolean isInstalled()
    {
        return GpsHub.getInstance().getBoolValue(GpsHub.Key.Installed);
    }

    @Override
    public void setModuleInstalled(boolean isInstalled)
    {
        // ARBModuleMisc.setValue may return null; in that case no packet is sent, but the hub and
        // the base class are still updated.
        ARBPacket packet = ARBModuleMisc.setValue(ARBModuleMisc.CHECKBOX_SPEEDOMETER, isInstalled?1:0);
        if (packet != null)
            ARBSerial.getInstance().sendMessage(packet);
        GpsHub.getInstance().exportValue(GpsHub.Key.Installed, isInstalled);
        super.setModuleInstalled(isInstalled);
    }

    @Override
    public void setModuleInstalledNotified(boolean isInstalled)
    {
        // Records the flag with setValue only: no packet goes out and exportValue is not called,
        // unlike in setModuleInstalled.
        GpsHub.getInstance().setValue(GpsHub.Key.Installed, isInstalled);
        super.setModuleInstalledNotified(isInstalled);
    }

    @Override
    protected Class<?> getFullscreenActivityClass() {
        return GpsFullscreenActivity.class;
    }

    @Override
    protected Class<?> getSettingsActivityClass() {
        return GpsSettingsActivity.class;
    }

    /**
     * Returns a settings intent only when the touch falls inside the enabled speed container of
     * the touched panel; a hit on altitude or bearing, or no hit at all, gives null. Raw
     * coordinates are used because they share the screen grid that getLocationOnScreen reports.
     */
    @Override
    public Intent getSettingsIntent(Activity activity, boolean forLeftPanel, MotionEvent event, View forView) {

        // find out who we clicked on...
        final float x = event.getRawX();
        final float y = event.getRawY();

        View panel = getPanelView(forView);

        // ask child views if they are within the boundary
        int[] ids =
        {
            R.id.speed_container,
            R.id.altitude_container,
            R.id.bearing_container
        };

        // -1 means nothing was hit, and it matches no case in the switch below.
        int viewTappedId = -1;
        int[] location = new int[2];
        for (int id : ids) {

            View v = panel.findViewById(id);

            // Disabled containers are skipped, so a tap on one counts as no hit. Every id must
            // exist in the panel, because the findViewById result is used unchecked.
            if (!v.isEnabled())
                continue;

            //Get the exact position
            v.getLocationOnScreen(location);
            // Bounds are inclusive, and ids are tried in order with the first hit winning.
            // Example: a container at (100, 200) sized 300 by 150 takes a tap at (400, 350), its
            // far corner, since 400 ≤ 100 + 300 and 350 ≤ 200 + 150.
            if (  x >= location[0] && x <= location[0] + v.getWidth()
               && y >= location[1] && y <= location[1] + v.getHeight() ) {

                viewTappedId = id;
                break;
            }
        }

        switch (viewTappedId) {

            case R.id.speed_container:
                return super.getSettingsIntent(activity,forLeftPanel,event,forView);
        }

        return null;
    }

    @Override
    public View createPanelView(Context context, ViewGroup root) {

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

        // attach this view to the container
        View panelView = inflater.inflate(R.layout.panel_gps, root, false);
        // The view was inflated with attachToRoot false, so addPanelView does the attaching.
        addPanelView(panelView, root);

        // fill in the current values
        updatePanelUi(panelView);

        return panelView;
    }

    /**
     * Repaints each panel in panels; with no panels it does nothing.
     */
    @Override
    public void update() {
        for (View v : panels.values())
            updatePanelUi(v);
    }

    @Override
    public void handleOnButtonClick(View root, int nButtonIndex, final View fromView)
    {
    }

    @Override
    public void setVisibility(boolean visible)
    {
    }

    @Override
    public int getModuleType() {
        return ModuleType.GPS;
    }

    @Override
    public int getIconResourceId()
    {
        return R.drawable.ic_module_speedometer;
    }

    /**
     * Uses the same key filter as GpsFullscreenActivity: each of the six reading keys and
     * SpeedUnit repaints every panel once. Changes to SpeedLimit and SpeedLimitAlarmEnabled
     * repaint nothing here.
     */
    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {

        if (key instanceof GpsHub.Key) {
            final GpsHub.Key the_key = (GpsHub.Key) key;
            if (the_key == GpsHub.Key.CurrentSpeed || the_key == GpsHub.Key.HasSpeed)
                for (View v : panels.values())
                    updatePanelUi(v);

            if (the_key == GpsHub.Key.CurrentAltitude || the_key == GpsHub.Key.HasAltitude)
                for (View v : panels.values())
                    updatePanelUi(v);

            if (the_key == GpsHub.Key.CurrentBearing || the_key == GpsHub.Key.HasBearing)
                for (View v : panels.values())
                    updatePanelUi(v);

        } else if (key instanceof GlobalSettingsHub.Key) {
            final GlobalSettingsHub.Key the_key = (GlobalSettingsHub.Key) key;
            if (the_key == GlobalSettingsHub.Key.SpeedUnit)
                for (View v : panels.values())
                    updatePanelUi(v);
        }
    }
}

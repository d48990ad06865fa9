/*
 * Checks the path of GPS speed, altitude and bearing from settings and locations to the panel and
 * fullscreen views, and how a unit change redraws them. Locations are simulated through
 * Robolectric's shadow location manager and are read only after the main looper idles; values can
 * also be put straight into GpsHub with importValue. Each test leaves the speed unit metric and
 * restores what it changed in finally blocks, since GpsHub and the settings are shared by all
 * tests in the JVM.
 */
package au.com.belrevik.app.gps;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.ui.views.ARBEditText;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    @Rule
    public final Screens screens = new Screens();

    private static TextView view(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    @Test
    public void speedLimitSetAndLocationReachPanelInChosenUnit() throws Exception {
        Application app = App.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The hub keeps the location manager of the application it was first made with.
        Field instance = GpsHub.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The existing hub is set aside and restored in finally. Nulling the field makes
        // getInstance build a new hub now, after the permission has been granted.
        Object appHub = instance.get(null);
        instance.set(null, null);
        GpsHub hub = GpsHub.getInstance();
        GpsModule module = new GpsModule();

        GpsSettingsActivity settings = screens.open(GpsSettingsActivity.class);
        // Metric is in effect at this point, so the unit label shows the kph string.
        assertEquals(app.getString(R.string.kph), view(settings.getWindow().getDecorView(), R.id.max_speed_unit).getText().toString());
        ARBEditText limit = settings.findViewById(R.id.speed_limit_alarm_value);
        // The limit is committed by the focus change: gain focus, type 60, then lose focus.
        limit.gainFocus();
        limit.setText("60");
        limit.loseFocus();
        ((CompoundButton) settings.findViewById(R.id.speed_limit_alarm_enabled)).setChecked(true);

        GpsFullscreenActivity activity = screens.open(GpsFullscreenActivity.class);
        FrameLayout container = new FrameLayout(activity);
        View panel = module.createPanelView(activity, container);
        container.addView(panel);
        hub.startGps();

        Location location = new Location(LocationManager.GPS_PROVIDER);
        // 25 m/s × 3.6 = 90 km/h, which is above the limit of 60, so the speed is shown in red.
        location.setSpeed(25f);         // m/s
        location.setAltitude(100);
        location.setBearing(90);
        location.setTime(System.currentTimeMillis());
        // Both the wall time and the elapsed real time are set to now, so the location carries
        // current timestamps.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling runs the main-looper work that follows the new location, before any view is read.
        shadowOf(Looper.getMainLooper()).idle();

        int red = app.getResources().getColor(R.color.red);
        assertEquals("90", view(panel, R.id.speed_value).getText().toString());
        assertEquals(app.getString(R.string.kph), view(panel, R.id.speed_unit).getText().toString());
        assertEquals(red, view(panel, R.id.speed_value).getCurrentTextColor());
        assertEquals("100", view(panel, R.id.altitude_value).getText().toString());
        // Bearing 90 is shown as E.
        assertEquals("E", view(panel, R.id.bearing_value).getText().toString());
        assertEquals("90", view(activity.findViewById(R.id.gps_fullscreen_root), R.id.speed_value).getText().toString());

        try {
            // 90 km/h is 56 mph, under a limit of 60 kept in the unit it was typed in.
            GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.SpeedUnit, GlobalSettingsHub.SpeedUnit.IMPERIAL);
            assertEquals("56", view(panel, R.id.speed_value).getText().toString());
            assertEquals(app.getString(R.string.mph), view(panel, R.id.speed_unit).getText().toString());
            assertEquals(ThemeManager.getInstance().getThemeColor(), view(panel, R.id.speed_value).getCurrentTextColor());
            // 100 m × 3.28 gives 328 ft, so the altitude follows the unit change as well.
            assertEquals("328", view(panel, R.id.altitude_value).getText().toString());
        } finally {
            // Metric is set back, updates are stopped and the earlier hub returns, even when an
            // assertion failed.
            GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.SpeedUnit, GlobalSettingsHub.SpeedUnit.METRIC);
            hub.stopGps();
            instance.set(null, appHub);
        }
    }

    @Test
    public void fullscreenSpeedFollowsAUnitChange() {
        GpsHub hub = GpsHub.getInstance();
        // The speed goes into the hub directly, with HasSpeed set, so no location or startGps is
        // needed.
        hub.importValue(GpsHub.Key.HasSpeed, true);
        hub.importValue(GpsHub.Key.CurrentSpeed, 25f);     // m/s, 90 km/h
        GpsFullscreenActivity activity = screens.open(GpsFullscreenActivity.class);
        try {
            GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.SpeedUnit, GlobalSettingsHub.SpeedUnit.IMPERIAL);
            // 25 m/s is 90 km/h, which is about 55.9 mph and shows as 56.
            assertEquals("56", view(activity.findViewById(R.id.gps_fullscreen_root), R.id.speed_value).getText().toString());
        } finally {
            GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.SpeedUnit, GlobalSettingsHub.SpeedUnit.METRIC);
            // Both keys are reset so the shared hub shows no speed in later tests.
            hub.importValue(GpsHub.Key.HasSpeed, false);
            hub.importValue(GpsHub.Key.CurrentSpeed, 0f);
        }
    }

    @Test
    public void fractionalSpeedLimitSurvivesAVisitWithoutEditing() {
        GpsHub hub = GpsHub.getInstance();
        // The stored limit is saved first and put back in finally, because the hub outlives this
        // test.
        float before = hub.getFloatValue(GpsHub.Key.SpeedLimit);
        ARBEditText limit = screens.open(GpsSettingsActivity.class).findViewById(R.id.speed_limit_alarm_value);
        try {
            limit.gainFocus();
            limit.setText("55.6");
            limit.loseFocus();
            // The field shows the typed 55.6 rounded to a whole 56.
            assertEquals("56", limit.getText().toString());

            // Focusing and leaving with no edit must not write the rounded "56" back: the hub must
            // still hold 55.6.
            limit.gainFocus();
            limit.loseFocus();
            assertEquals(55.6f, hub.getFloatValue(GpsHub.Key.SpeedLimit), 0.001f);
        } finally {
            hub.exportValue(GpsHub.Key.SpeedLimit, before);
        }
    }
}

/*
 * Holds the latest GPS readings and the speedometer settings as keyed hub values, and feeds them
 * from the Android LocationManager. The singleton's constructor loads the saved Installed,
 * SpeedLimit and SpeedLimitAlarmEnabled settings, zeroes the readings and arms a 7.5 second timer.
 * startGps registers a listener whose fixes overwrite speed, altitude and bearing with their
 * has-flags and re-arm the timer. If the timer fires, the provider is disabled or its status
 * leaves AVAILABLE, every reading and flag is cleared. doExportValue writes only the three
 * settings back to shared preferences.
 */
package au.com.belrevik.app.gps;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;

import java.util.Timer;
import java.util.TimerTask;

public class GpsHub extends HubBase {

    static private final String SETTINGS_NAME = "Gps";

    static private GpsHub sInstance;

    private LocationManager mLocationManager;

    // installation
    static private final String kInstalled = "Installed";

    // speed settings
    static private final String kSpeedLimit = "SpeedLimit";
    static private final String kSpeedLimitAlarmEnabled = "SpeedLimitAlarmEnabled";

    // from gps input
    static public enum Key implements IKey
    {
        /**
         * Installed, SpeedLimit and SpeedLimitAlarmEnabled are saved settings. Each Current value
         * pairs with a Has flag that tells whether the last fix carried that value.
         */
        Installed,
        HasSpeed,
        CurrentSpeed,

        HasAltitude,
        CurrentAltitude,

        HasBearing,
        CurrentBearing,

        SpeedLimit,
        SpeedLimitAlarmEnabled
    }
    /**
     * Replaced rather than reused on each reset, because a cancelled java.util.Timer cannot
     * schedule again.
     */
    private Timer signalTimer;

    static public GpsHub getInstance() {
        if (sInstance == null)
            sInstance = new GpsHub();
        return sInstance;
    }

    /**
     * Redeclaring this protected method in the gps package lets same-package classes such as
     * GpsModule call it; it adds no behaviour.
     */
    @Override
    protected Object setValue(IKey key, Object value) {

        return super.setValue(key, value);
    }

    /**
     * CurrentSpeed holds Location.getSpeed, which is in metres per second;
     * GlobalSettingsHub.getSpeed converts it to the given unit.
     */
    public float getVehicleSpeed(GlobalSettingsHub.SpeedUnit speed_unit) {
        return GlobalSettingsHub.getInstance().getSpeed(getFloatValue(Key.CurrentSpeed),speed_unit);
    }

    public String getCurrentSpeed() {
        return GlobalSettingsHub.getInstance().formatSpeed(getFloatValue(Key.CurrentSpeed));
    }

    /**
     * The speed is formatted in the user's unit and parsed back, so it is compared at the
     * displayed precision and in the same unit the limit is entered in on the settings screen. The
     * test is strict: if the displayed speed parses to 100 and the limit is 100 it returns false,
     * while 101 returns true.
     */
    public boolean isOverSpeedLimit() {

        // get local value (converted to user preferred units)
        String sVehicle_speed = getCurrentSpeed();
        float fVehicle_speed = GlobalSettingsHub.parseFloat(sVehicle_speed);

        final float fSpeed_limit = getFloatValue(Key.SpeedLimit);

        return fVehicle_speed > fSpeed_limit;
    }

    public String getCurrentAltitude() {
        return GlobalSettingsHub.getInstance().formatAltitude(getDoubleValue(Key.CurrentAltitude));
    }

    public boolean hasSpeed() {
        return getBoolValue(Key.HasSpeed);
    }

    public boolean hasAltitude() {
        return getBoolValue(Key.HasAltitude);
    }

    public boolean hasBearing() {
        return getBoolValue(Key.HasBearing);
    }

    public float getCurrentBearing() {
        return getFloatValue(Key.CurrentBearing);
    }

    private GpsHub () {

        // instantiates vars and sets defaults
        SharedPreferences prefs = App.getSettings(SETTINGS_NAME);

        // Defaults apply when nothing is saved: installed, a limit of 0 and the alarm off.
        values.put(Key.Installed, prefs.getBoolean(kInstalled, true));

        values.put(Key.SpeedLimit, prefs.getFloat(kSpeedLimit, 0));
        values.put(Key.SpeedLimitAlarmEnabled, prefs.getBoolean(kSpeedLimitAlarmEnabled, false));

        // Readings always start empty and are not loaded from preferences.
        values.put(Key.CurrentSpeed, 0f);
        values.put(Key.CurrentAltitude, 0.0);
        values.put(Key.CurrentBearing, 0f);

        values.put(Key.HasSpeed, false);
        values.put(Key.HasAltitude, false);
        values.put(Key.HasBearing, false);

        mLocationManager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);

        // Arming the timer here means the readings are cleared 7.5 s after creation if no fix has
        // arrived by then.
        resetSignalTimer();
    }

    @Override
    protected void doExportValue(IKey key, Object value) {

        // Only the three settings keys are written, each committed synchronously. Readings fall
        // through the switch and are not saved.
        if (!(key instanceof GpsHub.Key))
            return;

        final Key k = (Key) key;

        switch(k) {

            case Installed:
                App.getSettings(SETTINGS_NAME).edit().putBoolean(kInstalled, (Boolean)value).commit();
                break;
            case SpeedLimit:
                App.getSettings(SETTINGS_NAME).edit().putFloat(kSpeedLimit, (Float)value).commit();
                break;
            case SpeedLimitAlarmEnabled:
                App.getSettings(SETTINGS_NAME).edit().putBoolean(kSpeedLimitAlarmEnabled, (Boolean)value).commit();
                break;
        }
    }

    public void startGps() {

        // Without fine-location permission this returns without registering, so no fixes arrive
        // and the readings stay cleared.
        if (ActivityCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Zero minimum time and distance ask for every GPS fix the provider produces.
            mLocationManager.requestLocationUpdates(mLocationManager.GPS_PROVIDER, 0,
                    0, mLocationListener);
        }
    }

    public void stopGps() {
        mLocationManager.removeUpdates(mLocationListener);
    }

    /**
     * Clears the readings through importValue, the same call that fixes use to set them.
     */
    private void resetGpsValues()
    {
        getInstance().importValue(Key.HasSpeed, false);
        getInstance().importValue(Key.CurrentSpeed, 0f);

        getInstance().importValue(Key.HasAltitude, false);
        getInstance().importValue(Key.CurrentAltitude, 0.0);

        getInstance().importValue(Key.HasBearing, false);
        getInstance().importValue(Key.CurrentBearing, 0f);
    }

    // clears the gps values if no location arrives within the timeout
    private void resetSignalTimer()
    {
        // Cancelling stops the old timer's pending reset and purge drops its cancelled task, so
        // only the newest countdown can clear the readings.
        if (signalTimer != null)
        {
            signalTimer.cancel();
            signalTimer.purge();
        }

        signalTimer = new Timer();
        signalTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                resetGpsValues();
            }
        }, 7500);
    }

    LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            // Re-arms first, so the 7.5 s window counts from this fix.
            resetSignalTimer();

            getInstance().importValue(Key.HasSpeed, location.hasSpeed());
            getInstance().importValue(Key.CurrentSpeed, location.getSpeed());

            getInstance().importValue(Key.HasAltitude, location.hasAltitude());
            getInstance().importValue(Key.CurrentAltitude, location.getAltitude());

            getInstance().importValue(Key.HasBearing, location.hasBearing());
            getInstance().importValue(Key.CurrentBearing, location.getBearing());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE both clear the readings, as a lost signal
            // would.
            if (status != LocationProvider.AVAILABLE) {
                resetGpsValues();
            }
        }

        // Nothing to do on enabling; readings return with the next fix.
        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            resetGpsValues();
        }
    };
}

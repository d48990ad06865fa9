/*
 * Process-wide singleton holding the clock's settings, stored in the "Clock" SharedPreferences
 * file. Installed and ClockUse24Hour live in the HubBase value map: they are loaded in the
 * constructor and written back through doExportValue, so observers can follow them. Alarm time,
 * alarm state, clock mode and world time zone are read and written straight to preferences, and
 * the zone and mode are also cached in fields. Custom zone nicknames are kept in their own
 * preferences file, keyed by zone ID, and the remaining methods format the current date and time
 * for the panel.
 */
package au.com.belrevik.app.clock;

import android.content.SharedPreferences;

import au.com.belrevik.app.App;
import au.com.belrevik.app.HubBase;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class ClockHub extends HubBase {

    /**
     * Created lazily on the first getInstance call, so App's settings must be reachable by then.
     */
    private static ClockHub sInstance;

    public enum Key implements IKey {
        Installed,
        ClockUse24Hour
    }

    private static final String SETTINGS_NAME = "Clock";
    private static final String SETTINGS_CLOCK_ALARM_TIME = "AlarmTime";
    private static final String SETTINGS_CLOCK_ALARM_ENABLED = "AlarmEnabled";
    private static final String SETTINGS_CLOCK_ALARM_FROM_MIDNIGHT = "AlarmTimeFromMidnight";
    private static final String SETTINGS_CLOCK_MODE = "ClockMode";
    private static final String SETTINGS_CLOCK_WORLD_TIMEZONE = "WorldTimeZone";
    private static final String SETTINGS_CLOCK_WORLD_TIMEZONE_CUSTOM_NAMES = "CustomWorldTimeZoneNames";

    private static final String kInstalled = "Installed";
    private static final String kClockUse24HourTime = "ClockUse24HourTime";
    private TimeZone timeZone;

    /**
     * Held by the singleton, so their state lasts as long as the process rather than any one
     * screen.
     */
    public StopWatch stopWatch = new StopWatch();
    public ClockTimer clockTimer = new ClockTimer();

    public static ClockHub getInstance() {
        if (sInstance == null) {
            sInstance = new ClockHub();
        }

        return sInstance;
    }

    private ClockHub() {
        SharedPreferences settings = App.getSettings(SETTINGS_NAME);

        // Installed defaults to true and 24-hour display to false when nothing has been saved.
        this.values.put(Key.Installed, settings.getBoolean(kInstalled, true));
        this.values.put(Key.ClockUse24Hour, settings.getBoolean(kClockUse24HourTime, false));
    }

    @Override
    protected Object setValue(IKey key, Object newValue) {
        Object oldValue = super.setValue(key, newValue);
        if (oldValue == null) {
            return null;
        }

        return oldValue;
    }

    @Override
    public void importValue(IKey key, Object newValue) {
        super.importValue(key, newValue);
    }

    /**
     * commit writes to disk before returning, unlike the apply calls in the direct setters. Keys
     * of other types are ignored.
     */
    @Override
    protected void doExportValue(IKey key, Object value) {
        if (!(key instanceof Key)) {
            return;
        }

        switch ((Key)key) {
            case Installed: {
                App.getSettings(SETTINGS_NAME).edit().putBoolean(kInstalled, (boolean)value).commit();
            } break;
            case ClockUse24Hour: {
                App.getSettings(SETTINGS_NAME).edit().putBoolean(kClockUse24HourTime, (boolean)value).commit();
            } break;
        }
    }

    /**
     * The field is a cache: the stored ID is read only while the field is null. An ID unknown to
     * TimeZone yields GMT. With no stored ID, the device zone is used and cached, so a later
     * change to the device zone is not seen until setTimeZone is called or a new process starts.
     */
    public TimeZone getTimeZone() {
        // Return cached instance
        if (timeZone == null) {
            // Pull
            String timeZoneId = App.getSettings(SETTINGS_NAME).getString(SETTINGS_CLOCK_WORLD_TIMEZONE, null);
            if (timeZoneId != null) {
                timeZone = TimeZone.getTimeZone(timeZoneId);
            }
        }

        if (timeZone == null) {
            // Default to device
            timeZone = TimeZone.getDefault();
        }

        return timeZone;
    }

    public void setTimeZone(String timeZoneId) {
        // Unknown IDs are ignored silently, and both the cache and the stored value stay as they
        // were; e.g. "Europe/Paris" is accepted but "Paris" is not.
        if (Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZoneId)) {
            timeZone = TimeZone.getTimeZone(timeZoneId);
            App.getSettings(SETTINGS_NAME).edit().putString(SETTINGS_CLOCK_WORLD_TIMEZONE, timeZoneId).apply();
        }
    }

    public int getStoredAlarmTime() {
        return App.getSettings(SETTINGS_NAME).getInt(SETTINGS_CLOCK_ALARM_FROM_MIDNIGHT, 1020);
    }

    public void setStoredAlarmTime(int clockFromMidnight) {
        App.getSettings(SETTINGS_NAME).edit().putInt(SETTINGS_CLOCK_ALARM_FROM_MIDNIGHT, clockFromMidnight).apply();
    }

    /**
     * Epoch milliseconds; 0 when never set or after the alarm has been disabled.
     */
    public long getAlarmTime() {
        // In utc
        return App.getSettings(SETTINGS_NAME).getLong(SETTINGS_CLOCK_ALARM_TIME, 0);
    }

    public void setAlarmTime(long newAlarmTime) {
        // In utc
        App.getSettings(SETTINGS_NAME).edit().putLong(SETTINGS_CLOCK_ALARM_TIME, newAlarmTime).apply();
    }

    public boolean isAlarmEnabled() {
        return App.getSettings(SETTINGS_NAME).getBoolean(SETTINGS_CLOCK_ALARM_ENABLED, false);
    }

    public void setAlarmEnabled(boolean newIsAlarmEnabled) {
        // Disabling also zeroes the stored alarm time, so a disabled alarm never reports an old
        // time.
        if (!newIsAlarmEnabled) {
            this.setAlarmTime(0);
        }
        App.getSettings(SETTINGS_NAME).edit().putBoolean(SETTINGS_CLOCK_ALARM_ENABLED, newIsAlarmEnabled).apply();
    }

    // Stores the clock mode state
    private ClockMode clockMode = ClockMode.NONE;

    /**
     * Saved by ordinal, so reordering or inserting constants changes what previously saved values
     * mean.
     */
    enum ClockMode {
        NONE,
        DATE,
        TIMER,
        ALARM,
        STOP_WATCH,
        WORLD_CLOCK
    }

    /**
     * NONE marks the cache as not yet loaded. With nothing stored, the default ordinal gives DATE.
     */
    public ClockMode getClockMode() {
        // Return cached instance
        if (clockMode == ClockMode.NONE) {
            // Pull persisted
            int mode = App.getSettings(SETTINGS_NAME).getInt(SETTINGS_CLOCK_MODE, ClockMode.DATE.ordinal());
            try {
                clockMode = ClockMode.values()[mode];
            } catch (Exception ignored) {
                // An out-of-range stored ordinal, e.g. 9, makes the array index throw, and the
                // mode falls back to DATE.
                clockMode = ClockMode.DATE;
            }
        }

        return clockMode;
    }

    public void setClockMode(ClockMode newClockMode) {
        clockMode = newClockMode;
        App.getSettings(SETTINGS_NAME).edit().putInt(SETTINGS_CLOCK_MODE, clockMode.ordinal()).apply();
    }

    public String getTimeString() {
        // Return time string
        String timeFormat = "HH:mm";
        // With 24-hour display the result looks like "17:05"; otherwise the same moment gives
        // "5:05".
        if (!getBoolValue(Key.ClockUse24Hour)) {
            timeFormat = "h:mm";
        }
        return new SimpleDateFormat(timeFormat).format(new Date());
    }

    public String getAmPmString() {
        // Return AM/PM string
        String strFormat = "a";
        // Locale.US keeps the marker in English whatever the device language, e.g. "PM" becomes
        // "pm". Any dots are removed.
        return new SimpleDateFormat(strFormat, Locale.US).format(new Date())
                .toLowerCase()
                .replace(".", "");
    }

    public String getDayOfWeek() {
        // Return day of week string
        String strFormat = "EEEE";
        return new SimpleDateFormat(strFormat).format(new Date());
    }

    public String getDayOfMonth() {
        // Return day of month string
        String strFormat = "d";
        return new SimpleDateFormat(strFormat).format(new Date());
    }

    public int getNumberDayOfMonth() { return GregorianCalendar.getInstance().get(Calendar.DAY_OF_MONTH); }

    public String getMonth() {
        // Return month string
        String strFormat = "MMMM";
        return new SimpleDateFormat(strFormat).format(new Date());
    }

    public String getYear() {
        // Return year string
        String strFormat = "yyyy";
        return new SimpleDateFormat(strFormat).format(new Date());
    }

    /**
     * Stored with commit, outside the main clock settings file, keyed by zone ID.
     * getCustomTimeZoneName returns "" when no nickname is set.
     */
    public void setCustomTimeZoneName(String timeZoneId, String newCustomName) {
        App.getSettings(SETTINGS_CLOCK_WORLD_TIMEZONE_CUSTOM_NAMES)
                .edit()
                .putString(timeZoneId, newCustomName)
                .commit();
    }

    public String getCustomTimeZoneName(String timeZoneId) {
        return App.getSettings(SETTINGS_CLOCK_WORLD_TIMEZONE_CUSTOM_NAMES)
                .getString(timeZoneId, "");
    }

    public String getFormattedTimeZoneName(String timeZoneId) {
        // Keeps the text after the last slash and turns underscores into spaces, e.g.
        // "America/Argentina/Buenos_Aires" becomes "Buenos Aires". An ID without a slash only has
        // its underscores replaced.
        String cleanName = timeZoneId;
        if (cleanName.contains("/")) {
            cleanName = cleanName.substring(cleanName.lastIndexOf('/') + 1);
        }
        return cleanName.replace('_', ' ');
    }

    String getDayOfMonthSuffix(final int n) {
        if (n < 1 || n > 31) {
            return "";
        }

        // 11, 12 and 13 take "th" whatever their last digit. The rest follow the last digit, e.g.
        // 21 gives "st", 22 "nd", 23 "rd" and 24 "th". Values outside 1 to 31 give "".
        if (n >= 11 && n <= 13) {
            return "th";
        }

        switch (n % 10) {
            case 1:  return "st";
            case 2:  return "nd";
            case 3:  return "rd";
            default: return "th";
        }
    }
}

/*
 * Shows the current time in the time zone chosen in ClockHub, together with the zone's name and
 * its present GMT offset. A button opens the time zone picker. setupUI looks up the views and
 * draws once. updateUI rebuilds every value from the hub on each call and follows its 24-hour
 * setting. If drawing throws, the exception is logged and the views keep whatever text was already
 * set.
 */
package au.com.belrevik.app.clock;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.belrevik.app.App;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.ui.activities.BaseActivity;
import au.com.belrevik.app.ui.activities.MainActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ClockPanelWorld extends ClockPanelFeature {

    private TextView worldTime;
    private TextView worldTimeAmPm;
    private TextView timeZoneName;
    private TextView timeZoneGmt;

    @Override
    protected void setupUI(View view) {
        Button changeTimeZone = (Button) view.findViewById(R.id.clock_world_change);
        changeTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTimezonePrompt();
            }
        });
        changeTimeZone.setBackgroundColor(ThemeManager.getInstance().getThemeColor());
        worldTime = (TextView)view.findViewById(R.id.clock_world_time);
        worldTime.setTextColor(ThemeManager.getInstance().getThemeColor());
        worldTimeAmPm = (TextView)view.findViewById(R.id.clock_world_am_pm);
        worldTimeAmPm.setTextColor(ThemeManager.getInstance().getThemeColor());
        timeZoneName = (TextView)view.findViewById(R.id.clock_world_timezone_name);
        timeZoneGmt = (TextView)view.findViewById(R.id.clock_world_timezone_gmt);
        updateUI();
    }

    @Override
    protected void updateUI() {
        try {
            ClockHub hub = ClockHub.getInstance();
            String timezone = hub.getTimeZone().getID();
            String defaultName = hub.getCustomTimeZoneName(timezone);
            // A custom name stored for the zone ID is used first; a null or empty one falls back
            // to the hub's formatted name.
            if (defaultName != null && !defaultName.isEmpty()) timeZoneName.setText(defaultName); else timeZoneName.setText(hub.getFormattedTimeZoneName(timezone));
            TimeZone tz = hub.getTimeZone();
            // The offset is taken at the current instant, so it includes daylight saving when that
            // is in effect.
            long offset = tz.getOffset(new Date().getTime());
            float hours = (float)offset / 1000f / 60f / 60f;
            String offsetStr = String.format(Locale.US, "%.1f", hours);
            // Example: 36000000 ms gives 10.0, shown as (+10), and 19800000 ms gives 5.5, shown as
            // (+5.5). Zero shows as (+0), and negative offsets keep the minus sign from the
            // format.
            offsetStr = offsetStr.replace(".0", "");
            timeZoneGmt.setText(String.format(Locale.US, "(%s%s)", hours >= 0 ? "+" : "", offsetStr));
            Calendar now = Calendar.getInstance(hub.getTimeZone());
            boolean use24Hour = hub.getBoolValue(ClockHub.Key.ClockUse24Hour);
            int h = now.get(Calendar.HOUR_OF_DAY);
            int m = now.get(Calendar.MINUTE);
            if (use24Hour) {
                String finalTime = String.format("%02d:%02d", h, m);
                worldTime.setText(finalTime);
                worldTimeAmPm.setVisibility(View.GONE);
            } else {
                // Hour 0 shows as 12 am, hour 12 as 12 pm and hour 13 as 1 pm. Minutes are
                // zero-padded; the hour is not.
                String ampm = h >= 12 ? "pm" : "am";
                // Midnight is shown as 12 on a 12-hour clock
                int standardHour = h > 12 ? h - 12 : (h == 0 ? 12 : h);
                String finalTime = String.format("%d", standardHour) + ":" + String.format("%02d", m);
                worldTime.setText(finalTime);
                worldTimeAmPm.setText(ampm);
                worldTimeAmPm.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            Log.e("ARBLINX", e.getLocalizedMessage());
        }
    }

    private void selectTimezonePrompt() {
        BaseActivity topActivity = App.getInstance().getTopMostBaseActivity();
        if (topActivity == null) return;
        // Only these two activities open the picker; with any other top activity, or none, the
        // click does nothing. The chosen zone comes back to that activity's onActivityResult under
        // request code 134.
        if (!(topActivity instanceof MainActivity || topActivity instanceof ClockFullscreenActivity)) return;
        Intent intent = new Intent(topActivity, TimezoneSelectActivity.class);
        topActivity.startActivityForResult(intent, 134);
    }
}

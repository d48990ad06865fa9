/*
 * Shows and edits the single daily alarm held in ClockHub. A time picked through the edit field's
 * delegate is stored as minutes since midnight and scheduled through AlarmReceiver for its next
 * occurrence. Snooze and enable/disable act through AlarmReceiver and the hub, then call updateUI,
 * which restyles the view by enabled and ringing state. When the alarm is enabled and the hub
 * holds a scheduled time, the display shows that time rather than the stored minutes.
 */
package au.com.belrevik.app.clock;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.belrevik.app.App;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.ui.views.ARBEditText;

import java.util.Calendar;
import java.util.Locale;

public class ClockPanelAlarm extends ClockPanelFeature implements ARBEditText.SelectTimeDelegate {
    /**
     * The alarm function container; it takes the enabled/disabled background when the layout has
     * no clock_alarm_background view.
     */
    private View root;
    private TextView textTitle;
    private ARBEditText editTime;
    private TextView editTimeAmPm;
    private Button buttonSnooze;
    private Button buttonEnable;
    private View clockAlarmBackground;


    @Override
    protected void setupUI(final View panelView) {
        root = panelView.findViewById(R.id.clock_function_alarm);

        clockAlarmBackground = panelView.findViewById(R.id.clock_alarm_background);

        textTitle = (TextView) panelView.findViewById(R.id.clock_alarm_title);

        editTime = (ARBEditText) panelView.findViewById(R.id.clock_alarm_time);
        editTime.setSelectTimeDelegate(this);

        editTimeAmPm = (TextView) panelView.findViewById(R.id.clock_alarm_am_pm);

        buttonSnooze = (Button) panelView.findViewById(R.id.clock_alarm_button1);
        // Hands snooze to AlarmReceiver, then redraws so the buttons reflect the new state.
        buttonSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmReceiver.snoozeAlarm(v.getContext());
                updateUI();
            }
        });

        buttonEnable = (Button) panelView.findViewById(R.id.clock_alarm_button2);
        buttonEnable.setBackgroundColor(ThemeManager.getInstance().getThemeColor());
        // Three cases. If the alarm is ringing, stop it and disable it. If it is disabled, enable
        // it and arm the stored time. If it is enabled but not ringing, disable it and stop it.
        buttonEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClockHub hub = ClockHub.getInstance();

                if(AlarmService.isAlarmActive()) {
                    AlarmReceiver.stopAlarm(v.getContext());
                    hub.setAlarmEnabled(false);
                }
                else if(!hub.isAlarmEnabled()) {
                    hub.setAlarmEnabled(true);
                    // Arm the shown time too, so an enabled alarm always rings.
                    selectedTime(hub.getStoredAlarmTime() / 60, hub.getStoredAlarmTime() % 60);
                }
                else {
                    hub.setAlarmEnabled(false);
                    AlarmReceiver.stopAlarm(v.getContext());
                }
                updateUI();
            }
        });
    }

    @Override
    protected void updateUI() {
        ClockHub hub = ClockHub.getInstance();

        setAlarmDisplay();

        boolean active = AlarmService.isAlarmActive();
        // The snooze button gets the theme colour only while the alarm is ringing, and is black
        // otherwise.
        buttonSnooze.setBackgroundColor(active ? ThemeManager.getInstance().getThemeColor() : Color.BLACK);

        buttonEnable.setText(App.getInstance().getString(hub.isAlarmEnabled() ? R.string.clock_alarm_disable : R.string.clock_alarm_enable));
        // Light text when enabled, grey when disabled.
        int textColor = hub.isAlarmEnabled() ? textTitle.getResources().getColor(R.color.text_light) : textTitle.getResources().getColor(R.color.medium_grey);
        textTitle.setTextColor(textColor);

        editTime.setTextColor(textColor);
        editTimeAmPm.setTextColor(textColor);

        // A disabled field cannot be edited, and the module's long-press check also skips it.
        editTime.setEnabled(hub.isAlarmEnabled());

        if(clockAlarmBackground != null) {
            clockAlarmBackground.setBackgroundColor(hub.isAlarmEnabled() ? root.getResources().getColor(R.color.medium_grey) : Color.BLACK);
        }
        else {
            root.setBackgroundColor(hub.isAlarmEnabled() ? root.getResources().getColor(R.color.medium_grey) : Color.BLACK);
        }
    }

    @Override
    public void selectedTime(int hour, int minute) {
        ClockHub hub = ClockHub.getInstance();
        int totalMinutes = hour*60 + minute;
        hub.setStoredAlarmTime(totalMinutes);
        setAlarmDisplay();

        Calendar clockTime = Calendar.getInstance();
        clockTime.set(Calendar.HOUR_OF_DAY, hour);
        clockTime.set(Calendar.MINUTE, minute);
        clockTime.set(Calendar.SECOND, 0);
        if(clockTime.getTimeInMillis() < Calendar.getInstance().getTimeInMillis())
            clockTime.add(Calendar.DAY_OF_MONTH, 1);
        AlarmReceiver.setAlarm(editTime.getContext(), clockTime.getTimeInMillis());
    }

    /**
     * Converts stored minutes into hours and minutes (450 gives 7 and 30) unless an enabled alarm
     * has a scheduled time above zero. 24-hour mode shows "07:30" and hides am/pm.
     */
    private void setAlarmDisplay() {
        ClockHub hub = ClockHub.getInstance();
        int totalMinutes = hub.getStoredAlarmTime();
        int hour = totalMinutes / 60;
        int minutes = totalMinutes % 60;

        long nextAlert = hub.getAlarmTime();
        Calendar c = Calendar.getInstance();
        if(hub.isAlarmEnabled() && nextAlert > 0) {
            c.setTimeInMillis(nextAlert);
            hour = c.get(Calendar.HOUR_OF_DAY);
            minutes = c.get(Calendar.MINUTE);
        }

        if(hub.getBoolValue(ClockHub.Key.ClockUse24Hour)) {
            editTimeAmPm.setVisibility(View.GONE);
            editTime.setText(String.format(Locale.US, "%02d:%02d", hour, minutes));
        }
        else {
            editTimeAmPm.setText(hour >= 12 ? "pm" : "am");
            editTimeAmPm.setVisibility(View.VISIBLE);

            // Hour 12 stays 12 pm, and 13 to 23 lose 12, so 13 shows as 1 pm.
            if(hour >= 12) {
                hour = hour != 12 ? hour - 12 : 12;
                editTime.setText(String.format(Locale.US, "%d:%02d", hour, minutes));

            }
            else {
                // Midnight's hour 0 shows as 12 am.
                if (hour == 0) {
                    hour = 12;
                }
                editTime.setText(String.format(Locale.US, "%d:%02d", hour, minutes));
            }
        }
    }
}

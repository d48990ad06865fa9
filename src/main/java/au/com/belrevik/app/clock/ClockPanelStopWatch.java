/*
 * Displays and controls the stopwatch held in ClockHub. setupUI registers this feature as the
 * stopwatch listener, so each tick calls updateUI. Start/stop resumes or pauses according to the
 * running state, and reset restarts the count. updateUI picks a layout by elapsed hours and then
 * restyles through updateButtonStatus, which colours and enables the controls according to whether
 * the stopwatch is running.
 */
package au.com.belrevik.app.clock;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;

import java.util.Locale;

public class ClockPanelStopWatch extends ClockPanelFeature implements StopWatch.StopWatchListener {
    private Button buttonStartStop;
    private Button buttonReset;
    private TextView hours;
    private TextView minutes;
    private TextView seconds;
    private TextView labelHours;
    private TextView labelMinutes;
    private TextView labelSeconds;

    @Override
    public void onTick(long tick) {
        updateUI();
    }

    @Override
    protected void setupUI(View panelView){
        final ClockHub hub = ClockHub.getInstance();
        // Binding here ties ticks to this instance, which is the one kept in the module's feature
        // list after each setupUI.
        hub.stopWatch.setListener(this);

        buttonStartStop = (Button) panelView.findViewById(R.id.clock_stopwatch_button1);
        buttonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles: a stopped watch resumes, and a running one pauses.
                if (!hub.stopWatch.isRunning()) {
                    hub.stopWatch.resume();
                } else {
                    hub.stopWatch.pause();
                }
            }
        });

        buttonReset = (Button) panelView.findViewById(R.id.clock_stopwatch_button2);
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hub.stopWatch.reset();
            }
        });

        labelHours = (TextView) panelView.findViewById(R.id.clock_stopwatch_hours_text);
        hours = (TextView) panelView.findViewById(R.id.clock_stopwatch_hours);
        hours.setTextColor(ThemeManager.getInstance().getThemeColor());
        ((TextView) panelView.findViewById(R.id.clock_stopwatch_hours_text)).setTextColor(ThemeManager.getInstance().getThemeColor());

        labelMinutes = (TextView) panelView.findViewById(R.id.clock_stopwatch_minutes_text);
        minutes = (TextView) panelView.findViewById(R.id.clock_stopwatch_minutes);
        minutes.setTextColor(ThemeManager.getInstance().getThemeColor());
        ((TextView) panelView.findViewById(R.id.clock_stopwatch_minutes_text)).setTextColor(ThemeManager.getInstance().getThemeColor());

        labelSeconds = (TextView) panelView.findViewById(R.id.clock_stopwatch_seconds_text);
        seconds = (TextView) panelView.findViewById(R.id.clock_stopwatch_seconds);
        seconds.setTextColor(ThemeManager.getInstance().getThemeColor());
        ((TextView) panelView.findViewById(R.id.clock_stopwatch_seconds_text)).setTextColor(ThemeManager.getInstance().getThemeColor());

        // Draws once at setup so the stored elapsed time shows before the first tick.
        updateUI();
    }

    @Override
    protected void updateUI(){
        ClockHub hub = ClockHub.getInstance();

        // update the stop watch
        hub.stopWatch.validateHandler();

        // update the start/stop button text
        if(!hub.stopWatch.isRunning()) {
            buttonStartStop.setText(R.string.clock_time_start);
        }
        else {
            buttonStartStop.setText(R.string.clock_time_stop);
        }

        // From one hour up, the three slots show h, m and s: 1 h 2 m 3 s reads "01", "02", "03".
        if (hub.stopWatch.getElapsedTimeHour() > 0) {
            labelHours.setText(R.string.clock_hours_character);
            labelMinutes.setText(R.string.clock_minutes_character);
            labelSeconds.setText(R.string.clock_seconds_character);
            hours.setText(String.format(Locale.US, "%02d", hub.stopWatch.getElapsedTimeHour()));
            minutes.setText(String.format(Locale.US, "%02d", hub.stopWatch.getElapsedTimeMin()));
            seconds.setText(String.format(Locale.US, "%02d", hub.stopWatch.getElapsedTimeSecs()));
        }
        else {
            // Under an hour each value shifts one slot left. The hours slot shows minutes, the
            // minutes slot shows seconds, a dot and the millisecond getter's value, and the last
            // slot is blank. For example, 1, 5 and 3 read "01" and "05.3".
            labelHours.setText(R.string.clock_minutes_character);
            labelMinutes.setText(R.string.clock_seconds_character);
            labelSeconds.setText("");
            hours.setText(String.format(Locale.US, "%02d", hub.stopWatch.getElapsedTimeMin()));
            minutes.setText(String.format(Locale.US, "%02d.%d", hub.stopWatch.getElapsedTimeSecs(), hub.stopWatch.getElapsedTimeMiliseconds()));
            seconds.setText("");
        }

        updateButtonStatus();
    }

    /**
     * While running, the digits take the theme colour and are disabled, reset is disabled and
     * black, and start/stop is red. When stopped, the digits are light and enabled, and both
     * buttons take the theme colour.
     */
    private void updateButtonStatus() {
        Resources res = buttonStartStop.getResources();
        boolean isRunning = ClockHub.getInstance().stopWatch.isRunning();

        int color = isRunning ? ThemeManager.getInstance().getThemeColor() : res.getColor(R.color.text_light);
        hours.setTextColor(color);
        labelHours.setTextColor(color);
        hours.setEnabled(!isRunning);

        minutes.setTextColor(color);
        labelMinutes.setTextColor(color);
        minutes.setEnabled(!isRunning);

        seconds.setTextColor(color);
        labelSeconds.setTextColor(color);
        seconds.setEnabled(!isRunning);

        buttonStartStop.setText(res.getString(isRunning ? R.string.clock_time_stop : R.string.clock_time_start));
        buttonReset.setEnabled(!isRunning);

        if(isRunning) {
            buttonStartStop.setBackgroundColor(res.getColor(R.color.red));
            buttonReset.setBackgroundColor(Color.BLACK);

        }
        else {
            buttonStartStop.setBackgroundColor(ThemeManager.getInstance().getThemeColor());
            buttonReset.setBackgroundColor(ThemeManager.getInstance().getThemeColor());
        }
    }
}

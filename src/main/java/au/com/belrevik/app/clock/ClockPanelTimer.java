/*
 * Runs the countdown panel. It shows the shared ClockHub timer as hour, minute and second fields,
 * lets the user edit them while the timer is stopped, and starts or stops it from one button.
 * setupUI makes the panel the timer's listener, so each tick refreshes the fields. Completion also
 * restyles the button and plays a sound. An edit is written into the timer's duration only when
 * its field loses focus, not while typing. setupUI must run before updateUI or updateButtonStatus,
 * because both use the views it looks up.
 */
package au.com.belrevik.app.clock;

import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.belrevik.app.App;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.ui.views.ARBEditText;

import java.io.File;

public class ClockPanelTimer extends ClockPanelFeature implements ClockTimer.ClockTimerListener {

    private Button  actionButton;
    private ARBEditText hours;
    private ARBEditText minutes;
    private ARBEditText seconds;
    private TextView    labelHours;
    private TextView    labelMinutes;
    private TextView    labelSeconds;

    @Override
    protected void setupUI(View view) {
        final ClockHub hub = ClockHub.getInstance();
        actionButton = (Button) view.findViewById(R.id.clock_timer_start);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stop runs one last tick, which stores the remaining time in duration, so the
                // next start resumes from what was left.
                if (hub.clockTimer.isRunning()) hub.clockTimer.stop(); else hub.clockTimer.start();
                updateButtonStatus();
            }
        });
        hours = (ARBEditText) view.findViewById(R.id.clock_timer_hours);
        // The theme colours set here are replaced when updateButtonStatus runs at the end of
        // setupUI.
        hours.setTextColor(ThemeManager.getInstance().getThemeColor());
        labelHours = (TextView)view.findViewById(R.id.clock_timer_hours_text);
        labelHours.setTextColor(ThemeManager.getInstance().getThemeColor());
        minutes = (ARBEditText) view.findViewById(R.id.clock_timer_minutes);
        minutes.setTextColor(ThemeManager.getInstance().getThemeColor());
        labelMinutes = (TextView)view.findViewById(R.id.clock_timer_minutes_text);
        labelMinutes.setTextColor(ThemeManager.getInstance().getThemeColor());
        seconds = (ARBEditText) view.findViewById(R.id.clock_timer_seconds);
        seconds.setTextColor(ThemeManager.getInstance().getThemeColor());
        labelSeconds = (TextView)view.findViewById(R.id.clock_timer_seconds_text);
        labelSeconds.setTextColor(ThemeManager.getInstance().getThemeColor());
        addFocusChangeListener(hours);
        addFocusChangeListener(minutes);
        addFocusChangeListener(seconds);
        // setListener keeps only one listener, so the panel set up most recently is the one that
        // gets ticks.
        hub.clockTimer.setListener(this);
        updateUI();
        updateButtonStatus();
    }

    @Override
    protected void updateUI() {
        final ClockHub hub = ClockHub.getInstance();
        // Each call rewrites all three fields from the timer's duration, including on every tick.
        hours.setText(hub.clockTimer.getHoursString());
        minutes.setText(hub.clockTimer.getMinutesString());
        seconds.setText(hub.clockTimer.getSecondsString());
    }

    private void addFocusChangeListener(final ARBEditText editText) {
        final ClockHub hub = ClockHub.getInstance();
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus commits an edit; gaining focus does nothing.
                if (hasFocus) return;
                // Start from the timer's current split so the two fields not being edited keep
                // their values.
                int hours = hub.clockTimer.getHours();
                int minutes = hub.clockTimer.getMinutes();
                int seconds = hub.clockTimer.getSeconds();
                // Text that does not parse leaves the old value. Hours have no upper limit, while
                // minutes or seconds above 59 become 59.
                if (editText.getId() == R.id.clock_timer_hours) try { hours = Integer.parseInt(editText.getText().toString());  } catch (NumberFormatException e) { /*Swallow*/ }
                if (editText.getId() == R.id.clock_timer_minutes) try { minutes = Integer.parseInt(editText.getText().toString()); if (minutes > 59) minutes = 59; } catch (NumberFormatException e) { /*Swallow*/ }
                if (editText.getId() == R.id.clock_timer_seconds) try { seconds = Integer.parseInt(editText.getText().toString()); if (seconds > 59) seconds = 59; } catch (NumberFormatException e) { /*Swallow*/ }
                // Example: 1 h, 30 min, 5 s gives (3600 + 1800 + 5) × 1000 = 5405000 ms. The 3600L
                // makes the sum a long before the multiply.
                hub.clockTimer.duration = (hours * 3600L + minutes * 60 + seconds)* 1000;
                // Redrawing normalises the input: 75 in the minutes field comes back as 59, and
                // text that did not parse shows the prior value again.
                updateUI();
                updateButtonStatus();
            }
        });
    }

    /**
     * While running, the fields are locked and use the theme colour, and the button says stop on
     * red. When stopped, the fields use text_light and the button says start, on black if no
     * duration is set or on the theme colour otherwise.
     */
    private void updateButtonStatus() {
        final Resources resources = actionButton.getResources();
        final ClockHub hub = ClockHub.getInstance();
        boolean running = hub.clockTimer.isRunning();
        int color = running ? ThemeManager.getInstance().getThemeColor() : resources.getColor(R.color.text_light);
        hours.setTextColor(color);
        labelHours.setTextColor(color);
        hours.setEnabled(!running);
        minutes.setTextColor(color);
        labelMinutes.setTextColor(color);
        minutes.setEnabled(!running);
        seconds.setTextColor(color);
        labelSeconds.setTextColor(color);
        seconds.setEnabled(!running);
        actionButton.setText(resources.getString(running ? R.string.clock_time_stop : R.string.clock_time_start));
        if (running) {
            actionButton.setBackgroundColor(resources.getColor(R.color.red));
        } else {
            if (hub.clockTimer.duration <= 0) {
                actionButton.setBackgroundColor(Color.BLACK);
            } else {
                actionButton.setBackgroundColor(ThemeManager.getInstance().getThemeColor());
            }
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        updateUI();
    }

    @Override
    public void onComplete() {
        // The timer clears duration before calling this, so the fields show zero.
        updateUI();
        updateButtonStatus();
        try {
            // The player releases itself when playback ends. Each path that does not start
            // playback releases it directly.
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            String filePath = null;
            // Looks in one fixed folder under the external storage root for a clock_timer file,
            // trying mp3, then wav, then ogg. The first file that exists is played.
            String[] attempts = { String.format("%s/%s.mp3", "/LINX", "clock_timer"), String.format("%s/%s.wav", "/LINX", "clock_timer"), String.format("%s/%s.ogg", "/LINX", "clock_timer") };
            for (String path : attempts) {
                String testFilePath = Environment.getExternalStorageDirectory().getPath() + path;
                File file = new File(testFilePath);
                if (file.exists()) filePath = testFilePath;
                if (filePath != null) break;
            }
            if (filePath != null) {
                try {
                    mediaPlayer.setDataSource(App.getInstance().getApplicationContext(), Uri.parse(filePath));
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception ex) {
                    Log.e("ARBLINX", "Unable to play clock timer audio");
                    mediaPlayer.release();
                    // If the custom file cannot be played, the system default notification sound
                    // plays instead.
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(App.getInstance().getApplicationContext(), alarmSound);
                    r.play();
                }
            } else {
                mediaPlayer.release();
                // With no custom file present, the default notification sound plays.
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(App.getInstance().getApplicationContext(), alarmSound);
                r.play();
            }
        } catch (Exception e) {
            // Exceptions from the sound path are printed and not rethrown into the timer's tick.
            e.printStackTrace();
        }
    }

}

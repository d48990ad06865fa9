/*
 * Plays the alarm sound for as long as the service is alive. onCreate arms a five-minute timeout,
 * then tries a user-supplied file in external storage on a looping MediaPlayer. If that fails it
 * falls back to the system default alarm or notification ringtone. onDestroy stops and releases
 * whichever player was used. The players are static, so AlarmReceiver can call isAlarmActive
 * without a reference to the running service.
 */
package au.com.belrevik.app.clock;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import au.com.belrevik.app.App;

import java.io.File;

public class AlarmService extends Service {
    private static final String LINX_AUDIO_FILE_NAME = "clock_alarm";
    private static Ringtone ringtone;
    private static MediaPlayer mediaPlayer;
    private Handler audioTimeout = null;

    public AlarmService() { }

    /**
     * True from onCreate until stopAudio, because mediaPlayer is assigned before any source is
     * tried, even when the ringtone fallback is what plays.
     */
    public static boolean isAlarmActive() {
        return ringtone != null || mediaPlayer != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Start timer event to automatically stop audio after 5 mins
        addTimeout();

        // Check for LINX alarm sound file on the sdcard first
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        mediaPlayer.setLooping(true);

        // Check for audio file in the arb linx folder
        String[] fileNames = new String[] { String.format("%s/%s.mp3", "/LINX", AlarmService.LINX_AUDIO_FILE_NAME),
                                            String.format("%s/%s.wav", "/LINX", AlarmService.LINX_AUDIO_FILE_NAME),
                                            String.format("%s/%s.ogg", "/LINX", AlarmService.LINX_AUDIO_FILE_NAME)};

        String alarmFilePath = null;
        // Candidates are checked in the order mp3, wav, ogg, e.g. the external storage root plus
        // "/LINX/clock_alarm.mp3"; the first file that exists wins.
        for (String fileName : fileNames) {
            String filePath = Environment.getExternalStorageDirectory().getPath() + fileName;

            if ((new File(filePath)).exists()) {
                alarmFilePath = filePath;
                break;
            }
        }

        if (alarmFilePath != null) {
            try {
                mediaPlayer.setDataSource(App.getInstance().getApplicationContext(), Uri.parse(alarmFilePath));
                mediaPlayer.prepare();
                mediaPlayer.start();
                // Returning here skips the ringtone. If setDataSource, prepare or start throws,
                // the error is logged and the ringtone plays instead.
                return;
            } catch (Exception ex) {
                Log.e("ARBLINX", "Unable to sound clock alarm");
            }
        }

        // Fall back to the default alarm sound, or the notification sound if there is none
        Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alertSound == null) {
            alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        ringtone = RingtoneManager.getRingtone(this, alertSound);
        ringtone.play();
    }

    @Override
    public void onDestroy() {
        stopAudio();
        super.onDestroy();
    }

    // Will timeout and clear ringing alarm audio after 5 mins.
    private void addTimeout() {
        // Clears any earlier timeout so only one is pending. After 300,000 ms it calls
        // AlarmReceiver.stopAlarm, which disables the alarm and stops this service, which in turn
        // reaches stopAudio. The new Handler binds to the main looper, because service callbacks
        // run on it.
        if (audioTimeout != null) {
            audioTimeout.removeCallbacksAndMessages(null);
        }
        audioTimeout = new Handler();

        // Timeout in 5mins or 300,000 milliseconds
        audioTimeout.postDelayed(new Runnable() {
            public void run() {
                // Stop alarm
                AlarmReceiver.stopAlarm(App.getInstance().getApplicationContext());
            }
        }, (300 * 1000));
    }

    // Remove timeout from the handler
    private void removeTimeout() {
        if (audioTimeout != null) {
            audioTimeout.removeCallbacksAndMessages(null);
        }
        audioTimeout = null;
    }

    /**
     * Clears the timeout first so it cannot call stopAlarm after the sound has already ended. It
     * then stops and releases each player and nulls it, which makes isAlarmActive return false.
     */
    private void stopAudio() {
        // Clean up timeout
        removeTimeout();

        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}

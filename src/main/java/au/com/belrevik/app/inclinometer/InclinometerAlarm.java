/*
 * Plays a looping alarm sound through one shared MediaPlayer held in a lazily created singleton.
 * Load picks the sound by checking the LINX folder on external storage for inclinometer_alarm with
 * an mp3, then wav, then ogg extension, and falls back to the raw resource bundled in the app
 * package. If the data source or preparation fails for a storage file, it releases that player and
 * loads the bundled resource instead. Start and Stop resume and pause the same player, Unload
 * frees it and clears the singleton, and reloadInstance rebuilds it so the storage folder is
 * scanned again.
 */
package au.com.belrevik.app.inclinometer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import au.com.belrevik.app.App;

import java.io.File;
import java.io.IOException;

public class InclinometerAlarm {

    /**
     * Appended to the external storage root, so a storage file resolves to root +
     * "/LINX/inclinometer_alarm.mp3" and the same for wav or ogg.
     */
    public static final String LINX_AUDIO_FOLDER_NAME = "/LINX";
    private static final String LINX_AUDIO_FILE_NAME = "inclinometer_alarm";
    private static InclinometerAlarm sInstance;
    /**
     * Looping keeps the alarm sounding until Stop pauses it, instead of playing it once.
     */
    private static final boolean REPEAT_SOUND = true;


    public static InclinometerAlarm getInstance() {
        if (sInstance == null) {
            sInstance = new InclinometerAlarm();
        }

        return sInstance;
    }

    /**
     * The old player is released before the replacement is built, so a sound file dropped into the
     * folder after startup is picked up without leaking the previous player.
     */
    public static InclinometerAlarm reloadInstance() {
        if (sInstance != null && sInstance.mediaPlayer != null) {
            sInstance.mediaPlayer.release();
        }
        sInstance = new InclinometerAlarm();

        return sInstance;
    }

    private MediaPlayer mediaPlayer;
    private float volumeAlarm = 1.0f;


    private InclinometerAlarm() {
        Load(true);
    }

    /**
     * The isPlaying check means repeated alarm packets do not restart a sound that is already
     * playing.
     */
    public void Start() {
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }
    }

    /**
     * Pausing rather than calling stop leaves the player prepared, so a later Start can resume it
     * without preparing again.
     */
    public void Stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    /**
     * A released MediaPlayer cannot be reused, so both the field and the singleton are cleared and
     * the next getInstance builds a fresh player.
     */
    public void Unload() {
        if (mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

        sInstance = null;
    }

    /**
     * Runs only when the folder is absent, so an existing folder and its files are left alone; the
     * ".nomedia" marker keeps the Android media scanner from listing the alarm files. If mkdir
     * fails, createNewFile throws and the IOException is only logged.
     */
    public static void CreateInclinometerAudioFolder() {
        try {
            String folderPath = Environment.getExternalStorageDirectory().getPath() + LINX_AUDIO_FOLDER_NAME;

            File folder = new File(folderPath);
            if (!folder.exists()) {
                folder.mkdir();

                new File(folder, ".nomedia").createNewFile();
            }

        } catch(IOException e) {
            android.util.Log.e("ARBLINX", "Unable to create audio folder");
        }
    }

    /**
     * With loadFromStorage false, the storage lookup is skipped and the bundled resource is used
     * directly, which is how the fallback calls below end after at most one retry.
     */
    private void Load(boolean loadFromStorage) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setLooping(REPEAT_SOUND);
        mediaPlayer.setVolume(volumeAlarm, volumeAlarm);

        String fileNamePathMP3 = String.format("%s/%s.%s", LINX_AUDIO_FOLDER_NAME, LINX_AUDIO_FILE_NAME, "mp3");
        String fileNamePathWAV = String.format("%s/%s.%s", LINX_AUDIO_FOLDER_NAME, LINX_AUDIO_FILE_NAME, "wav");
        String fileNamePathOGG = String.format("%s/%s.%s", LINX_AUDIO_FOLDER_NAME, LINX_AUDIO_FILE_NAME, "ogg");

        // Default source, kept unless a storage file is found: an android.resource URI for the raw
        // resource named inclinometer_alarm.
        String path = "android.resource://" + App.getInstance().getPackageName() + "/raw/" + LINX_AUDIO_FILE_NAME;

        if (loadFromStorage) {
            String fullPathMP3 = Environment.getExternalStorageDirectory().getPath() + fileNamePathMP3;
            String fullPathWAV = Environment.getExternalStorageDirectory().getPath() + fileNamePathWAV;
            String fullPathOGG = Environment.getExternalStorageDirectory().getPath() + fileNamePathOGG;

            File alarmFileMP3 = new File(fullPathMP3);
            File alarmFileWAV = new File(fullPathWAV);
            File alarmFileOGG = new File(fullPathOGG);

            // Only the first existing file in mp3, wav, ogg order is used; for example, if both a
            // wav and an ogg exist, the wav wins.
            if (alarmFileMP3.exists()) {
                path = fullPathMP3;

            } else if (alarmFileWAV.exists()) {
                path = fullPathWAV;

            } else if (alarmFileOGG.exists()) {
                path = fullPathOGG;
            }
        }

        try {
            mediaPlayer.setDataSource(App.getInstance().getApplicationContext(), Uri.parse(path));

        } catch (Exception e) {
            android.util.Log.e("ARBLINX", "Unable to sound inclinometer alarm");

            // The return stops the code below from preparing the player that was just released.
            if (loadFromStorage) {
                mediaPlayer.release();
                Load(false);
                return;
            }
        }

        try {
            // Preparation finishes in the background, so the player becomes ready some time after
            // the constructor returns.
            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            android.util.Log.e("ARBLINX", "Unable to sound inclinometer alarm");

            if (loadFromStorage) {
                mediaPlayer.release();
                Load(false);
            }
        }
    }
}

/*
 * Drives a firmware push from this screen. onCreate reads the file name and source flag from the
 * intent, shows the version and file date, and stops the Bluetooth heartbeat. The Start button
 * lazily builds the PushFirmwareUpdate and asks it to initiate. The updater then reports back
 * through progress, complete and failed, each of which hops to the UI thread to update the
 * percentage text or show a non-cancelable dialog. A local device-failure broadcast, arriving
 * while update mode is on and before completion, shows a connection-lost dialog instead. After a
 * completion or lost-connection outcome, the keep-screen-on flag set at start is cleared 10
 * seconds later.
 */
package au.com.belrevik.app.ui.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;
import au.com.belrevik.app.serial.ARBDeviceBluetooth;
import au.com.belrevik.app.serial.ARBDeviceUsb;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.updates.FirmwareVersion;
import au.com.belrevik.app.updates.PushFirmwareUpdate;

import java.io.File;
import java.util.Date;

/**
 * Firmware update screen. It pushes a firmware file to the connected device and shows the
 * progress, completion and failure reported through the UpdateStatusDelegate callbacks. Every exit
 * path clears App.APP_MODE_UPDATE; all but Back also restart the app.
 */
public class UpdateActivity extends ActivityOverLock implements PushFirmwareUpdate.UpdateStatusDelegate {

    /**
     * Preferences file name under which the Skip flag and the per-file ignore flags are stored.
     */
    public static final String SETTINGS_NAME = "updates_firmware";
    /**
     * Key prefix, not a full key: failed() appends the update file name, so the prefix plus the
     * name marks that one file as ignored.
     */
    public static final String SETTINGS_FIRMWARE_UPDATE = "Ignored_";
    public static final String SETTINGS_CHECK_UPDATE = "CheckUpdate";
    /**
     * Written true to the SETTINGS_NAME preferences when the user taps Skip.
     */
    public static final String SETTINGS_IGNORE_UPDATE = "IgnoreUpdate";
    /**
     * Written true to the default App settings, not to SETTINGS_NAME, once an update completes.
     */
    public static final String SETTINGS_FIRMWARE_IS_UPDATED = "FirmwareUpdated";

    public static final String EXTRA_FILENAME = "filename";
    public static final String EXTRA_FROM_APP = "update_from_app";
    private static final String TAG = UpdateActivity.class.getSimpleName();
    /**
     * Milliseconds that releaseWakeLock waits before clearing the keep-screen-on flag.
     */
    public static final int DELAY_RELEASE_WAKELOCK = 10 * 1000; // 10 secs

    /**
     * Created lazily by ensureOpen on the first Start tap; null until then.
     */
    private PushFirmwareUpdate firmwareUpdate;
    private TextView textProcessing;
    /**
     * True when the file came from the app itself. It selects the files directory over external
     * storage, keeps the file after success, and adds an ignore option to the failure dialog.
     */
    private boolean updateFromApp = false;
    private String updateFileName;
    /**
     * Set by complete() so that a device-failure broadcast arriving afterwards no longer brings up
     * the connection-lost dialog.
     */
    private boolean isUpdateComplete = false;
    /**
     * Stays null if the update file is absent, which makes getFirmwareDateTimeString show a dash.
     */
    private Date firmwareDateTime;
    private boolean isUSBUpdate = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // Cleared again by releaseWakeLock after an outcome dialog is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on

        updateFromApp = getIntent().getBooleanExtra(EXTRA_FROM_APP, false);
        updateFileName = getIntent().getStringExtra(EXTRA_FILENAME);

        // Only the "arb_device_failed" action is listened for; the receiver is removed again in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("arb_device_failed");
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, filter);

        // Runs before the detail text is built so that getFirmwareDateTimeString already has the
        // date.
        lookupFirmwareDateTime();

        if (updateFileName != null) {
            FirmwareVersion firmwareVersion = new FirmwareVersion(updateFileName);
            // The detail line is set only for a version that parses; otherwise the layout's own
            // text stays.
            if (firmwareVersion.isValid()) {
                TextView updateDetail = (TextView) findViewById(R.id.updateDetail);
                updateDetail.setText(getString(R.string.update_firmware)
                        + " " + firmwareVersion.toString()
                        + " (" + firmwareVersion.getControllerDataBank() + ") "
                        + getFirmwareDateTimeString()
                );
            }
        }

        textProcessing = (TextView) findViewById(R.id.textMessage);
        findViewById(R.id.StartButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start and Skip are hidden so neither can be tapped again while the push runs.
                v.setVisibility(View.INVISIBLE);
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                findViewById(R.id.SkipButton).setVisibility(View.INVISIBLE);

                // Must come before sendInitiateUpdate, because firmwareUpdate is null until
                // ensureOpen creates it.
                ensureOpen();

                firmwareUpdate.sendInitiateUpdate();
                // Shows 0% at once, before the updater reports any progress.
                progress(0);
            }
        });

        findViewById(R.id.SkipButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the flag is stored before the restart below.
                App.getSettings(SETTINGS_NAME).edit().putBoolean(SETTINGS_IGNORE_UPDATE, true).commit();
                App.APP_MODE_UPDATE = false;
                App.getInstance().restartApp();
            }
        });

        // For a Bluetooth link the heartbeat is stopped; for a USB link only isUSBUpdate is set.
        if (ARBSerial.getInstance().serialDevice != null) {
            if (ARBSerial.getInstance().serialDevice instanceof ARBDeviceBluetooth) {
                // Kill the Heartbeat
                ((ARBDeviceBluetooth) ARBSerial.getInstance().serialDevice).stopHeartBeatThread();
            } else if (ARBSerial.getInstance().serialDevice instanceof ARBDeviceUsb) {
                isUSBUpdate = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        App.APP_MODE_UPDATE = false;
        super.onBackPressed();
    }

    /**
     * Resolves the update file from updateFileName. For app-supplied updates the path is the app
     * files directory path string with the name appended; otherwise the name is resolved against
     * the external storage root.
     */
    private File getFileForUpdate() {
        File file;

        if (updateFromApp) {
            file = new File(this.getFilesDir() + updateFileName);
        } else {
            File root = Environment.getExternalStorageDirectory();
            file = new File(root, updateFileName);
        }

        return file;
    }

    /**
     * Builds the updater at most once, passing this activity in as its status delegate.
     */
    private void ensureOpen() {
        if (firmwareUpdate == null) {
            File file = getFileForUpdate();
            firmwareUpdate = PushFirmwareUpdate.getInstance(file, this);
        }
    }

    /**
     * Reads the firmware build date from the update file, and leaves firmwareDateTime null when
     * the file does not exist.
     */
    private void lookupFirmwareDateTime() {
        File file = getFileForUpdate();

        if (file.exists()) {
            firmwareDateTime = PushFirmwareUpdate.getUpdateDateTime(file);
        }
    }

    public String getFirmwareDateTimeString() {
        if (firmwareDateTime != null)
            return firmwareDateTime.toString();
        else
            return " - ";
    }

    /**
     * Acts on device-failure broadcasts only while App.APP_MODE_UPDATE is set, so a failure after
     * update mode has been cleared is ignored.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("arb_device_failed")) {
                if (App.APP_MODE_UPDATE) {
                    connectionReset();
                }
            }
        }
    };

    /**
     * Shows a non-cancelable connection-lost dialog whose OK button clears update mode and
     * restarts the app. Does nothing once complete() has run.
     */
    private void connectionReset() {
        if (isUpdateComplete) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(UpdateActivity.this)
                        .setTitle(getString(R.string.update_complete_title))
                        .setMessage(getString(R.string.update_connection_lost))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                App.APP_MODE_UPDATE = false;
                                App.getInstance().restartApp();
                            }
                        })
                        .create();

                // A failure to show the dialog is only logged; the screen-on flag is still
                // scheduled for release below.
                try {
                    alertDialog.show();
                } catch (Exception e) {
                    Log.e(TAG, "Unable to display lost connection error dialog. " + e.getMessage());
                }

                releaseWakeLock();
            }
        });
    }

    /**
     * Clears update mode and stores the updated flag before the dialog appears. The dialog has no
     * buttons, so the restart posted 2000 ms later is the only way out.
     */
    public void confirmReboot(boolean success) {
        App.APP_MODE_UPDATE = false;

        App.getSettings().edit().putBoolean(UpdateActivity.SETTINGS_FIRMWARE_IS_UPDATED, true).commit();

        AlertDialog alertDialog = new AlertDialog.Builder(UpdateActivity.this)
                .setTitle(getString(R.string.update_complete_title))
                .setMessage(getString(R.string.update_firmware_complete_restart))
                .setCancelable(false)
                .create();
        // Handler binds to the calling thread's looper; complete() calls this method from the UI
        // thread.
        new Handler().postDelayed(() -> {
            App.getInstance().restartApp();
        }, 2000);
        alertDialog.show();

        releaseWakeLock();
    }

    /**
     * percentComplete is a fraction that is scaled and truncated, so 0.456 shows as 45%. The text
     * change is posted to the UI thread because the TextView must be touched there.
     */
    @Override
    public void progress(final double percentComplete) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgress((int) (percentComplete * 100));
            }
        });
    }

    @Override
    public void complete(final boolean success) {
        // Set before posting to the UI thread, so a failure broadcast handled after this point no
        // longer shows the lost-connection dialog.
        isUpdateComplete = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GlobalSettingsHub.clearInstance();

                // Only an external-storage file is deleted, and only on success; app-supplied
                // files are kept.
                if (success && !updateFromApp) {
                    // delete file, we're done with it
                    getFileForUpdate().delete();
                }

                // Shows 100% whatever the last progress report was.
                updateProgress(100);
                confirmReboot(success);
            }
        });
    }

    @Override
    public void failed(final boolean firmwareIsInvalid, final int errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GlobalSettingsHub.clearInstance();

                if (updateFromApp) {

                    AlertDialog alertDialog = new AlertDialog.Builder(UpdateActivity.this)
                            .setTitle(getString(R.string.update_complete_title))
                            .setMessage((firmwareIsInvalid ? getString(R.string.update_invalid) : getString(R.string.update_failed)) + " Error Code " + errorCode)
                            .setCancelable(false)
                            .setNegativeButton(R.string.update_failed_ignore_update, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // notify to ignore this version and do not try and update this firmware version again
                                    App.getSettings(SETTINGS_NAME).edit().putBoolean(SETTINGS_FIRMWARE_UPDATE + updateFileName, true).commit();
                                    App.APP_MODE_UPDATE = false;
                                    App.getInstance().restartApp();
                                }
                            })
                            .setPositiveButton(R.string.update_failed_try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Try again writes no ignore flag, unlike the negative button
                                    // above.
                                    App.APP_MODE_UPDATE = false;
                                    App.getInstance().restartApp();
                                }
                            })
                            .create();
                    alertDialog.show();
                } else {

                    AlertDialog alertDialog = new AlertDialog.Builder(UpdateActivity.this)
                            .setTitle(getString(R.string.update_complete_title))
                            .setMessage((firmwareIsInvalid ? getString(R.string.update_invalid) : getString(R.string.update_failed)) + " Error Code " + errorCode)
                            .setCancelable(false)
                            .setPositiveButton(R.string.update_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    App.APP_MODE_UPDATE = false;
                                    App.getInstance().restartApp();
                                }
                            })
                            .create();
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Builds the running text, a blank line, then for example "45% " followed by the complete
     * text; %% yields a literal percent sign.
     */
    private void updateProgress(int percent) {
        String message = String.format("%s\n\n%d%% %s",
                getString(R.string.update_message_running),
                percent,
                getString(R.string.update_progress_complete));
        textProcessing.setText(message);
    }

    /**
     * No system wake lock is held here. This clears the window's keep-screen-on flag after
     * DELAY_RELEASE_WAKELOCK, and the null check covers a window that is gone by then.
     */
    private void releaseWakeLock() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getWindow() != null) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // disable keep on screen
                }
            }
        }, DELAY_RELEASE_WAKELOCK);
    }

}

/*
 * On launch, shows the splash image and asks the user to confirm an update check. startCheck
 * requests permissions before showing the dialog. On OK, if the permissions are granted, earlier
 * updater downloads are deleted and the update dialog of GlobalSettingsActivity opens. Otherwise a
 * second dialog leads back to startCheck. Neither dialog can be cancelled, so OK is the only way
 * forward and the loop repeats until the permissions are granted.
 */
package au.com.belrevik.app.ui.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import au.com.belrevik.app.R;

import java.io.File;
import java.util.regex.Pattern;

public class SplashActivity extends ActivityOverLock {

    private static final String TAG = "SplashActivity";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {

        // Called before super.onCreate so the fade is applied to this activity's entry.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        findViewById(R.id.splash_image).setVisibility(View.VISIBLE);

        TextView msg = (TextView) findViewById(R.id.loading_version_msg);
        // Clears the version message, so only the image shows.
        msg.setText("");

        startCheck();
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
        super.onDestroy();
    }

    public void startCheck() {
        // Runs on every call, so each retry from permissionsNotAccepted asks for the permissions
        // again.
        promptForPermissions();

        new AlertDialog.Builder(this)
            .setTitle("Update LINX")
            .setMessage("LINX will find and download the latest update. Press OK to continue.")
            .setPositiveButton(R.string.ok, (dialog, which) -> {
                if (hasPermissionsToUpdateApp()) {
                    // Any failure while cleaning up is logged and ignored, so the update dialog
                    // still opens.
                    try {
                        // delete previous updater download files
                        String downloadDir = Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            .getAbsolutePath();
                        removeUpdaterDownloadFile(downloadDir);
                        // A second folder, MyFavorite under the external storage root, is cleaned
                        // the same way.
                        File myFavoriteClipArt =  new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MyFavorite");
                        removeUpdaterDownloadFile(myFavoriteClipArt.getAbsolutePath());
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to delete updater files");
                    }

                    GlobalSettingsActivity.showCheckForUpdatesDialog(this);
                }
                else {
                    permissionsNotAccepted();
                }
            })
            .setCancelable(false)
            .create().show();
    }

    private void permissionsNotAccepted() {
        new AlertDialog.Builder(this)
            .setTitle("Update LINX")
            .setMessage("All required permissions have not been granted. Please grant the requested permissions to continue.")
            .setPositiveButton(R.string.ok, (dialog, which) -> startCheck())
            .setCancelable(false)
            .create().show();
    }

    /**
     * Deletes only the direct children whose whole name matches arb_.*: arb_update.apk goes,
     * notes_arb.txt stays. A missing path or a plain file does nothing, and subfolders are not
     * searched. listFiles returns null on failure, which skips the loop. File.delete fails on a
     * non-empty folder, and each delete result is ignored.
     */
    public void removeUpdaterDownloadFile(String filePath){
        File f = new File(filePath);

        if(f.exists()){
            if(f.isDirectory()){
                Pattern myFilter = Pattern.compile("arb_.*");
                final File[] children = f.listFiles(pathName -> myFilter.matcher(pathName.getName()).matches());

               if(children != null){
                   for (File child: children){
                       child.delete();
                   }
               }
            }
        }


    }

}

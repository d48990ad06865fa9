/*
 * Base activity that can appear over the lock screen, logs analytics events and handles runtime
 * permissions. Subclasses call promptForPermissions, which requests storage, fine location and
 * phone state together under one request code. onRequestPermissionsResult then starts GPS when
 * location is granted and stores the device ID as an analytics user property when phone state is
 * granted. It shows a toast for each of these three permissions that is refused. Below API 23
 * every check reports true and no request is made.
 */
package au.com.belrevik.app.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import au.com.belrevik.app.gps.GpsHub;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ActivityOverLock extends FragmentActivity {
    /**
     * Links the permission result back to promptForPermissions. Results with any other request
     * code are left to the superclass.
     */
    private final int PERMISSION_CHECK_ALL_ID = 1039;


    protected FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        // Together with the next flag, this lets the window show above the keyguard and dismiss
        // it.
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);


        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

    }


    /**
     * screenName is used as the event name. firebaseAnalytics is set in onCreate, so this must not
     * be called before that.
     */
    protected void sendAnalytics(String screenName, Bundle bundle) {
        firebaseAnalytics.logEvent(screenName, bundle);
    }


    private boolean hasPermissions(String... permissions) {
        // A null array counts as nothing to check. An empty array also returns true, because the
        // loop never runs.
        if (Build.VERSION.SDK_INT < 23 || permissions == null ) {
            return true;
        }

        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;

    }

    /**
     * Updating needs only storage and phone state. Location is not part of this check.
     */
    protected boolean hasPermissionsToUpdateApp() {
        return (Build.VERSION.SDK_INT < 23 || hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE));

    }

    protected void promptForPermissions() {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE

    };

        if (!hasPermissions(permissions)) {
            // The request is made only when at least one permission is missing. The answer arrives
            // in onRequestPermissionsResult with this request code.
            requestPermissions(permissions, PERMISSION_CHECK_ALL_ID);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_CHECK_ALL_ID) {
            int permissionsLength = permissions.length;
            // permissions and grantResults are parallel arrays, so the same index pairs each
            // permission with its result.
            for (int index = 0; index < permissionsLength; index++) {
                String permission = permissions[index];
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        GpsHub.getInstance().startGps();    //Start GPS now that permissions have been granted
                    } else {
                        Toast.makeText(this, "Speed module requires location permission", Toast.LENGTH_SHORT).show();
                    }
                } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        // getDeviceId can throw SecurityException. It is caught and logged so the
                        // permission callback does not crash.
                        try {
                            TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            if (mTelephonyManager != null) {
                                firebaseAnalytics.setUserProperty("screen", mTelephonyManager.getDeviceId());
                            }

                        }catch(SecurityException se){
                            Log.e("ARBLINX","Unable to get deviceID(): Security Exception");
                        }
                    } else {
                        Toast.makeText(this, "Telephone permission is required to update ARB LINX", Toast.LENGTH_SHORT).show();
                    }
                } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Storage permission is required to update ARB LINX", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}

/*
 * Finishes itself as soon as it resumes, leaving only a log line from onCreate.
 */
package au.com.belrevik.app.ui.activities;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;

public class DummyUsbActivity extends ActivityOverLock {

    private static final String TAG = "DummyUsbActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate() called");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();

        if (intent != null) {
            // Nothing is done for a USB-attached intent; the check leaves behaviour unchanged.
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            }
        }

        // Reached on every resume whatever the intent, so the activity never stays on screen.
        finish();
    }
}

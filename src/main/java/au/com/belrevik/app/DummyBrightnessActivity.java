package au.com.belrevik.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

/**
 * Started by ScreenService after it wrote the system brightness. The window takes the new
 * brightness at once, and the activity closes to get back to the app.
 */
public class DummyBrightnessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = getIntent().getFloatExtra("brightness", 1f);
        getWindow().setAttributes(lp);

        new Handler().postDelayed(this::finish, 200);
    }
}

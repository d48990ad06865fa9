/*
 * Follows the app's start under Robolectric. The package's launch intent must open the splash
 * screen, which shows a prompt that cannot be cancelled and has an OK button. Without the runtime
 * permissions, OK brings up a fresh prompt and the splash stays open. With write storage, phone
 * state and fine location granted, OK finishes the splash and starts the main screen, whose two
 * pagers are filled and which App reports as its topmost activity. startFromLauncher is the first
 * step that every test shares.
 */
package au.com.belrevik.app.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import au.com.belrevik.app.App;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher opens the splash and its prompt, whose OK leads to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * The splash is opened from the package's own launch intent rather than a hand-made one, so a
     * wrong launcher entry in the manifest fails here. The looper is then idled so work posted at
     * start has run before callers look for the prompt.
     */
    private SplashActivity startFromLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = screens.open(SplashActivity.class, launch);
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    @Test
    public void launcherShowsTheSplashPrompt() {
        SplashActivity splash = startFromLauncher();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertEquals(splash.getString(R.string.ok), prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // A prompt that is not cancelable cannot be dismissed with back or an outside tap, so OK
        // is the only way past it.
        assertFalse(shadowOf(prompt).isCancelable());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void okWithoutPermissionsAsksAgain() {
        SplashActivity splash = startFromLauncher();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's handler and anything it posts run before the new prompt is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // assertNotSame proves a second dialog was built, rather than the first one merely still
        // showing.
        assertNotSame(prompt, again);
        assertTrue(again.isShowing());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void okOpensTheMainScreen() {
        // Granting all three permissions before the splash starts is what makes OK go on to the
        // main screen instead of asking again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = startFromLauncher();

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(splash.isFinishing());
        // Robolectric only records the started intent and does not launch it, so the test reads it
        // here and builds the activity itself.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // setup drives MainActivity through create, start and resume, with the same intent the
        // splash sent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.get();
        ViewPager left = main.findViewById(R.id.left_pager);
        ViewPager right = main.findViewById(R.id.right_pager);
        assertTrue(left.getChildCount() > 0);
        assertTrue(right.getChildCount() > 0);
        // The identity check ties the App's record of the top activity to this exact instance.
        assertTrue(main == App.getInstance().getTopMostBaseActivity());
        // The hand-built activity is taken through pause, stop and destroy so its lifecycle ends
        // before the test returns.
        controller.pause().stop().destroy();
    }
}

/*
 * Checks the developer-mode toggle on the About screen: seven logo taps in a row flip
 * App.isDebugEnabled and show a toast, while a long gap restarts the count.
 */
package au.com.belrevik.app.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import au.com.belrevik.app.App;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * Each click is followed by half a second of main-looper time, so consecutive taps are 500 ms
     * apart, well inside the two-second window.
     */
    private static void tap(View logo, int times) {
        for (int i = 0; i < times; i++) {
            logo.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void sevenQuickTapsOnTheLogoToggleDeveloperMode() {
        AboutActivity about = screens.open(AboutActivity.class);
        View logo = about.findViewById(R.id.logo_about);
        boolean before = App.isDebugEnabled();

        // A pause over two seconds starts the count again.
        tap(logo, 6);
        // Three seconds of idle exceeds the window, so the following tap counts as one, not seven.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap(logo, 1);
        assertEquals(before, App.isDebugEnabled());

        // These six taps plus the single one before make seven in a row, which flips the mode.
        tap(logo, 6);
        assertNotEquals(before, App.isDebugEnabled());
        assertEquals(about.getString(before ? R.string.developer_mode_disabled : R.string.developer_mode_enabled), ShadowToast.getTextOfLatestToast());

        // Seven fresh taps flip it back to the state the test started from.
        tap(logo, 7);
        assertEquals(before, App.isDebugEnabled());
    }
}

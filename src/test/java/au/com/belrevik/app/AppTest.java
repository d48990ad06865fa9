/*
 * Checks that ScreenService's foreground notification and the notifications AlarmReceiver posts
 * all use channels registered with NotificationManager. The service is built and started through
 * Robolectric and its last foreground notification is read back. The receiver then gets an empty
 * intent, and the main looper is drained before every posted notification is checked.
 */
package au.com.belrevik.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.com.belrevik.app.clock.AlarmReceiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the App sets up at start for the rest of the tree.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Without their channel the service's and the alarm's notifications fail on Android 8 and up.
     */
    @Test
    public void notificationsGoToChannelsTheAppMade() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        ScreenService service = Robolectric.buildService(ScreenService.class).create().startCommand(0, 1).get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertNotNull(manager.getNotificationChannel(foreground.getChannelId()));

        new AlarmReceiver().onReceive(app, new Intent());
        // Runs work queued on the main looper, so notifications the receiver posts there exist
        // before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Guards the loop below, which would pass on an empty list.
        assertFalse(shadowOf(manager).getAllNotifications().isEmpty());
        for (Notification notification : shadowOf(manager).getAllNotifications())
            assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }
}

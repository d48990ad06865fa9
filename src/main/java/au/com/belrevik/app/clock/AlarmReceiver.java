/*
 * Schedules, rings, snoozes and dismisses a single clock alarm through AlarmManager, a
 * notification and AlarmService. setAlarm records the time in ClockHub and arms an exact wakeup
 * that sends an action-less broadcast back to this receiver. onReceive treats that broadcast as
 * the alarm firing: it starts AlarmService for the sound, opens MainActivity and posts a
 * notification whose Snooze and Dismiss buttons broadcast back here with their own actions. Each
 * path that changes alarm state ends with a LINX_ALARM_CHANGED local broadcast so open screens can
 * refresh.
 */
package au.com.belrevik.app.clock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belrevik.app.App;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ui.activities.MainActivity;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 101055;
    public static final int NOTIFICATION_ID = 101985;

    public static final String LINX_ACTION_SNOOZE   = "linx_snooze";
    public static final String LINX_ACTION_DISMISS  = "linx_dismiss";
    public static final String LINX_ALARM_CHANGED   = "linx_alarm_changed";

    /**
     * Does nothing unless AlarmService holds a player. Otherwise it ends the ringing and re-arms
     * through setAlarm, so the alarm stays enabled and its stored time is overwritten. For
     * example, snoozing at 07:00 stores and schedules 07:09.
     */
    public static void snoozeAlarm(final Context context) {
        if (!AlarmService.isAlarmActive()) {
            return;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        context.stopService(new Intent(context, AlarmService.class));

        // Trigger a new alarm in nine mins
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 9);

        AlarmReceiver.setAlarm(context, calendar.getTimeInMillis());

        notificationManager.cancel(AlarmReceiver.NOTIFICATION_ID);

        // Notify alarm states has changed
        Intent alarmChanged = new Intent(LINX_ALARM_CHANGED);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(alarmChanged);
    }

    /**
     * Rebuilds the PendingIntent with the same request code and the same action-less intent that
     * setAlarm scheduled, so it matches the armed one and both cancel calls reach it. It then
     * silences audio, removes the notification and marks the alarm disabled, which also zeroes
     * ClockHub's stored time. This works whether or not the alarm is ringing.
     */
    public static void stopAlarm(final Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, AlarmReceiver.REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent.cancel();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        context.stopService(new Intent(context, AlarmService.class));

        notificationManager.cancel(AlarmReceiver.NOTIFICATION_ID);

        ClockHub.getInstance().setAlarmEnabled(false);

        // Notify alarm states has changed
        Intent alarmChanged = new Intent(LINX_ALARM_CHANGED);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(alarmChanged);
    }

    /**
     * utcTime is in epoch milliseconds. The fixed REQUEST_CODE with FLAG_UPDATE_CURRENT means that
     * calling this again replaces the earlier schedule instead of adding a second one. ClockHub is
     * updated before the AlarmManager lookup, whatever that lookup returns.
     */
    public static void setAlarm(final Context context, long utcTime) {
        ClockHub.getInstance().setAlarmEnabled(true);
        ClockHub.getInstance().setAlarmTime(utcTime);
        Intent intent = new Intent(context, AlarmReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, AlarmReceiver.REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // RTC_WAKEUP wakes the device at that wall-clock time, and setExact asks for delivery
            // at that moment rather than in a batching window.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, utcTime, pendingIntent);
        }

        // Notify alarm states has changed
        Intent alarmChanged = new Intent(LINX_ALARM_CHANGED);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(alarmChanged);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only the notification buttons carry an action. The scheduled alarm intent has none, so
        // it falls through to the ringing path.
        if (intent.getAction() != null) {
            if (intent.getAction().equals(LINX_ACTION_SNOOZE)) {
                AlarmReceiver.snoozeAlarm(context);
                return;
            }
            if (intent.getAction().equals(LINX_ACTION_DISMISS)) {
                AlarmReceiver.stopAlarm(context);
                return;
            }
        }

        Intent serviceIntent = new Intent(context, AlarmService.class);
        // AlarmService chooses and plays its sound in onCreate, so starting it while it is already
        // running does not restart the audio.
        context.startService(serviceIntent);

        int intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;

        Intent activityIntent = new Intent(context, MainActivity.class);
        activityIntent.setFlags(intentFlags);

        // NEW_TASK is needed to start an activity from a receiver context, which has no task of
        // its own.
        context.startActivity(activityIntent);

        PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Snooze action
        Intent snoozeIntent = new Intent(context, AlarmReceiver.class);
        snoozeIntent.setAction(LINX_ACTION_SNOOZE);
        // Snooze and dismiss share request code 0, but their actions differ, so Android keeps them
        // as two separate PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, snoozeIntent, 0);

        // Dismiss action
        Intent dismissIntent = new Intent(context, AlarmReceiver.class);
        dismissIntent.setAction(LINX_ACTION_DISMISS);
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 0, dismissIntent, 0);

        // Ongoing means the user cannot swipe the notification away; only snooze or stop
        // cancelling NOTIFICATION_ID removes it. The vibrate pattern means no delay, 100 ms on,
        // then 1000 ms off.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "LINX_ALARM")
                .setSmallIcon(R.drawable.logo_small_notification)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setFullScreenIntent(activityPendingIntent, true)
                .setContentTitle(context.getString(R.string.clock_alarm_notification_title))
                .setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.logo_small_linx), 128, 128, false))
                .setVibrate(new long[] { 0, 100, 1000})
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.app_name)));

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.addAction(0, context.getString(R.string.clock_alarm_snooze), pendingIntent);
        notificationBuilder.addAction(0, context.getString(R.string.clock_alarm_dismiss), dismissPendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

        // Notify alarm states has changed
        Intent alarmChanged = new Intent(LINX_ALARM_CHANGED);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(alarmChanged);
    }
}

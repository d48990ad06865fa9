/*
 * Robolectric tests that open ClockFullscreenActivity, pick a mode from its function panel through
 * startClock, then drive the timer, stopwatch, world clock, date, alarm and helper screens with
 * clicks, faked keypad results and dialogs, checking the texts shown and the state of the ClockHub
 * singleton. Because the hub and App's static press time outlive a test, setUp zeroes them, and
 * tearDown takes the clock screen down. Checks that depend on real time use run, which sleeps
 * while it turns the main looper, and assertShowsTheTime, which accepts the minute read at the
 * start or the current one. The alarm tests fire the scheduled alarm and press notification
 * actions through the shadow AlarmManager and NotificationManager.
 */
package au.com.belrevik.app.clock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import au.com.belrevik.app.App;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;
import au.com.belrevik.app.ui.activities.MainActivity;
import io.github.deweyreed.scrollhmspicker.ScrollHmsPicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The clock's features, driven through the full-screen clock as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {

    /**
     * Opens the clock's helper screens (timezone picker, settings, duration picker) alongside the
     * clock under test.
     */
    @Rule
    public final Screens screens = new Screens();
    private App app;
    /**
     * A singleton shared by every test, so setUp puts its stopwatch, timer and 24-hour flag back
     * to known values.
     */
    private ClockHub hub;
    /**
     * Null when a test opened no clock, which is why tearDown checks it.
     */
    private ActivityController<ClockFullscreenActivity> clockScreen;
    /** Read before the screen reads the wall clock: should a minute turn while the test runs, it shows this minute or the next. */
    private final java.util.Date start = new java.util.Date();

    @Before
    public void setUp() throws Exception {
        app = App.getInstance();
        // The press guard's last press may come from an earlier test's (reset) clock.
        java.lang.reflect.Field lastPress = App.class.getDeclaredField("lastButtonPress");
        lastPress.setAccessible(true);
        // A null target writes the static field; zero puts the last press as far back as it can
        // go, so this test's first click counts.
        lastPress.setLong(null, 0);

        hub = ClockHub.getInstance();
        // Paused and reset, the stopwatch starts each test stopped at zero, as
        // stopwatchRunsStopsAndResets expects.
        hub.stopWatch.pause();
        hub.stopWatch.reset();
        // Stopped only when running; duration is then zeroed so the keypad tests start from empty
        // timer fields.
        if (hub.clockTimer.isRunning()) hub.clockTimer.stop();
        hub.clockTimer.duration = 0;
        // 12-hour mode is the default the date checks assume ("h:mm a"); the alarm test switches
        // to 24-hour itself.
        hub.exportValue(ClockHub.Key.ClockUse24Hour, false);
    }

    @After
    public void tearDown() {
        // Its alarm receiver and hub observer go with it.
        if (clockScreen != null) clockScreen.pause().stop().destroy();
    }

    /**
     * Advances the paused main looper by d and runs what falls due; no real time passes, so code
     * reading the wall clock sees no change.
     */
    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** The clock code reads the wall clock, so real time passes while the looper turns. */
    private static void run(Duration d) throws InterruptedException {
        // Slices of 50 ms keep the wall clock and the looper moving together; 1500 ms gives 30
        // slices, and a length that is not a multiple of 50 rounds up to the next slice.
        for (long t = 0; t < d.toMillis(); t += 50) {
            Thread.sleep(50);
            idle(Duration.ofMillis(50));
        }
    }

    /** The wall clock in the pattern (am/pm in lower case, as the clock shows it), as read at the start or now. */
    private void assertShowsTheTime(String pattern, String shown) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern);
        // Passes at once if the screen matches the minute read at start; otherwise it must match
        // now, e.g. start 9:59 and screen 10:00 passes only if the clock has reached 10:00.
        if (!shown.equals(format.format(start).toLowerCase())) assertEquals(format.format(new java.util.Date()).toLowerCase(), shown);
    }

    private ClockFullscreenActivity startClock(int optionId) {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and live.
        clockScreen = Robolectric.buildActivity(ClockFullscreenActivity.class).setup();
        ClockFullscreenActivity clock = clockScreen.get();
        // The function button must show the mode panel before an option in it can be clicked.
        clock.findViewById(R.id.clock_function_button).performClick();
        assertEquals(View.VISIBLE, clock.findViewById(R.id.modePanel).getVisibility());
        clock.findViewById(optionId).performClick();
        // Lets updates posted by the mode switch run before the caller inspects the views.
        idle(Duration.ofMillis(100));
        return clock;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void timerCountsDownToItsEnd() throws Exception {
        ClockFullscreenActivity clock = startClock(R.id.clock_option_timer);
        assertEquals(View.VISIBLE, clock.findViewById(R.id.clock_function_timer).getVisibility());

        // A long press opens the keypad; its value is written back and committed.
        clock.findViewById(R.id.clock_timer_seconds).performLongClick();
        // The long press starts the keypad for a result; the test answers in its place with the
        // typed value and the id of the field it belongs to.
        Intent keypad = shadowOf(clock).getNextStartedActivityForResult().intent;
        shadowOf(clock).receiveResult(keypad, Activity.RESULT_OK,
                new Intent().putExtra("value", "3").putExtra("view_id", R.id.clock_timer_seconds));
        // One typed digit comes back zero-padded to two.
        assertEquals("03", text(clock, R.id.clock_timer_seconds));

        clock.findViewById(R.id.clock_timer_start).performClick();
        assertEquals("Stop", text(clock, R.id.clock_timer_start));
        run(Duration.ofMillis(1500));
        // Both strings are two digits, so the text comparison orders them as numbers: after 1.5 s
        // of a 3 s timer the field shows "01" or "02".
        assertTrue(text(clock, R.id.clock_timer_seconds).compareTo("03") < 0);
        assertTrue(hub.clockTimer.isRunning());

        // With 4 s run in all, the 3 s timer has ended, shows zero and offers Start again.
        run(Duration.ofMillis(2500));
        assertFalse(hub.clockTimer.isRunning());
        assertEquals("00", text(clock, R.id.clock_timer_seconds));
        assertEquals("Start", text(clock, R.id.clock_timer_start));
    }

    @Test
    public void timerTakesSixHundredHours() {
        ClockFullscreenActivity clock = startClock(R.id.clock_option_timer);
        clock.findViewById(R.id.clock_timer_hours).performLongClick();
        Intent keypad = shadowOf(clock).getNextStartedActivityForResult().intent;
        shadowOf(clock).receiveResult(keypad, Activity.RESULT_OK,
                new Intent().putExtra("value", "600").putExtra("view_id", R.id.clock_timer_hours));
        assertEquals("600", text(clock, R.id.clock_timer_hours));
        // 600 h is 2,160,000,000 ms, above the int maximum of 2,147,483,647, so the expected value
        // is built in long arithmetic.
        assertEquals(600L * 3600 * 1000, hub.clockTimer.duration);
    }

    @Test
    public void stopwatchRunsStopsAndResets() throws Exception {
        ClockFullscreenActivity clock = startClock(R.id.clock_option_stop_watch);

        clock.findViewById(R.id.clock_stopwatch_button1).performClick();
        assertEquals("Stop", text(clock, R.id.clock_stopwatch_button1));
        run(Duration.ofMillis(1200));
        // Below an hour the fields show minutes and seconds with tenths.
        assertEquals("00", text(clock, R.id.clock_stopwatch_hours));
        String shown = text(clock, R.id.clock_stopwatch_minutes);
        // After about 1.2 s this field holds seconds with tenths; "01.x" or "02.x" allows for the
        // slack of real sleeping.
        assertTrue(shown, shown.matches("0[12]\\.\\d"));

        clock.findViewById(R.id.clock_stopwatch_button1).performClick();
        assertEquals("Start", text(clock, R.id.clock_stopwatch_button1));
        // Read right after stopping; half a second later it must be unchanged.
        shown = text(clock, R.id.clock_stopwatch_minutes);
        run(Duration.ofMillis(500));
        assertEquals(shown, text(clock, R.id.clock_stopwatch_minutes));

        clock.findViewById(R.id.clock_stopwatch_button2).performClick();
        // The second button clears the stopped stopwatch back to zero.
        assertEquals("00.0", text(clock, R.id.clock_stopwatch_minutes));
    }

    @Test
    public void worldClockZoneIsChosenAndNamed() {
        ClockFullscreenActivity clock = startClock(R.id.clock_option_world_clock);

        clock.findViewById(R.id.clock_world_change).performClick();
        // The change button starts the timezone picker for a result; the picker is opened with
        // that same request.
        Intent request = shadowOf(clock).getNextStartedActivityForResult().intent;
        TimezoneSelectActivity picker = screens.open(TimezoneSelectActivity.class, request);

        List<TimeZoneArbList.TimeZoneWithDisplayNames> zones = TimeZoneArbList.getInstance().getTimeZones();
        int position = 0;
        while (!zones.get(position).getTimeZone().getID().equals("Asia/Kolkata")) position++;
        RecyclerView list = picker.findViewById(R.id.timezone_list);
        // Scrolling and idling lay the row out; findViewHolderForAdapterPosition gives null for a
        // row not on screen.
        list.scrollToPosition(position);
        idle(Duration.ofMillis(100));
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertEquals(zones.get(position).getDisplayName(), ((TextView) row.itemView.findViewById(R.id.timezone_item_name)).getText().toString());
        row.itemView.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is handed back to the clock, which then asks for a nickname in a
        // dialog.
        shadowOf(clock).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        AlertDialog nickname = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(nickname).getView();
        assertEquals("Kolkata", input.getText().toString());
        input.setText("Delhi");
        nickname.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(100));

        assertEquals("Delhi", text(clock, R.id.clock_world_timezone_name));
        // Kolkata is five and a half hours ahead of GMT, shown as a decimal.
        assertEquals("(+5.5)", text(clock, R.id.clock_world_timezone_gmt));
        Calendar there = Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        // Converts the 24-hour hour to 12-hour: 0 gives 12, 13 gives 1, 12 stays 12.
        String expected = String.format("%d:%02d", (there.get(Calendar.HOUR_OF_DAY) + 11) % 12 + 1, there.get(Calendar.MINUTE));
        assertEquals(expected, text(clock, R.id.clock_world_time));
    }

    @Test
    public void worldClockOffsetDropsWholeHourDecimalInACommaLocale() {
        java.util.Locale locale = java.util.Locale.getDefault();
        // A German default locale writes decimals with a comma; the offset must still read "(+9)".
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            hub.setTimeZone("Asia/Tokyo");
            ClockFullscreenActivity clock = startClock(R.id.clock_option_world_clock);
            assertEquals("(+9)", text(clock, R.id.clock_world_timezone_gmt));
        } finally {
            // Restored in finally so later tests keep the original locale even when the assertion
            // fails.
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    public void resumingShowsTheCurrentTime() {
        ClockFullscreenActivity clock = startClock(R.id.clock_option_date);
        clockScreen.pause();
        // While the screen is away the wall clock moves on: here by a change of zone.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // Kathmandu is 5 h 45 min ahead of GMT, so the minutes it shows differ from whole- and
        // half-hour zones; the format in assertShowsTheTime, built after this, uses the same zone.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kathmandu"));
        try {
            clockScreen.resume();
            idle(Duration.ofMillis(100));
            assertShowsTheTime("h:mm a", text(clock, R.id.clock_time) + " " + text(clock, R.id.clock_am_pm));
        } finally {
            // Restored even on failure, as the default zone is process-wide.
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void settingsSwitchBetweenTwelveAndTwentyFourHourTime() {
        ClockFullscreenActivity clock = startClock(R.id.clock_option_date);
        assertShowsTheTime("h:mm a", text(clock, R.id.clock_time) + " " + text(clock, R.id.clock_am_pm));

        ClockSettingsActivity settings = screens.open(ClockSettingsActivity.class);
        // No looper idle follows the click, so the change must reach the open clock screen at
        // once.
        settings.findViewById(R.id.btn_24hours).performClick();
        assertShowsTheTime("HH:mm", text(clock, R.id.clock_time));
        assertEquals(View.GONE, clock.findViewById(R.id.clock_am_pm).getVisibility());

        settings.findViewById(R.id.btn_12hours).performClick();
        assertShowsTheTime("h:mm", text(clock, R.id.clock_time));
        assertEquals(View.VISIBLE, clock.findViewById(R.id.clock_am_pm).getVisibility());
    }

    /** Next occurrence of the wall-clock time the given minutes from now, to the second. */
    private static Calendar minutesFromNow(int minutes) {
        Calendar pick = Calendar.getInstance();
        pick.add(Calendar.MINUTE, minutes);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, pick.get(Calendar.HOUR_OF_DAY));
        next.set(Calendar.MINUTE, pick.get(Calendar.MINUTE));
        next.set(Calendar.SECOND, 0);
        // A time already past today moves to tomorrow: at 10:30:20, minus one minute gives
        // 10:29:00 today, which is past, so tomorrow at 10:29:00 is returned.
        if (next.before(Calendar.getInstance())) next.add(Calendar.DAY_OF_MONTH, 1);
        return next;
    }

    @Test
    public void alarmRingsAtItsTimeThenSnoozesAndDismisses() {
        // The device's default alarm sound plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 24-hour mode makes the alarm time show as "%02d:%02d".
        hub.exportValue(ClockHub.Key.ClockUse24Hour, true);
        ClockFullscreenActivity clock = startClock(R.id.clock_option_alarm);

        clock.findViewById(R.id.clock_alarm_button2).performClick();
        assertEquals("Disable", text(clock, R.id.clock_alarm_button2));
        Calendar ring = minutesFromNow(1);
        clock.findViewById(R.id.clock_alarm_time).performLongClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(ring.get(Calendar.HOUR_OF_DAY), ring.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(100));
        assertEquals(String.format("%02d:%02d", ring.get(Calendar.HOUR_OF_DAY), ring.get(Calendar.MINUTE)),
                text(clock, R.id.clock_alarm_time));
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
        // Within a second, as the picker sets only hour and minute.
        assertEquals(ring.getTimeInMillis(), scheduled.triggerAtTime, 1000);
        // No notification may exist before the alarm fires.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // At that time it rings: the sound service starts, the main screen opens, and the
        // notification offers snooze and dismiss.
        alarms.fireAlarm(scheduled);
        idle(Duration.ofMillis(100));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Notification ringing = shadowOf(notifications).getNotification(AlarmReceiver.NOTIFICATION_ID);
        assertNotNull(ringing);
        assertEquals("Snooze", ringing.actions[0].title.toString());
        assertEquals("Dismiss", ringing.actions[1].title.toString());
        // Robolectric only records the started service, so it is built from that intent and
        // created here.
        ServiceController<AlarmService> sound = Robolectric.buildService(AlarmService.class, service).create();
        assertTrue(AlarmService.isAlarmActive());

        // Snooze stops the sound and rings again nine minutes later.
        send(ringing.actions[0]);
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroyed by hand, as Robolectric does not end the service when it is stopped.
        sound.destroy();
        assertFalse(AlarmService.isAlarmActive());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Snooze schedules again nine minutes from now, give or take two seconds.
        assertEquals(System.currentTimeMillis() + 9 * 60_000, alarms.peekNextScheduledAlarm().triggerAtTime, 2000);

        // Dismiss cancels it and turns the alarm off.
        send(ringing.actions[1]);
        // Dismiss leaves no alarm scheduled, the snoozed one included.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(hub.isAlarmEnabled());
        assertEquals("Enable", text(clock, R.id.clock_alarm_button2));
    }

    /**
     * Fires the action's PendingIntent and lets the looper deliver it; the checked exception from
     * send becomes a test failure.
     */
    private static void send(Notification.Action action) {
        try {
            action.actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle(Duration.ofMillis(100));
    }

    @Test
    public void enablingArmsTheShownTimeAndAnEarlierTimeRingsTomorrow() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Calendar ring = minutesFromNow(-1);
        // Stored as minutes since midnight, e.g. 10:29 becomes 629.
        hub.setStoredAlarmTime(ring.get(Calendar.HOUR_OF_DAY) * 60 + ring.get(Calendar.MINUTE));
        ClockFullscreenActivity clock = startClock(R.id.clock_option_alarm);
        clock.findViewById(R.id.clock_alarm_button2).performClick();

        assertTrue(hub.isAlarmEnabled());
        // A time one minute in the past must be armed for tomorrow.
        assertTrue(ring.getTimeInMillis() > System.currentTimeMillis());
        assertEquals(ring.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime, 1000);
    }

    @Test
    public void durationPickerReturnsTheChosenDurationInMilliseconds() {
        Intent start = new Intent(app, DurationSelectionActivity.class)
                .putExtra("hours", 1).putExtra("minutes", 2).putExtra("seconds", 3);
        DurationSelectionActivity activity = screens.open(DurationSelectionActivity.class, start);
        ScrollHmsPicker picker = activity.findViewById(R.id.scrollHmsPicker);
        assertEquals(2, picker.getMinutes());
        picker.setMinutes(30);

        activity.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // 1 h 30 min 3 s is 5,403,000 ms, returned as an int extra; -1 would mean the extra is
        // absent.
        assertEquals((3600 + 30 * 60 + 3) * 1000, shadowOf(activity).getResultIntent().getIntExtra("duration", -1));
    }

    @Test
    public void dayOfMonthSuffixes() {
        // Days 11 to 13 take "th", unlike 21 to 23.
        String[] expected = {"", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th"};
        for (int day = 0; day <= 13; day++) assertEquals(expected[day], hub.getDayOfMonthSuffix(day));
        assertEquals("st", hub.getDayOfMonthSuffix(21));
        assertEquals("nd", hub.getDayOfMonthSuffix(22));
        assertEquals("rd", hub.getDayOfMonthSuffix(23));
        assertEquals("st", hub.getDayOfMonthSuffix(31));
        // 32 is not a day of any month and gets no suffix.
        assertEquals("", hub.getDayOfMonthSuffix(32));
    }
}

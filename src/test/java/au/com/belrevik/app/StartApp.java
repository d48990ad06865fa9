/*
 * Drives the whole app under Robolectric and prints what each screen shows, while the runner does
 * the system's work around it. start() grants the manifest's permissions and may attach a
 * controller object loaded by name. It then launches the launcher activity, runs for the given
 * seconds, performs each semicolon-separated step and prints the screen after each one. Time moves
 * only through run and idle: each idle advances the paused main looper and then calls host, which
 * starts and stops queued services, fires due alarms, opens queued activities, closes finishing
 * ones and draws a frame. The activity stack and the service map are the state these methods
 * share, and top() and every lookup read the last stack entry.
 */
package au.com.belrevik.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start runner, not a test (the pom keeps it out of the test run). It plays the host's part:
 * starts the app as Android would (the Application, then the manifest's launcher activity), grants
 * the permissions the manifest asks for, starts the activities and services the app asks for,
 * fires its alarms, keeps the main looper turning while the app's threads run, and prints what the
 * screen shows.
 *
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dseconds=20
 *     -Dsteps="tap OK; wait 3; swipe left left_pager; doubletap right_pager; longpress TEXT|ID; back"
 *     -Dcontroller=false (no controller stand-in)   -Dlog=true (the app's log)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class StartApp {
    /**
     * Granularity of run: each tick sleeps this many real milliseconds and then advances the
     * looper by the same amount, so the app's threads and main-thread time stay roughly in step;
     * run(1000) is ten ticks.
     */
    private static final int TICK = 100;

    /**
     * Set at the start of start(); used for the package manager and system services.
     */
    private Context app;
    /**
     * Activities the runner has opened, bottom first; the last entry is the foreground screen that
     * top() returns. startActivity adds entries and close is the only thing that removes them.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Running services keyed by component class name, so a second start of the same service reuses
     * its controller and only delivers another start command; an entry is removed and destroyed
     * when the app stops that service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Latest toast text seen by host, kept so each new toast prints once rather than on every
     * idle.
     */
    private String lastToast;
    /**
     * -1 equals the default read when the setting is absent, so nothing prints until the app
     * writes a brightness; after that each change prints once.
     */
    private int lastBrightness = -1;
    /**
     * Set by host when the app kills its own process; start stops running steps once it is set.
     */
    private boolean processEnded;
    /**
     * Whatever the reflective attach call returned, or null when nothing was attached; the
     * controller step calls setValue and getValue on it by reflection.
     */
    private Object controller;

    /**
     * Entry point run by the test runner. A step that throws IllegalArgumentException is reported
     * and the run goes on, and since NumberFormatException is one, a malformed number is only
     * reported too; any other exception propagates and ends the run.
     */
    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only for the value true, so an unset -Dlog keeps the app's
        // log off stdout.
        if (Boolean.getBoolean("log"))
            ShadowLog.stream = System.out;
        // Robolectric notes every broadcast on stderr; that is no part of the screen
        System.setErr(new PrintStream(System.err, true) {
            @Override
            public PrintStream format(String format, Object... args) {
                // Only format calls whose pattern begins with the broadcast notice are swallowed;
                // all other stderr output passes through unchanged.
                return format.startsWith("Intent = %s; Matching wrappers") ? this : super.format(format, args);
            }
        });
        app = RuntimeEnvironment.getApplication();
        // Time moves only as the runner moves it, animation frames included
        ShadowChoreographer.setPaused(true);
        // The tablet's sounds (the default alarm and notification tones, sound files) play
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        // What the manifest asks for, as a user answering the prompts would
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Granting every requested permission up front lets the app's permission checks succeed
        // without any prompt appearing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);

        // Any value other than the exact string false, including no property at all, attaches the
        // controller.
        if (!"false".equals(System.getProperty("controller")))
            attachController();

        // The launcher intent goes through the same startActivity as intents the app sends, so it
        // becomes the first stack entry.
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Defaults to 20 when -Dseconds is unset; the multiplication by 1000L is done in long
        // arithmetic.
        int seconds = Integer.getInteger("seconds", 20);
        run(seconds * 1000L);
        printScreen("after " + seconds + " s");

        // An unset or empty -Dsteps splits into one empty string, which the blank check skips.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty())
                continue;
            try {
                step(step.trim());
            } catch (IllegalArgumentException e) {
                System.out.println("[host] step '" + step.trim() + "' not done: " + e.getMessage());
            }
            // Once the app has ended its process, the screen is not printed and the remaining
            // steps are dropped.
            if (processEnded)
                break;
            printScreen("after '" + step.trim() + "'");
        }
    }

    /**
     * The controller stand-in of stubs/controller, as the bonded Bluetooth controller.
     */
    private void attachController() {
        try {
            // The class is looked up by name, so the runner runs whether or not it exists; its
            // static attach method's result becomes controller. A missing class or any failure
            // leaves controller null.
            Class<?> standIn = Class.forName("au.com.belrevik.app.stubs.ControllerStandIn");
            controller = standIn.getMethod("attach").invoke(null);
            System.out.println("[host] controller stand-in attached");
        } catch (ClassNotFoundException e) {
            System.out.println("[host] no controller stand-in");
        } catch (Exception e) {
            System.out.println("[host] controller stand-in failed: " + e);
        }
    }

    /**
     * Splits the step into a verb and the rest of the line: "swipe left left_pager" gives verb
     * swipe and argument "left left_pager". Verbs that break out of the switch then run one more
     * second so the app can react. wait, copy, controller, notifications and unknown verbs return
     * without it.
     */
    private void step(String step) throws Exception {
        String[] words = step.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "wait":
                // Seconds may be fractional, and run covers whole ticks, so "wait 0.25" advances
                // 300 ms.
                run((long) (Double.parseDouble(arg) * 1000));
                return;
            case "back":
                // A showing dialog takes the back press before the activity beneath it.
                Dialog dialog = topDialog();
                if (dialog != null)
                    dialog.onBackPressed();
                else
                    top().onBackPressed();
                break;
            case "tap":
                // Dialog buttons and items are tried first; only when no showing dialog matches is
                // the target looked up on the top activity and touched.
                if (!tapDialog(arg))
                    touch(find(arg), 1, 50);
                break;
            case "doubletap":
                // Two separate tap gestures, each held 50 ms.
                touch(find(arg), 2, 50);
                break;
            case "longpress": {
                View view = find(arg);
                // A field's own long press (the keypad) does not fire from a held touch here
                if (view.isLongClickable())
                    view.performLongClick();
                else
                    touch(view, 1, 800);
                break;
            }
            case "hold2":
                // Two fingers held for three seconds; the screen is printed during the hold as
                // well as after the step.
                touch2(find(arg), 3000);
                break;
            case "swipe": {
                // The first word is the direction; the second names the view and defaults to
                // left_pager.
                String[] parts = arg.split("\\s+");
                View view = find(parts.length > 1 ? parts[1] : "left_pager");
                int[] at = new int[2];
                view.getLocationInWindow(at);
                // The swipe spans the middle three fifths of the view at half height; for a view
                // at x 0 that is 500 wide, a left swipe runs from x 400 to x 100.
                int x1 = at[0] + view.getWidth() * 4 / 5, x2 = at[0] + view.getWidth() / 5, y = at[1] + view.getHeight() / 2;
                // Only "right" swaps the ends; any other word swipes left.
                if (parts[0].equals("right")) {
                    int x = x1; x1 = x2; x2 = x;
                }
                Activity window = top();
                long down = SystemClock.uptimeMillis();
                dispatch(window, down, MotionEvent.ACTION_DOWN, x1, y);
                // Ten intermediate moves, each one tenth further along and 10 ms of looper time
                // apart, rather than one jump from start to end.
                for (int i = 1; i <= 10; i++) {
                    idle(10);
                    dispatch(window, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y);
                }
                dispatch(window, down, MotionEvent.ACTION_UP, x2, y);
                break;
            }
            case "copy": {
                // Copies a host file by path into external storage under its own name, replacing
                // any earlier copy; mkdirs lets the copy succeed when the directory does not yet
                // exist.
                File storage = Environment.getExternalStorageDirectory();
                storage.mkdirs();
                Files.copy(new File(arg).toPath(), new File(storage, new File(arg).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                return;
            }
            case "controller": {
                String[] parts = arg.split("\\s+");
                // A third number changes the value, as the vehicle would
                if (parts.length > 2 && controller != null)
                    controller.getClass().getMethod("setValue", int.class, int.class, int.class).invoke(controller,
                            Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                // The value is read back and printed after any write, so "controller 1 2" only
                // reads while "controller 1 2 3" writes and then reads.
                System.out.println("[host] controller holds module " + parts[0] + " item " + parts[1] + ": " + (controller == null ? "no controller"
                        : controller.getClass().getMethod("getValue", int.class, int.class).invoke(controller, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]))));
                return;
            }
            case "type": {
                String[] parts = arg.split("\\s+", 2);
                // An open dialog's field first (by id, or by the text it holds): a finger on it, the text, then Done
                View field = topDialog() == null ? null : find(topDialog().getWindow().getDecorView(), parts[0]);
                // Setting the text and then sending IME_ACTION_DONE reaches any editor action
                // listener on the field, as the keyboard's Done key would.
                if (field != null) {
                    field.requestFocus();
                    ((EditText) field).setText(parts.length > 1 ? parts[1] : "");
                    ((EditText) field).onEditorAction(EditorInfo.IME_ACTION_DONE);
                } else {
                    // The screen's field (a long press first opens one for input), the text, then Done
                    field = find(parts[0]);
                    ((EditText) field).setText(parts.length > 1 ? parts[1] : "");
                    ((EditText) field).onEditorAction(EditorInfo.IME_ACTION_DONE);
                }
                break;
            }
            case "notifications":
                printNotifications();
                return;
            case "notification": {
                // A finger on a notification's action button, or on the notification itself
                PendingIntent pressed = null;
                // A title match selects the notification's content intent and an action title
                // match selects that action's intent, both ignoring case; later matches overwrite
                // earlier ones, so the last match found is pressed.
                for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    if (arg.equalsIgnoreCase(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                        pressed = n.contentIntent;
                    for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                        if (arg.equalsIgnoreCase(String.valueOf(n.actions[i].title)))
                            pressed = n.actions[i].actionIntent;
                    }
                }
                if (pressed == null)
                    throw new IllegalArgumentException("No notification shows '" + arg + "' to press");
                // The one-second run after the switch lets host pick up any activity or service
                // the intent started.
                pressed.send();
                break;
            }
            case "scroll": {
                // A finger scrolls the list until the view shows
                View view = findShown(top().getWindow().getDecorView(), arg);
                if (view == null)
                    throw new IllegalArgumentException("Nothing on the screen is called '" + arg + "'");
                view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
                break;
            }
            case "location": {
                // A GPS fix as the tablet's receiver gives it: latitude, longitude, speed in m/s
                String[] parts = arg.split("\\s+");
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(parts[0]));
                location.setLongitude(Double.parseDouble(parts[1]));
                if (parts.length > 2)
                    location.setSpeed(Float.parseFloat(parts[2]));
                // Both wall-clock time and elapsed time are stamped, so the fix reads as current
                // to code that checks either one.
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                break;
            }
            default:
                // start still prints the screen after an unknown step.
                System.out.println("[host] unknown step: " + step);
                return;
        }
        run(1000);
    }

    /**
     * Returns false when no dialog is showing or nothing in it matches, so the caller falls back
     * to the activity. AlertDialog buttons are matched by label first, in positive, negative and
     * neutral order. After that, any view in the dialog whose text or id matches is clicked.
     */
    private boolean tapDialog(String text) {
        Dialog dialog = topDialog();
        if (dialog == null)
            return false;
        if (dialog instanceof AlertDialog) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.isShown() && text.equalsIgnoreCase(button.getText().toString())) {
                    button.performClick();
                    return true;
                }
            }
        }
        View view = find(dialog.getWindow().getDecorView(), text);
        if (view == null)
            return false;
        // performClick returns false when the view has no click listener, as with a plain list
        // row, so a down and up pair is sent to the view's centre instead; either way the step
        // counts as done.
        if (!view.performClick()) {
            // A list item in the dialog: the finger touches it through the dialog's window
            int[] at = new int[2];
            view.getLocationInWindow(at);
            long down = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
                dialog.dispatchTouchEvent(event);
                event.recycle();
                idle(50);
            }
        }
        return true;
    }

    /**
     * Touches the middle of a view through the activity, as a finger would.
     */
    private void touch(View view, int taps, int holdMillis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Coordinates are in window space, which is what the activity's dispatchTouchEvent takes:
        // a 100x40 view at (200, 300) is touched at (250, 320).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // A gesture stays with the window it began in
        Activity window = top();
        // Each tap has its own down time, so two taps arrive as two gestures about 50 ms apart.
        for (int i = 0; i < taps; i++) {
            long down = SystemClock.uptimeMillis();
            dispatch(window, down, MotionEvent.ACTION_DOWN, x, y);
            // In small steps, as a view's own long press is posted only once its tap timeout has run
            for (int t = 0; t < holdMillis; t += 50)
                idle(50);
            dispatch(window, down, MotionEvent.ACTION_UP, x, y);
            idle(50);
        }
    }

    /**
     * Two fingers on the middle of a view, held, then lifted one after the other.
     */
    private void touch2(View view, int holdMillis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit at one third and two thirds of the view's width, both at half
            // height.
            coords[i].x = at[0] + view.getWidth() * (1 + i) / 3f;
            coords[i].y = at[1] + view.getHeight() / 2f;
        }
        Activity window = top();
        long down = SystemClock.uptimeMillis();
        // Putting 1 in the pointer index bits marks index 1, the second finger, as the pointer
        // going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Each row pairs an action with its pointer count: first finger down, second added, second
        // lifted while both are still counted, then the first lifted.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 1}, {MotionEvent.ACTION_POINTER_DOWN | second, 2},
                {MotionEvent.ACTION_POINTER_UP | second, 2}, {MotionEvent.ACTION_UP, 1}};
        for (int[] step : steps) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), step[0], step[1], fingers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
            // The hold and the screen print come only after the second finger is down, so the view
            // sees a two-finger press that lasts holdMillis.
            if (step[0] == (MotionEvent.ACTION_POINTER_DOWN | second)) {
                idle(holdMillis);
                printScreen("while holding two fingers on " + idName(view));
            }
        }
    }

    /**
     * The down time stays fixed across a gesture while the event time is taken now, so views can
     * measure how long the gesture has lasted; the event is recycled once the activity has handled
     * it.
     */
    private void dispatch(Activity window, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Searches only the top activity; an empty stack and a missing view both become
     * IllegalArgumentException, which start reports as a step not done.
     */
    private View find(String target) {
        if (stack.isEmpty())
            throw new IllegalArgumentException("No screen is open");
        View view = find(top().getWindow().getDecorView(), target);
        if (view == null)
            throw new IllegalArgumentException("Nothing on the screen is called '" + target + "'");
        return view;
    }

    /**
     * A shown view whose text or id name is the target.
     */
    private View find(View view, String target) {
        // A hidden view prunes its whole subtree. Text is compared ignoring case after trimming,
        // and id names exactly. A match found under a child counts only if part of it lies within
        // the visible area; otherwise the search moves on to later siblings. The root itself gets
        // no such check.
        if (!view.isShown())
            return null;
        if (view instanceof TextView && target.equalsIgnoreCase(((TextView) view).getText().toString().trim()))
            return view;
        // getId() > 0 skips views that have no id, since NO_ID is -1.
        if (view.getId() > 0 && target.equals(idName(view)))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), target);
                if (found != null && onScreen(found))
                    return found;
            }
        }
        return null;
    }

    /**
     * A shown view whose text or id name is the target, on the screen or scrolled off it.
     */
    private View findShown(View view, String target) {
        // Same matching as find but without the visible-area test, so a match scrolled out of view
        // is still returned.
        if (!view.isShown())
            return null;
        if ((view instanceof TextView && target.equalsIgnoreCase(((TextView) view).getText().toString().trim()))
                || (view.getId() > 0 && target.equals(idName(view))))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findShown(((ViewGroup) view).getChildAt(i), target);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Runs the app for a while: the app's threads in real time, the main looper in step with them.
     */
    private void run(long millis) throws InterruptedException {
        // Loops over whole ticks, so a remainder rounds up: run(250) sleeps and idles three times.
        for (long t = 0; t < millis; t += TICK) {
            // The real sleep gives the app's background threads time to work; the looper then
            // catches up by the same amount of simulated time.
            Thread.sleep(TICK);
            idle(TICK);
        }
    }

    /**
     * Advances simulated main-looper time, running the messages due in that span, and then lets
     * host react; every step of time in the runner passes through here.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        host();
    }

    /**
     * The system's part: services, alarms, activities started and finished, a frame drawn.
     */
    private void host() {
        // The order matters: services start before alarms fire, activities started during this
        // pass open before finishing ones close, and the frame is drawn last on whatever screen is
        // then on top.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            startService(intent);
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            // A stop for a service the runner never started finds nothing in the map and is
            // ignored.
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null)
                service.destroy();
        }

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // RTC alarms are compared with the wall clock and all other types with
            // SystemClock.elapsedRealtime.
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime()))
                alarms.fireAlarm(alarm);
        }

        // Robolectric hands back the newest first; they start in the order the app started them
        List<Intent> started = new ArrayList<>();
        // Inserting each intent at the front reverses the newest-first order: if the app started A
        // and then B, the list becomes A, B, and B ends on top.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            started.add(0, intent);
        for (Intent next : started)
            startActivity(next);

        // Walking from the top down keeps the lower indices valid while close removes entries.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing() || activity.isDestroyed())
                close(i);
        }

        // Only a kill of this process's own pid counts; clearing it stops later passes from
        // reporting it again.
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            // What a restart starts is a fresh process (no demo, hubs read anew); this JVM still holds the old one
            System.out.println("[host] the app ended its process to restart; a fresh start is a new run of this runner, so the run stops here");
            processEnded = true;
            ShadowProcess.clearKilledProcesses();
        }

        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast))
            System.out.println("[host] toast: " + toast);
        lastToast = toast;

        // The display shows the brightness the app wrote to the system settings
        int brightness = Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        if (brightness != lastBrightness)
            System.out.println("[host] screen brightness " + brightness + " of 255");
        lastBrightness = brightness;

        // Drawing a frame runs the views' scrolling; as on a device, a view is drawn only once laid out
        if (!stack.isEmpty()) {
            View decor = top().getWindow().getDecorView();
            // A zero size or a pending layout means the view is not laid out yet, so drawing waits
            // for a later pass.
            if (decor.getWidth() > 0 && decor.getHeight() > 0 && !decor.isLayoutRequested())
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /**
     * A null component leaves name null, and Class.forName(null) then throws NullPointerException,
     * which is caught and reported like a missing class. The first start creates the service;
     * every start delivers a start command with flags 0 and start id 1.
     */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        try {
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException | NullPointerException e) {
            System.out.println("[host] no service for " + intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        // Only activities in this app's own package open; an intent that resolves elsewhere, or to
        // nothing, is reported and dropped.
        ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
        if (info == null || !info.packageName.equals(app.getPackageName())) {
            System.out.println("[host] no screen here for " + intent);
            return;
        }
        // FLAG_ACTIVITY_CLEAR_TASK closes every open screen, top first, before the new one starts.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty())
                close(stack.size() - 1);
        }

        // One instance comes to the front again
        boolean reuse = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0;
        // When reuse applies, the lowest entry of the same class is kept, everything above it is
        // closed and the intent goes to its onNewIntent. With A, B, C on the stack and an A intent
        // carrying CLEAR_TOP, C and then B close and A gets the intent.
        for (int i = 0; reuse && i < stack.size(); i++) {
            if (stack.get(i).get().getClass().getName().equals(info.name)) {
                while (stack.size() > i + 1)
                    close(stack.size() - 1);
                stack.get(i).newIntent(intent);
                return;
            }
        }

        try {
            // The current top is paused before the new activity is built and is stopped only after
            // the new one is set up, in the platform's lifecycle order.
            if (!stack.isEmpty())
                stack.get(stack.size() - 1).pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name), intent);
            stack.add(controller);
            // setup takes the new activity through to resumed and visible.
            controller.setup();
            if (stack.size() > 1)
                stack.get(stack.size() - 2).stop();
        } catch (ClassNotFoundException e) {
            System.out.println("[host] no screen here for " + intent);
        }
    }

    /**
     * Ends an activity, hands its result back and resumes the one beneath.
     */
    private void close(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Activity activity = controller.get();
        // An activity that has already destroyed itself is not taken through the lifecycle again.
        if (!activity.isDestroyed()) {
            // Only the top entry is still resumed and needs pausing first; entries beneath were
            // stopped when they were covered.
            if (index == stack.size())
                controller.pause();
            controller.stop().destroy();
        }
        // Its windows go with it, dialogs included
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // Unwraps the dialog's context until it reaches the closing activity or a non-wrapper,
            // so dialogs built on a wrapper around the activity are found too.
            while (context instanceof ContextWrapper && context != activity)
                context = ((ContextWrapper) context).getBaseContext();
            if (context == activity && dialog.isShowing())
                dialog.dismiss();
        }
        // Only when the top entry closed does the one beneath get a result and come back.
        if (index == stack.size() && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            try {
                // Passes the closed activity's result code and data to the activity beneath,
                // matched by the intent that started the closed one.
                shadowOf(below.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without asking for a result
            }
            // restart followed by resume brings the covered activity back through onRestart,
            // onStart and onResume.
            below.restart().resume();
        }
    }

    /**
     * Throws IndexOutOfBoundsException when the stack is empty.
     */
    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Scans from the most recently shown dialog backwards and returns the newest one still
     * showing, skipping any that have been dismissed.
     */
    private Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing())
                return dialogs.get(i);
        }
        return null;
    }

    /**
     * Prints the top activity's visible views, then those of each showing dialog in the order they
     * were shown.
     */
    private void printScreen(String when) {
        System.out.println("==== screen " + when + ": " + (stack.isEmpty() ? "no activity" : top().getClass().getSimpleName()));
        if (stack.isEmpty())
            return;
        printTexts(top().getWindow().getDecorView(), "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("  -- dialog:");
                printTexts(dialog.getWindow().getDecorView(), "    ");
            }
        }
    }

    /**
     * The notification shade: each notification's title, text and action buttons.
     */
    private void printNotifications() {
        System.out.println("==== notifications:");
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            StringBuilder line = new StringBuilder("  " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
            if (n.extras.getCharSequence(Notification.EXTRA_TEXT) != null)
                line.append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) != null)
                line.append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
            for (int i = 0; n.actions != null && i < n.actions.length; i++)
                line.append("  button ").append(n.actions[i].title);
            System.out.println(line);
        }
    }

    /**
     * Walks the visible tree and prints at most one line per view, using the first case that
     * applies: non-empty text, a Checkable with an id, a clickable leaf with an id, or an image
     * with an id drawn from a resource. The children of a printed view are still visited.
     */
    private void printTexts(View view, String indent) {
        if (!view.isShown() || !onScreen(view))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // CompoundButton is tested before Button because a checkbox is also a Button, so it
            // shows [x] or [ ] instead of the word button.
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[x]" : "[ ]") : view instanceof Button ? "button" : "text";
            // Newlines become spaces so each view stays on one line; [on] marks an activated view
            // or a button that App.isChecked reports for button_checked.
            System.out.println(indent + kind + " " + ((TextView) view).getText().toString().replace('\n', ' ')
                    + (view.getId() > 0 ? "  (" + idName(view) + ")" : "")
                    + (view.isActivated() || (view instanceof Button && App.isChecked((Button) view, R.id.button_checked)) ? " [on]" : "") + red((TextView) view));
        } else if (view instanceof Checkable && view.getId() > 0) {
            System.out.println(indent + "toggle (" + idName(view) + ")" + (((Checkable) view).isChecked() ? " [on]" : " [off]"));
        } else if (!(view instanceof ViewGroup) && view.isClickable() && view.getId() > 0) {
            System.out.println(indent + "button (" + idName(view) + ")" + (view.isActivated() ? " [on]" : ""));
        } else if (view instanceof ImageView && view.getId() > 0 && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() > 0) {
            System.out.println(indent + "image " + view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()) + "  (" + idName(view) + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    /**
     * Marks a text shown in the app's red (an alarm or a warning), in its letters or behind them.
     */
    private static String red(TextView view) {
        // Compares the text colour with the app's red, and the background colour too when the
        // background is a plain colour; a match on either adds the marker.
        int red = view.getResources().getColor(R.color.red);
        return view.getCurrentTextColor() == red || (view.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) view.getBackground()).getColor() == red) ? " [red]" : "";
    }

    private static boolean onScreen(View view) {
        // False when no part of the view lies within its parents' visible area, such as a row
        // scrolled out of a list.
        return view.getGlobalVisibleRect(new Rect());
    }

    private String idName(View view) {
        try {
            // An id with no resource entry makes getResourceEntryName throw
            // Resources.NotFoundException, a RuntimeException, and the number itself is returned
            // instead.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }
}

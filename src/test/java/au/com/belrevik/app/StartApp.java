package au.com.belrevik.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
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
    private static final int TICK = 100;

    private Context app;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private String lastToast;

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("log"))
            ShadowLog.stream = System.out;
        // Robolectric notes every broadcast on stderr; that is no part of the screen
        System.setErr(new PrintStream(System.err, true) {
            @Override
            public PrintStream format(String format, Object... args) {
                return format.startsWith("Intent = %s; Matching wrappers") ? this : super.format(format, args);
            }
        });
        app = RuntimeEnvironment.getApplication();
        // Time moves only as the runner moves it, animation frames included
        ShadowChoreographer.setPaused(true);

        // What the manifest asks for, as a user answering the prompts would
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);

        if (!"false".equals(System.getProperty("controller")))
            attachController();

        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        int seconds = Integer.getInteger("seconds", 20);
        run(seconds * 1000L);
        printScreen("after " + seconds + " s");

        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty())
                continue;
            try {
                step(step.trim());
            } catch (IllegalArgumentException e) {
                System.out.println("[host] step '" + step.trim() + "' not done: " + e.getMessage());
            }
            printScreen("after '" + step.trim() + "'");
        }
    }

    /**
     * The controller stand-in of stubs/controller, as the bonded Bluetooth controller.
     */
    private void attachController() {
        try {
            Class<?> standIn = Class.forName("au.com.belrevik.app.stubs.ControllerStandIn");
            standIn.getMethod("attach").invoke(null);
            System.out.println("[host] controller stand-in attached");
        } catch (ClassNotFoundException e) {
            System.out.println("[host] no controller stand-in");
        } catch (Exception e) {
            System.out.println("[host] controller stand-in failed: " + e);
        }
    }

    private void step(String step) throws Exception {
        String[] words = step.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "wait":
                run((long) (Double.parseDouble(arg) * 1000));
                return;
            case "back":
                Dialog dialog = topDialog();
                if (dialog != null)
                    dialog.onBackPressed();
                else
                    top().onBackPressed();
                break;
            case "tap":
                if (!tapDialog(arg))
                    touch(find(arg), 1, 50);
                break;
            case "doubletap":
                touch(find(arg), 2, 50);
                break;
            case "longpress":
                touch(find(arg), 1, 800);
                break;
            case "swipe": {
                String[] parts = arg.split("\\s+");
                View view = find(parts.length > 1 ? parts[1] : "left_pager");
                int[] at = new int[2];
                view.getLocationInWindow(at);
                int x1 = at[0] + view.getWidth() * 4 / 5, x2 = at[0] + view.getWidth() / 5, y = at[1] + view.getHeight() / 2;
                if (parts[0].equals("right")) {
                    int x = x1; x1 = x2; x2 = x;
                }
                Activity window = top();
                long down = SystemClock.uptimeMillis();
                dispatch(window, down, MotionEvent.ACTION_DOWN, x1, y);
                for (int i = 1; i <= 10; i++) {
                    idle(10);
                    dispatch(window, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y);
                }
                dispatch(window, down, MotionEvent.ACTION_UP, x2, y);
                break;
            }
            case "type": {
                String[] parts = arg.split("\\s+", 2);
                ((EditText) find(parts[0])).setText(parts.length > 1 ? parts[1] : "");
                break;
            }
            default:
                System.out.println("[host] unknown step: " + step);
                return;
        }
        run(1000);
    }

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
        view.performClick();
        return true;
    }

    /**
     * Touches the middle of a view through the activity, as a finger would.
     */
    private void touch(View view, int taps, int holdMillis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // A gesture stays with the window it began in
        Activity window = top();
        for (int i = 0; i < taps; i++) {
            long down = SystemClock.uptimeMillis();
            dispatch(window, down, MotionEvent.ACTION_DOWN, x, y);
            idle(holdMillis);
            dispatch(window, down, MotionEvent.ACTION_UP, x, y);
            idle(50);
        }
    }

    private void dispatch(Activity window, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    private View find(String target) {
        View view = find(top().getWindow().getDecorView(), target);
        if (view == null)
            throw new IllegalArgumentException("Nothing on the screen is called '" + target + "'");
        return view;
    }

    /**
     * A shown view whose text or id name is the target.
     */
    private View find(View view, String target) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && target.equalsIgnoreCase(((TextView) view).getText().toString().trim()))
            return view;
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
     * Runs the app for a while: the app's threads in real time, the main looper in step with them.
     */
    private void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += TICK) {
            Thread.sleep(TICK);
            idle(TICK);
        }
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        host();
    }

    /**
     * The system's part: services, alarms, activities started and finished, a frame drawn.
     */
    private void host() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            startService(intent);
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null)
                service.destroy();
        }

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime()))
                alarms.fireAlarm(alarm);
        }

        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            startActivity(intent);

        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing() || activity.isDestroyed())
                close(i);
        }

        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            System.out.println("[host] the app ended its process to restart");
            ShadowProcess.clearKilledProcesses();
        }

        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast))
            System.out.println("[host] toast: " + toast);
        lastToast = toast;

        // Drawing a frame runs the views' scrolling
        if (!stack.isEmpty()) {
            View decor = top().getWindow().getDecorView();
            if (decor.getWidth() > 0 && decor.getHeight() > 0)
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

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
        ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
        if (info == null || !info.packageName.equals(app.getPackageName())) {
            System.out.println("[host] no screen here for " + intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty())
                close(stack.size() - 1);
        }

        // One instance comes to the front again
        boolean reuse = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0;
        for (int i = 0; reuse && i < stack.size(); i++) {
            if (stack.get(i).get().getClass().getName().equals(info.name)) {
                while (stack.size() > i + 1)
                    close(stack.size() - 1);
                stack.get(i).newIntent(intent);
                return;
            }
        }

        try {
            if (!stack.isEmpty())
                stack.get(stack.size() - 1).pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name), intent);
            stack.add(controller);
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
        if (!activity.isDestroyed()) {
            if (index == stack.size())
                controller.pause();
            controller.stop().destroy();
        }
        if (index == stack.size() && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            try {
                shadowOf(below.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without asking for a result
            }
            below.restart().resume();
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing())
                return dialogs.get(i);
        }
        return null;
    }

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

    private void printTexts(View view, String indent) {
        if (!view.isShown() || !onScreen(view))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[x]" : "[ ]") : view instanceof Button ? "button" : "text";
            System.out.println(indent + kind + " " + ((TextView) view).getText().toString().replace('\n', ' ')
                    + (view.getId() > 0 ? "  (" + idName(view) + ")" : ""));
        } else if (!(view instanceof ViewGroup) && view.isClickable() && view.getId() > 0) {
            System.out.println(indent + "button (" + idName(view) + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    private static boolean onScreen(View view) {
        return view.getGlobalVisibleRect(new Rect());
    }

    private String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }
}

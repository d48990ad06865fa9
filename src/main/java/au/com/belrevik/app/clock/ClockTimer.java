/*
 * Counts a duration in milliseconds down against the wall clock and reports to one listener. start
 * fixes an end time from duration. While running, a Handler loop ticks about once a second and
 * recomputes duration as end time minus now. Once that goes negative, the loop calls onComplete.
 * stop, pause and resume keep the remaining time in duration. duration is therefore both the
 * length set before start and the live remaining time.
 */
package au.com.belrevik.app.clock;

import android.os.Handler;

import java.util.Locale;

public class ClockTimer {

    private ClockTimerListener  listener = null;
    /**
     * Public so that panels can set it directly while the timer is stopped; start reads it.
     */
    public  long                duration;
    private long                endTime = 0;
    /**
     * Kept so that restart can go back to the length last started.
     */
    private long                startDuration = 0;
    private boolean             running = false;
    private Handler             tickHandler;

    public ClockTimer() {}

    public void start() {
        startDuration = duration;
        endTime = System.currentTimeMillis() + duration;
        running = true;
        // new Handler() binds to the calling thread's Looper, so start must be called on a thread
        // that has one.
        createHandler();
    }

    public synchronized void stop() {
        running = false;
        tick();
    }

    public void restart() {
        stop();
        duration = startDuration;
        start();
    }

    public synchronized void pause() {
        if (!isRunning()) return;
        running = false;
        tick();
    }

    public void reset() {
        synchronized (this) {
            duration = 0;
            endTime = 0;
            running = false;
        }
        createHandler();
        // With endTime at zero, this tick computes a negative duration, so the listener gets
        // onComplete and duration ends at zero.
        tick();
    }

    public void resume() {
        if (running) return;
        synchronized (this) {
            running = true;
            endTime = System.currentTimeMillis() + duration;
        }
        createHandler();
        tick();
    }

    private void tick() {
        if (listener != null) {
            // Without a listener, duration is not recomputed.
            duration = endTime - System.currentTimeMillis();
            if (duration < 0) {
                running = false;
                duration = 0;
                endTime = 0;
                listener.onComplete();
            } else
                listener.onTick(duration);
        }
    }

    private void createHandler() {
        // Clearing the old handler's posts keeps only one tick loop alive.
        if (tickHandler != null) tickHandler.removeCallbacksAndMessages(null);
        tickHandler = new Handler();
        tickHandler.post(new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick();
                    tickHandler.postDelayed(this, 1000);
                }
            }
        });
    }

    public String getHoursString() { return String.format(Locale.US, "%02d", getHours()); }
    public int getHours() {
        // Example: 3725000 ms gives 1 h, then (3725 % 3600) / 60 = 2 min, then 3725 % 60 = 5 s.
        return (int)(duration / 1000) / 3600;
    }

    public String getMinutesString() { return String.format(Locale.US, "%02d", getMinutes()); }
    public int getMinutes() {
        return (int)(duration / 1000 % 3600) / 60;
    }

    public String getSecondsString() { return String.format(Locale.US, "%02d", getSeconds()); }
    public int getSeconds() {
        return (int)(duration / 1000) % 60 ;
    }

    public boolean isRunning() {
        return running;
    }

    public void setListener(ClockTimerListener listener) { this.listener = listener; }
    public interface ClockTimerListener {
        void onTick(long millisUntilFinished);
        void onComplete();
    }
}

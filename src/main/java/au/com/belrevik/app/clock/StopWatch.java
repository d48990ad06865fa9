/*
 * Measures elapsed time from a start timestamp and reports it to one listener about ten times a
 * second. While running, elapsed time is now minus startTime. pause or stop freezes it into
 * currentTime. resume moves startTime back by that amount so counting carries on. The getters
 * split elapsed time into hours, minutes, seconds and tenths, capped at 99:59:59.
 */
package au.com.belrevik.app.clock;

import android.os.Handler;

import java.util.Locale;

public class StopWatch {

    private StopWatchListener listener = null;
    /**
     * start(offset) sets this back by the offset, so counting begins from that amount.
     */
    private long              startTime = 0;
    private boolean             running = false;
    /**
     * Holds the frozen elapsed time, which is read only when not running.
     */
    private long                  currentTime = 0;

    /**
     * 99 h 59 min 59 s equals 359999000 ms, which still fits in int arithmetic.
     */
    private static long            MAX_DURATION = (99*60*60*1000) + (59*60*1000) + (59*1000);

    private Handler tickHandler;


    public StopWatch() {

    }

    public StopWatch(StopWatchListener tmp) {
        listener = tmp;
    }

    public void start() {
        startTime = System.currentTimeMillis();
        running = true;
        createHandler();
    }

    public void start(long timeOffset) {
        // stop freezes the previous run and sends one tick before the offset start replaces it.
        stop();
        startTime = System.currentTimeMillis() - timeOffset;
        running = true;
        createHandler();
    }

    public synchronized void stop() {
        if (!isRunning()) return;
        running = false;
        currentTime = System.currentTimeMillis() - startTime;
        tick();
    }

    public void restart() {
        stop();
        // reset sends a tick of 0 before counting starts again.
        reset();
        start();
    }

    public synchronized void pause() {
        if (!isRunning()) return;
        running = false;
        currentTime = System.currentTimeMillis() - startTime;
        tick();
    }

    public void reset() {
        synchronized (this) {
            startTime = 0;
            currentTime = 0;
            running = false;
        }
        // running is false here, so the posted runnable exits without rescheduling, and the direct
        // tick reports 0.
        createHandler();
        tick();
    }

    public void resume() {
        if (running) return;
        synchronized (this) {
            running = true;
            // Example: paused at 5000 ms and resumed at time T, startTime becomes T − 5000, so the
            // next tick reports about 5000.
            startTime = System.currentTimeMillis() - currentTime;
        }
        createHandler();
        tick();
    }

    private void tick() {
        if (listener != null)
            listener.onTick(running ? System.currentTimeMillis() - startTime : currentTime);
    }

    private void createHandler() {
        if (tickHandler != null) tickHandler.removeCallbacksAndMessages(null);
        tickHandler = new Handler();
        tickHandler.post(new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick();
                    // Reschedules every 100 ms only while running. createHandler first removes the
                    // old handler's posts, so only one loop exists.
                    tickHandler.postDelayed(this, 100);
                }
            }
        });
    }

    public void validateHandler() {
        // Builds a loop only if none was ever made; a handler that exists but has stopped is left
        // as it is.
        if (tickHandler == null) createHandler();
    }

    public long getElapsedTimeMiliseconds() {
        long duration = isRunning() ? System.currentTimeMillis() - startTime : currentTime;
        if (duration > MAX_DURATION)
            duration = MAX_DURATION;
        // Keeps only the tenths digit. Example: 3725400 ms gives hour 1, minute 2, second 5 and
        // tenth 4. In each getter, zero or negative elapsed time is returned unchanged.
        if (duration > 0)
            duration = (duration % 1000) / 100;
        return duration;
    }

    public long getElapsedTimeSecs() {
        long duration = isRunning() ? System.currentTimeMillis() - startTime : currentTime;
        if (duration > MAX_DURATION)
            duration = MAX_DURATION;
        if (duration > 0)
            duration = (duration / 1000) % 60;
        return duration;
    }

    public long getElapsedTimeMin() {
        long duration = isRunning() ? System.currentTimeMillis() - startTime : currentTime;
        if (duration > MAX_DURATION)
            duration = MAX_DURATION;
        if (duration > 0)
            duration = (duration / 1000 / 60) % 60;
        return duration;
    }

    public long getElapsedTimeHour() {
        long duration = isRunning() ? System.currentTimeMillis() - startTime : currentTime;
        if (duration > MAX_DURATION)
            duration = MAX_DURATION;
        if (duration > 0)
            duration = (duration / 1000 / 60) / 60;
        return duration;
    }

    @Override
    public String toString() {
        // Tenths are left out and the hour is not padded, as in 1:02:05.
        return String.format(Locale.US, "%d:%02d:%02d", getElapsedTimeHour(), getElapsedTimeMin(), getElapsedTimeSecs());
    }

    public boolean isRunning() {
        return running;
    }

    public void setListener(StopWatchListener listener) {
        this.listener = listener;
    }

    public interface StopWatchListener {
        void onTick(long millisecondsElapsed);
    }

}

package au.com.belrevik.app.calibration;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * Counts down once a second on a TextView: shows each number from the start count down to 1, runs
 * the animation on it, then hides the view and tells the listener the countdown has ended.
 */
public class CountDownAnimation {

    public interface CountDownListener {
        void onCountDownEnd(CountDownAnimation animation);
    }

    private static final long TICK_MS = 1000;

    private final TextView textView;
    private final int startCount;
    private int currentCount;
    private Animation animation = new AlphaAnimation(1.0f, 0.0f);
    private CountDownListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (currentCount > 0) {
                textView.setText(String.valueOf(currentCount));
                textView.startAnimation(animation);
                currentCount--;
                handler.postDelayed(this, TICK_MS);
            } else {
                textView.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onCountDownEnd(CountDownAnimation.this);
                }
            }
        }
    };

    public CountDownAnimation(TextView textView, int startCount) {
        this.textView = textView;
        this.startCount = startCount;
        animation.setDuration(TICK_MS);
    }

    public void setCountDownListener(CountDownListener listener) {
        this.listener = listener;
    }

    /**
     * An animation without a duration of its own (such as an AnimationSet of parts without one)
     * is given one tick, so each number animates for the second it is shown.
     */
    public void setAnimation(Animation animation) {
        if (animation.getDuration() == 0) {
            animation.setDuration(TICK_MS);
        }
        this.animation = animation;
    }

    public void start() {
        handler.removeCallbacks(tick);
        currentCount = startCount;
        textView.setText(String.valueOf(startCount));
        textView.setVisibility(View.VISIBLE);
        handler.post(tick);
    }
}

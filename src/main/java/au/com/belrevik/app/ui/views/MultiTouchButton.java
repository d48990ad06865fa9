/*
 * Button that reports a gesture with two or more fingers as one down/up pair through a listener,
 * and treats a plain single-finger release as a click. onTouchEvent keeps three fields in step:
 * downMessageSent and upMessageSent record which half of the pair has been reported, and downTime
 * holds the time of the reported down, or -1 when no press is active. A runnable posted on a
 * Handler can deliver the up later, and it also resets downTime.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class MultiTouchButton extends Button
{
    public interface OnMultiTouchListener
    {
        void onMultiTouchDown();
        void onMultiTouchUp();
    }

    /**
     * Stays true from a reported down until the next ACTION_UP or ACTION_CANCEL, so the release
     * that ends a multi-touch is not turned into a click.
     */
    private boolean downMessageSent = false;
    /**
     * Starts true so that no up can be reported before a down.
     */
    private boolean upMessageSent = true;
    /**
     * Time of the reported down, or -1 once the up has been delivered or when none was sent.
     */
    private long downTime = -1;

    /**
     * When null, onTouchEvent skips all multi-touch logic and only the click handling runs.
     */
    public OnMultiTouchListener multiTouchListener;

    public MultiTouchButton(Context context)
    {
        super(context);
    }

    public MultiTouchButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MultiTouchButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    private Handler delayedUpHandler = new Handler();
    /**
     * Delivers an up that onTouchEvent deferred, then clears downTime so the button accepts new
     * downs again.
     */
    private Runnable delayedUpRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            multiTouchListener.onMultiTouchUp();
            downTime = -1;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (multiTouchListener != null)
        {
            // True while a reported press is active, including while a deferred up is still
            // pending.
            boolean ignore = downTime > 0;
            // Check for multiple pointers pushing the down button
            if (ignore && (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)) {
                // Returning false drops any new finger that arrives during an active press.
                return false;
            } else if (event.getPointerCount() > 1 && !ignore && !downMessageSent &&
                    (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN))
            {
                // Only an event that already carries two or more pointers reaches here, for
                // example the second finger's ACTION_POINTER_DOWN. The first finger's ACTION_DOWN
                // has one pointer and falls through.
                multiTouchListener.onMultiTouchDown();
                downMessageSent = true;
                upMessageSent = false;
                downTime = System.currentTimeMillis();
            } else if (!upMessageSent && downMessageSent && (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP || event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
                // The first pointer-up, up or cancel after a reported down ends the pair, even if
                // other fingers are still down.
                long delta = System.currentTimeMillis() - downTime;
                // Keeps at least 200 ms between down and up. For example, a down at 1000 ms and a
                // release at 1150 ms give a delta of 150, so the up is posted 50 ms later.
                if (ignore && delta <= 200) {
                    delayedUpHandler.postDelayed(delayedUpRunnable, 200 - delta);
                } else {
                    multiTouchListener.onMultiTouchUp();
                    downTime = -1;
                }
                // Set now, even when the up is deferred, so that later pointer-ups are not
                // reported a second time.
                upMessageSent = true;
            }

        }

        // A release that did not end a multi-touch counts as a click
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
        {
            if (downMessageSent)
            {
                downMessageSent = false;
            }
            else
            {
                performClick();
            }
        }

        // A cancelled gesture ends any multi-touch without a click
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
        {
            downMessageSent = false;
        }

        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

}

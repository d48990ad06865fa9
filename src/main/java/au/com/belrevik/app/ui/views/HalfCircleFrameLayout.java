/*
 * A frame layout drawn as a half disc with a theme-coloured outline. Normally it shows the top
 * half with a plus and a minus sign; when inverted, it shows the bottom half with only the minus.
 * A long press starts a repeating runnable that reports elapsed time and a count to the listener,
 * with gaps that shrink as the count grows. Release or cancel stops it and sends one final report
 * with count -1.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import au.com.belrevik.app.App;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;

public class HalfCircleFrameLayout extends FrameLayout {
    private Paint fillPaint, strokePaint, symbolPaint;
    private RectF rectF;
    private RectF minusRect, plusRect;
    private boolean inverted = false;

    public HalfCircleFrameLayout(Context context, AttributeSet attrs) {

        super(context, attrs);

        // call this to let the ViewGroup be drawn
        setWillNotDraw(false);
        // Long-click must be enabled for performLongClick to start the repeats.
        setLongClickable(true);
        fillPaint = new Paint();
        strokePaint = new Paint();
        symbolPaint = new Paint();

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        // The layout editor uses fixed yellow for the outline and the symbols instead of the theme
        // colour.
        strokePaint.setColor(  isInEditMode() ? ThemeManager.YELLOW : ThemeManager.getInstance().getThemeColor() );
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(App.toPixels(4));
        strokePaint.setAntiAlias(true);
        symbolPaint.setColor(  !isInEditMode() ? ThemeManager.getInstance().getThemeColor() : ThemeManager.YELLOW );
        symbolPaint.setStyle(Paint.Style.FILL);
        symbolPaint.setAntiAlias(true);

        if (attrs != null) {

            TypedArray typedArray;
            typedArray = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.HalfCircleFrameLayout,
                    0, 0
            );

            try {
                inverted = typedArray.getBoolean(R.styleable.HalfCircleFrameLayout_inverted, false);
            } finally {
                typedArray.recycle();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Inverted, the oval spans from -h to h so its centre lies on the top edge and the lower
        // half shows. Otherwise the oval extends to twice the height so its centre sits near the
        // bottom edge and the upper half shows.
        if (inverted) {
            rectF = new RectF( App.toPixels(2) , -h  + App.toPixels(2) , w - App.toPixels(2) , h - App.toPixels(2) );
        } else {
            rectF = new RectF( App.toPixels(2) , App.toPixels(2), w - App.toPixels(2), (h - App.toPixels(2)) * 2 );
        }

        // The symbol half-length is w/6 and the bar thickness is h/5, using integer division for
        // centring. For w=200 and h=100, the minus is (67,40,133,60) and the plus bar is
        // (90,17,110,83).
        int mySymbolSize = (int)(w / 6f);
        int myStrokeWidth = (int)(h / 5f);
        minusRect = new RectF (w / 2 - mySymbolSize , h / 2 - myStrokeWidth / 2 , w / 2 + mySymbolSize , h / 2 + myStrokeWidth / 2);
        plusRect = new RectF (w / 2 - myStrokeWidth / 2, h / 2 - mySymbolSize , w / 2 + myStrokeWidth / 2 , h / 2 + mySymbolSize);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        super.dispatchSetPressed(pressed);
        // Redrawing on every pressed change lets onDraw switch the fill colour.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isPressed()) {
            // The pressed fill is opaque dark grey 0xFF333333; otherwise it is opaque black
            // 0xFF000000.
            fillPaint.setColor(-0xcccccd);
        } else {
            fillPaint.setColor(-0x1000000);
        }

        if (inverted) {
            // Angles run clockwise from three o'clock, so a sweep from 360 covers the bottom half
            // and a sweep from 180 covers the top half. Fill is drawn before stroke so the outline
            // stays on top.
            canvas.drawArc(rectF, 360, 180, true, fillPaint);
            canvas.drawArc(rectF, 360, 180, true, strokePaint);
            canvas.drawRect(minusRect, symbolPaint);

        } else {
            canvas.drawArc(rectF, 180, 180, true, fillPaint);
            canvas.drawArc(rectF, 180, 180, true, strokePaint);
            canvas.drawRect(minusRect, symbolPaint);
            canvas.drawRect(plusRect, symbolPaint);
        }
        super.onDraw(canvas);
    }

    private RepeatListener repeatListener;
    private long interval = 500;
    private long startTime;
    private int repeatCount;
    // Repeats while pressed, speeding up as the repeat count grows
    private Runnable mRepeater = new Runnable() {
        @Override
        public void run() {
            // doRepeat increments the count before the interval is picked. After the first run the
            // count is 1, giving 300 ms; counts 6 to 10 give 150 ms, 11 to 20 give 100 ms, and
            // above 20 give 20 ms.
            doRepeat(false);

            if (repeatCount <= 5){
                interval = 300;
            }
            if (repeatCount > 5){
                interval = 150;
            }
            if (repeatCount > 10){
                interval = 100;
            }
            if (repeatCount > 20){
                interval = 20;
            }

            // The runnable reposts itself only while still pressed, so the chain stops on its own
            // if the press ends.
            if (isPressed()) {
                postDelayed(this, interval);
            }
        }
    };

    public void setRepeatListener(RepeatListener repeatListener) {
        this.repeatListener = repeatListener;
    }

    @Override
    public boolean performLongClick() {
        // Start a repeating runnable:
        startTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(mRepeater);
        return true;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
            // Pending repeats are cancelled first. A non-zero startTime means a long press ran, so
            // exactly one final -1 report is sent and a short tap sends none.
            removeCallbacks(mRepeater);
            if (startTime != 0){
                doRepeat(true);
                startTime = 0;
            }
        }

        return super.onTouchEvent(event);
    }

    private void doRepeat(boolean last) {
        long now = SystemClock.elapsedRealtime();
        if (repeatListener != null) {
            // The post-increment means the listener sees 0 on the first repeat.
            repeatListener.onRepeat(this, now - startTime, last ? -1 : repeatCount++);
        }
    }


    public interface RepeatListener {
        void onRepeat(View view, long duration, int repeatCount);
    }
}

/*
 * Shared base for app screens, adding theme refresh and an idle watermark. A broadcast receiver
 * lives from onCreate to onDestroy. On each theme change it walks the content view tree and asks
 * every visible Themeable view to recolour. Every resume or user interaction fades the watermark
 * out and restarts a two-minute timer, after which it fades in to 25% opacity. Pausing cancels the
 * timer. The class also applies request-500 results to ARBEditText fields and slides the screen
 * out when the launch intent carries "for_left_panel".
 */
package au.com.belrevik.app.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ui.views.ARBEditText;
import au.com.belrevik.app.ui.views.Themeable;

public class BaseActivity extends ActivityOverLock {

    /**
     * Loaded once, through whichever context first asks, then shared by every instance through the
     * static field.
     */
    private static Drawable watermark;

    static Drawable getWatermark(Context context) {
        if (watermark == null) {
            watermark = context.getResources().getDrawable(R.drawable.watermark);
        }
        return watermark;
    }

    private boolean isRunning = false;

    public boolean isRunning() {
        // Both conditions are needed. isRunning covers the span between onResume and onPause, and
        // isDestroyed excludes an activity being torn down.
        return isRunning && !isDestroyed();
    }

    private BroadcastReceiver colorChangedBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Starting from the content root limits the refresh to this activity's own views.
            ViewGroup root = findViewById(android.R.id.content);
            updateThemeableViews(root);
        }
    };

    /**
     * When set, this view is searched first for the result's target field. It is cleared after one
     * use.
     */
    public View resultFindRoot = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must stay paired with the unregisterReceiver call in onDestroy.
        registerReceiver(colorChangedBroadcastReceiver, new IntentFilter("theme_changed"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        App.adjustScreenBrightness();

        resetIdleHandler();
        // Set only after the idle timer has restarted.
        isRunning = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For an OK result, both value and view_id must be present; -1 marks a missing id.
        if (requestCode == 500 && resultCode == RESULT_OK) {
            if (data != null) {
                String value = data.getStringExtra("value");
                int viewId = data.getIntExtra("view_id", -1);

                if (value != null && viewId != -1) {
                    View view = null;

                    if (resultFindRoot != null) {
                        view = resultFindRoot.findViewById(viewId);
                        // Cleared so that a later result does not search an old subtree.
                        resultFindRoot = null;
                    }

                    if (view == null) {
                        view = findViewById(viewId);
                    }

                    if (view != null && view instanceof ARBEditText) {
                        try {
                            // The parsed number is discarded; this call only rejects non-numeric
                            // text. If it throws NumberFormatException, the field keeps its old
                            // text and the failure is logged.
                            GlobalSettingsHub.parseFloat(String.valueOf(value));

                            ((ARBEditText)view).setText(String.valueOf(value));
                            ((ARBEditText)view).loseFocus();
                        } catch (NumberFormatException e) {
                            Log.e("ARBLINX", "Unable to parse pressure value");
                        }
                    }

                }
            }
        } else if (requestCode == 500 && resultCode == RESULT_CANCELED) {
            // On cancel, the field is only unfocused. Unlike the OK path, only the activity's own
            // tree is searched, not resultFindRoot.
            if (data != null) {
                int viewId = data.getIntExtra("view_id", -1);

                if (viewId != -1) {
                    View view = findViewById(viewId);
                    if (view != null && view instanceof ARBEditText) {
                        ((ARBEditText)view).loseFocus();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the timer so the watermark cannot appear while the screen is not in front, and
        // fades out one that is already showing.
        cancelIdleHandler();
        isRunning = false;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(colorChangedBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        // Every key or touch dispatched to the activity postpones the watermark for another two
        // minutes.
        resetIdleHandler();
    }

    protected boolean hasWatermark() {
        return findViewById(R.id.watermark) != null;
    }

    private Handler idleHandler = new Handler();
    private Runnable idleRunner = new Runnable() {

        @Override
        public void run() {

            if(!hasWatermark())
                return;

            ImageView iv = findViewById(R.id.watermark);
            if(iv==null)
                return;

            // The view is made visible first, so the fade in starts from fully transparent.
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.w136);

            // Fades alpha from 0 to 0.25 over 3 seconds, leaving the watermark faint.
            ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(iv, "alpha", 0.0f, 0.25f);
            alphaAnimation.setDuration(3000);
            alphaAnimation.start();        }
    };

    protected void resetIdleHandler() {
        idleHandler.removeCallbacks(idleRunner);
        // On layouts without a watermark view, the timer is cancelled and never restarted.
        if(!hasWatermark())
            return;
        View iv = findViewById(R.id.watermark);
        if(iv==null)
            return;

        // This runs even if the watermark is already hidden: a 250 ms fade that ends with the view
        // GONE.
        fadeOut(iv);

        // 120 * 1000 ms is two minutes of inactivity.
        idleHandler.postDelayed(idleRunner, 120 * 1000);
    }

    protected void cancelIdleHandler() {
        idleHandler.removeCallbacks(idleRunner);
        View iv = findViewById(R.id.watermark);
        if(iv==null)
            return;

        fadeOut(iv);
    }

    private void fadeOut(final View iv) {
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(iv, "alpha", 0.25f, 0.0f);
        alphaAnimation.setDuration(250);
        alphaAnimation.start();
        // The end callback fires after the 250 ms fade, so adding the listener after start still
        // hides the view.
        alphaAnimation.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                iv.setVisibility(View.GONE);
            }
        });
    }

    public void updateThemeableViews(ViewGroup root) {
        if (root == null) {
            return;
        }

        int childCount = root.getChildCount();
        for (int index=0; index < childCount; index++) {
            View child = root.getChildAt(index);
            // Hidden subtrees are skipped and are only recoloured by a later broadcast that
            // arrives while they are visible.
            if (child == null || child.getVisibility() != View.VISIBLE) {
                continue;
            }

            // Recursion stops at a Themeable view; its children are not walked here.
            if (child instanceof Themeable) {
                ((Themeable)child).updateThemeColor();
            } else if (child instanceof ViewGroup) {
                updateThemeableViews((ViewGroup)child);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getIntent() != null && getIntent().hasExtra("for_left_panel")) {
            // A true or absent boolean slides the screen out to the left, and false slides it to
            // the right. The incoming screen uses null_animation.
            overridePendingTransition(R.anim.null_animation, getIntent().getBooleanExtra("for_left_panel", true) ? R.anim.slide_out_to_left : R.anim.slide_out_to_right);
        }
    }

    /**
     * Gives the same exit animation as back, for code that closes the screen itself.
     */
    public void finishWithTransition() {
        finish();
        if (getIntent() != null && getIntent().hasExtra("for_left_panel")) {
            overridePendingTransition(R.anim.null_animation, getIntent().getBooleanExtra("for_left_panel", true) ? R.anim.slide_out_to_left : R.anim.slide_out_to_right);
        }
    }
}

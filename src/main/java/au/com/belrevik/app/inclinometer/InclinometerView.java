/*
 * Draws an inclinometer dial: a white circle, theme-coloured limit arcs at the alarm angle on each
 * side, a diameter line tilted by the current angle, and a vehicle picture rotated with it.
 * setAngleCurrent turns a reading into a display angle, flipping its sign by type and side. It
 * then either jumps to that angle or animates angleAnimate toward it over 300 ms, and onDraw only
 * reads angleAnimate. The sign is chosen when the angle is set, so setType must come before
 * setAngleCurrent. When inactive, the angle is zero, the line is hidden and the vehicle is half
 * transparent.
 */
package au.com.belrevik.app.inclinometer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;

public class InclinometerView extends View {

	private int type;
	private boolean showFront = false;
	private boolean isActive = true;

	private int angleAlarm;
	/**
	 * Target display angle after sign handling; angleAnimate is the angle drawn and anglePrevious
	 * is where the current animation started.
	 */
	private float angleCurrent;
	private float anglePrevious;
	private float angleAnimate;
	private Paint outerCirclePaint;
	private Paint innerCirclePaint;
	private Paint anglePaint;
	private Paint vehiclePaint;
	private Paint vehiclePaintInactive;
	private Interpolator interpolator;

	private ValueAnimator valueAnimator;

	/**
	 * Static, so the first view decodes the three pictures and every later instance shares them.
	 */
	private static Bitmap vehicleBitmapPitch;
	private static Bitmap vehicleBitmapRollFront;
	private static Bitmap vehicleBitmapRollRear;

	public InclinometerView(Context context) {
		super(context);
		init(context);
	}

	public InclinometerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	public InclinometerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);

	}

	public InclinometerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);

	}

	/**
	 * Fits the image in the container keeping its aspect ratio, then centres it; with
	 * scaleInsideOnly an image is only shrunk, never enlarged. Example: a 200x200 container and a
	 * 100x50 image give ratios 2 and 4, take 2, and yield 200x100 at left 0, top 50.
	 */
	private static RectF calcCenter(float containerWidth, float containerHeight,
								   int imageWidth, int imageHeight, boolean scaleInsideOnly) {

		float scaledWidth = imageWidth;
		float scaledHeight = imageHeight;

		float scaleRatioWidth = containerWidth / scaledWidth;
		float scaleRatioHeight = containerHeight / scaledHeight;

		float scaleRatio = Math.min(scaleRatioWidth, scaleRatioHeight);

		if (!scaleInsideOnly || scaleRatio < 1) {
			scaledHeight *= scaleRatio;
		}
		if (!scaleInsideOnly || scaleRatio < 1) {
			scaledWidth *= scaleRatio;
		}

		float spaceLeft = (containerWidth - scaledWidth) / 2;
		float spaceTop = (containerHeight - scaledHeight) / 2;
		return new RectF(spaceLeft, spaceTop, spaceLeft + scaledWidth, spaceTop + scaledHeight);
	}

	public void setActive(boolean active) {
		isActive = active;
		invalidate();
	}

	public boolean isActive() {
		return isActive;
	}

	public void setAngleAlarm(int angleAlarm) {
		this.angleAlarm = angleAlarm;
	}

	public void setAngleCurrent(int angleCurrent, boolean animate) {
		// type 0 is roll
		if (type == InclinometerModule.InclinometerType.ROLL) {
			if (showFront) {
				this.angleCurrent = -angleCurrent;
			} else {
				this.angleCurrent = angleCurrent;
			}
		} else {
			this.angleCurrent = -angleCurrent;
		}
		if(!isActive){
			this.angleCurrent = 0;
		}

		if (!animate) {
			anglePrevious = this.angleAnimate = this.angleCurrent;
			invalidate();
			return;
		}
		// Animation starts from the angle on screen, so a new reading in mid-animation carries on
		// from there instead of jumping.
		float angleShown = angleAnimate;
		anglePrevious = angleShown;

		// If the shown angle already equals the target, no animation starts; a running one keeps
		// going, but the range check rejects its frames and its end lands on the new target.
		if (Float.compare(anglePrevious, this.angleCurrent) != 0) {
			if (valueAnimator != null && valueAnimator.isRunning()) {
				valueAnimator.end();
				// end() snaps both fields to the new target, so the angle on screen is put back.
				anglePrevious = angleShown;
				angleAnimate = angleShown;
			}
			// The animator and its listeners are built once and reused, and later calls only
			// replace its values. The listeners read the fields on each frame, so they follow the
			// latest start and target.
			if (valueAnimator == null) {
				valueAnimator = ValueAnimator.ofFloat(anglePrevious, this.angleCurrent);
				valueAnimator.setDuration(300);
				valueAnimator.setInterpolator(interpolator);

				valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						float angle = (Float) valueAnimator.getAnimatedValue();
						float min = Math.min(anglePrevious, InclinometerView.this.angleCurrent);
						float max = Math.max(anglePrevious, InclinometerView.this.angleCurrent);
						// Frames outside the span from start to target are ignored, keeping
						// angleAnimate between them.
						if (angle <= max && angle >= min) {
							angleAnimate = angle;
						}
						invalidate();
					}
				});

				valueAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						anglePrevious = InclinometerView.this.angleCurrent;
						angleAnimate = InclinometerView.this.angleCurrent;
						invalidate();
					}
				});
			} else {
				valueAnimator.setFloatValues(anglePrevious, this.angleCurrent);
			}
			valueAnimator.start();
		}
		invalidate();
	}

	private void init(Context context) {
		isActive = GlobalSettingsHub.getInstance().getBoolValue(GlobalSettingsHub.Key.InputStatusAccessoryPowerOn, false);
		interpolator = new DecelerateInterpolator();
		angleAlarm = 0;
		angleCurrent = 0;
		outerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outerCirclePaint.setColor(ThemeManager.getInstance().getThemeColor());
		outerCirclePaint.setStyle(Paint.Style.STROKE);
		outerCirclePaint.setStrokeWidth(20);

		innerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		innerCirclePaint.setColor(Color.WHITE);
		innerCirclePaint.setStyle(Paint.Style.STROKE);
		innerCirclePaint.setStrokeWidth(9);

		anglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		anglePaint.setColor(ThemeManager.getInstance().getThemeColor());
		anglePaint.setStyle(Paint.Style.STROKE);
		anglePaint.setStrokeWidth(9);

		Resources res = context.getResources();
		// Decoded with the first view's resources and reused by every later view.
		if (vehicleBitmapPitch == null) {
			vehicleBitmapPitch = BitmapFactory.decodeResource(res, R.drawable.ic_inclinometer_pitch);
		}
		if (vehicleBitmapRollRear == null) {
			vehicleBitmapRollRear = BitmapFactory.decodeResource(res, R.drawable.ic_inclinometer_roll_rear);
		}
		if (vehicleBitmapRollFront == null) {
			vehicleBitmapRollFront = BitmapFactory.decodeResource(res, R.drawable.ic_inclinometer_roll_front);
		}
		vehiclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		vehiclePaintInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
		vehiclePaintInactive.setAlpha(128);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The angle line is drawn first, so the arcs, the circle and the vehicle are painted over
		// it.
		drawAngleLine(canvas, angleAnimate);
		drawLimitGuide(canvas);
		drawInnerGuide(canvas);
		drawVehicle(canvas, angleAnimate);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setType(int type, boolean showFront) {
		this.type = type;
		this.showFront = showFront;
	}

	public int getType() {
		return type;
	}

	private Bitmap getVehicleBitmap() {
		if (type == InclinometerModule.InclinometerType.ROLL) {
			if(!showFront){
				return vehicleBitmapRollRear;
			}else{
				return vehicleBitmapRollFront;
			}
		} else {
			return vehicleBitmapPitch;
		}
	}

	private void drawLimitGuide(Canvas canvas) {
		int x = getWidth() / 2;
		int y = getHeight() / 2;
		float radius = 0.42f * getWidth();

		radius += 18;
		RectF oval = new RectF(x - radius, y - radius, x + radius, y + radius);
		// Android arc angles run clockwise from 3 o'clock, and the four arcs leave a 3 degree gap
		// at 180 and at 0. With angleAlarm 30 they cover 150 to 178.5, 181.5 to 210, 330 to 358.5
		// and 1.5 to 30.
		canvas.drawArc(oval, 180 - angleAlarm, angleAlarm - 1.5f, false, outerCirclePaint);
		canvas.drawArc(oval, 181.5f, angleAlarm - 1.5f, false, outerCirclePaint);
		canvas.drawArc(oval, 0 - angleAlarm, angleAlarm - 1.5f, false, outerCirclePaint);
		canvas.drawArc(oval, 1.5f, angleAlarm - 1.5f, false, outerCirclePaint);
	}

	private void drawInnerGuide(Canvas canvas) {
		int x = getWidth() / 2;
		int y = getHeight() / 2;

		float radius = 0.42f * getWidth();
		canvas.drawCircle(x, y, radius, innerCirclePaint);
	}

	/**
	 * At angle 0 the ends fall right and left of centre, giving a level diameter. At angle 10 the
	 * right end sits at y0 - 0.17r, so positive angles tilt the line anticlockwise on screen.
	 */
	private void drawAngleLine(Canvas canvas, float angle) {
		if (!isActive) {
			return;
		}
		int x0 = getWidth() / 2;
		int y0 = getHeight() / 2;

		float radius = 0.42f * getWidth();
		float startAngle = angle + 90;
		float endAngle = angle + 270;

		float xStart = this.getLineEndX(startAngle, x0, radius);
		float yStart = this.getLineEndY(startAngle, y0, radius);
		float xEnd = this.getLineEndX(endAngle, x0, radius);
		float yEnd = this.getLineEndY(endAngle, y0, radius);

		canvas.drawLine(xStart, yStart, xEnd, yEnd, anglePaint);
	}

	/**
	 * Angles here start straight down (0 gives y0 + d) and turn toward the right (90 gives x0 +
	 * d), because sin feeds x and cos feeds y.
	 */
	public float getLineEndX(float angle, float x0, float d) {
		return (float) (x0 + d * Math.sin(Math.toRadians(angle)));
	}

	public float getLineEndY(float angle, float y0, float d) {
		return (float) (y0 + d * Math.cos(Math.toRadians(angle)));
	}

	/**
	 * The picture is fitted into a centred square of side 2 x factor x width; with width 500 and
	 * type 0 that square is 260 px.
	 */
	private void drawVehicle(Canvas canvas, float angle) {
		int x = getWidth() / 2;
		int y = getHeight() / 2;

		float factor = 0.3f;
		if (getType() == 0) {
			factor = 0.26f;
		}
		float containerSize = getWidth() * factor;

		Bitmap mImgBitmap = getVehicleBitmap();

		Rect mFromRect = new Rect(0, 0, mImgBitmap.getWidth(), mImgBitmap.getHeight());
		RectF vehicleRect = calcCenter(containerSize * 2, containerSize * 2, mImgBitmap.getWidth(), mImgBitmap.getHeight(), false);
		vehicleRect.offset(x - containerSize, y - containerSize);
		canvas.save();
		// rotate turns clockwise, so 360 - angle turns anticlockwise by angle, the same way as the
		// line; restore keeps the rotation off anything drawn later.
		canvas.rotate(360 - angle, x, y);
		canvas.drawBitmap(mImgBitmap, mFromRect, vehicleRect, isActive ? vehiclePaint : vehiclePaintInactive);
		canvas.restore();
	}

}

/*
 * Draws a battery voltage chart with axis labels and tick marks, a history line in the left half
 * and a dashed projection into the right half. Callers pass readings through setData, which copies
 * them, restamps the last one to now, fixes the oldest visible time and requests a redraw. onDraw
 * then lays out the axes in drawLineChart and passes one chart region to drawHistoryChart and to
 * drawPredictedChart. Both use translateToPoint, which maps time from oldestTime to the current
 * clock onto the region width and voltage from 10.5 to 14.5 onto its height, so the region's right
 * edge is now. Consecutive readings more than the disconnect threshold apart are overlaid with a
 * grey dashed segment.
 */
package au.com.belrevik.app.charting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BatteryDataMonitorView extends View {
    private final static String TAG = "BatteryDataMonitorView";

    private Paint axisMarkerPaint;
    private Paint axisTextPaint;
    private Paint chartLinePaint;
    /**
     * Theme-coloured dashed stroke for the projection; its corners are rounded before dashing.
     */
    private Paint chartLinePaintPredicted;
    /**
     * Thicker solid grey stroke drawn beneath the light dashed stroke over reading gaps, so a gap
     * shows a grey band under light dashes.
     */
    private Paint chartLinePaintEstimatedDark;
    private Paint chartLinePaintEstimatedLight;
    private Paint chartLineEndpointPaint;
    private Paint chartLineDisconnectedPaint;
    private Paint chartLineDisconnectedEndpointPaint;
    /**
     * Hours shown on each side of Now: the history covers this many hours back, and the axis is
     * labelled the same span forward.
     */
    private int numberOfHoursDisplayed;

    /**
     * Voltage range of the y axis; setData resets it to these values, and nothing in this class
     * changes it otherwise.
     */
    private float highestValueInChart = 14.5f;
    private float lowestValueInChart = 10.5f;
    /**
     * The target is drawn only when strictly inside the voltage range, so the default 0 hides the
     * target marker.
     */
    private float targetValue = 0;
    /**
     * Minutes until the predicted corner and empty points; 9999 is at or above the 2000 cut-off in
     * drawPredictedChart, so no projection appears until setData supplies smaller values.
     */
    private int timeToCorner = 9999;
    private int timeToEmpty = 9999;

    private boolean isBatteryActive;
    /**
     * When two consecutive plotted readings are further apart than this many minutes, the stretch
     * between them is drawn as an estimated segment.
     */
    private int disconnectThresholdInMinutes = 20;

    /**
     * Epoch milliseconds of the chart's left edge, fixed when setData runs; translateToPoint drops
     * readings older than this.
     */
    private long oldestTime;

    private ArrayList<DataHistoryPoint> dataHistoryPoints;

    protected void onDraw(Canvas canvas) {
        drawLineChart(canvas);

    }

    public BatteryDataMonitorView(Context context) {
        super(context);
        init(context);
    }

    public BatteryDataMonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BatteryDataMonitorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public BatteryDataMonitorView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    /**
     * Builds every Paint once, so drawing allocates none of them; sizes are multiplied by screen
     * density to get pixels. The theme colour is read from ThemeManager here, only at
     * construction.
     */
    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        float defaultThickness = 4;

        axisMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisMarkerPaint.setColor(context.getResources().getColor(R.color.text_light));
        axisMarkerPaint.setStyle(Paint.Style.STROKE);
        axisMarkerPaint.setStrokeWidth(2 * density);

        axisTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisTextPaint.setColor(context.getResources().getColor(R.color.text_light));
        axisTextPaint.setTextSize(11 * density);

        chartLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartLinePaint.setColor(ThemeManager.getInstance().getThemeColor());
        chartLinePaint.setStrokeWidth(defaultThickness * density);
        chartLinePaint.setStyle(Paint.Style.STROKE);
        // Rounds the joins between line segments; the history paint and the light estimated paint
        // both use it.
        CornerPathEffect p = new CornerPathEffect(10 * density);
        chartLinePaint.setPathEffect(p);


        chartLinePaintEstimatedLight = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartLinePaintEstimatedLight.setColor(getResources().getColor(R.color.text_disabled));
        chartLinePaintEstimatedLight.setStrokeWidth(defaultThickness * density);
        chartLinePaintEstimatedLight.setStyle(Paint.Style.STROKE);

        // ComposePathEffect applies its inner effect first, so the path is dashed and the dashes
        // are then rounded.
        ComposePathEffect pst2 = new ComposePathEffect(p, new DashPathEffect(new float[]{10, 6}, 0));
        chartLinePaintEstimatedLight.setPathEffect(pst2);


        chartLinePaintEstimatedDark = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartLinePaintEstimatedDark.setColor(getResources().getColor(R.color.medium_grey));

        chartLinePaintPredicted = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartLinePaintPredicted.setColor(ThemeManager.getInstance().getThemeColor());
        chartLinePaintPredicted.setStrokeWidth(defaultThickness * density);
        chartLinePaintPredicted.setStyle(Paint.Style.STROKE);

        // Here the corner effect is inner, so the path is rounded first and then dashed, with dash
        // lengths scaled by density.
        ComposePathEffect pfi = new ComposePathEffect(new DashPathEffect(new float[]{16 * density, 10 * density}, 0), new CornerPathEffect(20 * density));
        chartLinePaintPredicted.setPathEffect(pfi);

        chartLinePaintEstimatedDark.setStrokeWidth(5 * density);
        chartLinePaintEstimatedDark.setStyle(Paint.Style.STROKE);

        chartLineDisconnectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartLineDisconnectedPaint.setColor(getResources().getColor(R.color.text_disabled));
        chartLineDisconnectedPaint.setStrokeWidth(defaultThickness * density);
        chartLineDisconnectedPaint.setStyle(Paint.Style.STROKE);

        chartLineEndpointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartLineEndpointPaint.setColor(ThemeManager.getInstance().getThemeColor());
        chartLineEndpointPaint.setStyle(Paint.Style.FILL);

        chartLineDisconnectedEndpointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartLineDisconnectedEndpointPaint.setColor(getResources().getColor(R.color.text_disabled));
        chartLineDisconnectedEndpointPaint.setStyle(Paint.Style.FILL);
    }


    /*
        MEASURE AND CALCULATE
     */
    private boolean isRangeExtended(){
        return false;
    }

    private float getMaxValueDisplayed() {
        return highestValueInChart;
    }

    private float getMinValueDisplayed() {
        return lowestValueInChart;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Keeps the current target, time to corner and time to empty, so a caller that updates only
     * the readings leaves an earlier projection in place.
     */
    public void setData(ArrayList<DataHistoryPoint> data, int numHoursDisplayed, boolean isBatteryActive) {
        setData(data, numHoursDisplayed, this.targetValue, isBatteryActive, timeToCorner, timeToEmpty);
    }

    /**
     * data must not be null; an empty list leaves only the axes drawn.
     */
    public void setData(ArrayList<DataHistoryPoint> data, int numHoursDisplayed, float targetValue, boolean isConnected, int timeToCorner, int timeToEmpty) {
        this.numberOfHoursDisplayed = numHoursDisplayed;
        isBatteryActive = isConnected;
        this.targetValue = targetValue;
        this.timeToCorner = timeToCorner;
        this.timeToEmpty = timeToEmpty;

        //reset the range to display
        highestValueInChart = 14.5f;
        lowestValueInChart = 10.5f;

        //copy the data and make the last point in the data set now
        dataHistoryPoints = new ArrayList<>();
        for(DataHistoryPoint p : data){
            dataHistoryPoints.add(new DataHistoryPoint(p.getValue(), new Date(p.getTime())));
        }
        if(!dataHistoryPoints.isEmpty()) {
            // Restamping the newest reading to now places it on the Now tick, because
            // translateToPoint maps the current time to the right edge of the history region.
            DataHistoryPoint lastPoint = dataHistoryPoints.remove(dataHistoryPoints.size() - 1);
            lastPoint = new DataHistoryPoint(lastPoint.getValue(), new Date());

            dataHistoryPoints.add(lastPoint);
        }

        // Points older than this are not plotted
        oldestTime = new Date(System.currentTimeMillis() - (numHoursDisplayed * 60 * 60 * 1000)).getTime();

        invalidate();
    }


    /**
     * Lays out the chart from the top label's text height h: the graph starts at y = h and leaves
     * 3h below it for ticks and time labels, so the graph height is the view height minus 4h.
     * Voltage labels sit in the left 40dp, and the time axis runs from 40dp plus one tick width to
     * 30dp short of the right edge.
     */
    private void drawLineChart(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float distFromEdge = 15;

        //for auto numbers and values towards the top and bottom, track the text size
        String topInfo = String.format("%.1f%s", getMaxValueDisplayed(), getUnitsCharacter());
        Rect bounds = new Rect();
        axisTextPaint.getTextBounds(topInfo, 0, topInfo.length(), bounds);

        boolean shouldDrawTarget = targetValue > lowestValueInChart && targetValue < highestValueInChart;

        String targetInfo = String.format("%.1f%s", this.targetValue, getUnitsCharacter());
        Rect targetBounds = new Rect();
        axisTextPaint.getTextBounds(targetInfo, 0, targetInfo.length(), targetBounds);

        String bottomInfo = String.format("%.1f%s", getMinValueDisplayed(), getUnitsCharacter());
        Rect bottomBounds = new Rect();
        axisTextPaint.getTextBounds(bottomInfo, 0, bottomInfo.length(), bottomBounds);

        //main vars
        int indicatorWidth = (int) (8 * density);
        float mainH1 = getHeight();
        float startingY = bounds.height();
        float mainH2 = startingY * 3;
        float mainW1 = distFromEdge * density;
        float mainGraphHeight = mainH1 - mainH2 - startingY;
        float numGridLines = 8; //caps,  not zero index

        float vertSpacer = mainGraphHeight / numGridLines;

        float mainW2 = 40 * density;  // distance from left border where the horizontal graph indicators start

        // Example: a target of 12.5 in the 10.5 to 14.5 range sits halfway down, at startingY +
        // mainGraphHeight * 2/4.
        float targetYPos = startingY + mainGraphHeight * ((getMaxValueDisplayed() - this.targetValue) / (getMaxValueDisplayed() - getMinValueDisplayed()));

        //vertical axis
        canvas.drawText(topInfo, mainW2 - bounds.width() - (int)( 5 * density), startingY + startingY / 2, axisTextPaint);
        if(shouldDrawTarget) {
            canvas.drawText(targetInfo, mainW2 - targetBounds.width() - (int) (5 * density), targetYPos + bounds.height() / 2, axisTextPaint);
        }

        canvas.drawText(bottomInfo, mainW2 - bottomBounds.width() - (int)( 5 * density), mainH1 - (mainH2 - bounds.height() / 2), axisTextPaint);

        //sub indicators for horizontal axis
        for (int i = 0; i < numGridLines +1; i++) {
            //get the Y pos of the indicator we're drawing
            float ypos = startingY + (mainGraphHeight / numGridLines) * i;
            //draw from start pos
            canvas.drawLine(mainW2, ypos, mainW2 + indicatorWidth, ypos, axisMarkerPaint);
        }

        //TARGET MARKER
        if(shouldDrawTarget) {
            canvas.drawLine(mainW2, targetYPos, mainW2 + (getWidth() - mainW2 - mainW1 + axisMarkerPaint.getStrokeWidth()), targetYPos, axisMarkerPaint);
        }



        // HORIZ
        int numberOfIndicators = (numberOfHoursDisplayed * 2) + 1;
        float startPointHoriz = mainW2 + indicatorWidth;
        float horizSpaceLen = getWidth() - mainW2 - mainW1*2;
        float horizDistanceMarker = horizSpaceLen / (numberOfIndicators - 1);

        // Placed 1dp above the bottom of the graph, so the ticks hang below the plot area.
        float horizPos = startingY + numGridLines * vertSpacer - (1 * density);
        for (int i = 0; i < numberOfIndicators; i++) {
            float vertPos = startPointHoriz + (i * horizDistanceMarker);
            //draw from start pos
            canvas.drawLine(vertPos, horizPos, vertPos, horizPos + indicatorWidth, axisMarkerPaint);

            if(i == 0){
                String txt = String.format("-%d hrs",numberOfHoursDisplayed);
                Rect txtBounds = new Rect();
                axisTextPaint.getTextBounds(txt, 0, txt.length(), txtBounds);
                canvas.drawText(txt, vertPos - txtBounds.width() / 2, horizPos + indicatorWidth + (txtBounds.height() * 1.5f), axisTextPaint);
            }
            else if(i == numberOfHoursDisplayed){
                Rect txtBounds = new Rect();
                axisTextPaint.getTextBounds("Now", 0, "Now".length(), txtBounds);
                canvas.drawText("Now", vertPos - txtBounds.width() / 2, horizPos + indicatorWidth + (txtBounds.height() * 1.5f), axisTextPaint);
                canvas.drawLine(vertPos, horizPos, vertPos, startingY, axisMarkerPaint);
            }
            else if (i == numberOfIndicators - 1){
                String txt = String.format("+%d hrs",numberOfHoursDisplayed);
                Rect txtBounds = new Rect();
                axisTextPaint.getTextBounds(txt, 0, txt.length(), txtBounds);
                canvas.drawText(txt, vertPos - txtBounds.width() / 2, horizPos + indicatorWidth + (txtBounds.height() * 1.5f), axisTextPaint);
            }
        }

        //ACTUAL GRAPH
        // figure out the space that we have, and make points join those points
        // need not be accurate, translation can be completed using percentages
        if(dataHistoryPoints != null && !dataHistoryPoints.isEmpty()){

            // History data drawn on the left side
            float viewEnd = getWidth() - mainW2 - mainW1 * 2;
            float middlePoint = viewEnd / 2 + startPointHoriz;

            RectF region = new RectF();
            region.left = startPointHoriz;
            region.top = startingY;
            region.right = middlePoint;
            region.bottom = mainH1 - mainH2;

            drawHistoryChart(canvas, region, density);

            // Prediction on the right side

            RectF predictionRegion = new RectF();
            predictionRegion.left = startPointHoriz;
            predictionRegion.top = startingY;
            predictionRegion.right = middlePoint;
            predictionRegion.bottom = mainH1 - mainH2;

            drawPredictedChart(canvas, predictionRegion, density);

        }
    }

    /**
     * First finds the earliest reading inside the visible window to start the path, then walks all
     * readings again and adds a segment for each visible one, so the first visible reading repeats
     * as a zero-length segment. During the walk it records gaps keyed by the right x with the left
     * x as value; when two gaps end at the same pixel, only the later one is kept.
     */
    private void drawHistoryChart(Canvas canvas, RectF chartRegion, float density) {
        // History on left side
        Path path = new Path();
        path.reset();
        boolean firstPointReached = false;
        DataHistoryPoint previousDataPoint = null;
        Point previousPoint = null;
        Point lastPoint = null;
        Map<Integer, Integer> pathSplitList = new HashMap<>();
        if (dataHistoryPoints.size() > 0) {
            for (DataHistoryPoint p : dataHistoryPoints) {
                // With no previous point passed, a reading in the first 3% of the window is pulled
                // to the left edge, so the line starts at the axis.
                Point point = translateToPoint(p, chartRegion, null);
                if (point != null) {
                    previousPoint = point;
                    previousDataPoint = p;
                    firstPointReached = true;
                    break;
                }
            }

            if (firstPointReached) {
                path.moveTo(previousPoint.x, previousPoint.y);

                for (DataHistoryPoint p : dataHistoryPoints) {
                    // lastPoint is null before the first reading and after any reading that was
                    // too old, and only then can a reading be snapped to the left edge.
                    Point point = translateToPoint(p, chartRegion, lastPoint);
                    lastPoint = point;
                    if (point != null) {
                        if (previousDataPoint != null) {
                            // Example: the 20-minute threshold is 1,200,000 ms, and readings 30
                            // minutes apart differ by 1,800,000 ms, so they mark a gap.
                            long msDip = (long)(disconnectThresholdInMinutes) * 1000 * 60;
                            long dateDiff = p.getTime() - previousDataPoint.getTime();
                            if (dateDiff > msDip) {
                                pathSplitList.put(point.x, previousPoint.x);
                            }
                        }
                        path.lineTo(point.x, point.y);
                        previousPoint = point;
                        previousDataPoint = p;
                    }
                }
            }

            // remove everything below the line

            // Save the original clipping bounds
            canvas.save();
            // Clipping at the region bottom hides any part of the line that falls below the
            // minimum voltage; the top and sides keep the current clip.
            Rect savedBounds = canvas.getClipBounds();
            savedBounds.bottom = (int) chartRegion.bottom;
            canvas.clipRect(savedBounds);
            canvas.drawPath(path, isBatteryActive ? chartLinePaint : chartLineDisconnectedPaint);
            // Restore the original clipping bounds
            canvas.restore();

            //Gaps in the readings are drawn as estimated segments
            for (Map.Entry<Integer, Integer> split : pathSplitList.entrySet()) {

                canvas.save();

                //clip to the horizontal span of the gap
                RectF spaceToUse = new RectF();
                // The clip covers everything above the region bottom but only the gap's x range,
                // so only that stretch of the same path is repainted.
                spaceToUse.top = 0;
                spaceToUse.right = split.getKey();
                spaceToUse.left = split.getValue();
                spaceToUse.bottom = (int) chartRegion.bottom;

                canvas.clipRect(spaceToUse);

                //First Grey
                canvas.drawPath(path, chartLinePaintEstimatedDark);

                //Transparent
                canvas.drawPath(path, chartLinePaintEstimatedLight);

                canvas.restore();
            }

            // end point for battery reading
            if (lastPoint != null) {
                // lastPoint comes from the final reading, which setData restamped to now, so the
                // dot sits on the Now tick.
                canvas.drawCircle(lastPoint.x, lastPoint.y, 6 * density, isBatteryActive ? chartLineEndpointPaint : chartLineDisconnectedEndpointPaint);
            }
        }
    }

    /**
     * Projects three points: the latest reading at the current time, 11.3 V after timeToCorner
     * minutes and 10.5 V after timeToEmpty minutes. Nothing is drawn when timeToCorner is 2000 or
     * more, or when either time is 0. dataHistoryPoints must be non-empty, which drawLineChart
     * checks before calling.
     */
    private void drawPredictedChart(Canvas canvas, RectF chartRegion, float density) {
        // Use the time to corner and time to empty to project the voltage into the future

        Date currentTime = new Date();

        if(timeToCorner >= 2000){
            return;
        }
        if(timeToCorner == 0 || timeToEmpty == 0){
            return;
        }

        Rect clip = canvas.getClipBounds();
        clip.right -= (int) (14 * density);
        clip.bottom = (int) chartRegion.bottom;
        canvas.save();
        canvas.clipRect(clip);

        Path path = new Path();
        path.reset();
        Point previousPoint = null;
        Point lastPoint = null;
        boolean firstPointReached = false;

        // start at the last reading now, fall to 11.3v at corner, finish at 10.5v at empty

        ArrayList<DataHistoryPoint> prediction = new ArrayList<>();

        DataHistoryPoint last = dataHistoryPoints.get(dataHistoryPoints.size() - 1);

        prediction.add(new DataHistoryPoint(last.getValue(), currentTime));

        // Example: with 4 hours displayed and timeToCorner 60, the corner point's fraction is (4h
        // + 1h) / 4h = 1.25, a quarter of a region width right of Now, which is one hour on the
        // forward axis.
        Date predictionAtCorner = new Date(currentTime.getTime() + timeToCorner * 60 * 1000);

        float vAtCorner = 11.3f;
        prediction.add(new DataHistoryPoint(vAtCorner, predictionAtCorner));

        Date atEmpty = new Date(currentTime.getTime() + timeToEmpty * 60 * 1000);

        float vAtEmpty = 10.5f;
        prediction.add(new DataHistoryPoint(vAtEmpty, atEmpty));

        // Plot the points, first point of the data history should be where the line starts, last should be at 10.5v after {timeToEmpty} minutes

        if(prediction.size() > 0) {
            for(DataHistoryPoint p : prediction) {
                Point point = translateToPoint(p, chartRegion, null);
                if (point != null) {
                    previousPoint = point;
                    firstPointReached = true;
                    break;
                }
            }
            if (firstPointReached) {
                path.moveTo(previousPoint.x, previousPoint.y);

                for (DataHistoryPoint p : prediction) {
                    Point point = translateToPoint(p, chartRegion, lastPoint);
                    lastPoint = point;
                    if (point != null) {
                        path.lineTo(point.x, point.y);
                        previousPoint = point;
                    }
                }
            }

            canvas.drawPath(path, chartLinePaintPredicted);

            // Pairs with the save made before clipRect, so later drawing is not limited by the
            // projection clip.
            canvas.restore();
        }
    }

    // Translate a battery data point onto an XY coordinate value to draw on view
    private Point translateToPoint(DataHistoryPoint p, RectF chartRegion, Point lastAddedPoint) {
        long point = p.getTime();
        // The window end is read on every call while oldestTime stays fixed, so a redraw long
        // after setData stretches the span and moves existing readings left of Now.
        long rangeEndTime = new Date(System.currentTimeMillis()).getTime();
        long startTimeToShow = oldestTime;

        long timeSpan = rangeEndTime - startTimeToShow;

        if (p.getTime() < startTimeToShow) {
            Log.v(TAG, "Point too old, not plotting");
            return null;
        }

        //pos of point on timeline
        double num = (double) point - startTimeToShow;
        double fl = num / timeSpan;

        // Bring point onto screen if in first 3% but dont if in middle of graph
        if(lastAddedPoint == null && fl < 0.03d){
            fl = 0.0d;
        }


        double xOffsetPercent = fl;
        double xOffsetPC = chartRegion.width() * xOffsetPercent;


        //read volts
        double yRangeTotal = getMaxValueDisplayed() - getMinValueDisplayed();
        double yOffsetPercent = 1d - ((p.getValue() - getMinValueDisplayed()) / yRangeTotal);
        double yOffsetPC = chartRegion.height() * yOffsetPercent;

        // Offset the point from the left and top edges of the chart region

        return new Point((int) (chartRegion.left + xOffsetPC), (int) chartRegion.top + (int) yOffsetPC);
    }

    /*
        BASIC GETTERS / SETTERS
     */
    public boolean isConnected() {
        return isBatteryActive;
    }

    /**
     * Does not call invalidate, so the change of line colour shows on the next redraw.
     */
    public void isConnected(boolean connected) {
        isBatteryActive = connected;
    }

    private String getUnitsCharacter() {
        return "V";
    }
}

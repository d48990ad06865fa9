/*
 * Draws a line chart of timestamped readings for either a fridge temperature or a battery voltage.
 * setData stores the points, works out the value range and the start of the time window, then
 * calls invalidate. onDraw runs drawLineChart, which lays out the axis labels and marker rows,
 * turns each point into a pixel position through translateToPoint and strokes one path through
 * them. Gaps between consecutive plotted points that are longer than the disconnect threshold are
 * recorded and overdrawn in a grey dashed style. When the view is marked not connected, the line
 * and end-point paints switch to a disabled colour.
 */
package au.com.belrevik.app.charting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import au.com.belrevik.app.Conversion;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DataMonitorView extends View {

    private static final String TAG = "DataMonitorView";

	public enum ChartType {
		CHART_FRIDGE,
		CHART_BATTERY
	}
    
    private Paint axisMarkerPaint;
    private Paint chartLineDisconnectedEndpointPaint;
    private Paint chartLineDisconnectedPaint;
    private Paint chartLineEndpointPaint;
    private Paint chartLinePaintEstimatedDark;
    private Paint chartLinePaintEstimatedLight;
    private Paint chartLinePaint;
    private Paint axisTextPaint;

    /**
     * Bounds of the y axis in the chart's own units. Only setData sets them, and both the axis
     * labels and translateToPoint read them.
     */
    private int highestValueInChart = 0;
    private int lowestValueInChart = 0;
    private int targetValue = 0;
    private ChartType chartType = ChartType.CHART_FRIDGE;
    /**
     * Epoch milliseconds at the start of the visible time window; translateToPoint refuses any
     * point older than this.
     */
    private long oldestTime;
    private ArrayList<DataHistoryPoint> dataHistoryPoints;
    private boolean isConnected;
    /**
     * Two consecutive plotted points further apart than this many minutes mark a disconnected
     * region; 20 gives 1,200,000 ms.
     */
    private int disconnectThresholdInMinutes = 20;
    
    public DataMonitorView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }
    
    public DataMonitorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public DataMonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DataMonitorView(Context context) {
        super(context);
        init(context);
    }
    
    /**
     * Builds every Paint once, so onDraw allocates none of them. Sizes are given in dp and
     * multiplied by the display density, so a 4 dp line is 8 px at density 2.
     */
    private void init(Context context) {
        
        // Work out some scaling factors
        float scale = context.getResources().getDisplayMetrics().density;

        float chartLinePaintThickness = 4.0f * scale;
        
        axisMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisMarkerPaint.setColor(context.getResources().getColor(R.color.text_light));
        axisMarkerPaint.setStyle(Paint.Style.STROKE);
        axisMarkerPaint.setStrokeWidth(2);
        
        axisTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisTextPaint.setColor(context.getResources().getColor(R.color.text_light));
        axisTextPaint.setTextSize(14f * scale);
        
        chartLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartLinePaint.setColor(ThemeManager.getInstance().getThemeColor());
        chartLinePaint.setStrokeWidth(chartLinePaintThickness);
        chartLinePaint.setStyle(Paint.Style.STROKE);
        CornerPathEffect cornerEffect = new CornerPathEffect(scale * 6);
        chartLinePaint.setPathEffect(cornerEffect);

        chartLinePaintEstimatedLight = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartLinePaintEstimatedLight.setColor(getResources().getColor(R.color.text_disabled));
        chartLinePaintEstimatedLight.setStrokeWidth(chartLinePaintThickness);
        chartLinePaintEstimatedLight.setStyle(Paint.Style.STROKE);
        // Dashes are 10 px on and 6 px off, fixed in pixels and not scaled by density. They are
        // composed with the corner effect so the dashed overlay keeps the rounded joins of the
        // main line.
        PathEffect dashedEffect = new DashPathEffect(new float[]{10, 6}, 0);
        PathEffect composedEffect = new ComposePathEffect(cornerEffect,dashedEffect);
        chartLinePaintEstimatedLight.setPathEffect(composedEffect);
        
        chartLinePaintEstimatedDark = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartLinePaintEstimatedDark.setColor(getResources().getColor(R.color.medium_grey));
        // It is stroked before the light dashed paint and is wider (5 dp against 4 dp), so it
        // shows as a darker border around the dashes.
        chartLinePaintEstimatedDark.setStrokeWidth(scale * 5);
        chartLinePaintEstimatedDark.setStyle(Paint.Style.STROKE);

        chartLineDisconnectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartLineDisconnectedPaint.setColor(getResources().getColor(R.color.text_disabled));
        chartLineDisconnectedPaint.setStrokeWidth(chartLinePaintThickness);
        chartLineDisconnectedPaint.setStyle(Paint.Style.STROKE);

        chartLineEndpointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartLineEndpointPaint.setColor(ThemeManager.getInstance().getThemeColor());
        chartLineEndpointPaint.setStyle(Paint.Style.FILL);
        
        chartLineDisconnectedEndpointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartLineDisconnectedEndpointPaint.setColor(getResources().getColor(R.color.text_disabled));
        chartLineDisconnectedEndpointPaint.setStyle(Paint.Style.FILL);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {

            drawLineChart(canvas);
    }

    @Override
    @SuppressWarnings("SuspiciousNameCombination")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * With convertToF true, a fridge chart set to Fahrenheit converts the Celsius bound through
     * Conversion.CtoF and rounds it. A battery chart, or convertToF false, returns the stored
     * value unchanged.
     */
    private int getMaxValueDisplayed(boolean convertToF) {
    	int rangeToDisplay = highestValueInChart;
        if (chartType == ChartType.CHART_FRIDGE
                && convertToF
                && GlobalSettingsHub.getInstance().getSelectedTemperatureUnit() == GlobalSettingsHub.TemperatureUnit.FAHRENHEIT) {
    		rangeToDisplay = (int) Math.round(Conversion.CtoF(highestValueInChart));
    	}
        return rangeToDisplay;
    }

    /**
     * Mirrors getMaxValueDisplayed for the bottom bound; translateToPoint passes false because
     * point values are compared against the unconverted bounds.
     */
    private int getMinValueDisplayed(boolean convertToF) {
    	int rangeToDisplay = lowestValueInChart;
        if (chartType == ChartType.CHART_FRIDGE 
                && convertToF
                && GlobalSettingsHub.getInstance().getSelectedTemperatureUnit() == GlobalSettingsHub.TemperatureUnit.FAHRENHEIT) {
    		rangeToDisplay = (int) Math.round(Conversion.CtoF(lowestValueInChart));
    	}
        return rangeToDisplay;
    }

    /**
     * Suffix for every axis label: the degree sign for a fridge chart, V otherwise.
     */
    private String getUnitsCharacter() {
    	if (chartType == ChartType.CHART_FRIDGE) {
			return "\u00B0";
		} else {
			return "V";
		}
    }
    
    /**
     * For a fridge the range starts at target-6..target+14, e.g. target 3 gives -3..17. A battery
     * starts at 0..16. Either range only widens to fit the data, rounded outwards to integer values.
     */
    public void setData(ChartType aChartType, ArrayList<DataHistoryPoint> data, int target, int hoursShownOnChart, boolean aIsConnected) {
        chartType = aChartType;
        isConnected = aIsConnected;
        
        targetValue = target;
        
        if (chartType == ChartType.CHART_FRIDGE ) {
        	highestValueInChart = targetValue + 14;
        	lowestValueInChart = targetValue - 6;
        } else {
        	highestValueInChart = 16;
        	lowestValueInChart = 0;
        }
        
        // data must not be null, because isEmpty is called on it. Values are rounded up for the
        // top and down for the bottom, so 18.2 lifts a fridge maximum of 17 to 19 and -3.5 lowers
        // -3 to -4.
        if (!data.isEmpty()) {
            for (DataHistoryPoint eachPoint : data) {
                if ((int) Math.ceil(eachPoint.getValue()) > highestValueInChart) {
                	highestValueInChart = (int) Math.ceil(eachPoint.getValue());
                }
                if ((int) Math.floor(eachPoint.getValue()) < lowestValueInChart) {
                	lowestValueInChart = (int) Math.floor(eachPoint.getValue());
                }
            }
        }
        
        // Stored by reference, so later changes to the caller's list appear on the next redraw.
        dataHistoryPoints = data;
        
        // 24 hours gives now minus 86,400,000 ms.
        oldestTime = new Date(System.currentTimeMillis() - (hoursShownOnChart * 60 * 60 * 1000)).getTime();
        
        // Schedules onDraw so the new range and points get drawn.
        invalidate();
    }
    
    /**
     * The labels and marker rows are drawn before the empty-data checks, so a chart without points
     * still shows its axis.
     */
    private void drawLineChart(Canvas canvas) {
        int markerSize;
        int topMargin, bottomMargin;
        float leftMargin, rightMargin;

        // Work out some scaling factors
        float scale = getResources().getDisplayMetrics().density;
    
        // Max Temp
        String maxValueString = String.format("%d%s", getMaxValueDisplayed(true), getUnitsCharacter());
        Rect maxValueStringBounds = new Rect();
        axisTextPaint.getTextBounds(maxValueString, 0, maxValueString.length(), maxValueStringBounds);
    
    	// Target
    	String targetValueString = String.format("%d%s", targetValue, getUnitsCharacter());
    	if (chartType == ChartType.CHART_FRIDGE
                && GlobalSettingsHub.getInstance().getSelectedTemperatureUnit() == GlobalSettingsHub.TemperatureUnit.FAHRENHEIT) {
    		targetValueString = String.format("%d%s", Math.round(Conversion.CtoF(targetValue)), getUnitsCharacter());
    	}
    	
        Rect targetValueStringBounds = new Rect();
        axisTextPaint.getTextBounds(targetValueString, 0, targetValueString.length(), targetValueStringBounds);
        
        // Min Temp
        String minValueString = String.format("%d%s", getMinValueDisplayed(true), getUnitsCharacter());

        Rect minValueStringBounds = new Rect();
        axisTextPaint.getTextBounds(minValueString, 0, minValueString.length(), minValueStringBounds);
        
        rightMargin = 15 * scale;
        markerSize = (int) (10 * scale);
        
        // Both margins equal the pixel height of the max label, which leaves room for labels
        // centred on the first and last rows.
        topMargin = maxValueStringBounds.height();
        
        bottomMargin = topMargin;
        
        int yIntervals;
        
        if (chartType == ChartType.CHART_FRIDGE) {
            yIntervals = 11; // 10 intervals
        } else {
            yIntervals = 9; // battery only
        }
        
        // Spacing between rows inside the margins: 11 rows give 10 gaps. In the default fridge
        // range of 20 degrees each gap is 2 degrees, so row 7 lies 14 below the maximum, at the
        // target.
        float yNumberOfPixelsPerInterval = ((float)getHeight() - bottomMargin - topMargin) / (yIntervals - 1);
        
        float modifiedY = 0;
    
        leftMargin = 36 * scale;
        int spaceBetweenTextAndLine = (int) (5 * scale);
        
        // Draw top temperature
        if (chartType == ChartType.CHART_FRIDGE) {
            // Right-aligns the label so it ends spaceBetweenTextAndLine before the markers that
            // start at leftMargin.
            canvas.drawText(maxValueString, leftMargin - maxValueStringBounds.width() - spaceBetweenTextAndLine, topMargin * 1.5f, axisTextPaint);
        }
        
        int textOffset = topMargin / 2;
        // isRangeExtended returns false, so every fridge chart draws the target label and row 7
        // always uses modifiedX.
        boolean expandedRange = isRangeExtended();
        
        // Draw target temperature
        if (!expandedRange && chartType == ChartType.CHART_FRIDGE) {  // hide median if we're outside of the range
        	canvas.drawText(targetValueString, leftMargin - targetValueStringBounds.width() - spaceBetweenTextAndLine, topMargin + (7 * yNumberOfPixelsPerInterval) + textOffset, axisTextPaint);
        }
        
        // Draw bottom temperature
        if (chartType == ChartType.CHART_FRIDGE) {
            canvas.drawText(minValueString, leftMargin - minValueStringBounds.width() - spaceBetweenTextAndLine, getHeight() - textOffset, axisTextPaint);
        }
    
        float modifiedX;
        
        // On a fridge chart the target row spans the plot width. On a battery chart modifiedX
        // equals markerSize, so every row stays a short tick.
        if (chartType == ChartType.CHART_FRIDGE) {
        	modifiedX = getWidth() - (leftMargin + rightMargin); // room for a little extra on the left too
        } else {
        	modifiedX = markerSize;
        }
        
        // Draw markers
        for (int i = 0; i < yIntervals; i++) {
        	
        	modifiedY = topMargin + (i * yNumberOfPixelsPerInterval);
        	
            // Only the target row gets the full-width line
            float currentModifiedX = markerSize;
            boolean targetRow = (i == 7 && !expandedRange);
            if (targetRow) {
                currentModifiedX = modifiedX;
            }
            
            // Horizontal marker line
            canvas.drawLine(leftMargin, modifiedY, leftMargin + currentModifiedX, modifiedY, axisMarkerPaint);
            
            // print the text for the battery chart
            if (chartType == ChartType.CHART_BATTERY) {
	        	// Row labels count down from the top: (8 - i) times range/8, truncated to an int.
	        	// In the default 0..16 V range this gives 16 V at row 0 down to 0 V at row 8, in 2
	        	// V steps.
	        	Integer voltageAtInterval = (int) ((yIntervals - 1 - i) * ((float)(getMaxValueDisplayed(true) - getMinValueDisplayed(true)) / (float)(yIntervals - 1)));
	        	
	        	String modifiedValueString = String.format("%d%s", voltageAtInterval, getUnitsCharacter());
	        	canvas.drawText(modifiedValueString, leftMargin - maxValueStringBounds.width() - spaceBetweenTextAndLine, modifiedY + textOffset, axisTextPaint);
            }
        }
    
        // Draw the actual data
        if (dataHistoryPoints == null) {
            return;
        }
        if (dataHistoryPoints.isEmpty()) {
            return;
        }

        // Plot area to the right of the tick marks and inside the margins; translateToPoint maps
        // points into this rectangle.
        RectF chartRect = new RectF(leftMargin + markerSize, topMargin, getWidth() - rightMargin, getHeight() - bottomMargin);
        
        Path path = new Path();
        path.reset(); // only needed when rendering repeatedly for animations.
        Point end = null;
        Point downToPoint = null;
        
        DataHistoryPoint lastHistoryPoint = null;
        DataHistoryPoint currentHistoryPoint = null;

        // Find the first point recent enough to be plotted
        Iterator<DataHistoryPoint> iterator = dataHistoryPoints.iterator();
        // Skips points older than oldestTime, for which translateToPoint returns null; if no point
        // is recent enough, nothing is plotted.
        while (downToPoint == null && iterator.hasNext()) {
            lastHistoryPoint = iterator.next();
            downToPoint = translateToPoint(lastHistoryPoint, chartRect, null);
        }
        
        if (downToPoint == null) {
            return;
        }
        path.moveTo(downToPoint.x, downToPoint.y);
    
        // Used to handle highlighting disconnection regions on graphs
        HashMap<Integer, Integer> disconnectedRegions = new HashMap<Integer, Integer>();
        
        // Draw
        if (dataHistoryPoints.size() > 0) {
            // Walks the list again from its start, skipping out-of-window points. The first call
            // passes end as null, so the first plotted point may be snapped to the edge.
            for (DataHistoryPoint aDataPoint : dataHistoryPoints) {
                currentHistoryPoint = aDataPoint;

                end = translateToPoint(currentHistoryPoint, chartRect, end);
                
                if (end == null) {
                    continue;
                }
                
                if (lastHistoryPoint != null) {
                    // When the step from the last plotted point is longer than this, the x span
                    // between the two points is recorded, keyed by the current x. Two gaps ending
                    // at the same x keep only the later one.
                    int msDisconnectThreshold = disconnectThresholdInMinutes * 1000 * 60;
                    if (currentHistoryPoint.getTime() - lastHistoryPoint.getTime() > msDisconnectThreshold) {
                        // mark the gap between the previous point and this one
                        disconnectedRegions.put(end.x, downToPoint.x);
                    }
                }

                // downToPoint and lastHistoryPoint advance only for plotted points, so gaps are
                // measured between points that are actually drawn.
                path.lineTo(end.x, end.y);
                downToPoint = end;
                lastHistoryPoint = currentHistoryPoint;
            }
        }
        
        canvas.drawPath(path, isConnected ? chartLinePaint : chartLineDisconnectedPaint);

        // Draw all the edges separately
        Set<Map.Entry<Integer, Integer>> disconnectedRegionSet = disconnectedRegions.entrySet();
        for (Map.Entry<Integer, Integer> item : disconnectedRegionSet) {
            // save and restore confine the clip to this one region. Inside it the same path is
            // stroked again, dark and wide first, then light and dashed on top.
            canvas.save();

            RectF borderRect = new RectF();
            // restrict drawing to the disconnected region
            borderRect.top = 0;
            borderRect.left = item.getKey();
            borderRect.right = item.getValue();
            borderRect.bottom = getHeight();
            canvas.clipRect(borderRect);
            canvas.drawPath(path, chartLinePaintEstimatedDark);
            canvas.drawPath(path, chartLinePaintEstimatedLight);
            canvas.restore();
        }

        // Draw end point
        if (end != null) {
        	// end holds the result for the list's final point, which is null if that point lies
        	// before oldestTime; in that case no circle is drawn.
        	float endPointRadius = 6 * scale;
            canvas.drawCircle(end.x, end.y, endPointRadius, isConnected ? chartLineEndpointPaint : chartLineDisconnectedEndpointPaint);
        }
    }

    private boolean isRangeExtended() {
	    return false;
    }
    

    /**
     * x comes from the point's share of the window from oldestTime to now, placed at left + width
     * × (1 − share). A point at oldestTime therefore lands on the right edge and one at the
     * current time on the left edge. y runs from the top at the maximum to the bottom at the
     * minimum: in a range of -3..17, a value of 7 sits half way down.
     */
    private Point translateToPoint(DataHistoryPoint point, RectF chartRect, Point lastPoint) {
    	long pointTimestamp = point.getTime();
    	
        // Now is read on every call, so the end of the window moves slightly between points in one
        // draw.
        long currentTimestampLong = new Date(System.currentTimeMillis()).getTime();
 
        long msShowingOnChart = currentTimestampLong - oldestTime;
        
        long modifiedPointTimestampInMillis = point.getTime();
        
        if (modifiedPointTimestampInMillis < oldestTime) {
            Log.v(TAG, "Point too old, not plotting");
            return null;
        }
		
		double amountShowingOnChartPercent = ((double) pointTimestamp - oldestTime) / (double) msShowingOnChart;
	
		// Only when no previous point is given, a share below 0.03 snaps to 0, which is the right
		// edge. In a 24-hour window that covers points within about 43 minutes of oldestTime.
		if (lastPoint == null) {
			// snap a first point lying close to the oldest time onto the chart edge
			if (amountShowingOnChartPercent < 0.03) {
				amountShowingOnChartPercent = 0;
			}
		}
		
		double xPixelsToLeft = chartRect.width() - (chartRect.width() * amountShowingOnChartPercent);
		
		double amountDownChartPercent = 0.0;
		
		// Uses the unconverted bounds because point values are in the same units as the stored
		// range.
		double rangeInYAxis = ((double) getMaxValueDisplayed(false) - getMinValueDisplayed(false));
		double fridgeTempAsPercentOfRange = (1 - (((point.getValue() - getMinValueDisplayed(false)) / rangeInYAxis)));
		
		amountDownChartPercent = fridgeTempAsPercentOfRange;
		
		double yPixelsDown = chartRect.height() * amountDownChartPercent;
		
		return new Point((int) (chartRect.left + xPixelsToLeft), (int) chartRect.top + (int) yPixelsDown);
    }
    
    public boolean isConnected() {
    	return this.isConnected;
    }
    
    /**
     * Setter named like the getter. It changes only the flag and does not request a redraw, so the
     * paints switch on the next onDraw.
     */
    public void isConnected(boolean isConnected) {
    	this.isConnected = isConnected;
    }
}

package au.com.belrevik.app.charting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Date;

import au.com.belrevik.app.App;
import au.com.belrevik.app.ThemeManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTest {

    @Test
    public void fridgeChartDrawsPointsNewestLeftAndDashesGaps() {
        long minute = 60 * 1000;
        long now = System.currentTimeMillis();
        ArrayList<DataHistoryPoint> points = new ArrayList<>();
        points.add(new DataHistoryPoint(8, new Date(now - 240 * minute)));
        points.add(new DataHistoryPoint(8, new Date(now - 70 * minute)));
        points.add(new DataHistoryPoint(8, new Date(now - 60 * minute)));

        DataMonitorView chart = new DataMonitorView(App.getInstance());
        chart.setData(DataMonitorView.ChartType.CHART_FRIDGE, points, 4, 6, true);
        chart.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 800, 400);
        Bitmap bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));

        // Target 4 gives a -2..18 scale, so 8 lies halfway down. Time runs right to left over the
        // 46..785 px plot of 6 h: the newest point (1 h ago) ends the line at x 169 and joins the
        // one 10 minutes older at x 190 solidly; the 170-minute gap to the oldest (x 539) is dashed.
        int theme = ThemeManager.getInstance().getThemeColor();
        assertEquals(theme, bitmap.getPixel(169, 200));
        assertEquals(theme, bitmap.getPixel(180, 200));
        assertNotEquals(theme, bitmap.getPixel(364, 200));
    }
}

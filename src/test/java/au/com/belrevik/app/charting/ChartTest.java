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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTest {
    @Test
    public void probe() {
        System.out.println("PROBE real=" + System.currentTimeMillis() + " date=" + new Date().getTime() + " density=" + App.getInstance().getResources().getDisplayMetrics().density);
        ArrayList<DataHistoryPoint> points = new ArrayList<>();
        points.add(new DataHistoryPoint(12.5f, new Date(System.currentTimeMillis() - 3600000)));
        BatteryDataMonitorView v = new BatteryDataMonitorView(App.getInstance());
        v.setData(points, 6, 11f, true, 0, 0);
        v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 800, 400);
        Bitmap b = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int theme = ThemeManager.getInstance().getThemeColor();
        int count = 0; int sx = 0, sy = 0;
        for (int x = 0; x < 800; x++) for (int y = 0; y < 400; y++) if (b.getPixel(x, y) == theme) { count++; sx += x; sy += y; }
        System.out.println("PROBE theme=" + Integer.toHexString(theme) + " count=" + count + " cx=" + (count>0?sx/count:-1) + " cy=" + (count>0?sy/count:-1));
    }
}

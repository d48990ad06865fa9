/*
 * Keeps a rolling 24-hour history of one battery's readings, saved as JSON in a SharedPreferences
 * store named after TAG plus the battery number, such as "BatteryHistory2". The constructor loads
 * the stored list. updateHistoryData timestamps a value and passes it to addHistoryPoint, which
 * throttles, prunes, saves and then reports the point's time to BatteryHub on the main thread. The
 * public accessors and all list-changing methods except updateHistoryData are synchronized on the
 * instance.
 */
package au.com.belrevik.app.battery;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import au.com.belrevik.app.App;
import au.com.belrevik.app.charting.DataHistoryPoint;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

public class BatteryHistoryManager {
    /**
     * A new point is dropped unless it is at least this long after the last stored point.
     */
    private static final long minDelayBetweenPoints = 8 * 60 * 1000;    // 8 minutes
    private static final int maxDataHours = 24;                        // Max data needed
    private static final String kHistoryList = "HistoryListData";

    protected static final String TAG = "BatteryHistory";

    private int batteryNumber;
    private ArrayList<DataHistoryPoint> historyData = new ArrayList<>();

    private BatteryHistoryManager() {}//Private so it can't be used

    /**
     * Reads the stored history straight away, so the battery number must be set first.
     */
    BatteryHistoryManager(int number){
        this.batteryNumber = number;
        loadHistoryData();
    }

    /**
     * Returns new point objects in a new list, unlike getHistoryData, which hands out the live
     * list.
     */
    public synchronized ArrayList<DataHistoryPoint> getData() {
        ArrayList<DataHistoryPoint> data = new ArrayList<>();
        for (DataHistoryPoint point : historyData) {
            data.add(new DataHistoryPoint(point.getValue(), point.getDate()));
        }
        return data;
    }

    public void updateHistoryData(float value) {
        DataHistoryPoint historyPoint = new DataHistoryPoint(value, new Date(System.currentTimeMillis()));

        addHistoryPoint(historyPoint);
    }

    private SharedPreferences getSharedPrefs() {
        return App.getSettings(TAG + batteryNumber);
    }

    public synchronized void addHistoryPoint(final DataHistoryPoint pt) {

        if (historyData == null) historyData = new ArrayList<>();

        // Only add point if older than delay
        if (!historyData.isEmpty() && historyData.get(historyData.size() - 1).getTime() + minDelayBetweenPoints > pt.getTime())
            return;

        Log.v(TAG, "Adding Battery History Point to DB: " + pt.toString());

        // Add point and prune
        historyData.add(pt);
        pruneHistoryPoints();
        saveHistoryData();

        // Export data to hub
        new Handler(Looper.getMainLooper()).post(() -> {
            BatteryHub.getInstance().exportValue(getDateTimeKey(), pt.getTime());
        });

    }


    /**
     * Removes points only from the front and stops at the first point inside the window. This
     * relies on the list being in time order, because old or future points further back are kept.
     */
    private synchronized void pruneHistoryPoints() {

        // Remove leading points older than max data or in the future
        Date now = new Date();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before the long
        // subtraction.
        long maxDataTime = new Date(System.currentTimeMillis() - maxDataHours * 60 * 60 * 1000).getTime();

        ListIterator<DataHistoryPoint> ptIt = historyData.listIterator();
        while (ptIt.hasNext()) {
            DataHistoryPoint pt = ptIt.next();
            if (pt.getTime() < maxDataTime || pt.getTime() > now.getTime())
                ptIt.remove();
            else break;
        }
    }

    private synchronized void saveHistoryData() {

        // Save this list to preferences
        SharedPreferences.Editor editor = getSharedPrefs().edit();
        Gson gson = new Gson();
        editor.putString(kHistoryList, gson.toJson(historyData));
        editor.apply();
    }

    private synchronized void loadHistoryData() {

        historyData.clear();

        try {
            // Get the saved settings
            SharedPreferences prefs = getSharedPrefs();
            String json = prefs.getString(kHistoryList, "");
            Gson gson = new Gson();
            Type listType = new TypeToken<List<DataHistoryPoint>>() {}.getType();
            // If parsing yields null or throws, the list falls back to an empty one below.
            historyData = gson.fromJson(json, listType);
        } catch (Exception e) {
            Log.e(TAG, "** UNABLE TO READ STORED BATTERY HISTORY DATA **");
            historyData = null;
        }

        if (historyData == null) {
            historyData = new ArrayList<>();
        }

        // Print history
        for (DataHistoryPoint pt : historyData) {
            Log.v(TAG, ">" + batteryNumber + " - Point " + pt.getDate().toString() + " value " + pt.getValue());
        }

    }

    public synchronized ArrayList<DataHistoryPoint> getHistoryData() {
        return this.historyData;
    }

    /**
     * Battery numbers other than 2 and 3 use battery 1's key.
     */
    public BatteryHub.Key getDateTimeKey() {
        switch (batteryNumber){
            case 2:{
                return BatteryHub.Key.BatteryData2DateTime;
            }
            case 3:{
                return BatteryHub.Key.BatteryData3DateTime;
            }
            default:
                return BatteryHub.Key.BatteryData1DateTime;
        }
    }
}

/*
 * Shows every time zone in a single-column list. It returns the tapped zone's ID to the calling
 * activity as a RESULT_OK extra under SELECTED_TIME_ZONE, then closes.
 */
package au.com.belrevik.app.clock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import au.com.belrevik.app.R;

public class TimezoneSelectActivity extends Activity implements TimezoneListAdapter.ItemClickListener {

    /**
     * This is the extra key the caller reads for the chosen zone ID.
     */
    public static String SELECTED_TIME_ZONE = "SelectedTimezone";

    private TimezoneListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timezone_select);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.timezone_list);
        // A grid with one column lays the zones out as a plain vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        adapter = new TimezoneListAdapter(this);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    public void finishSelect(String timeZone) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(SELECTED_TIME_ZONE, timeZone);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Looks the position up in the same singleton list the adapter shows, so the returned ID
        // belongs to the row that was tapped.
        finishSelect(TimeZoneArbList.getInstance().getTimeZones().get(position).getTimeZone().getID());
    }

}

/*
 * Feeds the time zones from the TimeZoneArbList singleton into a RecyclerView, one row per zone
 * showing its display name. Each row's ViewHolder is its own click listener. It passes the row's
 * adapter position to the registered ItemClickListener, which maps that position back to a zone.
 */
package au.com.belrevik.app.clock;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.belrevik.app.R;

import java.util.List;

public class TimezoneListAdapter extends RecyclerView.Adapter<TimezoneListAdapter.ViewHolder> {

    private ItemClickListener clickListener;
    private LayoutInflater inflater;
    private List<TimeZoneArbList.TimeZoneWithDisplayNames> data;

    TimezoneListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        // Positions index straight into this list, so the click handler depends on it keeping the
        // same order as the rows.
        this.data = TimeZoneArbList.getInstance().getTimeZones();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_timezone_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String timeZone = this.data.get(position).getDisplayName();
        holder.textViewTimeZone.setText(timeZone);
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView textViewTimeZone;

        ViewHolder(View itemView) {
            super(itemView);
            textViewTimeZone = (TextView) itemView.findViewById(R.id.timezone_item_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the row's current adapter position; if no listener is set, clicks do nothing.
            if (clickListener != null) clickListener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * id is a list position, and the display name at that position is returned.
     */
    String getItem(int id) {
        return this.data.get(id).getDisplayName();
    }

    void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}

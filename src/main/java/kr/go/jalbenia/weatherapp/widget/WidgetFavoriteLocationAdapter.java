/*
 * Binds a LocationListResponse to a RecyclerView of selectable rows for widget configuration and
 * tracks one selected index in position, plus its name and location code. A selection comes either
 * from a row click or from setSelected. Both update those three fields, pass the name to the
 * listener's onItemClick and refresh every row, so only the row whose index matches gets the
 * checked background. Each bind also reports the selected index through onInitView. setData
 * replaces the list, either as an object or as JSON parsed with Gson, and leaves position
 * unchanged.
 */
package kr.go.jalbenia.weatherapp.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.weather2.LocationListResponse;

import com.google.gson.Gson;

import kr.go.jalbenia.weatherapp.R;

/**
 * Lists favorite locations for widget setup. Row 0 shows the current location when the list has a
 * bookmark, and the row highlighted is the one whose index equals position.
 */
public class WidgetFavoriteLocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Replaced wholesale by either setData overload; position is not reset when this changes.
     */
    private LocationListResponse locations;
    /**
     * Starts at 0, so the first row is drawn as checked before any selection is made.
     */
    private int position = 0;
    private Context context;
    private OnLocationSelectListener listener;

    /**
     * Null until a row is selected; the getters below then fall back to the list's own selection.
     */
    private String selectedLocCode;
    private String selectedName;

    public interface OnLocationSelectListener {
        void onItemClick(View view, String name);
        void onInitView(int index);
    }

    public int getPosition() {
        return position;
    }

    /**
     * Requires locations and listener to be non-null and does not check that position is within
     * getItemCount. A fresh View is built from context because no row view is involved.
     */
    public void setSelected(int position) {
        this.position = position;
        this.selectedName = locations.getName(this.position);
        this.selectedLocCode = locations.getSelectedLocCode(this.position);

        // Notifies before refreshing, the same order the click handler uses.
        listener.onItemClick(new View(context), this.selectedName);

        notifyDataSetChanged();

    }

    /**
     * True only when the list has rows and a row other than the current location at index 0 is
     * selected. Without a bookmark every row is a fixed location.
     */
    public boolean isFixedLocation() {
        int count = getItemCount();

        if(count == 0) {
            return false;
        }

        // For a non-empty list, the result is simply the inverse of isBookmarkPosition for the
        // selected index.
        return !locations.isBookmarkPosition(position);
    }

    public String getSelectedLocCode() {
        return (selectedLocCode == null) ? locations.getSelectedLocCode() : selectedLocCode;

    }

    public String getSelectedName() {
        return (selectedName == null) ? locations.getSelectedName() : selectedName;
    }

    public WidgetFavoriteLocationAdapter(Context context, LocationListResponse locations, OnLocationSelectListener listener) {
        this.context = context;
        this.locations = locations;
        this.listener = listener;
    }

    @NonNull
    @Override
    public LocationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_favorite_location_list_item,
                parent, false);
        return new LocationViewHolder(parent.getContext(), itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates LocationViewHolder
        // instances.
        LocationViewHolder viewHolder = (LocationViewHolder) holder;
        viewHolder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return locations.getCount();
    }

    /**
     * ViewHolder class : 즐겨찾기 위치 아이템 클래스
     */
    class LocationViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        private Context context;

        public LocationViewHolder(Context context, final View itemView) {
            super(itemView);

            this.context = context;

            titleView = itemView.findViewById(R.id.txt_favorite_location);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder's current adapter position is read at click time instead of an
                    // index captured at bind time. NO_POSITION means the holder is no longer bound
                    // to a row, so the click is ignored.
                    int currentPosition = getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Writes the outer adapter's fields, so the selection is shared by all
                    // holders.
                    position = currentPosition;
                    selectedName = locations.getName(currentPosition);
                    selectedLocCode = locations.getSelectedLocCode(currentPosition);

                    listener.onItemClick(itemView, selectedName);
                    // The whole list is refreshed so the previously checked row is redrawn
                    // unchecked.
                    notifyDataSetChanged();

                }
            });
        }

        public void bindView(int position) {
            // A bookmark row shows a fixed label instead of its stored name.
            if (locations.isBookmarkPosition(position)) {
                titleView.setText("현위치");
            } else {
                String name = locations.getName(position);
                titleView.setText(name);
            }

            // 선택 상태면 체크 표시
            if (position == WidgetFavoriteLocationAdapter.this.position) {
                titleView.setBackground(ContextCompat.getDrawable(context, R.drawable.widget_config_favorite_location_chk));
                titleView.setTextColor(Color.WHITE);
            } else {
                titleView.setBackground(ContextCompat.getDrawable(context, R.drawable.widget_config_favorite_location));
                titleView.setTextColor(Color.BLACK);

            }
            // Runs on every bind, so the listener receives the same selected index once for each
            // row drawn in a refresh.
            listener.onInitView(WidgetFavoriteLocationAdapter.this.position);

        }

    }

    public void setData(LocationListResponse locations) {
        this.locations = locations;
        notifyDataSetChanged();
    }

    public void setData(String responseStr) {
        Gson gson = new Gson();

        // The parsed response replaces the list outright; the earlier selection fields are kept.
        this.locations = gson.fromJson(responseStr, LocationListResponse.class);
        notifyDataSetChanged();
    }
}

/*
 * Fills a RecyclerView with one origin header row followed by one row per location, so the
 * location at list index i appears at adapter position i + 1. getItemViewType picks the row kind
 * from the position, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * dispatches to a binder for that kind. Location rows show title, address, a coloured distance
 * badge and an optional driving line, formatted in the unit chosen in Settings. Taps on either row
 * kind are forwarded to the UserLocationListener. An empty list produces no rows at all, so the
 * header never appears alone.
 */
package at.trycatch.distance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import at.trycatch.distance.R;
import at.trycatch.distance.adapter.vh.LocationViewHolder;
import at.trycatch.distance.adapter.vh.OriginViewHolder;
import at.trycatch.distance.callback.UserLocationListener;
import at.trycatch.distance.db.Settings;
import at.trycatch.distance.model.UserLocation;
import at.trycatch.distance.util.DistanceFormatter;

import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static int TYPE_ORIGIN = 0;
    private final static int TYPE_PLACE = 1;

    private final List<UserLocation> locations;
    private final UserLocationListener callback;

    private final Context context;

    private final DistanceFormatter distanceFormatter;
    private final Settings settings;

    private final UserLocation origin;

    public LocationAdapter(Context context, UserLocationListener callback, UserLocation origin, List<UserLocation> locations) {
        this.context = context;
        this.callback = callback;
        this.origin = origin;
        this.locations = locations;

        this.distanceFormatter = new DistanceFormatter(context);
        this.settings = Settings.getInstance(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every type other than TYPE_ORIGIN gets the location layout, so TYPE_PLACE needs no
        // explicit test.
        if (viewType != TYPE_ORIGIN) {
            return new LocationViewHolder(LayoutInflater.from(context).inflate(R.layout.item_location, parent, false));
        }
        return new OriginViewHolder(LayoutInflater.from(context).inflate(R.layout.item_origin, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast relies on onCreateViewHolder having built the holder class that matches the
        // same view type.
        if (holder.getItemViewType() != TYPE_ORIGIN) {
            onBindLocationViewHolder((LocationViewHolder) holder, position);
        } else {
            onBindOriginViewHolder((OriginViewHolder) holder, position);
        }
    }

    private void onBindLocationViewHolder(LocationViewHolder holder, int position) {
        // Subtracting one skips the origin header at position 0; for example, position 3 binds
        // locations.get(2).
        final UserLocation location = locations.get(position - 1);
        final boolean kilometers = settings.useKilometers();
        final float distance = (float) location.getDistance();

        holder.tvTitle.setText(location.getTitle());
        holder.tvDistance.setText(distanceFormatter.getDistanceString(distance, kilometers));
        holder.tvAddress.setText(location.getAddress());
        // Hides the address line when it is null or empty instead of leaving a blank gap in the
        // row.
        holder.tvAddress.setVisibility(location.getAddress() != null && !location.getAddress().isEmpty() ? View.VISIBLE : View.GONE);

        // A negative distance means no value is known yet. This branch must run after the text set
        // above, because it overwrites that text with the calculating placeholder and a grey
        // badge.
        if (distance < 0) {
            holder.tvDistance.setBackgroundResource(R.drawable.background_distance_grey);
            holder.tvDistance.setText(R.string.distance_calculating);
        } else {
            holder.tvDistance.setBackgroundResource(distanceFormatter.getDistanceColor(distance));
        }

        // The driving line is shown only when a positive driving distance exists and the setting
        // allows it. The else branch hides it, so a recycled row does not keep a previous item's
        // text.
        if (location.getDrivingDistance() > 0 && settings.isDrivingTimeEnabled()) {
            holder.tvDriving.setText(context.getString(R.string.distance_duration,
                    distanceFormatter.getShortDistanceString(location.getDrivingDistance(), kilometers),
                    distanceFormatter.getDurationString(location.getDrivingTime())));
            holder.tvDriving.setVisibility(View.VISIBLE);
            
        } else {
            holder.tvDriving.setVisibility(View.GONE);
        }
        // The icon is set whether or not the line is visible, so a recycled view always carries
        // the icon for the current item's mode.
        holder.tvDriving.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(getIconForTransportMode(location.getDrivingMode())), null, null, null);

        // The listener captures this row's location object, so a tap reports the item that was
        // bound, not one looked up again by position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onLocationClicked(location);
            }
        });
    }

    /**
     * Calling equals on the literal tolerates a null mode; null and unrecognised modes both fall
     * through to the car icon.
     */
    private int getIconForTransportMode(String transportMode) {
        if ("bicycling".equals(transportMode)) {
            return R.drawable.ic_inline_bike_grey;
        } else if ("walking".equals(transportMode)) {
            return R.drawable.ic_inline_walking_grey;
        } else {
            return R.drawable.ic_inline_car_grey;
        }
    }

    private void onBindOriginViewHolder(OriginViewHolder holder, int position) {
        // Origin 0 means the current device location is used
        if (settings.getOrigin() == 0) {
            holder.tvAddress.setText(R.string.distance_origin_location);
        } else if (origin != null && origin.getAddress() != null && !origin.getAddress().isEmpty()) {
            holder.tvAddress.setText(origin.getAddress());
        } else {
            holder.tvAddress.setText(R.string.distance_origin_place);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onOriginClicked();
            }
        });
    }

    @Override
    public int getItemCount() {
        // With no locations the count is 0 rather than 1, suppressing the header; with three
        // locations it is 4.
        if (locations.size() == 0) {
            return 0;
        }
        return locations.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the origin, matching the one-position offset used in
        // onBindLocationViewHolder.
        return position == 0 ? TYPE_ORIGIN : TYPE_PLACE;
    }
}

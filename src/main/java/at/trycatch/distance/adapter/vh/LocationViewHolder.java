/*
 * Caches the title, address, distance and driving text views of one location row. The lookups
 * happen once in the constructor, so each rebind avoids searching the view tree.
 */
package at.trycatch.distance.adapter.vh;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.trycatch.distance.R;

public class LocationViewHolder extends RecyclerView.ViewHolder {

    public TextView tvTitle;
    public TextView tvAddress;
    public TextView tvDistance;
    public TextView tvDriving;

    /**
     * Expects a layout holding all four ids; a missing id leaves its field null.
     */
    public LocationViewHolder(View itemView) {
        super(itemView);

        tvTitle = itemView.findViewById(R.id.tv_title);
        tvAddress = itemView.findViewById(R.id.tv_address);
        tvDistance = itemView.findViewById(R.id.tv_distance);
        tvDriving = itemView.findViewById(R.id.tv_driving);
    }
}

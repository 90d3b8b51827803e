package de.syvorix.radio.gui.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.syvorix.R;
import de.syvorix.radio.api.model.Station;
import de.syvorix.radio.gui.FragRadioV2;

import java.util.List;

/**
 * Custom RecyclerViewAdapter, der die Sender anzeigt
 */
public class StationsRecyclerAdapter extends RecyclerView.Adapter<StationsRecyclerAdapter.StationsViewHolder> {

    /**
     * Static for the same reason as in the timer adapter, and overwritten by each new adapter. It
     * must always be a FragRadioV2, because onClick casts it.
     */
    private static Fragment frag;
    private List<Station> mItems;

    /**
     * Konstruktor, der die Liste der Sender und das Fragment entgegennimmt
     *
     * @param items Liste der Sender, die angezeigt werden sollen
     */
    public StationsRecyclerAdapter(List<Station> items, Fragment frag) {
        this.mItems = items;
        StationsRecyclerAdapter.frag = frag;
    }

    @NonNull
    @Override
    public StationsRecyclerAdapter.StationsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_station, parent, false);
        return new StationsViewHolder(inflate);
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * Elemente mit Inhalten befüllen
     *
     * @param holder StationsViewHolder
     * @param i      i-te Element in der Liste
     */
    @Override
    public void onBindViewHolder(@NonNull StationsViewHolder holder, int i) {
        holder.bindData(mItems.get(i), i);
    }

    @Override
    public void onBindViewHolder(@NonNull StationsViewHolder holder, int i, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, i, payloads);
    }

    /**
     * Replaces the list and redraws every row. Old rows are not compared with the new ones.
     */
    public void updateData(List<Station> items) {
        this.mItems = items;
        this.notifyDataSetChanged();
    }

    /**
     * RecyclerView.ViewHolder mit OnClickListener, da die Items klickbar sein sollen
     */
    static class StationsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView stationButton;
        private Station station;

        /**
         * Konstruktor, der alle Views des Holders initialisiert.
         *
         * @param itemView Das aktuelle Item
         */
        StationsViewHolder(View itemView) {
            super(itemView);
            stationButton = itemView.findViewById(R.id.stationImage);
            // Only the station image handles clicks, not the rest of the row.
            stationButton.setOnClickListener(this);
        }

        @Override
        public void onClick(final View pView) {
            // The station stays null until the holder has been bound once, so clicks before that
            // are ignored.
            if(station != null) {
                ((FragRadioV2) frag).switchStation(station);
            }
        }

        void bindData(Station data, int i) {
            this.station = data;
            String imageName = station.getStationImage();
            // The station's image name is appended to a fixed base path. Picasso loads it
            // asynchronously into the image view.
            Picasso.get().load("https://images.example/stations/images/" + imageName).into(stationButton);
        }
    }
}

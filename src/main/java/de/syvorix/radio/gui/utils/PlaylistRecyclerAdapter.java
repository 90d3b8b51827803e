package de.syvorix.radio.gui.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.syvorix.R;
import de.syvorix.radio.api.model.PlaylistItem;

import java.util.List;

/**
 * Custom RecyclerViewAdapter, der die Titel der Playlist anzeigt
 */
public class PlaylistRecyclerAdapter extends RecyclerView.Adapter<PlaylistRecyclerAdapter.PlaylistHolder> {

    /**
     * May be null. getItemCount then reports zero rows.
     */
    private List<PlaylistItem> mItems;

    /**
     * Konstruktor, der die Liste der Titel entgegennimmt
     *
     * @param items Liste der Titel, die angezeigt werden sollen
     */
    public PlaylistRecyclerAdapter(List<PlaylistItem> items) {
        mItems =  items;
    }

    @NonNull
    @Override
    public PlaylistHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_radio_playlist, parent, false);
        return new PlaylistHolder(inflate);
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * Elemente mit Inhalten befüllen
     *
     * @param holder PlaylistHolder
     * @param i      i-te Element in der Liste
     */
    @Override
    public void onBindViewHolder(@NonNull PlaylistHolder holder, int i) {
        // The holder gets the 1-based display position.
        holder.bindData(mItems.get(i), i + 1);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaylistHolder holder, int i, @NonNull List<Object> payloads) {
        // Ignores payloads. The super implementation falls back to the full two-argument bind.
        super.onBindViewHolder(holder, i, payloads);
    }

    /**
     * RecyclerView.ViewHolder für einen Eintrag der Playlist
     */
    static class PlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView time, title, artist;
        private PlaylistItem item;
        private int position;

        /**
         * Konstruktor, der alle Views des Holders initialisiert.
         *
         * @param itemView Das aktuelle Item
         */
        PlaylistHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.li_radio_tv_song);
            artist = itemView.findViewById(R.id.li_radio_tv_artist);
            time = itemView.findViewById(R.id.li_radio_tv_time);
        }

        /**
         * @param data Eintrag der Playlist
         * @param i    Position des Elements, beginnend bei 1
         */
        void bindData(PlaylistItem data, int i) {
            // Requires a timeslot of at least 8 characters. Characters length-8 to length-3 are
            // shown, so "... 14:05:00" yields "14:05".
            item = data;
            position = i;
            title.setText(this.item.getTitle());
            artist.setText(this.item.getArtist());
            // Uhrzeit (HH:mm) aus dem Ende des Zeitstempels
            time.setText(this.item.getTimeslot().substring(this.item.getTimeslot().length() - 8, this.item.getTimeslot().length() - 3) );
        }

        @Override
        public void onClick(final View pView) {
        }
    }
}

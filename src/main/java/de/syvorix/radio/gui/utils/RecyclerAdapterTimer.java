package de.syvorix.radio.gui.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.syvorix.R;
import de.syvorix.radio.AppConfig;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.gui.ActMain;

import java.util.List;

/**
 * Custom RecyclerViewAdapter, der die Auswahl des Ausschalt-Timers anzeigt
 */
public class RecyclerAdapterTimer extends RecyclerView.Adapter<RecyclerAdapterTimer.TimerHolder> {

    private List<String> mItems;
    /**
     * Static because the nested holder classes are static and reach the fragment only through this
     * field. Each new adapter overwrites it for all existing holders.
     */
    private static Fragment frag;

    /**
     * Konstruktor, der die Liste der Timer-Werte und das Fragment entgegennimmt
     *
     * @param items Liste der Timer-Werte, die angezeigt werden sollen
     */
    public RecyclerAdapterTimer(List<String> items, Fragment frag) {
        this.mItems = items;
        RecyclerAdapterTimer.frag = frag;
    }

    @NonNull
    @Override
    public TimerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_timer, parent, false);
        return new TimerHolder(inflate);
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * Elemente mit Inhalten befüllen
     *
     * @param holder TimerHolder
     * @param i      i-te Element in der Liste
     */
    @Override
    public void onBindViewHolder(@NonNull TimerHolder holder, int i) {
        // The list index itself is the value stored as the off-timer. Reordering mItems changes
        // what each stored value means.
        holder.bindData(mItems.get(i), i);
    }

    @Override
    public void onBindViewHolder(@NonNull TimerHolder holder, int i, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, i, payloads);
    }

    /**
     * RecyclerView.ViewHolder mit OnClickListener, da die Items klickbar sein sollen
     */
    static class TimerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView timerValue;
        private RadioButton item_selected;
        private ConstraintLayout row;
        private int position;

        /**
         * Konstruktor, der alle Views des Holders initialisiert.
         *
         * @param itemView Das aktuelle Item
         */
        TimerHolder(View itemView) {
            super(itemView);
            row = itemView.findViewById(R.id.rowTimer);
            // The whole row reacts to clicks, not only the radio button.
            row.setOnClickListener(this);
            this.timerValue = itemView.findViewById(R.id.li_timer_value);
            this.item_selected = itemView.findViewById(R.id.item_selected);
        }

        @Override
        public void onClick(View v) {
            // Stores the clicked row's index as the off-timer and persists it before closing the
            // screen. The activity must be an ActMain, because FragmentUtil is built with that
            // cast.
            AppConfig appConfig = ((SyvorixApplication) frag.getActivity().getApplication()).getConfig();
            appConfig.setOffTimer(position);
            appConfig.save(frag.getActivity());

            FragmentUtil mFragmentUtil = new FragmentUtil((ActMain) frag.getActivity());
            mFragmentUtil.onBackPressed();
        }

        void bindData(String time, int position) {
            // The position is captured at bind time, because onClick has no index of its own.
            this.position = position;
            this.timerValue.setText(time);
            int activeTimer = ((SyvorixApplication) frag.getActivity().getApplication()).getConfig().getOffTimer();
            // The row whose index equals the stored off-timer is shown checked, a recycled row of
            // another index unchecked.
            item_selected.setChecked(position == activeTimer);
        }
    }
}

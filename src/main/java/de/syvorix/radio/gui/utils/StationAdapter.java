/*
 * Adapter for a station spinner. The closed spinner shows the selected station's name in a header
 * layout, and each dropdown row shows a name in its own row layout. The position doubles as the
 * item id.
 */
package de.syvorix.radio.gui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.syvorix.R;
import de.syvorix.radio.api.model.Station;

import java.util.List;

/**
 * Spinner Adapter
 */
public class StationAdapter extends BaseAdapter {

    private Context mContext;
    private List<Station> mItems;

    StationAdapter (List<Station> items, Context c) {
        mContext = c;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int i) {
        // Throws if mItems is null, even though getCount treats null as zero items.
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so it shifts if the list order changes.
        return i;
    }

    @Override
    public View getDropDownView(int i, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Each dropdown row is inflated fresh; convertView is not reused here.
        View v = inflater.inflate(R.layout.navigation_spinner_item, parent, false);
        ((TextView) v.findViewById(R.id.navigation_spinner_tv_item)).setText(mItems.get(i).getName());

        return v;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View v = convertView;

        // The closed-spinner view reuses convertView when one is passed.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(R.layout.navigation_spinner_header, parent, false);
        }

        TextView tv = v.findViewById(R.id.navigation_spinner_tv_header);
        tv.setText(mItems.get(i).getName());

        return tv;
    }
}

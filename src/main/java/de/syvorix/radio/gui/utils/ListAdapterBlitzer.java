/*
 * Supplies list rows for traffic items, each showing the item's creation date in short form as
 * title and its message rendered from HTML below it. Rows are inflated once and reused through
 * convertView. The adapter keeps the caller's list itself, so clear empties that list too.
 */
package de.syvorix.radio.gui.utils;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.syvorix.R;
import de.syvorix.radio.api.model.TrafficItem;
import de.syvorix.radio.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class ListAdapterBlitzer extends BaseAdapter {
    /**
     * The caller's list when one was given, otherwise an adapter-owned empty list.
     */
    private List<TrafficItem> mData;
    private Context mContext;

    public ListAdapterBlitzer(Context context, List<TrafficItem> data) {
        mData = new ArrayList<>();
        mContext = context;
        if (data != null) {
            mData = data;
        }
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.list_item_blitzer, parent, false);
        }
        // Drops any click listener a reused row may carry, so rows do not react to taps.
        convertView.setOnClickListener(null);

        TextView tvTitle = convertView.findViewById(R.id.li_title);
        TextView tvTitleSub = convertView.findViewById(R.id.li_description);

        TrafficItem data = mData.get(position);
        // Escaped "&lt;br /&gt;" sequences become line breaks before parsing. Left in, fromHtml
        // would decode them and show a literal "<br />" as text.
        String message = data.getMessage().replace("&lt;br /&gt;", "<br />");

        tvTitleSub.setText(Html.fromHtml(message));
        // The date is formatted by DateUtil.blitzerFormatToShort.
        tvTitle.setText(DateUtil.blitzerFormatToShort(data.getDatecreated()));

        return convertView;
    }

    @Override
    public Object getItem(int pos) {
        return mData.get(pos);
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as id, so ids do not stay with an item if the list changes.
        return position;
    }
}

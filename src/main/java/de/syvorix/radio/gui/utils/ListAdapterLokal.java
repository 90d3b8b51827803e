/*
 * Supplies list rows for traffic items grouped by road. A road icon and label appear only on the
 * first of consecutive items with the same road, and each row shows the trimmed direction, the
 * HTML message and a short creation date. It keeps the caller's list itself rather than a copy.
 * The constructor is package-private, so only this package can create it.
 */
package de.syvorix.radio.gui.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import de.syvorix.R;
import de.syvorix.radio.api.model.TrafficItem;
import de.syvorix.radio.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class ListAdapterLokal extends BaseAdapter {

    private List<TrafficItem> mData;
    private Context mContext;

    /**
     * A null list leaves an empty list, so getCount returns zero.
     */
    ListAdapterLokal(Context context, List<TrafficItem> data) {
        mContext = context;
        mData = new ArrayList<>();
        if (data != null) {
            mData = data;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.list_item_verkehr_item, parent, false);
        }

        ImageView ivIcon = convertView.findViewById(R.id.li_icon);
        TextView tvIconTitle = convertView.findViewById(R.id.textStreetId);
        TextView tvTitle = convertView.findViewById(R.id.li_title);
        TextView tvTitleSub = convertView.findViewById(R.id.li_description);
        TextView tvTitleSubsub = convertView.findViewById(R.id.li_extra_info);

        TrafficItem trafficItem = mData.get(position);

        // the road label is only shown for the first item of a group with the same road
        if (!TextUtils.isEmpty(trafficItem.getAutobahn())
                && (position <= 0 || !trafficItem.getAutobahn().equalsIgnoreCase(mData.get(position - 1).getAutobahn()))) {
            // Comparison ignores case: roads A1, a1, A7 at positions 0 to 2 show labels only at 0
            // and 2.
            ivIcon.setVisibility(View.VISIBLE);
            tvIconTitle.setVisibility(View.VISIBLE);
            tvIconTitle.setText(trafficItem.getAutobahn());
        } else {
            // INVISIBLE rather than GONE keeps the label's space so all rows stay aligned; items
            // with no road also land here.
            ivIcon.setVisibility(View.INVISIBLE);
            tvIconTitle.setVisibility(View.INVISIBLE);
        }


        tvTitleSubsub.setText(DateUtil.trafficFormatToShort(trafficItem.getDatecreated()));
        // Direction must be non-null because trim is called on it; message and date are passed on
        // as they are.
        tvTitle.setText(trafficItem.getDirection().trim());
        // Legacy mode separates block elements such as paragraphs with blank lines.
        tvTitleSub.setText(HtmlCompat.fromHtml(trafficItem.getMessage(), HtmlCompat.FROM_HTML_MODE_LEGACY));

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
        return position;
    }

}

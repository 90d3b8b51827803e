/*
 * Supplies list rows for news articles, showing each teaser's title, short text and, where
 * available, a square thumbnail. The thumbnail is loaded with Picasso from the API base URL joined
 * with the image's relative path. Rows are reused through convertView, and the caller's list is
 * kept as it is.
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

import com.squareup.picasso.Picasso;

import de.syvorix.R;
import de.syvorix.radio.api.model.NewsArticle;

import java.util.ArrayList;
import java.util.List;

public class ListAdapterNews extends BaseAdapter {
    /**
     * The caller's list when given, otherwise an adapter-owned empty list.
     */
    private List<NewsArticle> mNewsArray;
    private Context mContext;

    public ListAdapterNews(Context context, List<NewsArticle> newsArray) {
        mNewsArray = new ArrayList<>();
        mContext = context;
        if (newsArray != null) {
            mNewsArray = newsArray;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.list_item_news_v2, parent, false);
        }

        ImageView ivThumbnail = convertView.findViewById(R.id.li_news_iv_thumbnail);
        TextView tvNewsTitle = convertView.findViewById(R.id.li_news_tv_title);
        TextView tvNewsDesc = convertView.findViewById(R.id.li_news_tv_text);

        NewsArticle newsArticle = mNewsArray.get(position);

        // If the image, its formats or the square format is missing, the thumbnail's visibility
        // is left as it was, so a recycled row keeps its previous state.
        if (newsArticle.getTeaser().getImage() != null
                && newsArticle.getTeaser().getImage().getFormats() != null
                && newsArticle.getTeaser().getImage().getFormats().getRatio1x1() != null) {

            // An empty URL hides the thumbnail but keeps its space in the row.
            if (!TextUtils.isEmpty(newsArticle.getTeaser().getImage().getFormats().getRatio1x1().getUrl())) {
                // The URL is plain concatenation, so the image path must continue directly from
                // the end of the base URL.
                String baseUrl = mContext.getString(R.string.api_base_url);

                String imgPath = newsArticle.getTeaser().getImage().getFormats().getRatio1x1().getUrl();
                // Picasso loads asynchronously into the reused image view.
                Picasso.get()
                        .load(baseUrl + imgPath)
                        .into(ivThumbnail);
                ivThumbnail.setVisibility(View.VISIBLE);
            } else {
                ivThumbnail.setVisibility(View.INVISIBLE);
            }

        }

        // The teaser must be non-null, as it is dereferenced for every row.
        tvNewsTitle.setText(newsArticle.getTeaser().getTitle());
        tvNewsDesc.setText(newsArticle.getTeaser().getTextShort());

        return convertView;
    }

    /**
     * Returns NewsArticle so callers need no cast.
     */
    @Override
    public NewsArticle getItem(int pos) {
        return mNewsArray.get(pos);
    }

    @Override
    public int getCount() {
        return mNewsArray == null ? 0 : mNewsArray.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}

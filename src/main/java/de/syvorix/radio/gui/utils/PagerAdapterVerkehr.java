/*
 * Supplies a ViewPager with three pages: a pull-to-refresh list of speed-camera reports with a
 * report button, then local and then supra-regional traffic, each split into four category lists.
 * The constructor builds all three pages once. instantiateItem and destroyItem only attach and
 * detach those same views. Each load method runs a blocking Retrofit request on a new thread
 * through load and stores the result in its field. It then posts to the UI thread to rebuild the
 * adapters. The local and supra-regional loads sort items by subtype and size each category list
 * to its rows. The has methods report whether the last successful load returned anything.
 */
package de.syvorix.radio.gui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.syvorix.R;
import de.syvorix.radio.api.NewSyvorixInterface;
import de.syvorix.radio.api.RetrofitInstance;
import de.syvorix.radio.api.model.TrafficItem;
import de.syvorix.radio.gui.ActBlitzerMelden;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Adapter für den ViewPager, für die Anzeige von Blitzern sowie lokalen und überregionalen Verkehrsmeldungen
 */
public class PagerAdapterVerkehr extends PagerAdapter {


    /**
     * Page order is fixed by the constructor: 0 speed cameras, 1 local, 2 supra-regional. getCount
     * and instantiateItem both read this list.
     */
    private ArrayList<View> mViews = new ArrayList<>();
    private PullToRefreshListView mListviewBlitzer;
    private ListAdapterBlitzer mListAdapterBlitzer;
    /**
     * The category list views are numbered 0 to 3, but their adapters are numbered 1 to 4. For
     * example, view Lokal0 (accidents) gets adapter Lokal1, and view Lokal3 (warnings) gets
     * adapter Lokal4.
     */
    private ListView mListviewLokal0;
    private ListAdapterLokal mListAdapterLokal1;
    private ListView mListviewLokal1;
    private ListAdapterLokal mListAdapterLokal2;
    private ListView mListviewLokal2;
    private ListAdapterLokal mListAdapterLokal3;
    private ListView mListviewLokal3;
    private ListAdapterLokal mListAdapterLokal4;
    private ListView mListviewOverregional0;
    private ListAdapterOverregional mListAdapterOverregional1;
    private ListView mListviewOverregional1;
    private ListAdapterOverregional mListAdapterOverregional2;
    private ListView mListviewOverregional2;
    private ListAdapterOverregional mListAdapterOverregional3;
    private ListView mListviewOverregional3;
    private ListAdapterOverregional mListAdapterOverregional4;
    private Activity mActivity;
    private Context mContext;
    /**
     * These hold the last successful result and are replaced as a whole by the load methods. Until
     * then they are empty, so the has methods return false.
     */
    private List<TrafficItem> mBlitzer = new ArrayList<>();
    private List<TrafficItem> mLokal = new ArrayList<>();
    /**
     * Each label is shown when its matching category list is empty and hidden when that list has
     * items.
     */
    private TextView emptyLokal0, emptyLokal1, emptyLokal2, emptyLokal3, emptyOverregional0, emptyOverregional1, emptyOverregional2, emptyOverregional3;
    private List<TrafficItem> mOverregional = new ArrayList<>();

    /**
     * One Retrofit service instance is used by all three load methods.
     */
    private NewSyvorixInterface newApi = RetrofitInstance.getRetrofitInstance().create(NewSyvorixInterface.class);

    /**
     * Konstruktor, der einmal alle ListViews erstellt und die Adapter + Events hinterlegt.
     *
     * @param inflater Inflater, der die Listen befüllt.
     */
    public PagerAdapterVerkehr(LayoutInflater inflater, Activity activity) {
        mActivity = activity;
        mContext = inflater.getContext();
        // Pages are inflated without a parent because the ViewPager container adds them later in
        // instantiateItem. Both traffic pages use the same layout, so their ids repeat; each
        // findViewById is called on its own page root, which keeps the two pages apart.
        View blitzer = inflater.inflate(R.layout.view_list_blitzer, null);
        View lokal = inflater.inflate(R.layout.view_list, null);
        View overregional = inflater.inflate(R.layout.view_list, null);

        mViews.add(blitzer);
        mViews.add(lokal);
        mViews.add(overregional);

        // Blitzer
        mListviewBlitzer = blitzer.findViewById(android.R.id.list);
        // Refresh is triggered only by pulling down from the top of the list.
        mListviewBlitzer.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mListAdapterBlitzer = new ListAdapterBlitzer(mContext, mBlitzer);
        // The first adapter is set on the inner ListView. loadBlitzer later sets its adapters on
        // the PullToRefreshListView itself.
        mListviewBlitzer.getRefreshableView().setAdapter(mListAdapterBlitzer);
        mListviewBlitzer.setOnRefreshListener(refreshView -> {
            // The label records when the pull started and is shown as the last-updated time.
            String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            // loadBlitzer calls onRefreshComplete on both its success path and its IOException
            // path, so the pull indicator stops either way.
            loadBlitzer();
        });
        ((Button) blitzer.findViewById(R.id.btn_blitzer_melden)).setOnClickListener(v -> {
            // The activity is started from the inflater's context.
            Intent i = new Intent(mContext, ActBlitzerMelden.class);
            mContext.startActivity(i);
        });

        // Lokal
        emptyLokal0 = lokal.findViewById(R.id.empty_crashes);
        mListviewLokal0 = lokal.findViewById(R.id.list_crashes);
        emptyLokal1 = lokal.findViewById(R.id.empty_jams);
        mListviewLokal1 = lokal.findViewById(R.id.list_jams);
        emptyLokal2 = lokal.findViewById(R.id.empty_construction);
        mListviewLokal2 = lokal.findViewById(R.id.list_constructions);
        emptyLokal3 = lokal.findViewById(R.id.empty_disturbance);
        mListviewLokal3 = lokal.findViewById(R.id.list_disturbance);

        // Overregional
        emptyOverregional0 = overregional.findViewById(R.id.empty_crashes);
        mListviewOverregional0 = overregional.findViewById(R.id.list_crashes);
        emptyOverregional1 = overregional.findViewById(R.id.empty_jams);
        mListviewOverregional1 = overregional.findViewById(R.id.list_jams);
        emptyOverregional2 = overregional.findViewById(R.id.empty_construction);
        mListviewOverregional2 = overregional.findViewById(R.id.list_constructions);
        emptyOverregional3 = overregional.findViewById(R.id.empty_disturbance);
        mListviewOverregional3 = overregional.findViewById(R.id.list_disturbance);

        // This placeholder stays until a load returns zero items, which swaps in the "no traffic"
        // text. A load that returns items leaves it in place, but the list is not empty, so it is
        // not shown.
        TextView empty = new TextView(mContext);
        empty.setText("Lade Blitzer...");
        empty.setGravity(Gravity.CENTER);
        empty.setTextSize(16);
        mListviewBlitzer.setEmptyView(empty);
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // The page keys returned by instantiateItem are the page views themselves.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View item = mViews.get(position);
        container.addView(item, 0);
        return item;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // The view stays in mViews, so a later instantiateItem re-attaches the same view with its
        // adapters and data.
        container.removeView((View) object);
    }

    /**
     * Returns false before the first successful load and after a load that returned no items.
     */
    public boolean hasBlitzer() {
        return mBlitzer.size() > 0;
    }

    public void loadBlitzer() {
        // Every call starts its own thread and its own request.
        Thread t = new Thread(() -> {
            try {
                String apiKey = mContext.getString(R.string.x_api_key);
                // The key comes from string resources and is sent with the request.
                Call<List<TrafficItem>> call = newApi.getBlitzer(apiKey);
                // If load throws, the catch block runs and the UI update below is skipped.
                mBlitzer = load(call);

                mActivity.runOnUiThread(() -> {
                    // A new adapter is built because mBlitzer now refers to a new list object.
                    mListAdapterBlitzer = new ListAdapterBlitzer(mContext, mBlitzer);
                    mListviewBlitzer.setAdapter(mListAdapterBlitzer);
                    mListviewBlitzer.onRefreshComplete();

                    // The empty view is replaced only when the result is empty; otherwise the
                    // previous one stays.
                    if (mBlitzer.size() == 0) {
                        TextView empty = new TextView(mContext);
                        empty.setText(mContext.getString(R.string.no_traffic_reported));
                        empty.setTextColor(mActivity.getResources().getColor(R.color.text_lightgray));
                        empty.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        empty.setTextSize(12);
                        mListviewBlitzer.setEmptyView(empty);
                    }
                });
            } catch (IOException e) {
                // On a failure the lists and empty views keep their previous state; a pull ends.
                e.printStackTrace();
                // On failure only the refresh indicator is reset.
                mActivity.runOnUiThread(() -> mListviewBlitzer.onRefreshComplete());
            }
        });
        t.start();
    }

    public boolean hasLocal() {
        return mLokal.size() > 0;
    }

    public void loadLocal() {
        Thread t = new Thread(() -> {
            try {
                String apiKey = mContext.getString(R.string.x_api_key);
                Call<List<TrafficItem>> call = newApi.getLocal(apiKey);
                // If load throws, mLokal keeps its previous list and the category lists keep their
                // previous adapters.
                mLokal = load(call);

                List<TrafficItem> accidents = new ArrayList<>();
                List<TrafficItem> jams = new ArrayList<>();
                List<TrafficItem> construction = new ArrayList<>();
                List<TrafficItem> disturbance = new ArrayList<>();
                // Subtypes are matched ignoring case, so "TrafficJam" lands in jams. Items with
                // any other subtype remain in mLokal, and so count for hasLocal, but appear in no
                // list.
                for (TrafficItem item : mLokal) {
                    if (item.getSubtype().equalsIgnoreCase("accident")) accidents.add(item);
                    if (item.getSubtype().equalsIgnoreCase("trafficjam")) jams.add(item);
                    if (item.getSubtype().equalsIgnoreCase("construction")) construction.add(item);
                    if (item.getSubtype().equalsIgnoreCase("warning")) disturbance.add(item);
                }

                mActivity.runOnUiThread(() -> {
                    // Each label is visible exactly when its category has no items.
                    emptyLokal0.setVisibility(accidents.size() > 0 ? View.GONE : View.VISIBLE);
                    emptyLokal1.setVisibility(jams.size() > 0 ? View.GONE : View.VISIBLE);
                    emptyLokal2.setVisibility(construction.size() > 0 ? View.GONE : View.VISIBLE);
                    emptyLokal3.setVisibility(disturbance.size() > 0 ? View.GONE : View.VISIBLE);

                    mListAdapterLokal1 = new ListAdapterLokal(mContext, accidents);
                    mListviewLokal0.setAdapter(mListAdapterLokal1);
                    // The height is set after the adapter, so the measurement uses the new rows;
                    // the list then becomes as tall as all its rows.
                    setListViewHeightBasedOnChildren(mListviewLokal0);

                    mListAdapterLokal2 = new ListAdapterLokal(mContext, jams);
                    mListviewLokal1.setAdapter(mListAdapterLokal2);
                    setListViewHeightBasedOnChildren(mListviewLokal1);

                    mListAdapterLokal3 = new ListAdapterLokal(mContext, construction);
                    mListviewLokal2.setAdapter(mListAdapterLokal3);
                    setListViewHeightBasedOnChildren(mListviewLokal2);

                    mListAdapterLokal4 = new ListAdapterLokal(mContext, disturbance);
                    mListviewLokal3.setAdapter(mListAdapterLokal4);
                    setListViewHeightBasedOnChildren(mListviewLokal3);
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        t.start();
    }

    public boolean hasOverregional() {
        return mOverregional.size() > 0;
    }

    public void loadOverregional() {
        Thread t = new Thread(() -> {
            try {
                final String apiKey = mContext.getString(R.string.x_api_key);
                Call<List<TrafficItem>> call = newApi.getOverregional(apiKey);
                // On failure mOverregional and the four lists keep their previous state.
                mOverregional = load(call);

                List<TrafficItem> accidents = new ArrayList<>();
                List<TrafficItem> jams = new ArrayList<>();
                List<TrafficItem> construction = new ArrayList<>();
                List<TrafficItem> disturbance = new ArrayList<>();
                // The subtypes are split the same way as in loadLocal.
                for (TrafficItem item : mOverregional) {
                    if (item.getSubtype().equalsIgnoreCase("accident")) accidents.add(item);
                    if (item.getSubtype().equalsIgnoreCase("trafficjam")) jams.add(item);
                    if (item.getSubtype().equalsIgnoreCase("construction")) construction.add(item);
                    if (item.getSubtype().equalsIgnoreCase("warning")) disturbance.add(item);
                }

                mActivity.runOnUiThread(() -> {
                    // A label is visible only when its category is empty.
                    emptyOverregional0.setVisibility(accidents.size() > 0 ? View.GONE : View.VISIBLE);
                    emptyOverregional1.setVisibility(jams.size() > 0 ? View.GONE : View.VISIBLE);
                    emptyOverregional2.setVisibility(construction.size() > 0 ? View.GONE : View.VISIBLE);
                    emptyOverregional3.setVisibility(disturbance.size() > 0 ? View.GONE : View.VISIBLE);

                    mListAdapterOverregional1 = new ListAdapterOverregional(mContext, accidents);
                    mListviewOverregional0.setAdapter(mListAdapterOverregional1);
                    setListViewHeightBasedOnChildren(mListviewOverregional0);

                    mListAdapterOverregional2 = new ListAdapterOverregional(mContext, jams);
                    mListviewOverregional1.setAdapter(mListAdapterOverregional2);
                    setListViewHeightBasedOnChildren(mListviewOverregional1);

                    mListAdapterOverregional3 = new ListAdapterOverregional(mContext, construction);
                    mListviewOverregional2.setAdapter(mListAdapterOverregional3);
                    setListViewHeightBasedOnChildren(mListviewOverregional2);

                    mListAdapterOverregional4 = new ListAdapterOverregional(mContext, disturbance);
                    mListviewOverregional3.setAdapter(mListAdapterOverregional4);
                    setListViewHeightBasedOnChildren(mListviewOverregional3);
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        t.start();
    }

    /**
     * Runs the request and returns its list. An error status is a failed load like a network
     * error, so the caller keeps its list as it was.
     */
    private static List<TrafficItem> load(Call<List<TrafficItem>> call) throws IOException {
        // execute blocks the calling thread, which is why every caller here runs on a worker
        // thread.
        Response<List<TrafficItem>> response = call.execute();
        // For example, a 404 reply becomes IOException("HTTP 404"), which takes the same catch
        // path as a network error.
        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
        return response.body();
    }

    /**
     * Sets the list height to the sum of its row heights plus the dividers between rows. Example:
     * 3 rows of 60 px with a 1 px divider give 180 + 2 × 1 = 182 px, no rows give 0 px. Does
     * nothing if no adapter is set.
     */
    private static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) return;

        // Rows are measured at exactly the list's current width with unbounded height, so wrapped
        // text adds to a row's height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // No convertView is passed, so each row is inflated fresh just for measuring.
            view = listAdapter.getView(i, null, listView);

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Math.max keeps the divider term at 0 for an empty list, where count − 1 would be −1.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}

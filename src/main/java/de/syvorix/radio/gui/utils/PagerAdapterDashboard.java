/*
 * Serves two fixed dashboard pages of navigation tiles to a ViewPager and opens the fragment for a
 * tapped tile through FragmentUtil. A tenth tile, FreierPunkt, is filled by a background task: it
 * fetches JSON from the first station's FreierPunkt URL, stores link, text and a scaled icon in
 * FreierPunkt's static fields, and shows the tile on the UI thread. If the station config is not
 * loaded yet, the constructor starts loading it and does not start the task;
 * executeFreierPunktTask is public so the task can be run later. The page views are built once and
 * reused for the adapter's whole life.
 */
package de.syvorix.radio.gui.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import de.syvorix.R;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.data.FreierPunkt;
import de.syvorix.radio.gui.ActMain;
import de.syvorix.radio.utils.ConnectionUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class PagerAdapterDashboard extends PagerAdapter implements View.OnClickListener {

    /**
     * Holds the two inflated pages; instantiateItem hands out these same objects instead of
     * creating new ones.
     */
    private ArrayList<View> mViews = new ArrayList<View>();
    private ActMain mAct;
    private SyvorixApplication app;

    private LinearLayout layoutFreierpunkt;
    private ImageButton  btnFreierpunkt;
    private TextView     labelFreierpunkt;

    public PagerAdapterDashboard (LayoutInflater inflater, ActMain activity) {
        mAct = activity;

        View page1 = inflater.inflate(R.layout.frag_dashboard_page1, null, false);
        View page2 = inflater.inflate(R.layout.frag_dashboard_page2, null, false);

        mViews.add(page1);
        mViews.add(page2);

        LinearLayout layoutNavRadio           =      (LinearLayout) page1.findViewById(R.id.layoutNavRadio);
        LinearLayout layoutNavVerkehr         =      (LinearLayout) page1.findViewById(R.id.layoutNavVerkehr);
        LinearLayout layoutNavNews            =      (LinearLayout) page1.findViewById(R.id.layoutNavNews);
        LinearLayout layoutNavAufnahme        =      (LinearLayout) page1.findViewById(R.id.layoutNavAufnahme);
        LinearLayout layoutNavSparbox         =      (LinearLayout) page1.findViewById(R.id.layoutNavSparbox);
        LinearLayout layoutNavWecker          =      (LinearLayout) page1.findViewById(R.id.layoutNavWecker);
        LinearLayout layoutNavEvents          =      (LinearLayout) page2.findViewById(R.id.layoutNavEvents);
        LinearLayout layoutNavStudio          =      (LinearLayout) page2.findViewById(R.id.layoutNavStudio);
        LinearLayout layoutNavSettings        =      (LinearLayout) page2.findViewById(R.id.layoutNavSettings);
        layoutFreierpunkt                     =      (LinearLayout) page2.findViewById(R.id.layout_freierpunkt);

        btnFreierpunkt   = (ImageButton) page2.findViewById(R.id.start_btn_nav_freierpunkt);
        labelFreierpunkt = (TextView)    page2.findViewById(R.id.start_label_nav_freierpunkt);

        layoutNavRadio.setOnClickListener(this);
        layoutNavVerkehr.setOnClickListener(this);
        layoutNavNews.setOnClickListener(this);
        layoutNavAufnahme.setOnClickListener(this);
        layoutNavSparbox.setOnClickListener(this);
        layoutNavWecker.setOnClickListener(this);
        layoutNavEvents.setOnClickListener(this);
        layoutNavStudio.setOnClickListener(this);
        layoutNavSettings.setOnClickListener(this);
        layoutFreierpunkt.setOnClickListener(this);

        app      = (SyvorixApplication) mAct.getApplication();

        // The fetch needs the station list for its URL, so with no stations only the config load
        // starts here.
        if (app.getConfig().getStations() == null) {
            app.getConfig().loadStationConfig(app);
        } else {
            executeFreierPunktTask();
        }
    }

    public void executeFreierPunktTask() {
        new LoadFreierPunktTask().execute();
    }

    private void initFreierPunkt() {

        // init FreierPunkt
        if (!FreierPunkt.isEmpty()) return;

        // When offline nothing is fetched and the tile is left as it is.
        if (ConnectionUtil.isOnline(mAct)) {
            String response = "";
            StringBuilder builder = new StringBuilder();
            HttpClient client = ConnectionUtil.getHttpClient();
            // The URL comes from the first station, so the station list must hold at least one
            // entry.
            HttpGet httpGet = new HttpGet(app.getConfig().getStations().get(0).getFreierpunkt());
            try {
                HttpResponse httpResponse = client.execute(httpGet);
                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // Any other status leaves the builder empty; the empty response then makes the
                // JSONObject constructor throw, which the catch below swallows.
                if (statusCode == 200) {
                    HttpEntity entity = httpResponse.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    // Lines are joined without separators, which JSON parsing tolerates.
                    while((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            response = builder.toString();

            // A body of exactly "null", in any case, means there is nothing to show.
            if (!response.equalsIgnoreCase("null")) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // Fields are set one by one, so a missing key throws after the earlier ones
                    // are already stored.
                    FreierPunkt.link = jsonObj.getString("link");
                    FreierPunkt.text = jsonObj.getString("text");
                    FreierPunkt.icon = jsonObj.getString("icon");
                    FreierPunkt.drawable = ConnectionUtil.drawableFromUrl(mAct, FreierPunkt.icon);

                    // Scales the icon to a square whose side is the settings icon's intrinsic
                    // height, for example 96 by 96 when that icon is 96 pixels tall; the cast
                    // needs the downloaded drawable to be a BitmapDrawable.
                    int px = mAct.getResources().getDrawable(R.drawable.nav_einstellungen).getIntrinsicHeight();
                    Bitmap bitmap= ((BitmapDrawable)FreierPunkt.drawable).getBitmap();
                    // If scaling throws, FreierPunkt.drawable keeps the unscaled downloaded icon.
                    FreierPunkt.drawable = new BitmapDrawable(mAct.getResources(), Bitmap.createScaledBitmap(bitmap, px, px, true));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public int getCount() {
        // Always 2, one per page inflated in the constructor.
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = mViews.get(position);

        // The cached view is added to the container and also serves as the page key that
        // isViewFromObject matches.
        container.addView(v, 0);

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is only detached; mViews keeps it for the next instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public void onClick(View v) {

        // Ids not listed below leave this empty, and the check at the end then does nothing.
        String nav="";

        if (v.getId() == R.id.layoutNavNews) {
            nav = mAct.getString(R.string.nav_nachrichten);
        }

        else if (v.getId() == R.id.layoutNavRadio) {
            nav = mAct.getString(R.string.nav_radio);
        }

        else if (v.getId() == R.id.layoutNavSparbox) {
            nav = mAct.getString(R.string.nav_sparbox);
        }

        else if (v.getId() == R.id.layoutNavVerkehr) {
            nav = mAct.getString(R.string.nav_verkehr);
        }

        else if (v.getId() == R.id.layout_freierpunkt) {
            nav = mAct.getString(R.string.nav_freierpunkt);
        }

        else if (v.getId() == R.id.layoutNavStudio) {
            // The studio tile opens the fragment named by nav_kontakt.
            nav = mAct.getString(R.string.nav_kontakt);
        }

        else if (v.getId() == R.id.layoutNavEvents) {
            nav = mAct.getString(R.string.nav_veranstaltungen);
        }

        else if (v.getId() == R.id.layoutNavWecker) {
            nav = mAct.getString(R.string.nav_wecker);
        }

        else if (v.getId() == R.id.layoutNavAufnahme) {
            nav = mAct.getString(R.string.nav_aufnahme);
        }

        else if (v.getId() == R.id.layoutNavSettings) {
            nav = mAct.getString(R.string.nav_settings);
        }

        if (!TextUtils.isEmpty(nav)) {
            // A new FragmentUtil is created for every tap.
            FragmentUtil fu = new FragmentUtil(mAct);
            fu.startFragment(nav);
        }
    }

    private class LoadFreierPunktTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            // Runs the network fetch on the worker thread, away from the UI thread.
            initFreierPunkt();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the UI thread, so the views can be changed here; the tile is shown only if
            // the fetch stored data.
            if (!FreierPunkt.isEmpty()) {
                layoutFreierpunkt.setVisibility(View.VISIBLE);
                btnFreierpunkt.setImageDrawable(FreierPunkt.drawable);
                labelFreierpunkt.setText(FreierPunkt.text);
            }
        }
    }
}

/*
 * Lists news articles for the first configured station with pull-to-refresh, and plays that
 * station's news audio through a StreamManager. Articles are fetched through Retrofit on a plain
 * thread and shown through a new ListAdapterNews created on the UI thread. The first load is
 * scheduled 250 ms after the view is built, and later loads come from pull-to-refresh. Player
 * state arrives as StreamInfo messages on mHandler, which switch the play icon. A tap on an
 * article opens its detail screen with the article in a Bundle.
 */
package de.syvorix.radio.gui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.syvorix.R;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.ad.AdConstants;
import de.syvorix.radio.api.NewSyvorixInterface;
import de.syvorix.radio.api.RetrofitInstance;
import de.syvorix.radio.api.model.NewsArticle;
import de.syvorix.radio.api.model.Station;
import de.syvorix.radio.gui.utils.FragmentUtil;
import de.syvorix.radio.gui.utils.ListAdapterNews;
import de.syvorix.radio.stream.StreamInfo;
import de.syvorix.radio.stream.StreamManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FragNews extends Fragment implements AdapterView.OnItemClickListener{

	private PullToRefreshListView mListview;
	private ListAdapterNews mListAdapter;
	private ImageButton mBtnPlay;

	/**
	 * These come from the application config in onCreate, and every load and the news audio use
	 * only the first entry.
	 */
	private List<Station> stations;
	private StreamManager mNewsStreamManager;

	/**
	 * This is null until the first fetch that returns a body, and each such fetch replaces it with
	 * a new list.
	 */
	private List<NewsArticle> newsArticles;
    private NewSyvorixInterface newApi;
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		stations = ((SyvorixApplication)getActivity().getApplication()).getConfig().getStations();
        newApi = RetrofitInstance.getRetrofitInstance().create(NewSyvorixInterface.class);

		ActMain activity = (ActMain)getActivity();
		// Asks the activity to reload its banner for the news location and article type.
		if(activity != null) activity.reloadBannerAd(AdConstants.AD_LOK_NEWS, AdConstants.AD_ARTICLE_TYPE_NEWS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_news_v2, container, false);

		mListview = (PullToRefreshListView)rootView.findViewById(R.id.news_lv_lastnews);

		ImageButton mBtnRewind = (ImageButton) rootView.findViewById(R.id.news_iv_rewind);
		mBtnPlay = (ImageButton) rootView.findViewById(R.id.news_iv_play);
		ImageButton mBtnForward = (ImageButton) rootView.findViewById(R.id.news_iv_forward);

		// PREPARING, PREPARED and STARTED show the pause icon, while PAUSED and every other state
		// show play.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				StreamInfo mStateInfo = (StreamInfo)msg.obj;

				switch(mStateInfo.playerState) {
					case PREPARING:	mBtnPlay.setImageResource(R.drawable.ic_sharp_pause_24px); break;
					case PREPARED:
					case STARTED: mBtnPlay.setImageResource(R.drawable.ic_sharp_pause_24px); break;
					case PAUSED: mBtnPlay.setImageResource(R.drawable.ic_play); break;
					default: mBtnPlay.setImageResource(R.drawable.ic_play); break;
				}
			}
		};
        mBtnPlay.setOnClickListener(v -> {
            // Stop the live stream before the news audio starts
            try {
                ActMain act = (ActMain)getActivity();
                if(act.getStreamService().isPlaying())
                    act.getStreamService().stop();
            } catch (RemoteException e) {
                // A failed remote call is only logged, and the news audio still starts.
                e.printStackTrace();
            }
            // On each press the manager is fetched for the first station's news audio with this
            // fragment's handler, then toggled.
            mNewsStreamManager = StreamManager.getInstance(stations.get(0).getAudio_news(), mHandler);
            mNewsStreamManager.uiPlayPause();
        });
		mBtnRewind.setOnClickListener(v -> {
            // Seeking works only after play has been pressed once, since the manager is assigned
            // in the play handler.
            if(mNewsStreamManager != null)
                mNewsStreamManager.backFifteenSecs();
        });
		mBtnForward.setOnClickListener(v -> {
            if(mNewsStreamManager != null)
                mNewsStreamManager.forwardFifteenSecs();
        });

		// The first load runs only while no adapter exists yet. A view rebuilt on the same
		// fragment instance keeps its adapter field and does not reload on its own.
		if(stations != null && mListAdapter == null) {
            new Handler().postDelayed(() -> updateNewsCategorie(stations.get(0)), 250);
		}

		ListView actualListView = mListview.getRefreshableView();

		// newsArticles may still be null here; the fetched list arrives with the adapter that
		// updateNewsCategorie creates.
		mListAdapter = new ListAdapterNews(getActivity(), newsArticles);
		actualListView.setAdapter(mListAdapter);
		actualListView.setOnItemClickListener(this);

		mListview.setOnRefreshListener(refreshView -> {
            String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

            updateNewsCategorie(stations.get(0));
        });

		// The loading text becomes the empty view only when an empty list is already held. While
		// newsArticles is null, no empty view is set.
		if(newsArticles != null && newsArticles.size() == 0) {
			TextView emptyText = new TextView(getActivity());
			emptyText.setText("Lade Nachrichten...");
			emptyText.setGravity(Gravity.CENTER);
            emptyText.setTextSize(16);

			mListview.setEmptyView(emptyText);

		}

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The pull-to-refresh header occupies position 0
		NewsArticle news = mListAdapter.getItem(position-1);

		Bundle data = new Bundle();
		data.putSerializable(getString(R.string.intent_news), news);
		new FragmentUtil((ActMain)getActivity()).startFragment(getString(R.string.nav_nachrichten_detail), data);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mNewsStreamManager != null) {
			// Resyncs the icon with the player's current state when the screen returns.
			if(mNewsStreamManager.isPlaying())
				mBtnPlay.setImageResource(R.drawable.ic_sharp_pause_24px);
			else mBtnPlay.setImageResource(R.drawable.ic_play);
		}

		FlurryAgent.logEvent( getString(R.string.flurry_news));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

    /**
     * The request runs on a plain thread. A null body keeps the previous list, and an IOException
     * keeps it too but ends the refresh.
     */
    private void updateNewsCategorie(Station station){
        // The resources are read while the screen is attached; a delayed load for a screen that
        // was left is dropped.
        if(getActivity() == null) return;
        final String _xApiKey = getString(R.string.x_api_key);
        final String _categorieId = getString(R.string.news_categorie_id);
        new Thread(() -> {
            try {
                final String _stationId = station.getId();
                List<NewsArticle> articles = newApi.getNewsArticle(_stationId, _categorieId, _xApiKey).execute().body();

                if(articles != null) {
                    // A fresh list is built rather than refilling the old one, so the list behind
                    // the shown adapter is never changed from this thread.
                    newsArticles = new ArrayList<>();
                    newsArticles.addAll(articles);
                }

                // The activity is checked again after the request, so the UI update is skipped if
                // the screen was left meanwhile. onRefreshComplete then ends the indicator for
                // both the first load and a pull-to-refresh.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        mListAdapter = new ListAdapterNews(getActivity(), newsArticles);
                        mListview.setAdapter(mListAdapter);
                        mListview.onRefreshComplete();
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
                if(getActivity() != null) getActivity().runOnUiThread(() -> mListview.onRefreshComplete());
            }
        }).start();
    }

	/**
	 * Does nothing if play was never pressed in this fragment.
	 */
	public void stopNewsPlayer() {
		if(mNewsStreamManager != null)
			mNewsStreamManager.uiStop();
	}
}

/*
 * Main radio screen. It shows the station list, a card with the selected station's latest track
 * and its recent playlist, and it sends play, stop and station changes to the activity's stream
 * service. Stations come from the app config, are flagged as favorites from the saved ids and
 * sorted with favorites first. lastStation holds the selection and is restored from the saved
 * last-station id in onCreateView and again in onResume. Track data is fetched on a background
 * thread and applied on the UI thread, once per resume and on each station switch. stateHandler is
 * registered with the activity between onResume and onPause and keeps the play button icon in
 * sync.
 */
package de.syvorix.radio.gui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import de.syvorix.R;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.ad.AdConstants;
import de.syvorix.radio.api.NewSyvorixInterface;
import de.syvorix.radio.api.RetrofitInstance;
import de.syvorix.radio.api.model.PlaylistItem;
import de.syvorix.radio.api.model.Station;
import de.syvorix.radio.gui.utils.PlaylistRecyclerAdapter;
import de.syvorix.radio.gui.utils.StationsRecyclerAdapter;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FragRadioV2 extends Fragment {
    private ImageView currentCover;
    private TextView currentStationName;
    private TextView currentTitle;
    private TextView currentArtist;
    private ImageView currentPP;
    private ImageView imageFavorite;
    private RecyclerView playlistRecycler;
    /**
     * Sorted in place with favorites first; the station adapter and the favorite toggle both work
     * on this list.
     */
    private List<Station> stations;
    private StationsRecyclerAdapter stationAdapter;
    private Picasso picasso;
    /**
     * A single thread does Picasso's work, so cover loads run one at a time; it is shut down
     * together with picasso in onDestroy.
     */
    private ExecutorService coverExecutor;
    private SyvorixApplication app;
    /**
     * The current selection, used by the favorite star, the play button and each track refresh.
     */
    private Station lastStation;
    private ActMain activity;
    private NewSyvorixInterface newApi;
    private Handler stateHandler;
    private Handler updateHandler = new Handler();
    /**
     * Refreshes whatever lastStation is at run time. It is posted once per resume and removed on
     * pause, and it never reschedules itself, so there is no periodic polling.
     */
    private Runnable updateRunner = new Runnable() {
        @Override
        public void run() {
            updateLatestTracks(lastStation);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        coverExecutor = Executors.newSingleThreadExecutor();
        // RGB_565 uses two bytes per pixel instead of four for ARGB_8888, which halves cover
        // bitmap memory but drops alpha.
        picasso = new Picasso.Builder(getContext()).defaultBitmapConfig(Bitmap.Config.RGB_565).executor(coverExecutor).build();
        app = (SyvorixApplication) getActivity().getApplication();
        newApi = RetrofitInstance.getRetrofitInstance().create(NewSyvorixInterface.class);
        activity = (ActMain) getActivity();
        if (activity != null) {
            activity.reloadBannerAd(AdConstants.AD_LOK_RADIO, AdConstants.AD_ARTICLE_TYPE_NEWS);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_radio_v2, container, false);

        currentPP = v.findViewById(R.id.current_pp);
        currentPP.setOnClickListener(v1 -> playNow());

        // The no-argument Handler binds to the looper of the thread running onCreateView; msg.what
        // carries a PlaybackStateCompat state constant.
        stateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // playing and buffering show the pause icon, all others the play icon
                switch (msg.what) {
                    case PlaybackStateCompat.STATE_PLAYING:
                    case PlaybackStateCompat.STATE_BUFFERING:
                        currentPP.setImageResource(R.drawable.ic_sharp_pause_24px);
                        break;
                    default:
                        currentPP.setImageResource(R.drawable.ic_play);
                        break;
                }
            }
        };

        currentCover = v.findViewById(R.id.currentCover);
        currentStationName = v.findViewById(R.id.currentStation);
        currentTitle = v.findViewById(R.id.currentTitle);
        currentArtist = v.findViewById(R.id.currentArtist);
        imageFavorite = v.findViewById(R.id.imageFavorite);

        // Flips lastStation's favorite state in three places: the Station object in the list, the
        // star icon and the config's id set. The config is then saved. The list element is found
        // with indexOf, which relies on Station.equals.
        imageFavorite.setOnClickListener(v12 -> {
            if (app.getConfig().containsInFavorites(lastStation.getId())) {
                stations.get(stations.indexOf(lastStation)).setFavorite(false);
                imageFavorite.setImageResource(R.drawable.ic_star_unselected_red);
                app.getConfig().removeFavorite(lastStation.getId());
            } else {
                stations.get(stations.indexOf(lastStation)).setFavorite(true);
                imageFavorite.setImageResource(R.drawable.ic_star_selected_red);
                app.getConfig().addFavorite(lastStation.getId());
            }
            app.getConfig().save(activity);

            // The comparator puts favorites first and returns 0 for equal flags. Collections.sort
            // is stable, so order within each group is kept: with B and D favorites, [A, B, C, D]
            // becomes [B, D, A, C].
            Collections.sort(stations, (station1, station2) -> {
                if (station1.isFavorite() == station2.isFavorite()) return 0;

                if (station1.isFavorite()) return -1;
                else return 1;
            });
            stationAdapter.updateData(stations);
        });

        stations = app.getConfig().getStations();

        if (stations != null) {
            for (Station station : stations) {
                // Favorite flags are copied onto the Station objects before sorting, because the
                // comparator reads isFavorite.
                if (app.getConfig().getFavorites().contains(station.getId())) {
                    station.setFavorite(true);
                }
            }

            Collections.sort(stations, (station1, station2) -> {
                if (station1.isFavorite() == station2.isFavorite()) return 0;

                if (station1.isFavorite()) return -1;
                else return 1;
            });

            // The default is the first station after sorting, which is the first favorite if there
            // is one. A station whose id matches the saved id, ignoring case, replaces it.
            lastStation = stations.get(0);

            String preferred = app.getConfig().getLastStation(activity);

            for (Station station : stations) {
                if (station.getId().equalsIgnoreCase(preferred)) {
                    lastStation = station;
                }
            }
        }


        // The adapter also gets this fragment, not just the list.
        stationAdapter = new StationsRecyclerAdapter(stations, FragRadioV2.this);
        RecyclerView stationsRecycler = v.findViewById(R.id.stationRecycler);
        LinearLayoutManager sLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        stationsRecycler.setLayoutManager(sLayoutManager);
        stationsRecycler.setAdapter(stationAdapter);

        playlistRecycler = v.findViewById(R.id.playlistRecycler);

        imageFavorite.setImageResource((app.getConfig().containsInFavorites(lastStation.getId())) ? R.drawable.ic_star_selected_red : R.drawable.ic_star_unselected_red);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity == null) activity = (ActMain) getActivity();
        // The selection is worked out again as in onCreateView, so a saved last-station id that
        // changed while paused is picked up.
        lastStation = stations.get(0);

        String preferred = app.getConfig().getLastStation(activity);

        for (Station station : stations) {
            if (station.getId().equalsIgnoreCase(preferred)) {
                lastStation = station;
            }
        }

        // Removing before posting leaves at most one pending refresh, even if onResume runs again
        // before the first one has run.
        updateHandler.removeCallbacks(updateRunner);
        updateHandler.post(updateRunner);

        activity.addStateCallback(stateHandler);

        FlurryAgent.logEvent(getString(R.string.flurry_radio));
    }

    @Override
    public void onPause() {
        // Undoes onResume's registration and cancels any pending refresh before the superclass
        // pause.
        activity.removeStateCallback(stateHandler);
        updateHandler.removeCallbacks(updateRunner);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Each screen built its own Picasso and executor; their threads end with it.
        picasso.shutdown();
        coverExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Ignores null. The cover is cropped to the view, with default_cover on error, and the station
     * name is resolved from the item's station id.
     */
    private void updateTrackCard(PlaylistItem newTrack) {
        if (newTrack == null) return;
        picasso.load(newTrack.getCover()).fit().centerCrop().error(R.drawable.default_cover).into(currentCover);
        currentStationName.setText(stationIdToName(newTrack.getStationId()));
        currentArtist.setText(newTrack.getArtist());
        currentTitle.setText(newTrack.getTitle());
    }

    /**
     * Only writes a debug log line with the title; no view changes.
     */
    public void updateNowPlaying(String title) {
        Log.d("syvorix-debug", "updateNowPlaying: " + title);
    }

    /**
     * Linear, case-insensitive search on getStationId that returns the first match's name, or a
     * fixed fallback label when none matches.
     */
    private String stationIdToName(String id) {
        for (Station station : stations) {
            if (station.getStationId().equalsIgnoreCase(id))
                return station.getName();
        }
        return "Unbekannt";
    }

    /**
     * The star updates at once. The switch itself happens only when the service is not playing or
     * the new station's index differs from the selected one, so tapping the station already
     * playing changes nothing else. A switch records the station in the activity and in
     * lastStation, refreshes the tracks and starts the stream by index. Exceptions are printed and
     * stop the remaining steps.
     */
    public void switchStation(Station newStation) {
        try {
            imageFavorite.setImageResource((app.getConfig().containsInFavorites(newStation.getId())) ? R.drawable.ic_star_selected_red : R.drawable.ic_star_unselected_red);
            if (!activity.getStreamService().isPlaying() || activity.getSelectedStation().getIndex() != newStation.getIndex()) {
                activity.setSelectedStation(newStation);
                lastStation = newStation;

                updateLatestTracks(newStation);
                activity.getStreamService().init(newStation.getIndex());
            }
        } catch (RemoteException | UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops if the service is playing, otherwise starts lastStation by its index. A
     * RemoteException or NullPointerException from these calls is only printed.
     */
    private void playNow() {
        try {
            if (activity.getStreamService().isPlaying()) {
                activity.getStreamService().stop();
            } else {
                activity.getStreamService().init(lastStation.getIndex());
            }
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The Retrofit call runs synchronously on a new thread, and results are posted to the UI
     * thread only while an activity is attached. With at least one track, element 0 fills the
     * card. A null or empty result shows a placeholder built from the station's image, station id
     * and name. The playlist adapter is rebuilt each time from the same result list. An
     * IOException is printed and leaves the views unchanged.
     */
    private void updateLatestTracks(final Station station) {
        Thread threadAsync = new Thread(() -> {
            try {
                final List<PlaylistItem> latests = newApi.getLatestTracks(station.getId()).execute().body();

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (latests != null && !latests.isEmpty()) {
                            updateTrackCard(latests.get(0));
                        } else {
                            PlaylistItem placeholder = new PlaylistItem();
                            placeholder.setCover("https://images.example/stations/images/" + station.getStationImage());
                            placeholder.setStationId(station.getStationId());
                            placeholder.setTitle(station.getName());
                            updateTrackCard(placeholder);
                        }

                        PlaylistRecyclerAdapter pAdapter = new PlaylistRecyclerAdapter(latests);

                        LinearLayoutManager pLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                        playlistRecycler.setLayoutManager(pLayoutManager);
                        playlistRecycler.setAdapter(pAdapter);
                    });
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        threadAsync.start();
    }
}

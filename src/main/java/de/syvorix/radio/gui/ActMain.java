package de.syvorix.radio.gui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import de.syvorix.R;
import de.syvorix.radio.AppConfig;
import de.syvorix.radio.IStreamService;
import de.syvorix.radio.IStreamState;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.api.model.Station;
import de.syvorix.radio.gui.utils.FragmentUtil;
import de.syvorix.radio.gui.utils.MenuHelper;
import de.syvorix.radio.stream.StreamService;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts every screen in main_fragment_container, the banner ad below it and the action bar. It
 * starts and binds StreamService and hands the states the service reports to the play item and
 * to the handlers the screens register.
 */
public class ActMain extends AppCompatActivity {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Handler> stateHandlers = new ArrayList<>();
    private MenuHelper menuHelper;
    private PublisherAdView adView;
    private IStreamService streamService;
    private Station selectedStation;
    private boolean bound = false;
    // Set by autoplay or the alarm's extra; the stream starts once the service is bound.
    private boolean playRequested = false;

    // Called by the service, possibly off the main thread, so all work is posted to it.
    private final IStreamState.Stub stateCallback = new IStreamState.Stub() {
        @Override
        public void onStateChanged(final int state) {
            mainHandler.post(() -> {
                if (menuHelper != null) {
                    menuHelper.setPlaybackState(state);
                }
                for (Handler handler : new ArrayList<>(stateHandlers)) {
                    handler.sendEmptyMessage(state);
                }
            });
        }

        @Override
        public void onMetaChanged(final String meta) {
            mainHandler.post(() -> {
                Fragment radio = FragmentUtil.getFragmentFromTag(getString(R.string.nav_radio));
                if (radio instanceof FragRadioV2 && radio.isAdded()) {
                    ((FragRadioV2) radio).updateNowPlaying(meta);
                }
            });
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            streamService = IStreamService.Stub.asInterface(binder);
            try {
                streamService.setStateCallback(stateCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            playIfRequested();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            streamService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);

        AppConfig config = getConfig();
        config.fetchStationConfig(this);
        // Loads the list when the download still runs, so the action bar has stations to show.
        getSelectedStation();

        menuHelper = new MenuHelper(this, getSupportActionBar());
        menuHelper.initActionBar();

        adView = findViewById(R.id.main_ad_banner);
        // No ad hides the banner, a loaded one shows it again.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });

        new FragmentUtil(this).initStartFragment(this);

        playRequested = config.getAutoplay() || takePlayExtra(getIntent());

        Intent serviceIntent = new Intent(this, StreamService.class);
        startService(serviceIntent);
        bound = bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (takePlayExtra(intent)) {
            playRequested = true;
            playIfRequested();
        }
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        streamService = null;
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean shown = menuHelper.onCreateOptionsMenu(getMenuInflater(), menu);

        // States reported before the menu existed were dropped, so a running stream is shown now.
        try {
            if (streamService != null && streamService.isPlaying()) {
                menuHelper.setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return shown;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return menuHelper.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Our own fragment stack goes first; the activity finishes once it is empty.
        if (!new FragmentUtil(this).onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Null until the service is bound.
     */
    public IStreamService getStreamService() {
        return streamService;
    }

    /**
     * The last station from the config, or the first station when its id is unknown. The service
     * saves the station it skips to as the last station, so this follows a skip. Null only while
     * there are no stations at all.
     */
    public Station getSelectedStation() {
        AppConfig config = getConfig();
        // Without a loaded list getLastStation would answer the station_id resource instead of
        // the stored choice.
        if (config.getStations() == null) {
            config.loadStationConfig(this);
        }
        String lastId = config.getLastStation(this);

        if (selectedStation == null || !selectedStation.getId().equalsIgnoreCase(lastId)) {
            List<Station> stations = config.getStations();

            if (stations != null && !stations.isEmpty()) {
                selectedStation = stations.get(0);
                for (Station station : stations) {
                    if (station.getId().equalsIgnoreCase(lastId)) {
                        selectedStation = station;
                        break;
                    }
                }
            }
        }
        return selectedStation;
    }

    /**
     * The choice is saved as the last station.
     */
    public void setSelectedStation(Station station) {
        selectedStation = station;

        AppConfig config = getConfig();
        config.setLastStation(station.getId());
        config.save(this);
    }

    /**
     * The handler is sent the current state at once: playing while playing or buffering, else
     * paused.
     */
    public void addStateCallback(Handler handler) {
        if (handler != null && !stateHandlers.contains(handler)) {
            stateHandlers.add(handler);
            try {
                handler.sendEmptyMessage(streamService != null && streamService.isPlaying()
                        ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void removeStateCallback(Handler handler) {
        stateHandlers.remove(handler);
    }

    /**
     * A playing stream is stopped and started again on the selected station, so a changed
     * quality setting picks the other stream URL. A stopped stream stays stopped.
     */
    public void restartStream() {
        try {
            if (streamService != null && streamService.isPlaying()) {
                streamService.stop();
                streamService.init(getSelectedStation().getIndex());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the banner with the given location and article type (values as in AdConstants).
     */
    public void reloadBannerAd(String lok, String artikeltyp) {
        if (adView == null) {
            return;
        }

        PublisherAdRequest request = new PublisherAdRequest.Builder()
                .addCustomTargeting("environment", "app")
                .addCustomTargeting("loktitel", getString(R.string.admob_targeting_id))
                .addCustomTargeting("lokverz1", lok)
                .addCustomTargeting("artikeltyp", artikeltyp)
                .addCustomTargeting("pos", "pos1")
                .build();
        adView.loadAd(request);
    }

    private AppConfig getConfig() {
        return ((SyvorixApplication) getApplication()).getConfig();
    }

    /**
     * True when the intent carries the alarm's play extra. The extra is removed, so a recreated
     * activity does not play again.
     */
    private boolean takePlayExtra(Intent intent) {
        String key = getString(R.string.intent_radio_play);
        if (intent == null || !intent.getBooleanExtra(key, false)) {
            return false;
        }
        intent.removeExtra(key);
        return true;
    }

    private void playIfRequested() {
        Station station = getSelectedStation();
        if (!playRequested || streamService == null || station == null) {
            return;
        }
        playRequested = false;

        try {
            if (!streamService.isPlaying()) {
                streamService.init(station.getIndex());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}

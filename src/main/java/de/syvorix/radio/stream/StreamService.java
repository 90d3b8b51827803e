package de.syvorix.radio.stream;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import de.syvorix.radio.AppConfig;
import de.syvorix.radio.IStreamService;
import de.syvorix.radio.IStreamState;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.api.model.PlaylistItem;
import de.syvorix.radio.api.model.Station;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays the configured stations through ExoPlayback, exposes control via the IStreamService
 * binder, and mirrors player state to the media session, notification and a registered UI
 * callback.
 */
public class StreamService extends JobIntentService implements ExoPlayback.Callback {
    private static final String TAG = StreamService.class.getSimpleName();
    private SyvorixApplication app;

    // What we're playing
    private Station currentStation;
    public List<Station> stations;

    private Handler updateHandler = new Handler();
    private boolean isInit = false;

    // Binder given to clients
    private final IStreamService.Stub binder = new IStreamService.Stub() {

        public void init(int index) {
            Log.d(TAG, "init: " + index + ", " + currentStation);

            // Load the configuration
            app = (SyvorixApplication) getApplication();
            app.getConfig().load(app);

            // Config values 1 to 6 map to 5, 10, 15, 30, 45 and 60 minutes; any other value,
            // including 0, sets no timer.
            int offTimerValue = app.getConfig().getOffTimer();
            switch (offTimerValue) {
                case 1:
                    // The binder itself is passed so the timer stops playback through the same
                    // path a client stop takes.
                    setOffTimerInMinutes(5, this);
                    break;
                case 2:
                    setOffTimerInMinutes(10, this);
                    break;
                case 3:
                    setOffTimerInMinutes(15, this);
                    break;
                case 4:
                    setOffTimerInMinutes(30, this);
                    break;
                case 5:
                    setOffTimerInMinutes(45, this);
                    break;
                case 6:
                    setOffTimerInMinutes(60, this);
                    break;
            }
            // The off-timer choice is reset and saved right away, so it applies to this one init
            // only and not to the next station change.
            app.getConfig().setOffTimer(AppConfig.TIMER_VALUE_OFF);
            app.getConfig().save(app);

            // Cleared here and set again only once the player reports STATE_PLAYING.
            isInit = false;
            if (notificationManager == null) {
                notificationManager = new MediaNotificationManager(StreamService.this);
            }

            initStations();
            // An index of -1 keeps whatever station is already current. Otherwise the station is
            // found by its own index, since the shared list may be sorted with favourites first.
            if (index != -1) {
                for (Station station : stations) {
                    if (station.getIndex() == index) currentStation = station;
                }
            }

            Log.d(TAG, "init: " + index + ", " + currentStation);

            // The request runs on its own thread because Android rejects network access on the
            // main thread, and media session callbacks call init from there.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        URL url = new URL(getStationUrl(currentStation));
                        // setFollowRedirects is static, so this turns off automatic redirect
                        // following for every HttpURLConnection created afterwards in the process,
                        // and a redirect must be resolved by hand below.
                        HttpURLConnection.setFollowRedirects(false);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setDoInput (true);
                        con.connect();
                        System.out.println(con.getResponseCode());
                        // Only a single 302 hop is resolved; the player gets the Location target,
                        // and any other response code plays the configured URL as is.
                        if (con.getResponseCode() == 302) {
                            URL secondURL = new URL(con.getHeaderField("Location"));

                            System.out.println(secondURL);
                            playback.play(secondURL.toString());
                        } else {
                            playback.play(url.toString());
                        }
                        con.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("syvorix_debug", "run: " + e);
                        // The stream does not start: the UI and the session learn of the error.
                        runOnUiThread(() -> {
                            onPlaybackStatusChanged(PlaybackStateCompat.STATE_ERROR);
                            onError(e.toString());
                        });
                    }
                }
            }).start();
        }

        // Start streaming
        public void start() {
            handlePlay();
        }

        // Pause streaming
        public void pause() {
            handlePause();
        }

        // Stop streaming
        public void stop() {
            handleStop();
        }

        public int getCurrentStation() {
            return currentStation.getIndex();
        }

        // Register callback
        public void setStateCallback(IStreamState callback) {
            StreamService.this.callback = callback;
        }

        // Check if music is playing
        public boolean isPlaying() {
            return playback.isPlaying();
        }

        public boolean isInit() {
            return isInit;
        }

    };

    // Callback used to notify the UI about state changes
    private IStreamState callback;

    // Used to setup media session
    private MediaSessionCompat mediaSession;
    private ExoPlayback playback;

    // Timer to shut down the player
    private Timer offTimer;

    // Used to manage notification
    private MediaNotificationManager notificationManager;
    PlaylistItem currentMeta;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (SyvorixApplication) getApplication();

        Intent mediaButtonIntent = new Intent(getApplicationContext(), StreamIntentReceiver.class);
        PendingIntent mbrIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);

        playback = new ExoPlayback(this, getApplicationContext());
        playback.setCallback(this);

        // Setup media session
        ComponentName mbrComponent = new ComponentName(this, StreamIntentReceiver.class);
        mediaSession = new MediaSessionCompat(this, "StreamService", mbrComponent, mbrIntent);
        // Without these flags the session would not receive media button and transport control
        // callbacks.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        initStations();

        mediaSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                int currentIndex = stations.indexOf(currentStation);
                // Wraps from the last station to the first, e.g. with 4 stations index 3 goes to
                // 0; a station not in the list (index -1) also goes to 0.
                int i = (stations.size() <= (currentIndex + 1) ? 0 : currentIndex + 1);
                // The size check leaves currentStation unchanged when the list is empty.
                if (stations.size() > i) currentStation = stations.get(i);
                SyvorixApplication app = ((SyvorixApplication) getApplication());
                // The new station is saved before the restart so it is remembered even if the
                // restart throws.
                app.getConfig().setLastStation(currentStation.getId());
                app.getConfig().save(StreamService.this);
                try {
                    // A station change is a full stop, a re-init with the new index and a start,
                    // so the stream URL and redirect are resolved again.
                    binder.stop();
                    binder.init(currentStation.getIndex());
                    binder.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                int currentIndex = stations.indexOf(currentStation);
                // Wraps from the first station to the last, e.g. with 4 stations index 0 goes to
                // 3.
                int i = (0 > (currentIndex - 1) ? stations.size() - 1 : currentIndex - 1);
                if (stations.size() > i) currentStation = stations.get(i);
                SyvorixApplication app = ((SyvorixApplication) getApplication());
                app.getConfig().setLastStation(currentStation.getId());
                app.getConfig().save(StreamService.this);
                try {
                    binder.stop();
                    binder.init(currentStation.getIndex());
                    binder.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onPlay() {
                super.onPlay();
                try {
                    binder.init(currentStation.getIndex());
                    binder.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPause() {
                super.onPause();
                try {
                    binder.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStop() {
                super.onStop();
                try {
                    binder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        notificationManager = new MediaNotificationManager(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        return 0;
    }

    /**
     * @see android.app.Service#onBind(Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        playback.stop(false);
        playback = null;
        mediaSession.release();
        super.onDestroy();
    }

    protected void onHandleWork(Intent intent) {
        if (intent == null)
            return;

        // Intents arriving after onDestroy are ignored because playback has been released.
        if (playback == null)
            return;

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        switch (action) {
            case ACTION_PLAY:
                handlePlay();
                break;
            case ACTION_PAUSE:
                handlePause();
                break;
            case ACTION_STOP:
                handleStop();
                break;
            case ACTION_PLAY_PAUSE:
                if (playback.isPlaying())
                    handlePause();
                else
                    handlePlay();
                break;
            default:
                // Any action not defined below raises an exception instead of being ignored.
                throw new InvalidParameterException("Unknown Action " + action + ".");
        }

    }

    private void handleCommand(Intent intent) {
        if (intent == null)
            return;

        if (playback == null)
            return;

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        switch (action) {
            case ACTION_PLAY:
                handlePlay();
                break;
            case ACTION_PAUSE:
                handlePause();
                break;
            case ACTION_STOP:
                handleStop();
                break;
            case ACTION_PLAY_PAUSE:
                if (playback.isPlaying())
                    handlePause();
                else
                    handlePlay();
                break;
            default:
                throw new InvalidParameterException("Unknown Action " + action + ".");
        }
    }

    private void runOnUiThread(Runnable runnable) {
        // The handler belongs to the thread that constructed the service, so posted work runs
        // there.
        updateHandler.post(runnable);
    }

    // Stops the stream after the given number of minutes
    private void setOffTimerInMinutes(final int minutes, final IStreamService service) {
        if (minutes == 0)
            return;

        offTimer = new Timer();
        offTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    service.stop();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }, minutes * 60 * 1000);
    }

    private String getStationUrl(Station currentStation) {
        app = (SyvorixApplication) getApplication();
        // The config is reloaded on each call so a changed quality setting applies to the next
        // start.
        app.getConfig().load(app);
        // High quality selects the high stream; every other value selects the low one.
        if (app.getConfig().getStreamQuality() == AppConfig.STREAM_QUALITY_HIGH)
            return currentStation.getStreamHigh();

        return currentStation.getStreamLow();
    }

    public void handlePlay() {
        // playback is null after onDestroy, so a new player is built and wired to this callback
        // before starting.
        if(playback == null) {
            playback = new ExoPlayback(this, getApplicationContext());
            playback.setCallback(this);
        }
        playback.start(getStationUrl(currentStation));
    }

    public void handleStop() {
        if(playback != null) {
            playback.stop(true);
            // Stopping cancels any pending off timer so it cannot fire a later stop.
            if (offTimer != null) {
                offTimer.cancel();
                offTimer = null;
            }
        }

        notificationManager.stopNotification();
        stopSelf();
    }

    private void handlePause() {
        // Pause goes through the full stop path, which also cancels the off timer, removes the
        // notification and stops the service.
        handleStop();
    }

    private void updateMetadata(final PlaylistItem meta) {
        if (meta != null) {
            MediaMetadataCompat.Builder metaData = new MediaMetadataCompat.Builder();

            metaData.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, meta.getArtist())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, meta.getTitle());
            mediaSession.setMetadata(metaData.build());
        }
        updatePlaybackState(null);
    }

    @Override
    public void onCompletion() {
    }

    /**
     * Maps player states onto the session, notification and UI callback; any state not listed is
     * reported as stopped.
     */
    public void onPlaybackStatusChanged(int state) {
        int playerState = state;
        switch (state) {
            // Idle or stopped, the mediaPlayer is not playing anything
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_NONE:
            default:
                // isInit is true only while the last reported state was playing.
                isInit = false;
                mediaSession.setActive(false);
                playerState = PlaybackStateCompat.STATE_STOPPED;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                isInit = true;
                notificationManager.startNotification(getApplicationContext(), currentMeta, stations, currentStation);
                mediaSession.setActive(true);
                playerState = PlaybackStateCompat.STATE_PLAYING;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                playerState = PlaybackStateCompat.STATE_PAUSED;
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                playerState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case PlaybackStateCompat.STATE_CONNECTING:
                playerState = PlaybackStateCompat.STATE_CONNECTING;
                break;
        }

        //Inform the UI about the state change
        if (callback != null) {
            try {
                callback.onStateChanged(playerState);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        updatePlaybackState(null);
    }

    @Override
    public void onError(String error) {
        updatePlaybackState(error);
    }

    private void updatePlaybackState(String error) {

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
            .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1);

        // The builder is discarded here, so nothing is published once playback has been released.
        if(playback == null) {
            // Might happen if an intent triggers after the service is destroyed
            return;
        }

        int state = playback.getState();

        // If there is an error message, send it to the playback state:
        if (error != null) {
            // Error states are really only supposed to be used for errors that cause playback to
            // stop unexpectedly and persist until the user takes action to fix it.
            stateBuilder.setErrorMessage(error);
            // An error message overrides whatever state the player reports.
            state = PlaybackStateCompat.STATE_ERROR;
        }
        // A live stream has no position, so it is reported as unknown at normal speed.
        stateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());

        mediaSession.setPlaybackState(stateBuilder.build());

        // The notification is refreshed for playing and paused, and left alone for every other
        // state.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            notificationManager.startNotification(getApplicationContext(), currentMeta, stations, currentStation);
        }
    }

    /**
     * Fetches the album art through the AlbumArtCache and updates the metadata once it is loaded.
     *
     * @param url URL from where to fetch the image.
     */
    private void fetchBitmapFromURLAsync(String url, final PlaylistItem meta) {
        AlbumArtCache.getInstance().fetch(url, new AlbumArtCache.FetchListener() {
            public void onFetched(String artUrl, Bitmap bitmap) {
                // Once we get the bitmap, update the metadata
                updateMetadata(meta);
            }
        });
    }

    private void initStations() {
        app = (SyvorixApplication) getApplication();
        stations = app.getConfig().getStations();
    }

    public void setMetaData(String remoteMetaData) {
        // Empty metadata falls back to the current station's name paired with the first station's
        // name.
        if (remoteMetaData.isEmpty()) {
            String stationName = stationIdToName(currentStation.getStationId(), stations);
            remoteMetaData = stationName + "|" + stations.get(0).getName();
        }
        // Artist and title are split on "|" first, then on " - ", e.g. "Artist|Title" or "Artist -
        // Title".
        String[] parts = remoteMetaData.split("\\|");
        // fallback if | divider is missing
        if (parts.length == 1) {
            parts = remoteMetaData.split(" - ");
        }
        // fallback if no data is available
        if (parts.length == 1) {
            String stationName = stationIdToName(currentStation.getStationId(), stations);
            remoteMetaData = stationName + "|" + stations.get(0).getName();
            parts = remoteMetaData.split("\\|");
        }
        currentMeta = new PlaylistItem();
        // parts[0] becomes the artist and parts[1] the title.
        currentMeta.setArtist(parts[0]);
        currentMeta.setTitle(parts[1]);

        // Update metadata
        updateMetadata(currentMeta);

        // Inform the UI about the change
        if (callback != null) {
            try {
                callback.onMetaChanged(parts[0] + " - " + parts[1]);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private String stationIdToName(String currentStationId, List<Station> stations) {
        for(Station station : stations) {
            // Station ids are matched case-insensitively; "Unbekannt" is returned when none
            // matches.
            if (station.getStationId().equalsIgnoreCase(currentStationId))
                return station.getName();
        }
        return "Unbekannt";
    }

    // Constants
    public static final String ACTION_PLAY = "de.syvorix.radio.stream.StreamService.PLAY";
    public static final String ACTION_PAUSE = "de.syvorix.radio.stream.StreamService.PAUSE";
    public static final String ACTION_STOP = "de.syvorix.radio.stream.StreamService.STOP";
    public static final String ACTION_PLAY_PAUSE = "de.syvorix.radio.stream.StreamService.PLAYPAUSE";
}

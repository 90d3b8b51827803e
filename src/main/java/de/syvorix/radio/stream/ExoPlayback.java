package de.syvorix.radio.stream;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;

/**
 * Plays a live stream with ExoPlayer. The player lives on the main thread, so every call into it
 * is posted there; state and errors go to the Callback, ICY titles to StreamService.setMetaData.
 */
public class ExoPlayback {
    private static final String TAG = ExoPlayback.class.getSimpleName();

    public interface Callback {
        void onCompletion();

        void onPlaybackStatusChanged(int state);

        void onError(String error);
    }

    private final StreamService service;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Callback callback;

    // Only touched on the main thread
    private ExoPlayer player;
    private String lastTitle;

    // Read from binder and worker threads
    private volatile int state = PlaybackStateCompat.STATE_STOPPED;

    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            updateState();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            updateState();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Log.e(TAG, "onPlayerError", error);
            if (callback != null) {
                callback.onError(error.getMessage());
            }
        }

        @Override
        public void onMetadata(Metadata metadata) {
            for (int i = 0; i < metadata.length(); i++) {
                Metadata.Entry entry = metadata.get(i);
                if (entry instanceof IcyInfo) {
                    String title = ((IcyInfo) entry).title;
                    // The stream repeats its title block; only a new title is passed on.
                    if (title != null && !title.equals(lastTitle)) {
                        lastTitle = title;
                        service.setMetaData(title);
                    }
                }
            }
        }
    };

    public ExoPlayback(StreamService service, Context context) {
        this.service = service;
        this.context = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Prepares the url and plays it, replacing whatever was playing.
     */
    public void play(final String url) {
        mainHandler.post(new Runnable() {
            public void run() {
                playOnMain(url);
            }
        });
    }

    /**
     * Resumes the prepared stream, or plays the url when nothing is prepared.
     */
    public void start(final String url) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (player == null || player.getPlaybackState() == Player.STATE_IDLE
                        || player.getPlaybackState() == Player.STATE_ENDED) {
                    playOnMain(url);
                } else {
                    player.setPlayWhenReady(true);
                }
            }
        });
    }

    /**
     * Stops and releases the player in any case, and reports the stopped state; a later start
     * prepares the stream again.
     */
    public void stop(boolean releasePlayer) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (player != null) {
                    player.removeListener(listener);
                    player.stop();
                    player.release();
                    player = null;
                }
                lastTitle = null;
                state = PlaybackStateCompat.STATE_STOPPED;
                if (callback != null) {
                    callback.onPlaybackStatusChanged(state);
                }
            }
        });
    }

    /**
     * True while the stream plays or buffers to play.
     */
    public boolean isPlaying() {
        return state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING;
    }

    public int getState() {
        return state;
    }

    private void playOnMain(String url) {
        if (player == null) {
            player = new ExoPlayer.Builder(context).build();
            player.addListener(listener);
        }
        lastTitle = null;
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void updateState() {
        if (player == null) {
            return;
        }
        int playbackState = player.getPlaybackState();
        int newState;
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                newState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case Player.STATE_READY:
                newState = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_ENDED:
            case Player.STATE_IDLE:
            default:
                newState = PlaybackStateCompat.STATE_STOPPED;
                break;
        }
        if (newState == state) {
            return;
        }
        state = newState;
        if (callback != null) {
            callback.onPlaybackStatusChanged(newState);
        }
        if (playbackState == Player.STATE_ENDED && callback != null) {
            callback.onCompletion();
        }
    }
}

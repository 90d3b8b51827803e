package de.syvorix.radio.stream;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds one shared MediaPlayer and tracks its state in mStreamInfo.playerState; each player call
 * first checks that state so the player is only used in states the code allows.
 */
public class StreamManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

	// Members
	private static StreamManager instance = new StreamManager();
	private static StreamInfo mStreamInfo;
	private static MediaPlayer mMediaPlayer;
	private static ArrayList<Handler> mHandler;
	private static Message mMessage;
	private static String mUrl;

    /**
     * Singleton. Prevents creating instances of this class.
     */
	private StreamManager() {
		mStreamInfo = new StreamInfo();
		mHandler = new ArrayList<>();
		mUrl = "";
		mMessage = new Message();
		mMessage.obj = mStreamInfo;
	}

    /**
     * Singleton. Returns the instance of this class.
     *
     * @return instance of this class.
     */
	public static StreamManager getInstance(String url, Handler mainActivityHandler) {
		// A new URL releases the old player and drops all handlers, then builds and releases a
		// player once more. The state ends at END, so the next uiPlayPause builds a fresh player
		// for mUrl. These updates reach no handler, since the caller's handler is added
		// afterwards.
		if (!TextUtils.equals(mUrl, url)) {
			mUrl = url;
			instance.uiStop();
			mHandler.clear();
			instance.uiPlayPause();
			instance.uiStop();
		}
		// Only the caller's handler gets the updates from now on; the handler of a screen that was
		// left, or the same handler passed again, is not kept.
		mHandler.clear();
		mHandler.add(mainActivityHandler);
		return instance;
	}

	/**
	 * Updates the UI with new values and messages the current StreamInfo.
	 */
	private void updateUi() {
		//Get current position/time
		mStreamInfo.positionSeconds = getCurrentPosition();
		//Count Position in %
		if (getDuration() > 0) {
			// Float division before truncation, e.g. 30 s of 120 s gives 25.
			mStreamInfo.positionPercent = (int) (((float) getCurrentPosition() / (float) getDuration()) * 100);
			mStreamInfo.durationSeconds = getDuration();
			//Update text positionText
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
			// A span of time, not a clock time: the device's time zone offset must not shift it.
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Seconds become milliseconds for Date. "mm:ss" has no hours field, so 3725 s shows as
			// 02:05.
			String position = simpleDateFormat.format(new Date(((long) mStreamInfo.positionSeconds) * 1000));
			String duration = simpleDateFormat.format(new Date(((long) mStreamInfo.durationSeconds) * 1000));
			String positionDuration = position + " / " + duration;
			mStreamInfo.stringPositionDuration = positionDuration;
		}

		//Message
		mMessage.obj = mStreamInfo;
		// Handlers are called directly on the current thread, not posted, and all share one
		// Message object.
		for (Handler handler : mHandler) {
			if (handler != null)
				handler.handleMessage(mMessage);
		}
	}

	/**
	 * Returns the current position of this MediaPlayer.
	 *
	 * @return the position of this MediaPlayer or 0.
	 */
	private int getCurrentPosition() {
		// Whole seconds, truncated. PREPARING, END and ERROR give 0.
		if (mMediaPlayer != null && (
				mStreamInfo.playerState == StreamInfo.PlayerState.IDLE
				|| mStreamInfo.playerState == StreamInfo.PlayerState.INITIALIZED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.PREPARED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.STARTED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.PAUSED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.STOPPED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.COMPLETED))
			return mMediaPlayer.getCurrentPosition() / 1000;
		else
			return 0;
	}

	/**
	 * Returns the duration of this MediaPlayer.
	 *
	 * @return the duration of this MediaPlayer or 0.
	 */
	private int getDuration() {
		// Gives 0 until preparation finishes. updateUi then leaves the percent and time text
		// unchanged.
		if (mMediaPlayer != null && (
				mStreamInfo.playerState == StreamInfo.PlayerState.PREPARED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.STARTED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.PAUSED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.STOPPED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.COMPLETED))
			return mMediaPlayer.getDuration() / 1000;
		else
			return 0;
	}

	/**
	 * Pause playback.
	 */
	private void pause() {
		if (mMediaPlayer != null
				&& (mStreamInfo.playerState == StreamInfo.PlayerState.STARTED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.PAUSED)) {
			mMediaPlayer.pause();
			mStreamInfo.playerState = StreamInfo.PlayerState.PAUSED;
		}
	}

	/**
	 * Prepares the player for playback, asynchronously.
	 */
	private void prepareAsync() {
		// The state stays PREPARING until onPrepared fires.
		if (mMediaPlayer != null && (
				mStreamInfo.playerState == StreamInfo.PlayerState.INITIALIZED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.STOPPED)) {
			mMediaPlayer.prepareAsync();
			mStreamInfo.playerState = StreamInfo.PlayerState.PREPARING;
		}
	}

	/**
	 * Initialize a new MediaPlayer.
	 */
	private void initMediaPlayer() {
		try {
			// The previous player is released before its reference is replaced.
			if (mMediaPlayer != null)
				release();
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnInfoListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnSeekCompleteListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setDataSource(mUrl);
			mStreamInfo.playerState = StreamInfo.PlayerState.INITIALIZED;
		} catch (Exception e) {
			// Any setup failure, including a bad URL, leaves the state at END.
			release();
		}
	}

	/**
	 * Releases resources associated with this MediaPlayer object.
	 */
	private void release() {
		// mMediaPlayer is not set to null here, so callers tell a released player apart by its END
		// state.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mStreamInfo.playerState = StreamInfo.PlayerState.END;
		}
	}

	/**
	 * Seeks to specified time position in seconds.
	 *
	 * @param secs the offset in seconds from the start to seek to
	 */
	private void seekTo(int secs) {
		if (mMediaPlayer != null &&
				(mStreamInfo.playerState == StreamInfo.PlayerState.PREPARED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.STARTED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.PAUSED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.COMPLETED))
			mMediaPlayer.seekTo(secs * 1000);
	}

	/**
	 * Starts or resumes playback.
	 */
	private void start() {
		if (mMediaPlayer != null && (
				mStreamInfo.playerState == StreamInfo.PlayerState.PREPARED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.STARTED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.PAUSED
				|| mStreamInfo.playerState == StreamInfo.PlayerState.COMPLETED)) {
			mMediaPlayer.start();
			mStreamInfo.playerState = StreamInfo.PlayerState.STARTED;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback begins as soon as preparation finishes, with no second press.
		mStreamInfo.playerState = StreamInfo.PlayerState.PREPARED;
		start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// uiStop moves the state to END, so the following uiPlayPause builds and prepares a new
		// player.
		mStreamInfo.playerState = StreamInfo.PlayerState.ERROR;
		uiStop();
		uiPlayPause();
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		mStreamInfo.playerState = StreamInfo.PlayerState.COMPLETED;
		// After END, the next play/pause builds a new player, not a restart of this one.
		release();
		updateUi();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mStreamInfo.bufferPercent = percent;
		// Buffering updates are what refresh the UI during playback.
		updateUi();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	/**
	 * Handles Play/Pause button.
	 */
	public void uiPlayPause() {
		switch (mStreamInfo.playerState) {
			case IDLE: {
				initMediaPlayer();
				prepareAsync();
				break;
			}
			case INITIALIZED: {
				prepareAsync();
				break;
			}
			// Pressing during preparation cancels it by releasing the player.
			case PREPARING: {
				release();
				break;
			}
			case PREPARED: {
				start();
				break;
			}
			case STARTED: {
				pause();
				break;
			}
			case PAUSED: {
				start();
				break;
			}
			case STOPPED: {
				prepareAsync();
				break;
			}
			case COMPLETED: {
				start();
				break;
			}
			case END: {
				release();
				initMediaPlayer();
				prepareAsync();
				break;
			}
			case ERROR: {
				release();
				initMediaPlayer();
				prepareAsync();
				break;
			}
			default: {
				release();
				initMediaPlayer();
				prepareAsync();
				break;
			}
		}
		updateUi();
	}

	/**
	 * Handles Stop button.
	 * Stop Player.
	 */
	public void uiStop() {
		release();
		updateUi();
	}

	public void backFifteenSecs() {
		// Stays at 0 when less than 15 s have played.
		int positionSecs = 0;
		if (getCurrentPosition() >= 15)
			positionSecs = getCurrentPosition() - 15;
		seekTo(positionSecs);
	}

	public void forwardFifteenSecs() {
		// Held at the duration: at 100 s of 110 s it seeks to 110 s.
		seekTo(Math.min(getCurrentPosition() + 15, getDuration()));
	}

	public boolean isPlaying() {
		// A player that is still preparing does not count as playing.
		return mStreamInfo.playerState == StreamInfo.PlayerState.STARTED;
	}
}

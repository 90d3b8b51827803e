/*
 * Turns broadcasts into commands for StreamService. For a media-button broadcast, it reads the key
 * event and maps its key code to a play/pause, play, pause or stop action, which it starts on the
 * service. Next and previous keys are only logged. Any other broadcast action pauses the service.
 */
package de.syvorix.radio.stream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class StreamIntentReceiver extends BroadcastReceiver {

	// Constants
	private static final String TAG = StreamIntentReceiver.class.getSimpleName();


	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
			KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			// Only key-down events act, so one press sends a single command instead of one for the
			// down event and another for the up event.
			if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
				return;

			Intent serviceIntent = new Intent(context, StreamService.class);
			switch (keyEvent.getKeyCode()) {
				// A headset hook press falls through to the same play/pause toggle.
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					serviceIntent.setAction(StreamService.ACTION_PLAY_PAUSE);
					context.startService(serviceIntent);
					Log.d(TAG, "KEYCODE_MEDIA_PLAY_PAUSE");
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					serviceIntent.setAction(StreamService.ACTION_PLAY);
					context.startService(serviceIntent);
					Log.d(TAG, "KEYCODE_MEDIA_PLAY");
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					serviceIntent.setAction(StreamService.ACTION_PAUSE);
					context.startService(serviceIntent);
					Log.d(TAG, "KEYCODE_MEDIA_PAUSE");
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					serviceIntent.setAction(StreamService.ACTION_STOP);
					context.startService(serviceIntent);
					Log.d(TAG, "KEYCODE_MEDIA_STOP");
					break;
				// Next and previous start no service call.
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					Log.d(TAG, "KEYCODE_MEDIA_NEXT");
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					Log.d(TAG, "KEYCODE_MEDIA_PREVIOUS");
					break;
			}
		} else {
			// Any action other than a media button, whatever it is, sends a pause.
			Log.d(TAG, String.format("Action not found: %s", intent.getAction()));
			Intent serviceIntent = new Intent(context, StreamService.class);
			serviceIntent.setAction(StreamService.ACTION_PAUSE);
			context.startService(serviceIntent);
		}
	}
}

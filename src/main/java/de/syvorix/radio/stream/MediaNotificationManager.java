package de.syvorix.radio.stream;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.syvorix.radio.api.model.PlaylistItem;
import de.syvorix.radio.api.model.Station;
import de.syvorix.radio.gui.ActMain;

import java.util.List;

/**
 * Shows the playback notification with play/pause and stop actions for the StreamService.
 */
public class MediaNotificationManager {
    private static final String CHANNEL_ID = "syvorix_playback";
    private static final int NOTIFICATION_ID = 412;
    private static final int REQUEST_CODE_PLAY_PAUSE = 100;
    private static final int REQUEST_CODE_STOP = 101;
    private static final int REQUEST_CODE_OPEN = 102;

    private final StreamService service;

    public MediaNotificationManager(StreamService service) {
        this.service = service;
    }

    /**
     * Shows or updates the notification: the current station as title and "artist - title" as
     * text once the stream has sent it.
     */
    public void startNotification(Context context, PlaylistItem meta, List<Station> stations, Station current) {
        createChannel(context);

        String title = current != null ? current.getName()
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentIntent(openAppIntent(context))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_pause, "Pause",
                        serviceIntent(context, StreamService.ACTION_PLAY_PAUSE, REQUEST_CODE_PLAY_PAUSE))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop",
                        serviceIntent(context, StreamService.ACTION_STOP, REQUEST_CODE_STOP))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1));
        if (meta != null) {
            builder.setContentText(meta.getArtist() + " - " + meta.getTitle());
        }

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }

    public void stopNotification() {
        NotificationManagerCompat.from(service).cancel(NOTIFICATION_ID);
    }

    private PendingIntent serviceIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, StreamService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent openAppIntent(Context context) {
        Intent intent = new Intent(context, ActMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, REQUEST_CODE_OPEN, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Wiedergabe", NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
            }
        }
    }
}

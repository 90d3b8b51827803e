/*
 * Drives live radio through the activity's bound stream service under Robolectric, on the bundled
 * station list. Setup marks the station config as just updated, launches the activity and takes
 * its IStreamService; teardown destroys the service and checks through reflection that its media
 * session was released. The tests start and stop streams from the action bar item, the radio
 * screen button, notification actions, media-button and noisy broadcasts and the session callback.
 * They also check which stream URL plays, how station changes reach the saved config, and that a
 * sleep-timer choice is used up when playback starts.
 */
package de.syvorix.radio.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;


import de.syvorix.R;
import de.syvorix.radio.AppConfig;
import de.syvorix.radio.AppHost;
import de.syvorix.radio.IStreamService;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.gui.ActMain;
import de.syvorix.radio.gui.utils.FragmentUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Live radio through the bound StreamService against the stand-in's streams (J3, J4, J6, J7, J8).
 * The bundled station list is used (no download), so the list is fixed: index 0 "oberhausen",
 * 1 "oberhausen-hits", 2 "oberhausen-80er".
 */
@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {
    private Application app;
    private AppConfig config;
    private ActMain activity;
    private IStreamService stream;

    @Before
    public void launchOnBundledStations() throws Exception {
        app = RuntimeEnvironment.getApplication();
        config = ((SyvorixApplication) app).getConfig();
        // Done before launch so the station config counts as freshly updated and, as the class
        // comment states, the bundled list stays in use.
        config.setLastStationConfigUpdateTimestamp(System.currentTimeMillis());
        activity = AppHost.launch().get();
        settle();
        // Taken after settle(), once the activity has bound to the service.
        stream = activity.getStreamService();
    }

    @After
    public void releasePlayer() throws Exception {
        // Destroys the service so the player and session are released before the next test.
        AppHost.service.destroy();
        settle();
        // mImpl and mDestroyed are internal fields of the session implementation, read here
        // because the session offers no public released flag.
        assertTrue("the media session is released", field(field(session(), "mImpl"), "mDestroyed"));
    }

    @Test
    public void liveRadioStartsAndStopsFromPlayItemAndRadioScreen() throws Exception {
        activity.findViewById(R.id.menu_play).performClick();
        // isInit is taken as the sign that the stream has started; call() turns the binder call's
        // checked exception into an AssertionError.
        AppHost.await("the stream playing", () -> call(stream::isInit));
        // While playing, the action bar item is titled "pause"; it flips back to "play" once
        // stopped.
        assertEquals("pause", playItemTitle());
        assertEquals("Radio Oberhausen", notifications()[0].extras.getString(Notification.EXTRA_TITLE));
        // The default quality selects the high stream of the first station.
        assertEquals("http://stream.stream-backend.example/live/oberhausen/high.wav", AppHost.playingUrl());
        // The radio screen opened while the stream plays shows the pause icon at once.
        activity.findViewById(R.id.layoutNavRadio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView button = activity.findViewById(R.id.current_pp);
        assertEquals(R.drawable.ic_sharp_pause_24px, shadowOf(button.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.menu_play).performClick();
        // Stopping must also remove the playback notification.
        AppHost.await("the stream stopped", () -> !call(stream::isPlaying) && notifications().length == 0);
        assertEquals("play", playItemTitle());

        // low quality, started and stopped with the radio screen's button
        config.setStreamQuality(AppConfig.STREAM_QUALITY_LOW);
        // Saved before the button is clicked, so the next start reads the low quality.
        config.save(app);
        button.performClick();
        AppHost.await("the low stream playing", () -> call(stream::isPlaying));
        assertEquals("http://stream.stream-backend.example/live/oberhausen/low.wav", AppHost.playingUrl());
        assertEquals(R.drawable.ic_sharp_pause_24px, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        AppHost.await("the low stream stopped", () -> !call(stream::isPlaying));
        // The play icon comes back only after the stop has been handled, so it is checked after
        // settling.
        settle();
        assertEquals(R.drawable.ic_play, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void stationChangeFromListRowAndSkipIsRememberedAlsoWithFavourites() throws Exception {
        // The service's init reloads the config, so the choice must be saved before it runs.
        String[] savedAtInit = new String[1];
        // The proxy replaces the activity's bound service: on init it records the last_station
        // value stored in the syvorix_config preferences at that moment, and it forwards every
        // call to the real service.
        Field bound = ActMain.class.getDeclaredField("streamService");
        bound.setAccessible(true);
        bound.set(activity, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IStreamService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("init")) savedAtInit[0] = app.getSharedPreferences("syvorix_config", 0).getString("last_station", "");
                    return method.invoke(stream, args);
                }));
        // Position 1 of the action bar navigation is "oberhausen-hits" in the bundled order.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        settle();
        assertEquals("oberhausen-hits", savedAtInit[0]);
        assertEquals(1, stream.getCurrentStation());
        assertEquals("oberhausen-hits", config.getLastStation(app));

        // the favourite moves "oberhausen-hits" to the front: [hits*, oberhausen, 80er]
        activity.findViewById(R.id.layoutNavRadio).performClick();
        settle();
        activity.findViewById(R.id.imageFavorite).performClick();
        settle();
        RecyclerView rows = activity.findViewById(R.id.stationRecycler);
        // Row position 1 is "oberhausen" after the reorder, yet the asserted service index is 0,
        // its bundled position.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.stationImage).performClick();
        settle();
        assertEquals(0, stream.getCurrentStation());
        assertEquals("oberhausen", config.getLastStation(app));

        MediaSessionCompat.Callback controls = field(field(session(), "mImpl"), "mCallback");
        // Skipping from "oberhausen" lands on "oberhausen-80er", bundled index 2, which follows it
        // in the favourite-first order [hits, oberhausen, 80er].
        controls.onSkipToNext();
        settle();
        assertEquals(2, stream.getCurrentStation());
        assertEquals("oberhausen-80er", config.getLastStation(app));
        // The app follows the skip, and moving to another screen keeps it.
        activity.onBackPressed();
        settle();
        assertEquals("oberhausen-80er", activity.getSelectedStation().getId());
        assertEquals("oberhausen-80er", config.getLastStation(app));
        // From "oberhausen-80er", the last in favourite-first order, next wraps around to
        // "oberhausen-hits", bundled index 1; previous then returns to 2.
        controls.onSkipToNext();
        settle();
        assertEquals(1, stream.getCurrentStation());
        controls.onSkipToPrevious();
        settle();
        assertEquals(2, stream.getCurrentStation());
    }

    @Test
    public void nowPlayingTitleReachesSessionNotificationAndRadioScreen() throws Exception {
        activity.findViewById(R.id.layoutNavRadio).performClick();
        settle();
        activity.findViewById(R.id.current_pp).performClick();
        // The metadata is set on the session once the stream's title has been read, so it is null
        // until then.
        AppHost.await("the stream title", () -> sessionMetadata() != null);
        assertEquals("Herbert Grönemeyer", sessionMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("Bochum", sessionMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // The notification shows artist and title joined by " - ".
        AppHost.await("the title in the notification", () -> notifications().length == 1
                && "Herbert Grönemeyer - Bochum".equals(notifications()[0].extras.getString(Notification.EXTRA_TEXT)));
        // The radio screen's update is observed through its debug log entry under the
        // syvorix-debug tag rather than through a view.
        AppHost.await("the title on the radio screen", () -> ShadowLog.getLogsForTag("syvorix-debug").stream()
                .anyMatch(log -> log.msg.equals("updateNowPlaying: Herbert Grönemeyer - Bochum")));
    }

    @Test
    public void mediaButtonsNoisyNotificationAndSessionControlTheStream() throws Exception {
        activity.findViewById(R.id.menu_play).performClick();
        AppHost.await("the stream playing", () -> call(stream::isInit));
        // Clears the record of started services so deliverStartedIntent only sees intents caused
        // by the actions below.
        shadowOf(app).clearStartedServices();

        Notification.Action[] actions = notifications()[0].actions;
        // The second notification action is expected to be stop; the first is sent below as
        // play/pause.
        assertEquals(StreamService.ACTION_STOP, shadowOf(actions[1].actionIntent).getSavedIntent().getAction());
        // The PendingIntent is only recorded as a started service, so deliverStartedIntent hands
        // it to onStartCommand as the system would.
        actions[0].actionIntent.send();
        assertEquals(StreamService.ACTION_PLAY_PAUSE, deliverStartedIntent());
        AppHost.await("paused from the notification", () -> !call(stream::isPlaying) && notifications().length == 0);

        app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        settle();
        assertEquals(StreamService.ACTION_PLAY_PAUSE, deliverStartedIntent());
        AppHost.await("playing from the media button", () -> call(stream::isInit));

        // Noisy audio maps to ACTION_PAUSE rather than play/pause, so it cannot restart a paused
        // stream.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle();
        assertEquals(StreamService.ACTION_PAUSE, deliverStartedIntent());
        AppHost.await("paused by noisy audio", () -> !call(stream::isPlaying));

        app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_MEDIA_STOP));
        settle();
        // Only the mapping of the stop key to ACTION_STOP is checked; its effect is checked
        // through the session's onStop below.
        assertEquals(StreamService.ACTION_STOP, deliverStartedIntent());

        MediaSessionCompat.Callback controls = field(field(session(), "mImpl"), "mCallback");
        controls.onPlay();
        AppHost.await("playing from the session", () -> call(stream::isInit));
        controls.onStop();
        AppHost.await("stopped from the session", () -> !call(stream::isPlaying) && notifications().length == 0);
    }

    @Test
    public void sleepTimerChoiceSchedulesStopOnNextStart() throws Exception {
        // Opens settings directly by its title string instead of through a nav click.
        new FragmentUtil(activity).startFragment(activity.getString(R.string.nav_settings));
        settle();
        activity.findViewById(R.id.layoutTimer).performClick();
        settle();
        RecyclerView rows = activity.findViewById(R.id.recyclerTimer);
        // The timer row at adapter position 1 stores an off-timer value of 1.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        assertEquals(1, config.getOffTimer());

        activity.findViewById(R.id.menu_play).performClick();
        // Starting playback creates the service's offTimer and resets the stored choice to 0, so
        // the choice applies to this start only.
        assertNotNull(field(AppHost.service.get(), "offTimer"));
        assertEquals(0, config.getOffTimer());
        settle();
        activity.findViewById(R.id.menu_play).performClick();
        settle();
        // Stopping playback clears the pending offTimer.
        assertNull(field(AppHost.service.get(), "offTimer"));
    }

    private static void settle() throws InterruptedException {
        // A 200 ms idle that lets posted work and service callbacks run between steps.
        AppHost.idle(200);
    }

    private String playItemTitle() {
        return ((ActionMenuItemView) activity.findViewById(R.id.menu_play)).getItemData().getTitle().toString();
    }

    /** The service's media session; its callback is what the system calls for transport controls. */
    private MediaSessionCompat session() throws Exception {
        return field(AppHost.service.get(), "mediaSession");
    }

    private MediaMetadataCompat sessionMetadata() {
        try {
            return field(field(session(), "mImpl"), "mMetadata");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers the intent the app started for the service, as the system would, and returns its action. */
    private String deliverStartedIntent() {
        // Takes the earliest recorded service start and removes it from the record.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no intent started for the service", intent);
        assertEquals(StreamService.class.getName(), intent.getComponent().getClassName());
        // Calls onStartCommand directly with flags 0 and start id 1.
        AppHost.service.get().onStartCommand(intent, 0, 1);
        return intent.getAction();
    }

    private static Intent mediaButton(int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private Notification[] notifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().toArray(new Notification[0]);
    }

    /**
     * Turns a binder call's checked exception into an AssertionError so calls fit inside await
     * lambdas.
     */
    private static <T> T call(Callable<T> binderCall) {
        try {
            return binderCall.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // Walks from the runtime class up through its superclasses and returns the first field
        // with that name, so a subclass field hides a superclass one; the unchecked cast fails
        // only where the value is used.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}

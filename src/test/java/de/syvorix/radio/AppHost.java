package de.syvorix.radio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.squareup.picasso.PicassoProvider;

import de.syvorix.BuildConfig;
import de.syvorix.radio.gui.ActMain;
import de.syvorix.radio.stream.ExoPlayback;
import de.syvorix.radio.stream.StreamService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part that a device does for the app (see JOBS.md): the backend stand-in running,
 * StreamService created and bound, the Picasso provider, permissions, mounted storage, media info
 * for the media player. Everything else runs through the app's own code.
 */
public final class AppHost {
    public static ServiceController<StreamService> service;
    /** What the app's threads threw and left uncaught: on a device, each is a crash. */
    public static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    private AppHost() {
    }

    /** Starts stubs/backend.py unless it already answers, and waits until it does. */
    public static synchronized void startBackend() throws Exception {
        if (answers(443) && answers(80)) {
            return;
        }
        File log = new File("target/backend.log");
        Process backend = new ProcessBuilder("python3", "stubs/backend.py")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        long end = System.currentTimeMillis() + 60_000;
        while (!(answers(443) && answers(80) && new File("stubs/run/truststore.p12").exists())) {
            // A backend started by another run may answer late; this one then exits, and the
            // ports still decide.
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("backend stand-in did not start, see " + log);
            }
            Thread.sleep(100);
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sets up what the device provides and starts the launcher activity with the given intent. */
    public static ActivityController<ActMain> launch(Intent intent) throws Exception {
        startBackend();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(StreamService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, StreamService.class), service.get().onBind(null));
        Robolectric.setupContentProvider(PicassoProvider.class, BuildConfig.APPLICATION_ID + ".com.squareup.picasso");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            crashes.add(e);
            e.printStackTrace();
        });
        Intent start = intent != null ? intent : new Intent(app, ActMain.class);
        start.setComponent(new ComponentName(app, ActMain.class));
        return Robolectric.buildActivity(ActMain.class, start).setup();
    }

    public static ActivityController<ActMain> launch() throws Exception {
        return launch(null);
    }

    /** Idles the main looper in step with real time until the condition holds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Lets time pass for background work that gives no sign of its end. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The URL the service's player was last given, or "" (the player is private to ExoPlayback). */
    public static String playingUrl() {
        try {
            Field playback = StreamService.class.getDeclaredField("playback");
            playback.setAccessible(true);
            Field player = ExoPlayback.class.getDeclaredField("player");
            player.setAccessible(true);
            ExoPlayer exo = (ExoPlayer) player.get(playback.get(service.get()));
            return exo == null || exo.getCurrentMediaItem() == null ? ""
                    : exo.getCurrentMediaItem().localConfiguration.uri.toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

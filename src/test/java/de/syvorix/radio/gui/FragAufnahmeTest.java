/*
 * Robolectric tests of the recordings list and the recording detail screen, driven through
 * ActMain. Each test writes recordings with save, as an audio file plus a Gson .rec info file. It
 * opens the list with openRecordings and a row with openDetail, then clicks buttons and checks
 * views, files on disk and the main looper's queue. Waiting goes through AppHost.await and
 * AppHost.idle. answer clicks a button of the latest dialog. paint reads the voice view's private
 * paint so its colour can be checked.
 */
package de.syvorix.radio.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;

import de.syvorix.R;
import de.syvorix.radio.AppHost;
import de.syvorix.radio.api.model.AudioRecording;
import de.syvorix.radio.gui.utils.VoiceView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragAufnahmeTest {
    /**
     * Fixed bytes written as the audio of every saved recording; the upload test compares the
     * posted audio file with them byte for byte, so they need only be recognisable, not playable.
     */
    private static final byte[] AUDIO = "not really m4a, but bytes".getBytes(StandardCharsets.UTF_8);

    @Test
    public void recordingStartsPausesStopsAndIsListed() throws Exception {
        ActMain activity = AppHost.launch().get();
        // Recordings are first written to this external folder so the test can check that opening
        // the list moves them into getFilesDir.
        File external = new File(Environment.getExternalStorageDirectory(), "syvorix");
        // Three cases: both old files lie in the external folder, the foreign audio lies in the
        // cache dir, and the lost audio is deleted right after saving.
        File old = save(external, "old", "Alte Aufnahme", new File(external, "old.m4a"));
        File foreign = save(external, "fremd", "Fremde Aufnahme", new File(activity.getCacheDir(), "fremd.m4a"));
        File lost = save(external, "lost", "Verlorene Aufnahme", new File(external, "lost.m4a"));
        // Deleting the audio after save leaves lost.rec pointing at a missing file, the case where
        // copying the audio fails.
        new File(external, "lost.m4a").delete();
        openRecordings(activity);

        // The old recording moved into the app; one whose audio lies elsewhere stays where it is.
        File files = activity.getFilesDir();
        assertFalse(old.exists() || new File(external, "old.m4a").exists());
        AudioRecording moved = load(new File(files, "old.rec"));
        assertEquals(new File(files, "old.m4a").getPath(), new File(moved.audio_filepath).getPath());
        assertTrue(foreign.exists() && new File(activity.getCacheDir(), "fremd.m4a").exists());
        // One whose audio can't be copied stays too, and is not listed without its audio.
        assertTrue(lost.exists());
        assertFalse(new File(files, "lost.rec").exists());
        ListView list = activity.findViewById(R.id.lv_recordings);
        // A count of 1 means neither the foreign nor the lost recording is listed beside the moved
        // one.
        assertEquals(1, list.getAdapter().getCount());
        // With a row in the list, the empty-list layout stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutEmptyRoomExperience).getVisibility());

        ImageButton rec = activity.findViewById(R.id.btnRec);
        ImageButton pause = activity.findViewById(R.id.btnPause);
        TextView info = activity.findViewById(R.id.textViewRecInfo);
        TextView counter = activity.findViewById(R.id.textRecordingTime);
        VoiceView voice = activity.findViewById(R.id.voiceView);
        assertTrue("permissions granted by the host enable recording", rec.isEnabled());
        // The voice view animates anew every 40 ms: frames come every 16 ms of looper time, as from a
        // display (Robolectric's default runs frames at once, moving the clock, and idling never ends).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The first click on the record button starts recording and shows the counter and the
        // pause button.
        rec.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutBlocker).getVisibility());
        assertEquals(activity.getString(R.string.recview_recording_started), info.getText().toString());
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        // await polls until the counter reads one second, so at least a second of recording has
        // been counted before pausing.
        AppHost.await("the time counter", () -> "00:00:01".equals(counter.getText().toString()));

        pause.performClick();
        assertEquals(activity.getString(R.string.recview_recording_paused), info.getText().toString());
        // Icons are compared by the resource id the drawable was built from; while paused the
        // pause button shows the play icon.
        assertEquals(R.drawable.icon_play_white_115, shadowOf(pause.getDrawable()).getCreatedFromResId());
        assertEquals(Color.GRAY, paint(voice).getColor());
        String atPause = counter.getText().toString();
        // 2100 ms is more than two one-second ticks, so a counter still running would surely have
        // changed.
        AppHost.idle(2100);
        assertEquals("no time counted while paused", atPause, counter.getText().toString());
        pause.performClick();
        assertEquals(activity.getString(R.string.recview_recording_started), info.getText().toString());
        assertEquals(R.drawable.icon_pause_white_115, shadowOf(pause.getDrawable()).getCreatedFromResId());
        assertNotEquals(Color.GRAY, paint(voice).getColor());
        // On a busy machine idling for a fixed real time may move the clock less than a second.
        AppHost.await("the time counted on", () -> !atPause.equals(counter.getText().toString()));

        // The second click on the record button stops recording, which hides the counter and the
        // pause button and adds the new recording to the list.
        rec.performClick();
        assertEquals(View.GONE, counter.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Every .rec file except old.rec is the one just recorded, so exactly one must be found.
        File[] infos = files.listFiles((dir, name) -> name.endsWith(".rec") && !name.equals("old.rec"));
        assertEquals(1, infos.length);
        // Durations are compared as zero-padded "HH:MM:SS" strings, where text order equals time
        // order: at least 1 s before the pause plus more than 0 after it gives "00:00:02" or more.
        assertTrue(load(infos[0]).duration.compareTo("00:00:02") >= 0);
        assertNothingRepeats();
    }

    @Test
    public void recordingDetailPlaysSeeksAndSavesEdits() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer created, so the test can later check that each
        // replaced player was released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<ActMain> controller = AppHost.launch();
        ActMain activity = controller.get();
        File info = save(activity.getFilesDir(), "a", "Aufnahme A", new File(activity.getFilesDir(), "a.m4a"));
        openRecordings(activity);
        openDetail(activity, "Aufnahme A");

        TextView position = activity.findViewById(R.id.currentPos);
        SeekBar seek = activity.findViewById(R.id.player_seekbar);
        ImageButton play = activity.findViewById(R.id.btnPlay);
        // The total time reads one minute, so the seek to 45 000 ms below lands inside the audio.
        assertEquals("00:01:00", ((TextView) activity.findViewById(R.id.totalTime)).getText().toString());
        play.performClick();
        assertEquals(R.drawable.icon_stop_white_115, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Seek bar progress is in milliseconds: 1000 means a second has been played.
        AppHost.await("playback to move on", () -> seek.getProgress() >= 1000);
        // Calls the listener directly as a user drag (fromUser true) to 45 000 ms; the position
        // text then reads "00:00:45" or a little more.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 45_000, true);
        AppHost.await("the seek", () -> seek.getProgress() >= 45_000 && position.getText().toString().startsWith("00:00:4"));
        play.performClick();
        assertEquals(R.drawable.icon_play_white_115, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertNothingRepeats();

        // Played to its end, then the screen paused and resumed: each player replaced is released.
        play.performClick();
        // Idling 61 s of looper time passes the one-minute end, so playback completes and the
        // button shows the play icon again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(R.drawable.icon_play_white_115, shadowOf(play.getDrawable()).getCreatedFromResId());
        // A pause and resume of the screen replaces the player; every player except the last one
        // created must be in END, that is released.
        controller.pause().resume();
        for (ShadowMediaPlayer replaced : players.subList(0, players.size() - 1)) {
            assertEquals(ShadowMediaPlayer.State.END, replaced.getState());
        }

        ((EditText) activity.findViewById(R.id.name)).setText("Erika Muster");
        ((EditText) activity.findViewById(R.id.description)).setText("Gruß an die Hörer");
        // Leaving the detail screen writes the edited fields into the .rec file, which load reads
        // back.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Erika Muster", load(info).author);
        assertEquals("Gruß an die Hörer", load(info).description);
        // Opening the recording again shows the saved author, read back from the file.
        openDetail(activity, "Aufnahme A");
        assertEquals("Erika Muster", ((EditText) activity.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void recordingDetailSendsToStudioAndDeletesAfterAsking() throws Exception {
        ActMain activity = AppHost.launch().get();
        // nanoTime makes the title unique, so FragVerkehrTest.posted finds this run's upload among
        // any older ones.
        String title = "Aufnahme " + System.nanoTime();
        File info = save(activity.getFilesDir(), "a", title, new File(activity.getFilesDir(), "a.m4a"));
        File other = save(activity.getFilesDir(), "b", "Aufnahme B", new File(activity.getFilesDir(), "b.m4a"));
        openRecordings(activity);
        openDetail(activity, title);

        // Without author and description nothing is asked and nothing sent.
        ((EditText) activity.findViewById(R.id.description)).setText("Grüße aus Sterkrade");
        // With only the description filled in, sending shows the details toast and opens no
        // dialog.
        activity.findViewById(R.id.btnSend).performClick();
        assertEquals(activity.getString(R.string.toast_please_enter_details), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((EditText) activity.findViewById(R.id.name)).setText("Erika Muster");
        activity.findViewById(R.id.btnSend).performClick();
        // Confirms the send dialog; the upload then runs and sets transfered in the .rec file.
        answer(DialogInterface.BUTTON_POSITIVE);
        AppHost.await("the upload", () -> load(info).transfered);
        AppHost.await("the success toast", () -> activity.getString(R.string.recview_details_recording_send_success)
                .equals(ShadowToast.getTextOfLatestToast()));
        // FragVerkehrTest.posted is given the studio- prefix and the unique title to find the
        // stored upload.
        String upload = FragVerkehrTest.posted("studio-", title);
        assertTrue(upload, upload.contains("\"author\": \"Erika Muster\"") && upload.contains("\"text\": \"Grüße aus Sterkrade\"")
                && upload.contains("\"cat\": \"Beiträge\"") && upload.contains("\"check\": \"RO\"")
                && upload.contains("\"filename\": \"a.m4a\""));
        // (?s) lets .* run across line breaks; group 1 is the quoted audio_file value, so a line
        // such as "audio_file": "x.m4a" yields x.m4a.
        String audio = upload.replaceAll("(?s).*\"audio_file\": \"([^\"]+)\".*", "$1");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File("stubs/run/posted", audio).toPath()));

        // In the list the sent one is marked, and its row used again for the other one is not.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.lv_recordings);
        // Row order is not fixed, so the index of the sent recording is looked up by its title.
        int sent = title.equals(((AudioRecording) list.getAdapter().getItem(0)).title) ? 0 : 1;
        View row = list.getAdapter().getView(sent, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgSendIcon).getVisibility());
        // Passing the sent row as convertView for the other recording checks that the adapter
        // hides the send icon again when a row is reused.
        list.getAdapter().getView(1 - sent, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.imgSendIcon).getVisibility());
        openDetail(activity, title);

        activity.findViewById(R.id.btnDelete).performClick();
        // Cancelling the delete dialog keeps the .rec file.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(info.exists());
        activity.findViewById(R.id.btnDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // A confirmed delete removes both the info file and its audio and returns to the list,
        // which then has one row.
        assertFalse(info.exists() || new File(activity.getFilesDir(), "a.m4a").exists());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof FragAufnahme);
        assertEquals(1, ((ListView) activity.findViewById(R.id.lv_recordings)).getAdapter().getCount());

        // Edits of the next recording opened are still saved when leaving it.
        openDetail(activity, "Aufnahme B");
        ((EditText) activity.findViewById(R.id.name)).setText("Max Muster");
        // Back saves the edits of a recording opened after a delete, so saving must still work for
        // the next detail shown.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Max Muster", load(other).author);
    }

    /** No task keeps posting itself on the main thread once recording or playback has stopped. */
    private static void assertNothingRepeats() throws InterruptedException {
        // Idles 500 ms first so the last pending tasks can run; getNextScheduledTaskTime is then
        // Duration.ZERO only when the main looper has no task left.
        AppHost.idle(500);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** Writes a recording as the app stores it: the audio file and its .rec info file. */
    private static File save(File dir, String name, String title, File audio) throws Exception {
        // mkdirs creates the external folder when it is missing; the audio and info files are
        // written into existing folders.
        dir.mkdirs();
        Files.write(audio.toPath(), AUDIO);
        AudioRecording rec = new AudioRecording();
        rec.title = title;
        rec.author = "";
        rec.description = "";
        rec.date = "17.12.26 09:30";
        // Absolute paths are stored, so a moved recording is seen through its changed
        // audio_filepath.
        rec.audio_filepath = audio.getAbsolutePath();
        rec.info_filepath = new File(dir, name + ".rec").getAbsolutePath();
        Files.write(new File(rec.info_filepath).toPath(), new Gson().toJson(rec).getBytes(StandardCharsets.UTF_8));
        // Returns the .rec file, which tests pass to load to read the stored fields back.
        return new File(rec.info_filepath);
    }

    /**
     * Reads a .rec file back with Gson; any read or parse error is rethrown as AssertionError, so
     * it fails the test and callers need not handle checked exceptions.
     */
    private static AudioRecording load(File info) {
        try {
            return new Gson().fromJson(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8),
                    AudioRecording.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Clicks the recordings entry of the navigation and idles so the fragment change is applied
     * before checking the container.
     */
    private static void openRecordings(ActMain activity) {
        activity.findViewById(R.id.layoutNavAufnahme).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof FragAufnahme);
    }

    /**
     * Finds the first row whose title matches and clicks it with a freshly built row view; if no
     * row matches, the test fails with the title in the message.
     */
    private static void openDetail(ActMain activity, String title) {
        ListView list = activity.findViewById(R.id.lv_recordings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((AudioRecording) list.getAdapter().getItem(i)).title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)
                        instanceof FragAufnahmeDetail);
                return;
            }
        }
        throw new AssertionError("not listed: " + title);
    }

    /**
     * The latest dialog must be showing; the idle afterwards runs the work the button's click
     * posts.
     */
    private static void answer(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The paint the voice view draws its circle with (its look: red while recording, grey while paused). */
    private static Paint paint(VoiceView view) throws Exception {
        // Reads the private field "paint" by reflection, since the view offers no getter for it.
        Field field = VoiceView.class.getDeclaredField("paint");
        field.setAccessible(true);
        return (Paint) field.get(view);
    }
}

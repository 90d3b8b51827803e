/*
 * Records microphone audio into the app's files directory, lists the saved recordings and opens a
 * chosen one in a detail screen. Each recording is an .m4a file plus a .rec file holding its
 * AudioRecording metadata as Gson JSON; both share one nanoTime stem, and the list is rebuilt by
 * scanning for .rec files. On view creation, recordings found in an external "syvorix" folder are
 * moved in first. Recording is enabled only once the needed permissions are held. The start button
 * then toggles between starting (stop radio, build recorder, start, run timer) and stopping (timer
 * writes the duration, stopRecording writes the size and saves the info, list refreshes), with a
 * non-null mRecorder marking an active recording for every handler.
 */
package de.syvorix.radio.gui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import de.syvorix.R;
import de.syvorix.radio.api.model.AudioRecording;
import de.syvorix.radio.gui.utils.FragmentUtil;
import de.syvorix.radio.gui.utils.ListAdapterRecordings;
import de.syvorix.radio.gui.utils.ScreenUtils;
import de.syvorix.radio.gui.utils.VoiceView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FragAufnahme extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Request code passed to requestPermissions in onStart and matched in
     * onRequestPermissionsResult; any other code is ignored there.
     */
    public final int PERMISSIONS_REQUEST = 1337;

    private LinearLayout layoutRecBar;
    private RelativeLayout layoutBlocker;
    private RelativeLayout layoutEmptyRoom;
    private ListView     mListView;
    private TextView     textRecordingInfo;

    private ListAdapterRecordings            mListAdapter;
    private ImageButton                      startStopRec;
    private ImageButton                      pauseRec;
    private Handler                          mHandler;
    private CountDownTimer                   recordingTimer;
    /**
     * Non-null exactly while a recording is active, since startRecording and stopRecording set it
     * to null on failure or stop. The back key handler, both click listeners and the amplitude
     * loop use it as the "recording now" flag.
     */
    private MediaRecorder                    mRecorder;
    private String                           currentRecFileName;
    private TextView                         counter;
    private String                           pathBase;
    /**
     * Metadata of the recording in progress. It is created in initRecording, gets its duration
     * from the timer's onFinish and its size in stopRecording, then is written to
     * currentInfoFileName.
     */
    private AudioRecording                   recInfo;
    private String                           currentInfoFileName;
    /**
     * Parsed info list; copyExistingRecordingsToInternal relies on it matching infoFiles index by
     * index, and refreshList replaces it with the internal list.
     */
    private List<AudioRecording>             audioInfos;
    /**
     * Read by the timer and the amplitude loop so that neither counts nor animates while the
     * recorder is paused.
     */
    private boolean                          paused;
    private VoiceView                        voiceView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_aufnahme, container, false);
        layoutRecBar = (LinearLayout) view.findViewById(R.id.layoutRecBar);
        layoutBlocker = (RelativeLayout) view.findViewById(R.id.layoutBlocker);
        textRecordingInfo = (TextView) view.findViewById(R.id.textViewRecInfo);
        layoutEmptyRoom = (RelativeLayout) view.findViewById(R.id.layoutEmptyRoomExperience);
        // Runs before the recorder exists, so the key listener just checks mRecorder each time a
        // key arrives.
        handleBackPress(view);

        mHandler = new Handler(Looper.getMainLooper());
        // All new recordings and their info files go directly into the app-private files
        // directory.
        pathBase = getActivity().getFilesDir().getAbsolutePath();

        // Must run after pathBase is set, because moved files are written under it.
        copyExistingRecordingsToInternal();

        mListView = view.findViewById(R.id.lv_recordings);
        mListView.setOnItemClickListener(this);

        counter = (TextView) view.findViewById(R.id.textRecordingTime);
        startStopRec = (ImageButton) view.findViewById(R.id.btnRec);
        startStopRec.setOnClickListener(getOnStartClickListener());
        // The record button starts grey and disabled; onStart or onRequestPermissionsResult turns
        // it red and enables it once every permission is granted.
        startStopRec.setEnabled(false);
        layoutRecBar.setBackgroundColor(Color.GRAY);

        pauseRec = (ImageButton) view.findViewById(R.id.btnPause);
        pauseRec.setOnClickListener(getOnPauseClickListener());

        voiceView = (VoiceView) view.findViewById(R.id.voiceView);


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Collects only the permissions still missing, so the request dialog asks for nothing
        // already granted.
        List<String> permissions = new ArrayList<>();
        if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissions.size() > 0) {
            // The request is posted 250 ms later instead of being made inside onStart; the list
            // stays unfilled until the result arrives.
            new Handler().postDelayed(() -> requestPermissions(permissions.toArray(new String[0]), PERMISSIONS_REQUEST), 250);
        } else {
            startStopRec.setEnabled(true);
            layoutRecBar.setBackgroundColor(getResources().getColor(R.color.syvorix_red));
            refreshList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {
            // An empty result array comes back when the request is interrupted; then nothing
            // changes and the list is not refreshed.
            if (grantResults.length > 0) {
                // denied results are negative, so the sum is 0 only if all were granted
                int sum = 0;
                if (grantResults.length > 0) sum += grantResults[0];
                if (grantResults.length > 1) sum += grantResults[1];
                if (grantResults.length > 2) sum += grantResults[2];

                if (sum == 0) {
                    startStopRec.setEnabled(true);
                    layoutRecBar.setBackgroundColor(getResources().getColor(R.color.syvorix_red));
                }
                // The list is refreshed even if a permission was denied, while the button stays
                // disabled.
                refreshList();
            }
        }
    }

    private void stopRadio() {
        // Assumes the host activity is ActMain; the radio stream is stopped through its bound
        // service so it does not play during a recording.
        ActMain act = (ActMain) getActivity();
        try {
            act.getStreamService().stop();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void handleBackPress(View view) {
        // The root view must be focusable and hold focus, or it never receives key events and the
        // listener below is never called.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                // While recording, the back key release is consumed and only a toast is shown, so
                // the user cannot leave the screen mid-recording; otherwise false lets normal back
                // handling run.
                if (mRecorder != null) {

                    Toast.makeText(getContext(), getString(R.string.recview_recording_started), Toast.LENGTH_SHORT).show();
                    return true;
                }
            }

            return false;
        });
    }

    private void recordingTimer() {
        counter.setVisibility(View.VISIBLE);
        // Long.MAX_VALUE makes the timer effectively endless, so onFinish never fires by itself
        // and is called by the stop click instead.
        recordingTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
            int cnt = 0;

            int seconds;
            int hours;
            int minutes;

            public void onTick(long millisUntilFinished) {
                // Ticks keep coming while paused but are skipped, so paused time is not counted.
                if (paused) return;
                // cnt is shown before it is incremented, so the first tick shows 0:00:00. Example:
                // cnt 3725 gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds.
                hours = cnt / 3600;
                minutes = (cnt % 3600) / 60;
                seconds = cnt % 60;
                counter.setText(String.format(getString(R.string.recview_time_format), hours, minutes, seconds));
                cnt++;
            }

            public void onFinish() {
                recordingTimer.cancel();
                counter.setVisibility(View.GONE);
                // Stores the last time shown, which is one second less than the ticks counted;
                // this must happen before stopRecording saves recInfo.
                recInfo.duration = String.format(getString(R.string.recview_time_format), hours, minutes, seconds);
                counter.setText(String.format(getString(R.string.recview_time_format), 0, 0, 0));
            }
        };
        recordingTimer.start();
    }

    private void initRecording() {
        // One nanoTime value names both files, so an audio file and its info file can be paired by
        // name.
        long stem = System.nanoTime();

        currentInfoFileName = pathBase + File.separator + stem + ".rec";
        currentRecFileName = pathBase +  File.separator + stem + ".m4a";

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // AAC in an MPEG-4 container at 128 kbit/s, 44.1 kHz, stereo; the output path must be set
        // before prepare in startRecording.
        mRecorder.setAudioEncodingBitRate(128000);
        mRecorder.setAudioSamplingRate(44100);
        mRecorder.setAudioChannels(2);
        mRecorder.setOutputFile(currentRecFileName);

        createNewAudioInfo();
    }

    private void createNewAudioInfo() {
        // German locale with two patterns: a two-digit year for the date field and a four-digit
        // year inside the default title.
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.GERMAN);
        DateFormat titleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN);

        recInfo = new AudioRecording();
        recInfo.title = String.format(getString(R.string.recording_default_name), titleDateFormat.format(new Date()));
        recInfo.description = "";
        recInfo.author = "";
        recInfo.date = dateFormat.format(new Date());
        recInfo.categorie = "";
        // Placeholders: duration and filesize are overwritten when recording stops, and transfer
        // state starts unset.
        recInfo.duration = "00:00:00";
        recInfo.audio_filepath = currentRecFileName;
        recInfo.info_filepath = currentInfoFileName;
        recInfo.filesize = "0 KB";
        recInfo.lastTranserDate = null;
        recInfo.transfered = false;
    }

    private void startRecording() {
        try {
            mRecorder.prepare();
            mRecorder.start();
            // The blocker overlay is shown over the screen only after start succeeded.
            layoutBlocker.setVisibility(View.VISIBLE);
            textRecordingInfo.setText(getString(R.string.recview_recording_started));

            // animates the voice view with the recorder's amplitude every 40 ms
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRecorder != null && !paused) {
                        // getMaxAmplitude returns the peak since the previous call. Example: a
                        // peak of 10500 minus 500 is 10000, log10 gives 4, and the radius becomes
                        // 4 × 32 dp in pixels. Values at or below 501 clamp to 1, whose log is 0.
                        float amp = mRecorder.getMaxAmplitude() - 500;
                        amp = Math.max(1, amp);
                        amp = (float) Math.log10(amp);
                        amp = amp * ScreenUtils.dp2px(getActivity(), 32);
                        voiceView.animateRadius(amp);
                    }
                    // The runnable reschedules itself while a recorder exists, and while paused it
                    // only waits for the next 40 ms tick; once stopRecording drops it, it ends.
                    if (mRecorder != null) mHandler.postDelayed(this, 40);
                }
            });


        } catch (IOException e) {
            Log.e("SYVORIX-ERROR", "recorder.prepare() failed");
            // Nothing records: the recorder is freed, and the start button stays as it was.
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void stopRecording() {
        try {
            // Order matters: stop and release first, then null the field, which also ends the
            // amplitude loop on its next run.
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            layoutBlocker.setVisibility(View.GONE);
            paused = false;
            voiceView.setPaused(false);

            File audioFile = new File(recInfo.audio_filepath);
            // Integer division rounds down, e.g. 250880 bytes gives "245 KB"; if the file is
            // missing the "0 KB" placeholder stays.
            if (audioFile.exists()) recInfo.filesize = (audioFile.length() / 1024) + " KB";
            saveData(currentInfoFileName, recInfo);

        } catch (RuntimeException e) {
            // stop fails when no audio was captured, e.g. right after the start; the recorder is
            // freed all the same, so a new recording can start.
            e.printStackTrace();
            Log.d("SYVORIX-DEBUG", "stopRecording: " + e);
            mRecorder.release();
            mRecorder = null;
            layoutBlocker.setVisibility(View.GONE);
        }
        // Runs on both the success and failure paths so the list shows the new or unchanged state.
        refreshList();
    }

    private void refreshList() {
        // Only pathBase and its subfolders are scanned; files still in the external folder are not
        // listed.
        audioInfos
                = parseAudioInfos(
                    getAudioInfos(
                        new File(pathBase)));

        // A new adapter is built on every refresh instead of updating the old one.
        mListAdapter = new ListAdapterRecordings(getContext(), audioInfos);
        mListView.setAdapter(mListAdapter);

        // Without write permission the empty-state view is shown even when recordings exist.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            layoutEmptyRoom.setVisibility(audioInfos.isEmpty() ? View.VISIBLE : View.GONE);
        } else {
            layoutEmptyRoom.setVisibility(View.VISIBLE);
        }
    }

    private List<File> getAudioInfos(File dir) {
        List<File> infoFiles = new ArrayList<>();
        // listFiles gives null for a missing or unreadable directory, which yields an empty list
        // here. The order it returns is not defined, so the list order is not guaranteed.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Subdirectories are searched recursively, so .rec files at any depth are
                    // found.
                    infoFiles.addAll(getAudioInfos(f));
                } else {
                    if (f.getName().endsWith(".rec")) {
                        infoFiles.add(f);
                    }
                }
            }
        }
        return infoFiles;
    }

    private List<AudioRecording> parseAudioInfos(List<File> infoFiles) {
        List<AudioRecording> infos = new ArrayList<>();
        for (File f : infoFiles) {
            // One entry per file in the same order, including null for a file that could not be
            // read, so indices match infoFiles.
            infos.add(loadData(f.getAbsolutePath()));
        }
        return infos;
    }

    private void saveData(String filepath, AudioRecording audioInfo) {
        Gson gson = new Gson();
        // The whole record is serialised to JSON and replaces any existing file content; write
        // errors are only logged, so the caller cannot tell whether the save worked.
        String gsonString = gson.toJson(audioInfo);
        try {
            File file = new File(filepath);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(gsonString.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AudioRecording loadData(String filepath) {
        String gsonString = "";
        try {
            File f = new File(filepath);
            FileInputStream fis = new FileInputStream(f);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, which is harmless for Gson JSON because string values
            // hold newlines only in escaped form.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();
            gsonString = sb.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing, unreadable or empty file gives null instead of an object.
        return !gsonString.isEmpty() ? new Gson().fromJson(gsonString, AudioRecording.class) : null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentUtil fm = new FragmentUtil((ActMain) getActivity());

        // recording
        AudioRecording audio = mListAdapter.getItem(position);
        Bundle extras = new Bundle();
        extras.putSerializable(getString(R.string.intent_recording), audio);

        // The detail screen is opened by its navigation name through FragmentUtil, not by a direct
        // fragment transaction.
        fm.startFragment(getContext().getString(R.string.nav_aufnahme_detail), extras);

    }

    private View.OnClickListener getOnStartClickListener() {
        return v -> {
            // Both start and stop need external storage mounted; otherwise only a toast is shown.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (mRecorder == null) {
                    stopRadio();
                    initRecording();
                    startRecording();
                    // startRecording sets mRecorder to null when prepare fails, so this returns
                    // before the timer starts and the icons change.
                    if (mRecorder == null) return;
                    recordingTimer();
                    startStopRec.setImageResource(R.drawable.icon_stop_white_115);
                    // Pause is offered only on Android 7.0 (API 24) and later, where
                    // MediaRecorder.pause and resume exist.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) pauseRec.setVisibility(View.VISIBLE);
                } else {
                    // Called directly to stop the timer and copy the shown time into recInfo
                    // before stopRecording saves it.
                    recordingTimer.onFinish();
                    stopRecording();
                    startStopRec.setImageResource(R.drawable.icon_recording_white_115);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) pauseRec.setVisibility(View.GONE);
                }
            } else {
                Toast.makeText(getActivity(), "Sorry, your device dont support recording.", Toast.LENGTH_SHORT).show();
            }
        };
    }

    private View.OnClickListener getOnPauseClickListener() {
        return v -> {
            if (mRecorder != null) {
                // Without API 24 the pause button is never made visible and a click here does
                // nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (!paused) {
                        mRecorder.pause();
                        textRecordingInfo.setText(getString(R.string.recview_recording_paused));
                        pauseRec.setImageResource(R.drawable.icon_play_white_115);
                        paused = true;
                        voiceView.setPaused(true);
                    } else {
                        mRecorder.resume();
                        textRecordingInfo.setText(getString(R.string.recview_recording_started));
                        pauseRec.setImageResource(R.drawable.icon_pause_white_115);
                        paused = false;
                        voiceView.setPaused(false);
                    }
                }
            }
        };
    }

    /**
     * Moves recordings from the external "syvorix" folder into pathBase, rewrites each info file
     * with the new paths and deletes the external info file. Entries that do not parse, whose
     * audio lies outside that folder or can't be copied, are left untouched.
     */
    private void copyExistingRecordingsToInternal() {

        // Fixed folder "syvorix" at the root of shared external storage.
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "syvorix" + File.separator;


        File externalDir = new File(externalPath);
        List<File> infoFiles = getAudioInfos(externalDir);
        audioInfos = parseAudioInfos(infoFiles);
        for (int i = 0; i < infoFiles.size(); i++) {
            File infoFile = infoFiles.get(i);
            AudioRecording old = audioInfos.get(i);
            // Skips info files that did not parse or name no audio file.
            if (old == null || old.audio_filepath == null) continue;
            File externalAudio = new File(old.audio_filepath);
            // Only audio whose canonical path lies under the external folder is moved.
            if (!isInsideDirectory(externalDir, externalAudio)) continue;
            // The substring keeps the leading "/", so audioRec looks like "/123.m4a" and pathBase
            // + audioRec already forms a full path.
            String audioRec = old.audio_filepath.substring(old.audio_filepath.lastIndexOf("/"),old.audio_filepath.length());
            File internalAudio = new File(pathBase + File.separator + audioRec);

            try {
                // The external audio is deleted only after a copy that did not throw.
                copyFile(externalAudio, internalAudio);
                externalAudio.delete();
            } catch (IOException e) {
                // The recording stays where it is, its info file unchanged.
                e.printStackTrace();
                continue;
            }

            // The info file keeps its own name, so pairing it with its audio by stem still works.
            String audioInfo = File.separator + infoFile.getName();
            old.info_filepath = pathBase + audioInfo;
            old.audio_filepath = pathBase + audioRec;
            saveData(pathBase + audioInfo, old);
            // The old info file is removed only after the rewritten one has been saved internally.
            infoFile.delete();
        }
    }


    private boolean isInsideDirectory(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links, so a path like
            // "syvorix/../other/a.m4a" is judged by where it really points.
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator keeps a sibling with the same prefix from matching: for dir
            // "/x/syvorix", "/x/syvorix2/a.m4a" is rejected. The directory itself is not counted
            // as inside, and any IOException yields false.
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean copyFile(File src, File dst) throws IOException {
        // Identical absolute paths count as already copied, and nothing is read or written.
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) return true;
        InputStream inStream = new FileInputStream(src);
        OutputStream outStream = new FileOutputStream(dst);
        byte[] buffer = new byte[1024];
        int read;
        // Copies in 1024-byte chunks until read returns -1 at end of file.
        while ((read = inStream.read(buffer)) > 0) {
            outStream.write(buffer, 0, read);
        }
        inStream.close();
        outStream.close();
        // Returns true whenever it completes; a failure shows up only as an IOException.
        return true;
    }
}

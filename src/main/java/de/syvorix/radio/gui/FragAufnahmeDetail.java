/*
 * Shows one audio recording passed in through the fragment arguments, lets the user edit its
 * author and description, play it back with a seek bar, delete its files or upload it as a
 * multipart POST. Each resume runs updateFragment, which reads the recording, binds the views and
 * builds a freshly prepared MediaPlayer; onPause copies the edited text back into the recording
 * and writes it as JSON to its info file unless it was deleted. Playback state lives in mPlayer,
 * which stop, completion and pause all replace with a new prepared player, so every new play
 * starts from the beginning. The upload runs on its own thread and, on a recognised server reply,
 * marks the recording as transferred and saves it again.
 */
package de.syvorix.radio.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import de.syvorix.R;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.api.model.AudioRecording;
import de.syvorix.radio.gui.utils.ActionEditText;
import de.syvorix.radio.utils.FileUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FragAufnahmeDetail extends Fragment
{
    /**
     * Root view inflated in onCreateView; updateFragment finds every child view through it, so it
     * must be set before the first onResume.
     */
    private View view;

    /**
     * Edited in place by the text listeners, onPause and the upload, and written whole to its
     * info_filepath by saveData.
     */
    private AudioRecording recording;

    private EditText name;
    private ActionEditText description;
    private SeekBar mSeekBar;

    private TextView currentPos;
    private TextView totalTime;

    private ImageButton btnPlay;

    private LinearLayout focusLayout;

    /**
     * Null before the first initPlayer and briefly inside stopPlayRecording; initPlayer always
     * leaves a new instance here.
     */
    private MediaPlayer mPlayer;

    /**
     * Set by deleteRecording so the onPause that follows leaving the screen does not write the
     * info file back, which would recreate it.
     */
    private boolean deleted;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.frag_aufnahme_detail, container, false);

        focusLayout = view.findViewById(R.id.focusLayout);

        // Pan the window instead of resizing it when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return view;
    }


    private void updateFragment()
    {
        // Without arguments, the recording read on an earlier resume stays in use.
        Bundle bData = getArguments();

        if(bData != null)
        {
            // The key is the text of the string resource, so the caller must put the Serializable
            // recording under that same string.
            recording = (AudioRecording)bData.getSerializable(getString(R.string.intent_recording));
            // The fragment is reused, so a recording deleted earlier must not stop this one's saves.
            deleted = false;
        }

        name = view.findViewById(R.id.name);
        name.setText(recording.author);
        name.setHint(getString(R.string.recview_details_hint_name));
        name.setOnEditorActionListener(getActionListener());

        description = view.findViewById(R.id.description);
        description.setText(recording.description);
        description.setHint(getString(R.string.recview_details_hint_description));
        description.setOnEditorActionListener(getActionListener());

        mSeekBar = view.findViewById(R.id.player_seekbar);
        // SRC_IN keeps the drawable's shape and replaces its colour, so track and thumb are drawn
        // solid red.
        mSeekBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        mSeekBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);



        TextView date = view.findViewById(R.id.date);
        currentPos = view.findViewById(R.id.currentPos);
        totalTime = view.findViewById(R.id.totalTime);

        ImageButton btnDelete = view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener((view -> showDeleteDialog()));

        ImageButton btnSend = view.findViewById(R.id.btnSend);
        btnSend.setOnClickListener((view -> showSendDataDialog()));

        btnPlay = view.findViewById(R.id.btnPlay);
        // Toggle on the player's state: a playing player is stopped, which also rebuilds it at
        // position zero, and the icon switches back to play; otherwise playback starts and the
        // stop icon is shown.
        btnPlay.setOnClickListener((view ->
        {
            if(mPlayer != null && mPlayer.isPlaying())
            {
                stopPlayRecording();
                btnPlay.setImageResource(R.drawable.icon_play_white_115);
            }
            else
            {
                startPlayRecording();
                btnPlay.setImageResource(R.drawable.icon_stop_white_115);
            }
        }));


        // The player must be prepared before getDuration is read; the seek bar's max is the
        // duration in milliseconds, so its progress values are positions that seekTo accepts
        // directly.
        initPlayer(recording.audio_filepath);
        mSeekBar.setMax(mPlayer.getDuration());

        date.setText(String.format(getString(R.string.recview_details_recording_time), recording.date));
        // For example a duration of 125000 ms becomes 0 hours, 2 minutes and 5 seconds in the
        // resource format.
        totalTime.setText(parseMillisToTimeString(mPlayer.getDuration()));

        setSeekBarListener();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, not only the first, so arguments are re-read and a new player is
        // prepared whenever the fragment comes to the front.
        updateFragment();
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // The category is forced to the same fixed literal that the Done action and the upload
        // set.
        recording.categorie = "Beitr\u00e4ge";
        recording.author = name.getText().toString();
        recording.description = description.getText().toString();

        // After deleteRecording the files are gone, and saving here would create the info file
        // anew.
        if(!deleted)
        {
            saveData(recording.info_filepath, recording);
        }

        // Moves focus to the layout so neither text field keeps it.
        focusLayout.requestFocus();
        // Resets playback to the start with a new player; the icon is reset to match.
        stopPlayRecording();
        btnPlay.setImageResource(R.drawable.icon_play_white_115);
    }


    private void setSeekBarListener()
    {
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only drags by the user seek; the refresh runnable's setProgress calls arrive
                // with fromUser false, so they do not seek the player back to where it already is.
                if(mPlayer != null && fromUser)
                {
                    mPlayer.seekTo(progress);

                    currentPos.setText(parseMillisToTimeString(mPlayer.getCurrentPosition()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
    }


    /**
     * Builds and synchronously prepares a player for the given file path, releasing any previous
     * one first; on IOException only a log line is written and the new, unprepared player is kept.
     */
    private void initPlayer(String filename)
    {
        // The player this one replaces, prepared in onPause or at its end, is released first.
        if(mPlayer != null)
        {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();

        try
        {
            mPlayer.setDataSource(filename);
            // prepare() blocks until the file is ready, which start and getDuration need.
            mPlayer.prepare();

        }
        catch(IOException e)
        {
            Log.e("SYVORIX-ERROR", "player.prepare() failed");
        }

        // At the end of playback the player is replaced by a freshly prepared one on the same
        // file, which registers this listener again, so the next play starts from zero and the
        // refresh loop stops.
        mPlayer.setOnCompletionListener(mediaPlayer ->
        {
            initPlayer(filename);
            btnPlay.setImageResource(R.drawable.icon_play_white_115);
        });
    }


    /**
     * The refresh runnable posts itself again every 40 ms through a handler on the main thread, as
     * long as the player plays.
     */
    private void startPlayRecording()
    {
        // Requires a prepared mPlayer, which initPlayer leaves after every stop, completion or
        // pause.
        mPlayer.start();

        // A Handler created without a looper argument binds to the calling thread, here the main
        // thread of the click listener, so the reposted runnable also runs there.
        final Handler handler = new Handler();

        // Refreshes the position text and seek bar every 40 ms.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(mPlayer != null)
                    {
                        // setProgress triggers onProgressChanged with fromUser false, which the
                        // seek bar listener ignores.
                        int mCurrentPosition = mPlayer.getCurrentPosition();
                        currentPos.setText(parseMillisToTimeString(mPlayer.getCurrentPosition()));
                        mSeekBar.setProgress(mCurrentPosition);
                    }

                    // The loop ends as soon as the current mPlayer is not playing; stop,
                    // completion and pause all swap in a new player that has not started.
                    if(mPlayer != null && mPlayer.isPlaying())
                    {
                        handler.postDelayed(this, 40);
                    }
                }
                catch(Exception e)
                {
                    // An exception stops the loop, because the runnable is then not posted again.
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Releases rather than pauses, then prepares a new player on the recording's audio file, so
     * the position goes back to zero; mPlayer must be non-null on entry.
     */
    private void stopPlayRecording()
    {
        mPlayer.release();
        // Cleared before initPlayer so that initPlayer does not call release on the already
        // released player.
        mPlayer = null;
        initPlayer(recording.audio_filepath);
    }



    /**
     * Hours are not wrapped, minutes and seconds are taken modulo 60; for example 3725000 ms gives
     * 1, 2 and 5. Locale.GERMAN fixes the number formatting regardless of the device locale.
     */
    private String parseMillisToTimeString(int millis)
    {
        return String.format(Locale.GERMAN, getString(R.string.recview_details_time_format),
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
    }


    /**
     * Serializes the whole recording with Gson and writes it over the file at filepath, which
     * FileOutputStream creates or truncates; any exception is printed and otherwise ignored.
     * getBytes uses the platform default charset, which is UTF-8 on Android.
     */
    private void saveData(String filepath, AudioRecording rec)
    {
        Gson gson = new Gson();
        String jsonData = gson.toJson(rec);

        try
        {
            File file = new File(filepath);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(jsonData.getBytes());
            fos.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * One listener shared by both text fields: the Done action copies both fields into the
     * recording, saves at once and hides the keyboard, returning true to consume the action; any
     * other action returns false so default handling runs.
     */
    private TextView.OnEditorActionListener getActionListener()
    {
        return (view, actionId, event) ->
        {
            if(actionId == EditorInfo.IME_ACTION_DONE)
            {
                recording.categorie = "Beitr\u00e4ge";
                recording.author = name.getText().toString();
                recording.description = description.getText().toString();
                saveData(recording.info_filepath, recording);

                hideKeyboard(view);
                return true;
            }

            return false;
        };
    }


    /**
     * Deletes the info file and then the audio file, each only if it exists, logging each result.
     */
    private void deleteRecording()
    {
        File infoFile = new File(recording.info_filepath);
        File audioFile = new File(recording.audio_filepath);

        if(infoFile.exists())
        {
            boolean d = infoFile.delete();

            Log.d("SYVORIX-DEBUG", "delete: " + recording.info_filepath + ", " + d);
        }

        if(audioFile.exists())
        {
            boolean d = audioFile.delete();

            Log.d("SYVORIX-DEBUG", "delete: " + recording.audio_filepath + ", " + d);
        }

        // Must be set before onBackPressed, since leaving the screen runs onPause, which checks
        // this flag before saving.
        deleted = true;

        Toast.makeText(getContext(), String.format(getString(R.string.recview_details_recording_deleted), recording.title), Toast.LENGTH_SHORT).show();

        getActivity().onBackPressed();
    }


    private void hideKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is closed through the window token of the field that fired the Done action.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0
        );
    }


    /**
     * Only the Yes button deletes; No just dismisses.
     */
    private void showDeleteDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.recview_details_recording_ask_delete))
                .setPositiveButton(getString(R.string.common_yes), (dialog, id) -> deleteRecording())
                .setNegativeButton(getString(R.string.common_no), (dialog, id) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    private void showSendDataDialog()
    {
        String n = name.getText().toString();
        String d = description.getText().toString();

        // Both fields must be non-empty; otherwise a toast is shown and no dialog opens.
        if(n.isEmpty() || d.isEmpty())
        {
            Toast.makeText(getContext(), getString(R.string.toast_please_enter_details), Toast.LENGTH_SHORT).show();

            return;
        }

        // The edits reach the recording before the question, so they stay on the object even if
        // the user answers No, and onPause saves them later.
        recording.author = name.getText().toString();
        recording.description = description.getText().toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.recview_details_recording_ask_send))
                .setPositiveButton(getString(R.string.common_yes), (dialog, id) ->
                {
                    Toast.makeText(getContext(), getString(R.string.recview_details_recording_sending_to_studio), Toast.LENGTH_SHORT).show();

                    recording.categorie = "Beitr\u00e4ge";
                    // Each fallback literal is used only when the field stored in the recording is
                    // empty; otherwise the view's current text is taken.
                    recording.author = !recording.author.isEmpty() ? name.getText().toString() : "Autorname";
                    recording.description = !recording.description.isEmpty() ? description.getText().toString() : "Leere Beschreibung";
                    // Saved locally before the upload starts, so the edits persist even if sending
                    // fails.
                    saveData(recording.info_filepath, recording);

                    // The short station name goes into the check field and the fixed literal into
                    // cat; the remaining parts carry title, author and description.
                    uploadAudio(new File(recording.audio_filepath),
                            getString(R.string.station_name_short),
                            "Beitr\u00e4ge",
                            recording.title,
                            recording.author,
                            recording.description);

                })
                .setNegativeButton(getString(R.string.common_no), (dialog, id) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Builds a multipart/form-data body by hand on a new thread: each text part is a delimiter
     * line, a Content-Disposition header, a Content-Type header, a blank line, the UTF-8 value and
     * a CRLF, with the file part last. The reply is read line by line and counts as success only
     * if it contains SetArray.
     */
    private void uploadAudio(File mp3_file, String check, String cat, String titel, String author, String text)
    {
        // Fixed boundary; each part starts with two hyphens plus this string, and the body ends
        // with the same delimiter followed by two more hyphens.
        String boundary = "---------------------------14737809831466499882746641449";

        Thread thread = new Thread(() ->
        {
            try
            {
                HttpURLConnection connection = null;
                DataOutputStream outputStream = null;
                DataInputStream inputStream = null;

                // Always posts to the studio audio URL of the first station in the application
                // config.
                String upload_url = ((SyvorixApplication)getActivity().getApplication()).getConfig().getStations().get(0).getStudio_audio();

                String lineEnd = "\r\n";
                String twoHyphens = "--";

                try
                {
                    URL url = new URL(upload_url);

                    connection = (HttpURLConnection)url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);

                    connection.setRequestMethod("POST");

                    connection.setRequestProperty("charset", "utf-8");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    // The whole audio file is read into memory before any of the body is written.
                    byte recordedAudio_mp3[] = FileUtil.getByte(mp3_file);

                    outputStream = new DataOutputStream(connection.getOutputStream());
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    outputStream.writeBytes("Content-Disposition: form-data; name=\"check\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);
                    outputStream.write(check.getBytes("UTF-8"));
                    outputStream.writeBytes(lineEnd);

                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    outputStream.writeBytes("Content-Disposition: form-data; name=\"cat\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);
                    outputStream.write(cat.getBytes("UTF-8"));
                    outputStream.writeBytes(lineEnd);

                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    outputStream.writeBytes("Content-Disposition: form-data; name=\"titel\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);
                    outputStream.write(titel.getBytes("UTF-8"));
                    outputStream.writeBytes(lineEnd);

                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    outputStream.writeBytes("Content-Disposition: form-data; name=\"author\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);
                    outputStream.write(author.getBytes("UTF-8"));
                    outputStream.writeBytes(lineEnd);

                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    outputStream.writeBytes("Content-Disposition: form-data; name=\"text\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);
                    outputStream.write(text.getBytes("UTF-8"));
                    outputStream.writeBytes(lineEnd);

                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    outputStream.writeBytes("Content-Disposition: form-data; name=\"mp3\"; filename=\"" + mp3_file.getName() + "\"" + lineEnd);
                    // The file part is labelled audio/mp4 whatever the file's name or contents.
                    outputStream.writeBytes("Content-Type: audio/mp4" + lineEnd + lineEnd);
                    outputStream.write(recordedAudio_mp3);
                    outputStream.writeBytes(lineEnd);

                    // Closing delimiter; the server needs it to know the last part has ended.
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    outputStream.flush();
                    outputStream.close();
                }
                catch(Exception e)
                {
                    Log.e("Debug", "error: " + e.getMessage(), e);
                }

                try
                {
                    // Reading the input stream waits for the server's reply; for an HTTP error
                    // status HttpURLConnection throws an IOException here, which is only logged
                    // below.
                    inputStream = new DataInputStream(connection.getInputStream());

                    String str;
                    StringBuilder htmlResponse = new StringBuilder();

                    // Lines are joined again with CRLF before the content check.
                    while((str = inputStream.readLine()) != null)
                    {
                        htmlResponse.append(str + "\r\n");
                    }

                    Log.d("Debug", "Server Response ");
                    Log.d("Debug", htmlResponse.toString());

                    inputStream.close();

                    // Success shows a toast on the UI thread, because this runs on the worker
                    // thread, and then stores transfered = true in the info file.
                    if(htmlResponse.toString().contains("SetArray"))
                    {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), getString(R.string.recview_details_recording_send_success), Toast.LENGTH_SHORT).show();
                            }
                        });
                        recording.transfered = true;
                        saveData(recording.info_filepath, recording);
                    }
                    else
                    {
                        // Any other reply shows the failure toast; IOExceptions while reading show
                        // no toast.
                        getActivity().runOnUiThread(() ->
                                Toast.makeText(getContext(), getString(R.string.recview_details_recording_send_fail), Toast.LENGTH_SHORT).show());
                    }

                }
                catch(IOException e)
                {
                    Log.e("Debug", "error: " + e.getMessage(), e);
                }
            }
            catch(Exception e)
            {
                // Catches anything else, such as a failure while looking up the upload URL, and
                // only logs it.
                Log.d("syvorix-upload", "exception: " + e);
            }
        });

        thread.start();
    }
}

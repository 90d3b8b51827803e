/*
 * Supplies list rows for audio recordings, showing a title, the file size, the duration and date
 * on two lines, and a send icon for recordings already transferred. Rows are reused through
 * convertView, and the caller's list is kept itself rather than copied.
 */
package de.syvorix.radio.gui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.syvorix.R;
import de.syvorix.radio.api.model.AudioRecording;

import java.util.ArrayList;
import java.util.List;

public class ListAdapterRecordings extends BaseAdapter {
    private List<AudioRecording> mDataArray;
    private Context mContext;

    /**
     * The parameter shares the field's name, so the field is reached through this.
     */
    public ListAdapterRecordings(Context context, List<AudioRecording> mDataArray) {
        this.mDataArray = new ArrayList<>();
        mContext = context;
        if (mDataArray != null) {
            this.mDataArray = mDataArray;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.list_item_recording, parent, false);
        }

        TextView title = convertView.findViewById(R.id.title);
        TextView filesize = convertView.findViewById(R.id.filesize);
        TextView durationAndDate = convertView.findViewById(R.id.durationAndDate);
        ImageView imgSendIcon = convertView.findViewById(R.id.imgSendIcon);

        AudioRecording recording = mDataArray.get(position);

        // Title must be non-null; an empty one gets a name from the position, e.g. position 0
        // becomes Aufnahme #1, so the number changes if the list order changes.
        if (recording.title.isEmpty()) {
            title.setText("Aufnahme #" + (position + 1));
        } else {
            title.setText(recording.title);
        }

        if (recording.transfered) {
            imgSendIcon.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the icon's space entirely, so the row closes up when not transferred.
            imgSendIcon.setVisibility(View.GONE);
        }

        filesize.setText(recording.filesize);
        // Duration on the first line, date with the suffix Uhr on the second.
        durationAndDate.setText(recording.duration + "\n" + recording.date + " Uhr");

        return convertView;
    }

    @Override
    public AudioRecording getItem(int pos) {
        return mDataArray.get(pos);
    }

    @Override
    public int getCount() {
        return mDataArray == null ? 0 : mDataArray.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}

/*
 * Edits the alarm clock. On view creation, the on/off state, hour and minute are read from a
 * Wecker into a checkbox and a 24-hour TimePicker. Nothing is saved while the user edits: onPause
 * writes the checkbox and picker values back through setAlarmOnOff and, if the alarm is on, shows
 * a toast with the set time.
 */
package de.syvorix.radio.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;

import de.syvorix.R;
import de.syvorix.radio.wecker.Wecker;

public class FragWecker extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * A new Wecker is created in each onCreateView from the current activity.
     */
    private Wecker mWecker;
    private TimePicker mTimePicker;
    private CheckBox mCbEinaus;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mWecker = new Wecker(getActivity());

        View view = inflater.inflate(R.layout.frag_wecker, container, false);
        mCbEinaus = view.findViewById(R.id.wecker_cb_einaus);
        mCbEinaus.setChecked(mWecker.getEinaus());
        mTimePicker = view.findViewById(R.id.wecker_tp_uhrzeit);
        mTimePicker.setIs24HourView(true);
        mTimePicker.setCurrentHour(mWecker.getHour());
        mTimePicker.setCurrentMinute(mWecker.getMinute());

        // Tapping the label toggles the checkbox, so the whole label works as a switch.
        view.findViewById(R.id.wecker_tv_einaus).setOnClickListener(clickedView -> mCbEinaus.setChecked(!mCbEinaus.isChecked()));

        mCbEinaus.setOnCheckedChangeListener(this);

        return view;
    }

    /**
     * Changing the checkbox has no immediate effect. Its state is read only in onPause.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so leaving the screen saves the picker time even when the alarm is
        // off. For example, checked at 6:30 gives setAlarmOnOff(true, 6, 30).
        mWecker.setAlarmOnOff(mCbEinaus.isChecked(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
        if (mCbEinaus.isChecked()) {
            // The time in the toast comes from the Wecker after saving, not from the picker.
            Toast.makeText(getActivity(), "Der Wecker ist auf " + mWecker.getStringUhrzeit() + " gestellt", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the alarm screen event each time the fragment resumes.
        FlurryAgent.logEvent(getString(R.string.flurry_wecker));
    }
}

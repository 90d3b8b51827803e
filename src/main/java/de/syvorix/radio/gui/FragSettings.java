/*
 * Settings screen. It reads the application's shared AppConfig and binds the stream quality
 * choice, the autoplay switch, the off-timer label and the links to the timer and impressum
 * screens. Each change is written to the config and saved at once, and a quality change also makes
 * the activity restart the stream so the new quality is used.
 */
package de.syvorix.radio.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import de.syvorix.R;
import de.syvorix.radio.AppConfig;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.gui.utils.FragmentUtil;

public class FragSettings extends Fragment {

    AppConfig config;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_settings, container, false);

        config = ((SyvorixApplication) getActivity().getApplication()).getConfig();

        ConstraintLayout qualityLayoutHigh = v.findViewById(R.id.constraintLayoutHigh);
        ConstraintLayout qualityLayoutLow = v.findViewById(R.id.constraintLayoutLow);
        final RadioButton radioButtonQualityHigh = v.findViewById(R.id.rbQualityHigh);
        final RadioButton radioButtonQualityLow = v.findViewById(R.id.rbQualityLow);

        // Only the two known quality constants check a button; any other stored value leaves both
        // unchecked.
        switch (config.getStreamQuality()) {
            case AppConfig.STREAM_QUALITY_LOW:
                radioButtonQualityLow.setChecked(true);
                break;
            case AppConfig.STREAM_QUALITY_HIGH:
                radioButtonQualityHigh.setChecked(true);
                break;
        }

        // Tapping a whole row sets both radio buttons explicitly so exactly one is checked, then
        // saves the quality before the stream restarts with it.
        qualityLayoutHigh.setOnClickListener(v1 -> {
            radioButtonQualityLow.setChecked(false);
            radioButtonQualityHigh.setChecked(true);
            config.setStreamQuality(AppConfig.STREAM_QUALITY_HIGH);
            config.save(getContext());
            ((ActMain) getActivity()).restartStream();
        });

        qualityLayoutLow.setOnClickListener(v12 -> {
            radioButtonQualityLow.setChecked(true);
            radioButtonQualityHigh.setChecked(false);
            config.setStreamQuality(AppConfig.STREAM_QUALITY_LOW);
            config.save(getContext());
            ((ActMain) getActivity()).restartStream();
        });

        ConstraintLayout timerLayout = v.findViewById(R.id.layoutTimer);
        // Navigation goes through FragmentUtil, keyed by the target screen's navigation string.
        timerLayout.setOnClickListener(v13 -> new FragmentUtil((ActMain) getActivity()).startFragment(getString(R.string.nav_settings_timer)));
        final SwitchCompat switchCompat = v.findViewById(R.id.swAutoplay);
        switchCompat.setChecked(config.getAutoplay());
        // Every toggle is saved immediately; there is no separate confirm step.
        switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            config.setAutoplay(isChecked);
            config.save(getActivity());
        });

        ConstraintLayout impressumLayout = v.findViewById(R.id.layoutImpressum);
        impressumLayout.setOnClickListener(v14 -> {
            new FragmentUtil((ActMain) getActivity()).startFragment(getString(R.string.nav_impressum));
        });

        TextView timerText = v.findViewById(R.id.textTimerValue);
        // The label is looked up in AppConfig.timerValue with the stored off-timer setting.
        timerText.setText(AppConfig.timerValue.get(config.getOffTimer()));
        return v;
    }
}

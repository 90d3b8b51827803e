/*
 * Shows the sleep-timer choices as a vertical list. The code reads the app config from the
 * application object, builds seven fixed labels and passes them, together with this fragment, to a
 * RecyclerAdapterTimer that fills the RecyclerView.
 */
package de.syvorix.radio.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.syvorix.R;
import de.syvorix.radio.AppConfig;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.gui.utils.RecyclerAdapterTimer;

import java.util.ArrayList;
import java.util.List;

public class FragSettingsTimer extends Fragment {
    /**
     * Set in onCreateView from the SyvorixApplication, so it stays null until the view has been
     * created.
     */
    AppConfig config;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_settings_timer,container,false);
        config = ((SyvorixApplication)getActivity().getApplication()).getConfig();

        // The list order is the row order: index 0 is "Aus" (off), then 5, 10, 15, 30, 45 and 60
        // minutes at indices 1 to 6.
        List<String> dataSet = new ArrayList<String>();
        dataSet.add("Aus");
        dataSet.add("In 5 Minuten");
        dataSet.add("In 10 Minuten");
        dataSet.add("In 15 Minuten");
        dataSet.add("In 30 Minuten");
        dataSet.add("In 45 Minuten");
        dataSet.add("In 60 Minuten");
        // The adapter gets the fragment itself as well as the labels.
        RecyclerAdapterTimer recyclerAdapter = new RecyclerAdapterTimer(dataSet,this);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerTimer);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(recyclerAdapter);

        return view;
    }

}

package de.syvorix.radio;

import android.view.View;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.syvorix.radio.api.model.Station;
import de.syvorix.radio.gui.ActMain;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (see README): launches ActMain under Robolectric against the backend stand-in, waits
 * until the station list is downloaded and cached, opens the app again, and prints
 * what the start screen shows. Not part of the test run: `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ActivityController<ActMain> first = AppHost.launch();
        File cached = new File(first.get().getFilesDir(), "station_config.json");
        AppHost.await("the station list download", cached::exists);
        first.pause().stop().destroy();
        ActivityController<ActMain> controller = AppHost.launch();
        AppHost.idle(1500);

        ActMain activity = controller.get();
        View root = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("\n== " + activity.getTitle() + " ==\nStations in the action bar:\n");
        for (Spinner spinner : Views.all(root, Spinner.class)) {
            SpinnerAdapter adapter = spinner.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.append("  ").append(((Station) adapter.getItem(i)).getName()).append('\n');
            }
            if (adapter != null && adapter.getCount() > 0) {
                break;
            }
        }
        out.append("Dashboard:\n");
        for (TextView text : Views.all(root, TextView.class)) {
            if (text.isShown() && text.getText().length() > 0 && !(text.getParent() instanceof Spinner)) {
                out.append("  [").append(text.getText()).append("]\n");
            }
        }
        System.out.println(out);
    }
}

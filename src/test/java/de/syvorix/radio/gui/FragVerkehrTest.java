/*
 * Exercises the traffic screen of the main activity under Robolectric. A ViewPager holds the speed
 * cameras on page 0 and the local and overregional reports on pages 1 and 2; tab buttons switch
 * pages and carry the selected state. The first test checks each page and how reports are split
 * into crashes, jams, constructions and disturbances. The second walks a speed-camera report from
 * the form, through the files written under stubs/run/posted, into the list after a
 * pull-to-refresh. The third swaps the shared Retrofit for a host that answers with errors and
 * checks that nothing crashes.
 */
package de.syvorix.radio.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.syvorix.R;
import de.syvorix.radio.AppHost;
import de.syvorix.radio.Views;
import de.syvorix.radio.api.RetrofitInstance;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class FragVerkehrTest {

    @Test
    public void trafficShowsCamerasAndReportsSplitIntoGroups() throws Exception {
        ActMain activity = openTraffic();
        ViewPager pager = activity.findViewById(R.id.verkehr_pager);
        // The first PullToRefreshListView found under the pager is taken as the camera list;
        // getRefreshableView gives the inner ListView whose adapter holds the rows.
        ListView cameras = Views.all(pager, PullToRefreshListView.class).get(0).getRefreshableView();
        // rows() joins every TextView text with a bar, so a contains check matches one field, such
        // as the place line here or the time line below.
        AppHost.await("speed cameras", () -> rows(cameras).contains("Mülheimer Straße, Oberhausen"));
        assertTrue(rows(cameras).contains("17.12.2026, 08:10"));
        assertTrue(activity.findViewById(R.id.verkehr_btn_blitzer).isSelected());

        activity.findViewById(R.id.verkehr_btn_stau).performClick();
        assertEquals(1, pager.getCurrentItem());
        // ViewPager keeps neighbouring pages as children in no fixed order, so the report page is
        // found by its filled crash list; null for the other page accepts any filled one.
        AppHost.await("local reports", () -> loadedReportPage(pager, null) != null);
        View local = loadedReportPage(pager, null);
        assertTrue(activity.findViewById(R.id.verkehr_btn_stau).isSelected());
        assertFalse(activity.findViewById(R.id.verkehr_btn_blitzer).isSelected());
        assertGroup(local, R.id.list_crashes, R.id.empty_crashes, "Oberhausen-Holten und Dinslaken-Süd Unfall");
        assertGroup(local, R.id.list_jams, R.id.empty_jams, "4 km Stau");
        assertGroup(local, R.id.list_constructions, R.id.empty_construction, "Baustelle an der Anschlussstelle Sterkrade");
        assertGroup(local, R.id.list_disturbance, R.id.empty_disturbance, "Glätte auf der Konrad-Adenauer-Allee");

        activity.findViewById(R.id.verkehr_btn_baustellen).performClick();
        assertEquals(2, pager.getCurrentItem());
        // Both report pages share one layout and the local one is already filled, so it is passed
        // as the page to skip.
        AppHost.await("overregional reports", () -> loadedReportPage(pager, local) != null);
        View overregional = loadedReportPage(pager, local);
        assertTrue(activity.findViewById(R.id.verkehr_btn_baustellen).isSelected());
        // The stand-in's overregional reports hold no construction and no warning.
        assertGroup(overregional, R.id.list_crashes, R.id.empty_crashes, "Bottrop und Gladbeck Unfall");
        assertGroup(overregional, R.id.list_jams, R.id.empty_jams, "6 km Stau");
        // A null row asserts that the group is empty and that its empty label is visible.
        assertGroup(overregional, R.id.list_constructions, R.id.empty_construction, null);
        assertGroup(overregional, R.id.list_disturbance, R.id.empty_disturbance, null);

        activity.findViewById(R.id.verkehr_btn_blitzer).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void reportedSpeedCameraIsPostedAndShowsAfterPullToRefresh() throws Exception {
        ActMain activity = openTraffic();
        ViewPager pager = activity.findViewById(R.id.verkehr_pager);
        PullToRefreshListView pull = Views.all(pager, PullToRefreshListView.class).get(0);
        AppHost.await("speed cameras", () -> rows(pull.getRefreshableView()).contains("Tempo 50"));

        pager.findViewById(R.id.btn_blitzer_melden).performClick();
        // Robolectric records the started activity instead of launching it, so the form is built
        // by hand from that same intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActBlitzerMelden.class.getName(), started.getComponent().getClassName());
        ActBlitzerMelden melden = Robolectric.buildActivity(ActBlitzerMelden.class, started).setup().get();
        // nanoTime makes the message unique, so posted() and the refreshed list match only this
        // report even when earlier runs left files behind; the ampersand, comma and umlaut check
        // that the text survives encoding.
        String marker = "Blitzer " + System.nanoTime() + " & 50 km/h, Ärger";

        // Refused without a message, and without a place: a toast, nothing sent, the form stays.
        type(melden, R.id.melden_et_street, "Lothringer Straße 1");
        // Only a street is filled and there is no message, so the send must be refused.
        melden.findViewById(R.id.melden_btn_send).performClick();
        assertEquals(melden.getString(R.string.blitzer_melden_error), ShadowToast.getTextOfLatestToast());
        // Clearing the street leaves a message with no place, the second refused case.
        type(melden, R.id.melden_et_street, "");
        type(melden, R.id.melden_et_message, marker);
        melden.findViewById(R.id.melden_btn_send).performClick();
        assertEquals(melden.getString(R.string.blitzer_melden_error), ShadowToast.getTextOfLatestToast());
        // Waits so that a request that was sent anyway would have time to land in the posted
        // folder before its absence is asserted.
        AppHost.idle(500);
        assertNull(posted("dispatch-", marker));
        assertFalse(melden.isFinishing());

        type(melden, R.id.melden_et_street, "Lothringer Straße 1");
        type(melden, R.id.melden_et_city, "Oberhausen");
        type(melden, R.id.melden_et_zip, "46045");
        type(melden, R.id.melden_et_name, "Erika Muster");
        // With street, city, zip and name filled, the send goes through and the form finishes once
        // the report is accepted.
        melden.findViewById(R.id.melden_btn_send).performClick();
        AppHost.await("the report to be sent", melden::isFinishing);
        assertEquals(melden.getString(R.string.blitzer_melden_success), ShadowToast.getTextOfLatestToast());
        String report = posted("dispatch-", marker);
        // The JSON is matched by substrings with a space after each colon, so this depends on how
        // the stored file is formatted; the whole report is the failure message.
        assertTrue(report, report.contains("\"type\": \"blitzer\"") && report.contains("\"street\": \"Lothringer Straße 1\"")
                && report.contains("\"username\": \"Erika Muster\"") && report.contains("\"zipcode\": \"46045\""));

        // Simulates the pull gesture, which starts the list's refresh.
        Views.pullDown(pull);
        AppHost.await("the reported camera in the list", () -> rows(pull.getRefreshableView()).contains(marker));
        // The place row joins street, zip and city into one text, for example "Lothringer Straße
        // 1, 46045 Oberhausen".
        assertTrue(rows(pull.getRefreshableView()).contains("Lothringer Straße 1, 46045 Oberhausen"));
        AppHost.await("the refresh to end", () -> !pull.isRefreshing());
    }

    @Test
    public void trafficServerErrorKeepsTheListsEndsThePullAndCrashesNothing() throws Exception {
        // The app's one Retrofit asks a host of the stand-in that answers the traffic paths with 404.
        Field retrofit = RetrofitInstance.class.getDeclaredField("retrofit");
        // setAccessible lets the test write the field whatever its declared access.
        retrofit.setAccessible(true);
        // Passing null as the target works because the field is static, so every later use of the
        // shared Retrofit goes to this host.
        retrofit.set(null, new Retrofit.Builder().baseUrl("https://radio-config.example")
                .addConverterFactory(GsonConverterFactory.create()).build());
        try {
            ActMain activity = openTraffic();
            ViewPager pager = activity.findViewById(R.id.verkehr_pager);
            PullToRefreshListView pull = Views.all(pager, PullToRefreshListView.class).get(0);
            AppHost.idle(500);
            Views.pullDown(pull);
            // Refreshing right after the pull shows that the await below sees a refresh end rather
            // than one that never began.
            assertTrue(pull.isRefreshing());
            AppHost.await("the failed refresh to end", () -> !pull.isRefreshing());

            activity.findViewById(R.id.verkehr_btn_stau).performClick();
            AppHost.idle(500);
            activity.findViewById(R.id.verkehr_btn_baustellen).performClick();
            AppHost.idle(500);
            // The collected crashes print as "[]" only when none were recorded, so switching to
            // both report pages with failing requests must not throw.
            assertEquals("[]", AppHost.crashes.toString());
        } finally {
            // Runs in finally so the replaced Retrofit does not stay set for later tests even when
            // an assertion fails.
            retrofit.set(null, null);
        }
    }

    private static ActMain openTraffic() throws Exception {
        // Opens traffic through its nav entry, idles so the fragment transaction commits, and
        // asserts that the main container now holds FragVerkehr.
        ActMain activity = AppHost.launch().get();
        activity.findViewById(R.id.layoutNavVerkehr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof FragVerkehr);
        return activity;
    }

    /** The report page (local and overregional share a layout) whose lists were filled, other than the given one. */
    private static View loadedReportPage(ViewPager pager, View other) {
        // Returns the first matching child in the pager's child order, or null while no page other
        // than the given one has an adapter.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            ListView crashes = child.findViewById(R.id.list_crashes);
            if (child != other && crashes != null && crashes.getAdapter() != null) {
                return child;
            }
        }
        return null;
    }

    /** A group's list holds exactly the expected row (or none), and its empty label shows exactly when it is empty. */
    private static void assertGroup(View page, int listId, int emptyId, String row) {
        ListView list = page.findViewById(listId);
        // Exactly one row when a text is expected and none otherwise, so extra reports in a group
        // fail the check.
        assertEquals(row == null ? 0 : 1, list.getAdapter().getCount());
        assertEquals(row == null ? View.VISIBLE : View.GONE, page.findViewById(emptyId).getVisibility());
        if (row != null) {
            assertTrue(rows(list), rows(list).contains(row));
        }
    }

    /** The texts of all rows, as the list's adapter renders them. */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        // The adapter is checked on every step, so a list without one yields an empty string.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView renders every item afresh, so rows that are not on
            // screen are read too.
            for (TextView text : Views.all(list.getAdapter().getView(i, null, list), TextView.class)) {
                out.append(text.getText()).append('|');
            }
        }
        return out.toString();
    }

    /**
     * Sets the text directly, without key events; the cast fails if the id is not an EditText.
     */
    private static void type(ActBlitzerMelden activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The content of the stand-in's stored item of this kind that holds the text, or null. */
    static String posted(String kind, String text) throws Exception {
        // The path is resolved against the working directory; listFiles gives null when the folder
        // is missing, which is treated as no files, so the result is null.
        File[] files = new File("stubs/run/posted").listFiles();
        for (File file : files == null ? new File[0] : files) {
            // Files are matched by name prefix and the .json suffix, and the first one holding the
            // text wins, in listFiles order, which is not sorted.
            if (file.getName().startsWith(kind) && file.getName().endsWith(".json")) {
                String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (content.contains(text)) {
                    return content;
                }
            }
        }
        return null;
    }
}

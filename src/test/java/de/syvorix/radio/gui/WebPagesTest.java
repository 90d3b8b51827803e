/*
 * Checks the main activity's screens that show web pages, and one tile that hands a page to a
 * browser. shown() idles the main looper before reading the fragment in the main container, and
 * web() finds the WebView inside it, so each check sees committed fragment transactions. Back is
 * driven through the Robolectric WebView shadow's history: it must step back inside the WebView
 * while history remains and leave to the start screen afterwards.
 */
package de.syvorix.radio.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.syvorix.R;
import de.syvorix.radio.AppHost;
import de.syvorix.radio.data.FreierPunkt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Base of every expected page URL; each test appends a path that ends in the first station's
     * id.
     */
    private static final String WEB = "https://web.stream-backend.example/";

    @Test
    public void imprintRowLoadsFirstStationsImpressum() throws Exception {
        ActMain activity = AppHost.launch().get();
        activity.findViewById(R.id.layoutNavSettings).performClick();
        // shown() runs after the nav click, so the settings fragment is committed before its row
        // is looked up.
        shown(activity).getView().findViewById(R.id.layoutImpressum).performClick();
        assertTrue(shown(activity) instanceof FragImpressum);
        // The shadow records the URL passed to loadUrl; nothing is fetched.
        assertEquals(WEB + "impressum/oberhausen.html", shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void eventsPageLoadsAndBackStepsThroughItsHistory() throws Exception {
        ActMain activity = AppHost.launch().get();
        activity.findViewById(R.id.layoutNavEvents).performClick();
        assertTrue(shown(activity) instanceof FragVeranstaltungen);
        WebView web = web(activity);
        assertEquals(WEB + "event/oberhausen.html", shadowOf(web).getLastLoadedUrl());

        // The user follows a link in the page: back returns to the event page, then to the dashboard.
        shadowOf(web).pushEntryToHistory(WEB + "event/oberhausen.html");
        shadowOf(web).pushEntryToHistory(WEB + "event/oberhausen.html#party");
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof FragVeranstaltungen);
        // After Back the shadow's current history entry, read here through getOriginalUrl, must be
        // the event page again.
        assertEquals(WEB + "event/oberhausen.html", web.getOriginalUrl());
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof FragStart);
    }

    @Test
    public void freierPunktTileIsFilledFromJsonAndOpensItsPage() throws Exception {
        // FreierPunkt keeps its content in static fields, which outlive a test; clearing them
        // makes the tile depend on data loaded during this launch.
        FreierPunkt.link = null;
        FreierPunkt.text = null;
        FreierPunkt.icon = null;
        FreierPunkt.drawable = null;
        ActMain activity = AppHost.launch().get();
        View tile = activity.findViewById(R.id.layout_freierpunkt);
        // The tile becomes visible only once its data has arrived, so the label and icon checks
        // wait for it.
        AppHost.await("the Freier Punkt tile", () -> tile.getVisibility() == View.VISIBLE);
        assertEquals("Freier Punkt: Sterkrade",
                ((TextView) activity.findViewById(R.id.start_label_nav_freierpunkt)).getText().toString());
        // A non-null drawable shows that the icon was set on the button.
        assertNotNull(((ImageButton) activity.findViewById(R.id.start_btn_nav_freierpunkt)).getDrawable());

        tile.performClick();
        assertTrue(shown(activity) instanceof FragFreierpunkt);
        WebView web = web(activity);
        assertEquals(WEB + "freierpunkt/oberhausen.html", shadowOf(web).getLastLoadedUrl());

        // After two links each Back shows the previous page until the first; the next leaves.
        for (String page : new String[] {"", "#a", "#b"}) {
            // Three entries allow two steps back before Back leaves the page.
            shadowOf(web).pushEntryToHistory(WEB + "freierpunkt/oberhausen.html" + page);
        }
        // Each Back pops one entry: first "#a" is shown, then the page itself.
        for (String page : new String[] {"#a", ""}) {
            activity.onBackPressed();
            assertTrue(shown(activity) instanceof FragFreierpunkt);
            assertEquals(WEB + "freierpunkt/oberhausen.html" + page, web.getOriginalUrl());
        }
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof FragStart);
    }

    @Test
    public void sparboxTileOpensBrowserOrToastsWithoutOne() throws Exception {
        ActMain activity = AppHost.launch().get();
        View tile = activity.findViewById(R.id.layoutNavSparbox);
        tile.performClick();
        // With no activity resolving a view intent, the tile shows a toast and starts nothing.
        assertEquals("kein browser installiert", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB + "sparbox/oberhausen.html"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // Registers a resolver for exactly this intent, so the second click finds a browser and
        // starts an intent with the same action and data.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        tile.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(view.getData(), started.getData());
        // The browser opens outside the app, so the start screen stays shown.
        assertTrue(shown(activity) instanceof FragStart);
    }

    private static Fragment shown(ActMain activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private static WebView web(ActMain activity) {
        return shown(activity).getView().findViewById(R.id.webview_webiew);
    }
}

/*
 * Robolectric test of the contact form on the studio screen. It first waits until the app config
 * holds the four downloaded stations, because sending uses the first station's upload address.
 * openForm opens the screen and fills the four fields through type. The test then checks the toast
 * that follows each send, and the message that FragVerkehrTest.posted finds stored.
 */
package de.syvorix.radio.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import de.syvorix.R;
import de.syvorix.radio.AppConfig;
import de.syvorix.radio.AppHost;
import de.syvorix.radio.SyvorixApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragKontaktTest {
    /**
     * Expected toast texts, compared literally with the latest toast.
     */
    private static final String SENT = "Nachricht ist im Studio angekommen!";
    private static final String FAILED = "Fehler beim Senden der Nachricht!";

    @Test
    public void contactFormPostsMessageAndToastFollowsTheResult() throws Exception {
        ActMain activity = AppHost.launch().get();
        AppConfig config = ((SyvorixApplication) activity.getApplication()).getConfig();
        // Stations come from a download; without waiting, the first station and its upload address
        // might not be there yet.
        AppHost.await("the downloaded station list", () -> config.getStations() != null && config.getStations().size() == 4);
        // The nanoTime id makes this run's message unique, so posted finds it among older ones.
        String id = String.valueOf(System.nanoTime());

        // An empty field is refused with the error toast, and nothing is sent.
        openForm(activity, "Erika Muster", "erika@example.org", "Sterkrade", "");
        activity.findViewById(R.id.kontakt_btn_send).performClick();
        assertEquals(activity.getString(R.string.error_kontakt), ShadowToast.getTextOfLatestToast());

        // The quotes in the message must come out escaped as \" in the stored JSON, which the
        // check below expects.
        type(activity, R.id.kontakt_et_nachricht, "Grüße \"ans\" Studio " + id);
        activity.findViewById(R.id.kontakt_btn_send).performClick();
        AppHost.await("the success toast", () -> SENT.equals(ShadowToast.getTextOfLatestToast()));
        String stored = FragVerkehrTest.posted("kontakt-", id);
        assertNotNull("the message reached the stand-in", stored);
        assertTrue(stored, stored.contains("\"message\": \"Grüße \\\"ans\\\" Studio " + id + "\"") && stored.contains("\"name\": \"Erika Muster\"")
                && stored.contains("\"email\": \"erika@example.org\"") && stored.contains("\"district\": \"Sterkrade\""));

        // When the studio does not take the message, the toast says so (issue 10.3).
        config.getStations().get(0).setKontakt_upload("https://api.stream-backend.example/kontakt/missing");
        String lost = "Verloren " + System.nanoTime();
        openForm(activity, "Erika Muster", "erika@example.org", "Sterkrade", lost);
        activity.findViewById(R.id.kontakt_btn_send).performClick();
        AppHost.await("the error toast", () -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        // Null means no stored message contains the lost text.
        assertNull(FragVerkehrTest.posted("kontakt-", lost));
    }

    /**
     * Navigates to the studio screen on each call and checks that the contact form is shown before
     * typing into it.
     */
    private static void openForm(ActMain activity, String name, String mail, String place, String message) {
        activity.findViewById(R.id.layoutNavStudio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof FragKontakt);
        type(activity, R.id.kontakt_et_name, name);
        type(activity, R.id.kontakt_et_email, mail);
        type(activity, R.id.kontakt_et_location, place);
        type(activity, R.id.kontakt_et_nachricht, message);
    }

    private static void type(ActMain activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}

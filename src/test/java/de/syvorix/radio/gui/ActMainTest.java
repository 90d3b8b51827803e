package de.syvorix.radio.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import de.syvorix.R;
import de.syvorix.radio.AppConfig;
import de.syvorix.radio.AppHost;
import de.syvorix.radio.Views;
import de.syvorix.radio.api.model.Station;
import de.syvorix.radio.gui.utils.FragmentUtil;
import de.syvorix.radio.wecker.Wecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * The FlurryRecorder shadow is installed for every test here, so each FlurryAgent.logEvent call
 * the app makes goes through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActMainTest.FlurryRecorder.class)
public class ActMainTest {
    /**
     * Set by launch and replaced on each relaunch, so after a relaunch it always points at the
     * newest activity.
     */
    private ActMain activity;
    /**
     * The msg.what values the activity sends to the callback registered in launch; cleared on each
     * launch, and in one test before a change, so an await sees only states reported afterwards.
     */
    private final List<Integer> states = new ArrayList<>();

    @Test
    public void startShowsStationsDashboardPlayItemAndHidesBanner() throws Exception {
        launch(null);

        ActionBar bar = activity.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        // Keeps the last spinner that has an adapter, since the decor view can hold more than one
        // spinner; if none has one, list stays null and the next line fails.
        Spinner list = null;
        for (Spinner spinner : Views.all(activity.getWindow().getDecorView(), Spinner.class)) {
            list = spinner.getAdapter() != null ? spinner : list;
        }
        assertTrue(list.getCount() >= 3);
        assertEquals("Oberhausen 80er", ((Station) list.getItemAtPosition(2)).getName());
        assertEquals("Radio Oberhausen", activity.getSelectedStation().getName());

        assertTrue(shown() instanceof FragStart);
        ViewPager pager = activity.findViewById(R.id.start_vp_dashboard);
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.start_pi_dashboard));
        assertTrue(activity.findViewById(R.id.layoutNavRadio).isShown());

        // With nothing playing yet, the play item shows the play title; after playback it switches
        // to pause, as the autoplay test checks.
        assertEquals(activity.getString(R.string.play), playItem().getItemData().getTitle().toString());

        // J23: no ad comes from the stand-in, so the banner hides; the request carries the targeting.
        PublisherAdView banner = activity.findViewById(R.id.main_ad_banner);
        assertEquals(View.GONE, banner.getVisibility());
        // Read back from the stub ad view, which keeps the request given to its last loadAd.
        Map<String, String> targeting = banner.getLastRequest().getCustomTargeting();
        assertEquals("app", targeting.get("environment"));
        assertEquals("oberhausen", targeting.get("loktitel"));
        assertEquals("main", targeting.get("lokverz1"));
        assertEquals("index", targeting.get("artikeltyp"));
    }

    @Test
    public void settingsSaveAutoplayOpenTimerAndAutoplayPlaysOnStart() throws Exception {
        // The first controller is kept so it can be destroyed before the relaunch, which then
        // starts from the autoplay setting saved here.
        ActivityController<ActMain> first = launch(null);
        tap(R.id.layoutNavSettings);
        assertTrue(shown() instanceof FragSettings);

        activity.findViewById(R.id.swAutoplay).performClick();
        // A fresh AppConfig reads the stored value, which proves the click saved it rather than
        // only flipping the switch.
        assertTrue(new AppConfig(activity).getAutoplay());

        tap(R.id.layoutTimer);
        assertTrue(shown() instanceof FragSettingsTimer);

        first.pause().stop().destroy();
        launch(null);
        // 3 is the state this wait names as playing; reaching it after the relaunch shows that
        // autoplay started the stream with no tap.
        AppHost.await("autoplay reaching the playing state", () -> states.contains(3));
        assertEquals(activity.getString(R.string.pause), playItem().getItemData().getTitle().toString());
    }

    @Test
    public void qualityRowSavesQualityAndRestartsPlayingStreamWithOtherUrl() throws Exception {
        launch(null);
        playItem().performClick();
        // The default quality plays the high stream; the URL is read by reflection from the
        // service's player.
        AppHost.await("the high stream playing", () -> states.contains(3) && AppHost.playingUrl().endsWith("/high.wav"));

        tap(R.id.layoutNavSettings);
        // Clearing here means the later wait needs a fresh playing state reported after the
        // quality switch, not the one already seen.
        states.clear();
        // Clicking the row, not the radio button, must both save the quality and check the
        // matching button.
        activity.findViewById(R.id.constraintLayoutLow).performClick();
        assertEquals(AppConfig.STREAM_QUALITY_LOW, new AppConfig(activity).getStreamQuality());
        assertTrue(((RadioButton) activity.findViewById(R.id.rbQualityLow)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.rbQualityHigh)).isChecked());
        AppHost.await("the low stream playing", () -> states.contains(3) && AppHost.playingUrl().endsWith("/low.wav"));
    }

    @Test
    public void alarmIsSavedSetOnAlarmManagerAndItsIntentPlays() throws Exception {
        ActivityController<ActMain> first = launch(null);
        tap(R.id.layoutNavWecker);
        View screen = shown().getView();
        screen.findViewById(R.id.wecker_tv_einaus).performClick();
        TimePicker picker = screen.findViewById(R.id.wecker_tp_uhrzeit);
        picker.setHour(0);
        picker.setMinute(5);
        // Leaving the alarm screen is what saves and schedules the alarm, as the second half of
        // this test shows by cancelling it the same way.
        activity.onBackPressed();
        idle();

        // Issue 10.4: 0:05 must read 00:05, never 24:05.
        assertEquals("Der Wecker ist auf 00:05 Uhr gestellt", ShadowToast.getTextOfLatestToast());
        Wecker saved = new Wecker(activity);
        assertTrue(saved.getEinaus());
        assertEquals(0, saved.getHour());
        assertEquals(5, saved.getMinute());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The earliest alarm still scheduled, or null when none is left, which the cancel check
        // below relies on.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // Worked bound: INTERVAL_DAY plus INTERVAL_HOUR is 90,000,000 ms, or 25 hours. At 00:10
        // the next 00:05 is about 23 h 55 min ahead.
        assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY + AlarmManager.INTERVAL_HOUR); // DST: 25 h
        PendingIntent operation = alarm.operation;
        // The alarm opens an activity directly instead of sending a broadcast, and the intent it
        // holds is checked below.
        assertTrue(shadowOf(operation).isActivityIntent());
        Intent fired = shadowOf(operation).getSavedIntent();
        assertEquals(ActMain.class.getName(), fired.getComponent().getClassName());
        assertTrue(fired.getBooleanExtra(activity.getString(R.string.intent_radio_play), false));

        // Switched off again, leaving the screen cancels the alarm.
        tap(R.id.layoutNavWecker);
        // A second click on the same toggle switches the alarm off again.
        shown().getView().findViewById(R.id.wecker_tv_einaus).performClick();
        activity.onBackPressed();
        idle();
        assertNull(alarms.getNextScheduledAlarm());

        first.pause().stop().destroy();
        // A copy is passed because AppHost.launch sets the component on the intent it gets, which
        // leaves the saved intent unchanged.
        launch(new Intent(fired));
        AppHost.await("the alarm's intent playing the radio", () -> states.contains(3));
    }

    @Test
    public void backStackUpItemAndBackOnStartFinish() throws Exception {
        launch(null);
        // Pushes screens by their navigation title string, the way the app itself switches
        // fragments.
        FragmentUtil nav = new FragmentUtil(activity);
        tap(R.id.layoutNavNews);
        assertTrue(shown() instanceof FragNews);
        PublisherAdView banner = activity.findViewById(R.id.main_ad_banner);
        // The banner's targeting follows the screen: lokverz1 is news here and main on the start
        // screen.
        assertEquals("news", banner.getLastRequest().getCustomTargeting().get("lokverz1"));
        nav.startFragment(activity.getString(R.string.nav_radio));
        idle();
        assertTrue(shown() instanceof FragRadioV2);

        // Back pops one screen at a time: radio, then news, then the start screen.
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof FragNews);
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof FragStart);

        tap(R.id.layoutNavVerkehr);
        nav.startFragment(activity.getString(R.string.nav_settings));
        idle();
        // The up item returns straight to the start screen from settings pushed over the traffic
        // screen, skipping the traffic screen; back on start then finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(shown() instanceof FragStart);
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screensLogTheirFlurryEvents() throws Exception {
        // The list is static, so it is emptied before launching so that only this test's events
        // are compared.
        FlurryRecorder.events.clear();
        launch(null);
        // Each tile is opened and left again, so exactly one event per tile is expected, in tile
        // order.
        for (int tile : new int[] {R.id.layoutNavRadio, R.id.layoutNavNews, R.id.layoutNavVerkehr}) {
            tap(tile);
            activity.onBackPressed();
            idle();
        }
        // The agent the app builds records each event in a running session.
        String recorded = " " + FlurryEventRecordStatus.kFlurryEventRecorded;
        assertEquals(Arrays.asList(activity.getString(R.string.flurry_radio) + recorded,
                activity.getString(R.string.flurry_news) + recorded, activity.getString(R.string.flurry_verkehr) + recorded),
                FlurryRecorder.events);
        assertTrue(FlurryAgent.isSessionActive());
    }

    /** Notes the event names the app logs and the status the library answers for each. */
    @Implements(FlurryAgent.class)
    public static class FlurryRecorder {
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected static FlurryEventRecordStatus logEvent(String name) {
            // Through reflector with @Direct, this calls the real FlurryAgent.logEvent instead of
            // re-entering this shadow, and hands back the library's own status.
            FlurryEventRecordStatus status = reflector(FlurryLibrary.class).logEvent(name);
            events.add(name + " " + status);
            return status;
        }
    }

    @ForType(FlurryAgent.class)
    interface FlurryLibrary {
        @Static
        @Direct
        FlurryEventRecordStatus logEvent(String name);
    }

    /**
     * The order matters: states is cleared and the callback is added before idling, so no state
     * the activity reports after that idle is missed.
     */
    private ActivityController<ActMain> launch(Intent intent) throws Exception {
        ActivityController<ActMain> controller = AppHost.launch(intent);
        activity = controller.get();
        states.clear();
        // The handler runs on the main looper, so states grows only while a test idles that
        // looper.
        activity.addStateCallback(new Handler(Looper.getMainLooper(), msg -> states.add(msg.what)));
        idle();
        return controller;
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Idling right after the click lets fragment transactions and posted work run before the
        // caller asserts.
        idle();
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now without moving the clock forward; timed
        // waits use AppHost.await or AppHost.idle instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        // The fragment currently in the main container, or null if none is attached.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** The play item as the action bar shows it. */
    private ActionMenuItemView playItem() {
        // The menu item view is searched for in the whole decor view, because the action bar is
        // drawn there rather than in the activity's content.
        for (ActionMenuItemView item : Views.all(activity.getWindow().getDecorView(), ActionMenuItemView.class)) {
            if (item.getItemData().getItemId() == R.id.menu_play) {
                return item;
            }
        }
        throw new AssertionError("no play item in the action bar");
    }
}

/*
 * Robolectric tests of the news list, the article detail and the news audio player. shown idles
 * the main looper and returns the view of the fragment in the main container. articles counts
 * adapter rows without header and footer rows. The first test loads and pull-refreshes the list,
 * then opens three articles and checks their texts, HTML, player, share intent and hidden parts.
 * The second test drives play, pause and 15 s skips, then rebuilds the activity. The third closes
 * the news screen before its first load and expects no crash.
 */
package de.syvorix.radio.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.syvorix.R;
import de.syvorix.radio.AppHost;
import de.syvorix.radio.Views;
import de.syvorix.radio.api.model.NewsArticle;
import de.syvorix.radio.stream.StreamManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FragNewsTest {

    @Test
    public void newsListRefreshesAndOpensDetailWithStoryPlayerAndShare() throws Exception {
        ActMain activity = AppHost.launch().get();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener is set after launch, so only players created from here on are collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity.findViewById(R.id.layoutNavNews).performClick();
        View news = shown(activity);
        PullToRefreshListView pull = news.findViewById(R.id.news_lv_lastnews);
        ListView list = pull.getRefreshableView();
        // The list loads asynchronously; await waits until at least one article row exists.
        AppHost.await("the news list", () -> articles(list) > 0);
        ListAdapter loaded = list.getAdapter();
        // The pull header row first, then the station's articles of the category, newest first.
        assertEquals(3, articles(list));
        // Position 0 is the pull header, so item 1 is the first and newest article, id 101.
        assertEquals(101, ((NewsArticle) loaded.getItem(1)).getId());

        // A pull reloads the list with a new adapter and ends the refresh.
        Views.pullDown(pull);
        assertTrue(pull.isRefreshing());
        AppHost.await("the reload", () -> list.getAdapter() != loaded && !pull.isRefreshing());

        // Position 1 is the first article, below the header.
        list.performItemClick(list.getChildAt(1), 1, 1);
        View detail = shown(activity);
        TextView title = detail.findViewById(R.id.news_detail_tv_title);
        AppHost.await("the article", () -> title.getText().length() > 0);
        assertEquals("Weihnachtsmarkt am Centro gut besucht", title.getText().toString());
        // The expected date is formatted in the system default zone, as the screen shows it, so it
        // matches on a machine in any zone.
        String date = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm").withZone(ZoneId.systemDefault())
                .format(Instant.parse("2026-12-17T16:30:00Z"));
        assertEquals(date, ((TextView) detail.findViewById(R.id.news_detail_tv_date)).getText().toString());
        assertEquals("Tausende Besucher kamen am Abend zum Weihnachtsmarkt an der Neuen Mitte.",
                ((TextView) detail.findViewById(R.id.tv_teaser)).getText().toString().trim());
        TextView caption = detail.findViewById(R.id.news_detail_tv_caption);
        assertEquals(View.VISIBLE, caption.getVisibility());
        assertEquals("Foto: Stadt Oberhausen", caption.getText().toString());
        ImageView header = detail.findViewById(R.id.news_detail_iv_header);
        // The header image arrives asynchronously, so the test waits for a drawable.
        AppHost.await("the header image", () -> header.getDrawable() != null);
        assertEquals(View.GONE, detail.findViewById(R.id.fluid_view_small).getVisibility());

        WebView web = detail.findViewById(R.id.news_detail_tv_content_webview);
        // The WebView's data was loaded Base64-encoded, so it is decoded to check the article
        // HTML.
        String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<h2><font color=\"#bb261a\">Das Wichtigste in Kürze</font></h2>"));
        assertTrue(html, html.contains("<p>Der Weihnachtsmarkt an der Neuen Mitte hat am Mittwochabend"));
        assertTrue(html, html.contains("https://api.stream-backend.example/audio/news/detail-101.wav"));

        // The audioplayer element shows the player, which plays the element's file.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.news_detail_include_streamplay).getVisibility());
        detail.findViewById(R.id.news_iv_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The player just created for the article's audio is the last one collected.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource("https://api.stream-backend.example/audio/news/detail-101.wav"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        detail.findViewById(R.id.imageButtonShare).performClick();
        // Share starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text ends with the article's link on its own line.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://api.stream-backend.example/news/101"));

        // Leaving stops the player; an article that may not be shared hides the share button.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // END means leaving the article released its player.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        ListView again = ((PullToRefreshListView) shown(activity).findViewById(R.id.news_lv_lastnews)).getRefreshableView();
        // Clicks the second article by position, with no row view passed.
        again.performItemClick(null, 2, 2);
        View second = shown(activity);
        TextView secondTitle = second.findViewById(R.id.news_detail_tv_title);
        AppHost.await("the second article", () -> secondTitle.getText().toString().startsWith("Gasometer"));
        assertEquals(View.GONE, second.findViewById(R.id.imageButtonShare).getVisibility());

        // The third article has no square teaser image, and its intro no image: no thumbnail, no
        // header, no caption.
        activity.onBackPressed();
        ListView third = ((PullToRefreshListView) shown(activity).findViewById(R.id.news_lv_lastnews)).getRefreshableView();
        // Builds row 3 outside the list so its binding runs for an article without a square teaser
        // image; any exception there fails the test.
        third.getAdapter().getView(3, null, third);
        third.performItemClick(null, 3, 3);
        View detail3 = shown(activity);
        TextView title3 = detail3.findViewById(R.id.news_detail_tv_title);
        AppHost.await("the third article", () -> title3.getText().toString().startsWith("Sperrung"));
        assertEquals(View.GONE, detail3.findViewById(R.id.news_detail_tv_caption).getVisibility());
    }

    @Test
    public void newsAudioPlaysPausesAndSkipsWithinTheAudio() throws Exception {
        // The manager is a singleton: a new URL drops the player and handlers of earlier tests.
        StreamManager.getInstance("none", null);
        // The MediaPlayer itself is kept, so isPlaying can be asked as well as the shadow's state.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<ActMain> controller = AppHost.launch();
        ActMain activity = controller.get();
        activity.findViewById(R.id.layoutNavNews).performClick();
        View news = shown(activity);
        ImageView play = news.findViewById(R.id.news_iv_play);

        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The last player created is the one the play click made.
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource("https://api.stream-backend.example/audio/news/oberhausen.wav"),
                shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_sharp_pause_24px, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertTrue(player.isPlaying());

        // 60 s of audio: -15 s at 50 s, +15 s at 35 s, and +15 s at 55 s is held at the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        news.findViewById(R.id.news_iv_rewind).performClick();
        // 50 000 − 15 000 = 35 000 ms.
        assertEquals(35_000, shadowOf(player).getPendingSeek());
        // Idling applies the pending seek before the next skip.
        shadowOf(Looper.getMainLooper()).idle();
        news.findViewById(R.id.news_iv_forward).performClick();
        // 35 000 + 15 000 = 50 000 ms.
        assertEquals(50_000, shadowOf(player).getPendingSeek());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        news.findViewById(R.id.news_iv_forward).performClick();
        // After 5 s more the position is 55 000 ms, and 55 000 + 15 000 = 70 000 is held at the 60
        // 000 ms end.
        assertEquals(60_000, shadowOf(player).getPendingSeek());
        // At the end the button shows the play icon again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        // In the activity built anew the news screen gets the player's updates, the old one no more.
        controller.recreate();
        activity = controller.get();
        activity.findViewById(R.id.layoutNavNews).performClick();
        ImageView playAgain = shown(activity).findViewById(R.id.news_iv_play);
        playAgain.performClick();
        assertEquals(R.drawable.ic_sharp_pause_24px, shadowOf(playAgain.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void newsScreenClosedBeforeItsDelayedFirstLoadCrashesNothing() throws Exception {
        ActivityController<ActMain> controller = AppHost.launch();
        // Frames come as the clock moves, so idling does not run the screen's animations ahead.
        ShadowChoreographer.setPaused(true);
        controller.get().findViewById(R.id.layoutNavNews).performClick();
        shown(controller.get());
        // The screen is destroyed before its delayed first load has run.
        controller.pause().stop().destroy();
        // 500 ms lets any delayed load still scheduled fire after destruction.
        AppHost.idle(500);
        // "[]" is the printed form of an empty list: no crash was recorded.
        assertEquals("[]", AppHost.crashes.toString());
    }

    private static int articles(ListView list) {
        // Before the first load the adapter is null, which counts as no articles.
        return list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View shown(ActMain activity) {
        // Idles first so a pending fragment change is applied before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getView();
    }
}

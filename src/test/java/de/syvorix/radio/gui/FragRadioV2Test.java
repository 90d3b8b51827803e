/*
 * Drives the main activity under Robolectric to check the radio screen. Once the downloaded
 * station list has replaced the bundled one, it opens the screen for the last chosen station and
 * checks the now-playing card and the track rows. It then toggles the favourite star twice,
 * checking the drawable, the in-memory station order and what a freshly loaded AppConfig reads
 * back. Last, it picks the download-only station from the station row and checks that playback
 * follows it after Back. All steps share one activity and one AppConfig, so their order matters.
 */
package de.syvorix.radio.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.syvorix.R;
import de.syvorix.radio.AppConfig;
import de.syvorix.radio.AppHost;
import de.syvorix.radio.SyvorixApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragRadioV2Test {

    @Test
    public void radioScreenShowsLatestTracksAndSortsFavouriteFirst() throws Exception {
        ActMain activity = AppHost.launch().get();
        AppConfig config = ((SyvorixApplication) activity.getApplication()).getConfig();
        // The served list (4 stations) replaces the bundled one (3) once downloaded.
        AppHost.await("the station list download", () -> config.getStations().size() == 4);
        // Set before the radio screen opens, so the card and the track list are built for this
        // station.
        config.setLastStation("oberhausen-80er"); // the station chosen last
        activity.findViewById(R.id.layoutNavRadio).performClick();
        // Runs the queued main-looper work so the fragment transaction commits and the fragment's
        // view exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getView();
        TextView title = root.findViewById(R.id.currentTitle);
        RecyclerView playlist = root.findViewById(R.id.playlistRecycler);
        // The tracks arrive asynchronously; requiring both an adapter and at least one laid-out
        // child keeps the row assertions below from reading an empty list.
        AppHost.await("the latest tracks", () -> playlist.getAdapter() != null && playlist.getChildCount() > 0);

        // Card: newest track of the last station; rows: title and HH:mm of the timeslot.
        assertEquals("Take On Me", title.getText().toString());
        assertEquals("a-ha", ((TextView) root.findViewById(R.id.currentArtist)).getText().toString());
        assertEquals("Oberhausen 80er", ((TextView) root.findViewById(R.id.currentStation)).getText().toString());
        assertEquals(4, playlist.getAdapter().getItemCount());
        View row = playlist.getChildAt(0);
        assertEquals("Take On Me", ((TextView) row.findViewById(R.id.li_radio_tv_song)).getText().toString());
        assertEquals("20:55", ((TextView) row.findViewById(R.id.li_radio_tv_time)).getText().toString());

        // The star marks the shown station, saves it and moves it to the front of the station row.
        ImageView star = root.findViewById(R.id.imageFavorite);
        // The ImageView holds only a Drawable, so the shadow's creating resource id is what tells
        // the selected star from the unselected one.
        assertEquals(R.drawable.ic_star_unselected_red, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals(R.drawable.ic_star_selected_red, shadowOf(star.getDrawable()).getCreatedFromResId());
        // Marking a favourite reorders the config's station list in place, so the favourite is now
        // at index 0.
        assertEquals("oberhausen-80er", config.getStations().get(0).getId());
        // saved() builds a new AppConfig from the context, so this checks the stored favourites
        // and not only the shared in-memory instance.
        assertTrue(saved(activity).getFavorites().contains("oberhausen-80er"));

        // A second click undoes the first: the star is unselected again and the id is gone from
        // the stored favourites.
        star.performClick();
        assertEquals(R.drawable.ic_star_unselected_red, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertFalse(saved(activity).getFavorites().contains("oberhausen-80er"));

        // The fourth station, which only the download brought (the action bar lists the bundled
        // three), chosen in the row shows its own star and keeps playing after Back.
        config.addFavorite("oberhausen-lounge");
        // The lounge station was made a favourite through the config alone, so the selected star
        // after choosing it must come from that station's own state, not from a click on the star.
        RecyclerView stationRow = root.findViewById(R.id.stationRecycler);
        int lounge = 0;
        while (!config.getStations().get(lounge).getId().equals("oberhausen-lounge")) lounge++;
        // RecyclerView only keeps view holders for laid-out positions, so it scrolls and idles
        // first; otherwise findViewHolderForAdapterPosition would return null.
        stationRow.scrollToPosition(lounge);
        shadowOf(Looper.getMainLooper()).idle();
        stationRow.findViewHolderForAdapterPosition(lounge).itemView.findViewById(R.id.stationImage).performClick();
        assertEquals(R.drawable.ic_star_selected_red, shadowOf(star.getDrawable()).getCreatedFromResId());
        activity.onBackPressed();
        // The stream URL carries the station id as a path segment, so this checks that playback
        // switched to the chosen station.
        AppHost.await("the fourth station playing", () -> AppHost.playingUrl().contains("/oberhausen-lounge/"));
        assertEquals("oberhausen-lounge", activity.getSelectedStation().getId());
    }

    /**
     * Idles the main looper so pending work runs first, then reads a fresh AppConfig, so the
     * result reflects stored values.
     */
    private static AppConfig saved(Context context) {
        shadowOf(Looper.getMainLooper()).idle();
        return new AppConfig(context);
    }
}

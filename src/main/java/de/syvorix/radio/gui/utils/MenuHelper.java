/*
 * Runs the main action bar: a station list shown both in a spinner and in the action bar's list
 * navigation, and a play/pause item that starts or stops the stream service. initActionBar marks
 * favourites, sorts them to the front and gives one adapter to both views, and a selection from
 * either view ends in updateStation. Playback states reach the menu item through a Handler that
 * onCreateOptionsMenu creates, so states sent before that call are lost. The spinner, adapter,
 * action bar, menu item and handler are static, so the static helpers act on whatever the latest
 * instance set up and need the constructor and initActionBar to have run first.
 */
package de.syvorix.radio.gui.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import de.syvorix.R;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.api.model.Station;
import de.syvorix.radio.gui.ActMain;
import de.syvorix.radio.gui.FragNews;

import java.util.Collections;
import java.util.List;

public class MenuHelper implements AdapterView.OnItemSelectedListener, ActionBar.OnNavigationListener {

    private        ActMain              activity;
    private        List<Station>        stations;
    private        FragmentUtil         mFragmentUtil;
    private        SyvorixApplication  app;
    private static ActionBar            mActionBar;
    /**
     * Lets onNavigationItemSelected ignore its first callback; after that call it stays false for
     * this instance.
     */
    private        boolean              mIsSpinnerFirstCall  = true;
    private static StationAdapter       adapter;
    private static Spinner              spinner;
    private static MenuItem             mMenuItemPlay;
    private static Handler              mHandler;

    public MenuHelper(ActMain activity, ActionBar actionBar) {
        this.activity      = activity;
        this.mActionBar    = actionBar;
        this.mFragmentUtil = new FragmentUtil(activity);
        this.app           = (SyvorixApplication) activity.getApplication();

        // Inflated without a parent and not added to any layout here; each new instance replaces
        // the static spinner that the static helpers use.
        spinner = (Spinner) LayoutInflater.from(this.activity).inflate(R.layout.actionbar_spinner, null, false).findViewById(R.id.actionbar_spinner);
    }

    /**
     * Takes a PlaybackStateCompat state. States are dropped until onCreateOptionsMenu has created
     * the handler.
     */
    public void setPlaybackState(int playbackState) {
        // The state value travels as the message's what code and is handled later on the handler's
        // thread.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(playbackState);
        }
    }

    public void setSpinnerIndexSelected(int index) {
        spinner.setSelection(index);
    }

    /**
     * Inflates the action bar menu and creates the handler that updates the play item.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {

        inflater.inflate(R.menu.menu_actionbar, menu);
        mMenuItemPlay = menu.findItem(R.id.menu_play);
        mMenuItemPlay.setIcon(android.R.drawable.ic_media_play);
        // The toggle in onOptionsItemSelected compares titles, so a tap starts playback only if
        // this title equals the R.string.play text.
        mMenuItemPlay.setTitle("play");


        // Built without a Looper argument, so it binds to the thread calling onCreateOptionsMenu,
        // and menu updates run there whichever thread sends the state.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Playing and buffering both show pause, so a tap stops the stream; only buffering
                // turns the progress spinner on, and every other state falls to play.
                switch (msg.what) {
                    case PlaybackStateCompat.STATE_PLAYING:
                        mMenuItemPlay.setIcon(android.R.drawable.ic_media_pause);
                        mMenuItemPlay.setTitle(R.string.pause);
                        activity.setProgressBarIndeterminateVisibility(false);
                        break;

                    case PlaybackStateCompat.STATE_PAUSED:
                        mMenuItemPlay.setIcon(android.R.drawable.ic_media_play);
                        mMenuItemPlay.setTitle(R.string.play);
                        activity.setProgressBarIndeterminateVisibility(false);
                        break;

                    case PlaybackStateCompat.STATE_BUFFERING:
                        mMenuItemPlay.setIcon(android.R.drawable.ic_media_pause);
                        mMenuItemPlay.setTitle(R.string.pause);
                        activity.setProgressBarIndeterminateVisibility(true);
                        break;

                    default:
                        mMenuItemPlay.setIcon(android.R.drawable.ic_media_play);
                        mMenuItemPlay.setTitle(R.string.play);
                        activity.setProgressBarIndeterminateVisibility(false);
                        break;
                }
            }
        };

        return true;
    }


    /**
     * Called when the options menu is used.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handling continues after going home, and the method returns true for every item.
        if (item.getItemId() == android.R.id.home) {
            mFragmentUtil.goHome();
        }

        if (item.getItemId() == R.id.menu_play) {
            // The shown title picks the action: after STATE_PLAYING sets the pause title, the next
            // tap goes to the stop branch.
            if (item.getTitle().equals(activity.getString(R.string.play))) {
                try {
                    // With no selected station this throws a NullPointerException, which the catch
                    // below swallows, so nothing starts.
                    int index = activity.getSelectedStation().getIndex();

                    activity.getStreamService().init(index);
                    // Shows the pause icon at once, queued through the handler, before the service
                    // reports any state of its own.
                    setPlaybackState(PlaybackStateCompat.STATE_PLAYING);

                    // The tag is matched case-insensitively, and the cast requires the current
                    // fragment to be a FragNews.
                    if (mFragmentUtil.getCurrentFragmentTag() != null && mFragmentUtil.getCurrentFragmentTag().equalsIgnoreCase("NEWS")) {
                        ((FragNews) mFragmentUtil.getCurrentFragment()).stopNewsPlayer();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    activity.getStreamService().stop();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // While the spinner is visible the dashboard is showing, so the up arrow is hidden there.
        if (isDashboard()) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
        }

        return true;
    }

    public void initActionBar() {

        stations = app.getConfig().getStations();

        // A null station list skips marking and sorting but is still handed to the adapter.
        if (stations != null) {
            for (Station station : stations) {
                // Favourites are matched by station id; flags are only ever set to true here,
                // never cleared.
                if (app.getConfig().getFavorites().contains(station.getId())) {
                    station.setFavorite(true);
                }
            }

            // Collections.sort is stable, so favourites move to the front and each group keeps its
            // order: [A, B*, C, D*] becomes [B*, D*, A, C]. The returned list is sorted in place.
            Collections.sort(stations, (lhs, rhs) -> {
                boolean isLeftUpper = lhs.isFavorite();
                boolean isRightUpper = rhs.isFavorite();

                if (isLeftUpper == isRightUpper) return 0;

                return isLeftUpper ? -1 : 1;
            });
        }

        // Both selection callbacks index stations by position, so the adapter's positions must
        // match this list's order.
        adapter = new StationAdapter(stations, activity);

        spinner.setAdapter(adapter);

        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        mActionBar.setListNavigationCallbacks(adapter, this);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);

        updateSpinner(activity.getSelectedStation());

        // The listener is attached only after the initial selection has been set.
        spinner.setOnItemSelectedListener(this);
    }

    public static void setDisplayHomeAsUpEnabled(boolean up) {
        mActionBar.setDisplayHomeAsUpEnabled(up);

        mActionBar.setHomeButtonEnabled(up);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same sorted list the adapter was built from.
        Station s = stations.get(position);

        updateStation(s);
    }

    private void updateStation(Station s) {
        try {
            // Reselecting the current station keeps the stream running. A null selected station
            // throws here and is not caught. The choice is saved before init, which reloads the
            // config from the preferences.
            boolean changed = activity.getSelectedStation().getIndex() != s.getIndex();
            activity.setSelectedStation(s);
            if (changed) {
                activity.getStreamService().init(s.getIndex());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        // The first navigation callback is skipped; every later one switches station.
        if (!mIsSpinnerFirstCall) {
            Station s = stations.get(position);

            updateStation(s);
        }
        mIsSpinnerFirstCall = false;
        return true;
    }

    /**
     * Spinner visibility is also what isDashboard reads, so hiding it makes isDashboard return
     * false.
     */
    public static void hideNavSpinner() {
        spinner.setVisibility(View.GONE);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    public static void showNavSpinner() {
        spinner.setVisibility(View.VISIBLE);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    }

    public static void updateSpinner(Station station) {

        if (station == null) return;

        // The list is sorted with favourites first, so the position is looked up by id. A station
        // the list does not hold (a newer download) leaves the selection as it is.
        int position = -1;
        // If several entries share the id, the last match wins: with the id at positions 1 and 3,
        // position ends as 3.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Station) adapter.getItem(i)).getId().equals(station.getId())) position = i;
        }
        if (position == -1) return;
        spinner.setSelection(position);
        mActionBar.setSelectedNavigationItem(position);
    }

    public static void updateActionBar(final Context activity, String newTitle) {
    }

    /**
     * Dashboard state is read purely from the spinner's visibility, which hideNavSpinner and
     * showNavSpinner set.
     */
    public static boolean isDashboard() {
        return spinner.getVisibility() == View.VISIBLE;
    }
}

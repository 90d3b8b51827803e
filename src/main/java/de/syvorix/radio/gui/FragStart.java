/*
 * Builds the start screen as a swipeable dashboard, with a circle indicator that follows the
 * pager. Once the activity exists, it asks ActMain to reload the banner ad with the main-page
 * location and article type. The host activity must be ActMain for both the adapter and the ad
 * reload.
 */
package de.syvorix.radio.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import de.syvorix.R;
import de.syvorix.radio.ad.AdConstants;
import de.syvorix.radio.gui.utils.PagerAdapterDashboard;

public class FragStart extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_start, container, false);
		final ViewPager vpDashboard = view.findViewById(R.id.start_vp_dashboard);
		// The cast throws if the host activity is not an ActMain.
		PagerAdapterDashboard pagerAdapter = new PagerAdapterDashboard(inflater, (ActMain) getActivity());
		vpDashboard.setAdapter(pagerAdapter);
		CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.start_pi_dashboard);
		// The adapter is set first, so the indicator can read the pages when it binds to the
		// pager.
		indicator.setViewPager(vpDashboard);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// reload banner ad
		ActMain actMain = (ActMain) getActivity();
		// The activity can be null if the fragment is no longer attached, so the reload is skipped
		// then.
		if (actMain != null) {
			actMain.reloadBannerAd(AdConstants.AD_LOK_MAIN, AdConstants.AD_ARTICLE_TYPE_MAIN);
		}
	}
}

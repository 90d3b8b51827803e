package de.syvorix.radio.gui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;

import de.syvorix.R;
import de.syvorix.radio.ad.AdConstants;
import de.syvorix.radio.gui.utils.PagerAdapterVerkehr;

/**
 * Fragment for traffic / accidents
 *
 */
public class FragVerkehr extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Survives view recreation, so tabs that were already loaded keep their content while the
	 * fragment instance lives.
	 */
	private PagerAdapterVerkehr mTabsAdapter;
	private ViewPager mViewPager;
	private Button mBtnBlitzer;
	private Button mBtnLokal;
	private Button mBtnOverregional;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// reload banner ad
		ActMain actMain = (ActMain) getActivity();
		if (actMain != null) {
			actMain.reloadBannerAd(AdConstants.AD_LOK_TRAFFIC, AdConstants.AD_ARTICLE_TYPE_NEWS);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_verkehr, container, false);
		mViewPager = view.findViewById(R.id.verkehr_pager);
		mBtnBlitzer = view.findViewById(R.id.verkehr_btn_blitzer);
		mBtnLokal = view.findViewById(R.id.verkehr_btn_stau);
		mBtnOverregional = view.findViewById(R.id.verkehr_btn_baustellen);

		mBtnBlitzer.setOnClickListener(this);
		mBtnLokal.setOnClickListener(this);
		mBtnOverregional.setOnClickListener(this);
		mViewPager.addOnPageChangeListener(this);

		// Only the first view creation marks Blitzer selected and schedules its load. Later
		// rebuilds reuse the adapter and do neither.
		if (mTabsAdapter == null) {
			mTabsAdapter = new PagerAdapterVerkehr(inflater, getActivity());

			// mark only blitzer as active
			mBtnBlitzer.setSelected(true);
			// initially load data for blitzer.de webview (otherwise done by onPageSelected)
			if (mViewPager.getCurrentItem() == 0) {
			    // The post runs after onCreateView returns, so setAdapter below has already
			    // attached the adapter when loading starts.
			    new Handler().postDelayed(() -> mTabsAdapter.loadBlitzer(), 250);
			}
		}

        mViewPager.setAdapter(mTabsAdapter);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		FlurryAgent.logEvent(getString(R.string.flurry_verkehr));
	}

	@Override
	public void onPageSelected(final int position) {
        // Fast swipes queue one runnable per selection, and each uses its own position. Each clears
        // all three first, so the last one queued sets the only highlight.
        new Handler().postDelayed(() -> {
                mBtnBlitzer.setSelected(false);
                mBtnLokal.setSelected(false);
                mBtnOverregional.setSelected(false);
                if (position == 0) {
                    mBtnBlitzer.setSelected(true);
                    // load webview the first time an item is selected
                    if (!mTabsAdapter.hasBlitzer()) {
                        mTabsAdapter.loadBlitzer();
                    }
                } else if (position == 1) {
                    mBtnLokal.setSelected(true);
                    // load news the first time an item is selected
                    if (!mTabsAdapter.hasLocal()) {
                        mTabsAdapter.loadLocal();
                    }
                } else if (position == 2) {
                    mBtnOverregional.setSelected(true);
                    // load supraregional news the first time an item is selected
                    if (!mTabsAdapter.hasOverregional()) {
                        mTabsAdapter.loadOverregional();
                    }
                } else {
                    // fallback default listener
                    mBtnBlitzer.setSelected(true);
                    // load webview the first time an item is selected
                    if (!mTabsAdapter.hasBlitzer()) {
                        mTabsAdapter.loadBlitzer();
                    }
                }
        }, 250); // 250 ms delay until loading starts
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onClick(View v) {
		// Buttons map to pages 0, 1 and 2, in the same order onPageSelected checks.
		switch (v.getId()) {
			case R.id.verkehr_btn_blitzer:
				mViewPager.setCurrentItem(0);
				break;

			case R.id.verkehr_btn_stau:
				mViewPager.setCurrentItem(1);
				break;

			case R.id.verkehr_btn_baustellen:
				mViewPager.setCurrentItem(2);
				break;
		}
	}
}

/*
 * Drives navigation between screens that share one container of the main activity. Static state
 * ties it together: a map from navigation tag strings to one reused fragment instance each, and a
 * stack of tags that records the visit history. initStartFragment fills the map and shows the
 * start screen, and it has to run before the other calls can find any fragment. startFragment
 * swaps the container's fragment, sets the animation, the up arrow, the spinner and the action
 * bar, then moves the tag to the top of the stack. onBackPressed and goHome both work on that
 * stack and route back through startFragment.
 */
package de.syvorix.radio.gui.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.syvorix.R;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.gui.ActMain;
import de.syvorix.radio.gui.FragAufnahme;
import de.syvorix.radio.gui.FragAufnahmeDetail;
import de.syvorix.radio.gui.FragFreierpunkt;
import de.syvorix.radio.gui.FragImpressum;
import de.syvorix.radio.gui.FragKontakt;
import de.syvorix.radio.gui.FragNews;
import de.syvorix.radio.gui.FragNewsDetail;
import de.syvorix.radio.gui.FragRadioV2;
import de.syvorix.radio.gui.FragSettings;
import de.syvorix.radio.gui.FragSettingsTimer;
import de.syvorix.radio.gui.FragSparbox;
import de.syvorix.radio.gui.FragStart;
import de.syvorix.radio.gui.FragVeranstaltungen;
import de.syvorix.radio.gui.FragVerkehr;
import de.syvorix.radio.gui.FragWecker;

import java.util.HashMap;
import java.util.Stack;

public class FragmentUtil
{

	/**
	 * Static map from tag to fragment, filled only by initStartFragment; the same instance is
	 * reused on every visit to its tag.
	 */
	private static HashMap<String, Fragment> mFragments = new HashMap<>();
	/**
	 * History of visited tags, top is the current screen; each tag is in it at most once because
	 * startFragment removes a tag before pushing it.
	 */
	private static Stack<String> mFragmentStack = new Stack<>();
	/**
	 * Set on every startFragment call, even for a tag that has no fragment in the map.
	 */
	private static String currentFragmentTag;
	/**
	 * The fragment last looked up by startFragment; null if its tag was not in the map.
	 */
	private static Fragment fragmentNew;
	private ActMain mContext;
	private FragmentTransaction mFragmentTransaction;

	public FragmentUtil(ActMain context)
	{
		mContext = context;
	}

	public static Fragment getFragmentFromTag(String tag)
	{
		return FragmentUtil.mFragments.get(tag);
	}

	public String getCurrentFragmentTag()
	{
		return FragmentUtil.currentFragmentTag;
	}

	public Fragment getCurrentFragment()
	{
		return FragmentUtil.fragmentNew;
	}

	/**
	 * Builds a fresh instance for every tag and empties the stack, so previous instances and
	 * history are dropped. The start screen is added and pushed only when the fragment manager's
	 * back stack is empty; otherwise the stack stays empty until the next startFragment.
	 */
	public void initStartFragment(ActMain ctx)
	{
		mContext = ctx;

		mFragmentStack.clear();
		mFragments.clear();
		mFragments.put(mContext.getString(R.string.nav_freierpunkt), new FragFreierpunkt());
		mFragments.put(mContext.getString(R.string.nav_settings), new FragSettings());
		mFragments.put(mContext.getString(R.string.nav_kontakt), new FragKontakt());
		mFragments.put(mContext.getString(R.string.nav_nachrichten), new FragNews());
		mFragments.put(mContext.getString(R.string.nav_nachrichten_detail), new FragNewsDetail());
		mFragments.put(mContext.getString(R.string.nav_radio), new FragRadioV2());
		mFragments.put(mContext.getString(R.string.nav_start), new FragStart());
		mFragments.put(mContext.getString(R.string.nav_veranstaltungen), new FragVeranstaltungen());
		mFragments.put(mContext.getString(R.string.nav_verkehr), new FragVerkehr());
		mFragments.put(mContext.getString(R.string.nav_impressum), new FragImpressum());
		mFragments.put(mContext.getString(R.string.nav_wecker), new FragWecker());
		mFragments.put(mContext.getString(R.string.nav_aufnahme), new FragAufnahme());
		mFragments.put(mContext.getString(R.string.nav_aufnahme_detail), new FragAufnahmeDetail());
		mFragments.put(mContext.getString(R.string.nav_settings_timer), new FragSettingsTimer());

		if (mContext.getSupportFragmentManager().getBackStackEntryCount() == 0)
		{
			mFragmentTransaction = mContext.getSupportFragmentManager().beginTransaction();

			String fragTag = mContext.getResources().getString(R.string.nav_start);
			Fragment fragment = mFragments.get(fragTag);

			// Added without a tag, unlike startFragment, which always passes the tag to replace.
			mFragmentTransaction.add(R.id.main_fragment_container, fragment);
			mFragmentTransaction.commit();

			mFragmentStack.push(fragTag);
		}
	}

	public void startFragment(String fragmentTag)
	{
		startFragment(fragmentTag, null);
	}

	/**
	 * The sparbox tag never reaches the fragment path: it opens the first configured station's
	 * sparbox URL in another app, but still records sparbox as the current tag.
	 */
	public void startFragment(String fragmentTag, Bundle args)
	{
		FragmentUtil.currentFragmentTag = fragmentTag;
		if (mContext.getString(R.string.nav_sparbox).equalsIgnoreCase(fragmentTag))
		{
			SyvorixApplication app = (SyvorixApplication) mContext.getApplication();
			String sparBoxUrl = app.getConfig().getStations().get(0).getSparbox();
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sparBoxUrl));
			// resolveActivity returns null when no installed app handles the view intent, so a
			// toast is shown instead of starting the activity.
			if (i.resolveActivity(mContext.getPackageManager()) != null)
			{
				mContext.startActivity(i);
			}
			else
			{
				Toast.makeText(mContext, "kein browser installiert", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			startFragment(fragmentTag, args, FragmentAnimation.FORWARD);
		}
	}

	/**
	 * Generic function to call when you want to make a transition between 2 fragments
	 * if both fragment is on the same container.
	 * The fragment tag is moved to the top of our own fragment stack.
	 */
	public void startFragment(String fragmentTag, Bundle args, FragmentAnimation animation)
	{
		// The tag is recorded and looked up before any check, so an unknown tag still changes
		// currentFragmentTag and fragmentNew.
		currentFragmentTag = fragmentTag;
		mFragmentTransaction = mContext.getSupportFragmentManager().beginTransaction();
		fragmentNew = mFragments.get(currentFragmentTag);

		String navStart = mContext.getResources().getString(R.string.nav_start);
		String navRadio = mContext.getResources().getString(R.string.nav_radio);

		// Only the start screen hides the up arrow.
		if (fragmentTag.equals(navStart))
		{
			MenuHelper.setDisplayHomeAsUpEnabled(false);
		}
		else
		{
			MenuHelper.setDisplayHomeAsUpEnabled(true);
		}

		// The radio screen hides the station spinner; every other screen shows it and syncs it to
		// the selected station.
		if (fragmentTag.equals(navRadio))
		{
			MenuHelper.hideNavSpinner();
		}
		else
		{
			MenuHelper.showNavSpinner();
			MenuHelper.updateSpinner(mContext.getSelectedStation());
		}


		// Each enum value maps to one enter and exit animation pair; the animations must be set
		// before replace to apply to it.
		switch (animation)
		{
			case FORWARD:
				mFragmentTransaction.setCustomAnimations(
						R.anim.slide_in_right, R.anim.slide_out_left);
				break;
			case BACKWARD:
				mFragmentTransaction.setCustomAnimations(
						R.anim.slide_in_left, R.anim.slide_out_right);
				break;
			case HOME:
				mFragmentTransaction.setCustomAnimations(
						R.anim.slide_in_up, R.anim.slide_out_down);
				break;
		}
		// For an unknown tag nothing is committed and the stack is unchanged, but the menu calls
		// above and below still run.
		if (fragmentNew != null)
		{

			if (args != null)
			{
				fragmentNew.setArguments(args);
			}

			mFragmentTransaction.replace(R.id.main_fragment_container, fragmentNew, fragmentTag);
			// commit throws IllegalStateException after the activity has saved its state; the
			// exception is swallowed and the stack below is updated anyway.
			try
			{
				mFragmentTransaction.commit();
			}
			catch (IllegalStateException ex)
			{
				// commit is skipped if the state was already saved
			}

			// Remove and push the fragment
			if (mFragmentStack.contains(fragmentTag))
			{
				mFragmentStack.removeElement(fragmentTag);
			}
			// Moving rather than duplicating, e.g. stack [start, news, radio] plus
			// startFragment(news) gives [start, radio, news].
			mFragmentStack.push(fragmentTag);
		}

		// Runs for every tag, including ones with no fragment.
		MenuHelper.updateActionBar(mContext, fragmentTag);

	}

	/**
	 * Goes back to the previous fragment of our own fragment stack.
	 *
	 * @return true, if there is still a fragment, we can go back to.
	 * false, if it is not possible to pop off the fragment backstack anymore.
	 */
	public boolean onBackPressed()
	{
		if (mFragmentStack.isEmpty())
		{
			return false;
		}

		// The top tag is the screen now shown.
		String currentTag = mFragmentStack.peek();

		/*
		 * If current visible fragment have their own backStack, they will be handled first, so we don't have to handle
		 * them hierarchically.
		 */
		if (TextUtils.equals(currentTag, mContext.getString(R.string.nav_sparbox)))
		{
			// These three fragments navigate internally; if one consumes the back press, the stack
			// is left untouched.
			if (((FragSparbox) mFragments.get(currentTag)).goBackIfPossible())
			{
				return true;
			}
		}
		else if (TextUtils.equals(currentTag, mContext.getString(R.string.nav_veranstaltungen)))
		{
			if (((FragVeranstaltungen) mFragments.get(currentTag)).goBackIfPossible())
			{
				return true;
			}
		}
		else if (TextUtils.equals(currentTag, mContext.getString(R.string.nav_freierpunkt)))
		{
			if (((FragFreierpunkt) mFragments.get(currentTag)).goBackIfPossible())
			{
				return true;
			}
		}

		//Handle backstack by ourself.
		mFragmentStack.pop();
		// Checked after the pop, so with stack [start] a back press empties it and returns false.
		if (mFragmentStack.isEmpty())
		{
			//OK, we can't go back anymore.
			return false;
		}
		else
		{
			// We have more fragments in our backstack, let's go back to the previous fragment.
			startFragment(mFragmentStack.peek(), null, FragmentAnimation.BACKWARD);
			// E.g. [start, news]: news is popped, start is shown again with BACKWARD, and
			// re-pushing start leaves [start].
			return true;
		}
	}

	/**
	 * Will clear the whole fragment backstack and go back to the start fragment.
	 */
	public void goHome()
	{
		// Without an activity no resources or transaction are available, so nothing happens.
		if (mContext == null)
		{
			return;
		}

		String fragTag = mContext.getResources().getString(R.string.nav_start);
		// Clearing first means the stack holds only the start tag afterwards.
		mFragmentStack.clear();
		startFragment(fragTag, null, FragmentAnimation.HOME);
	}

	/**
	 * Selects the animation pair used by startFragment.
	 */
	public enum FragmentAnimation
	{HOME, FORWARD, BACKWARD}

}

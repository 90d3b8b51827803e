/*
 * Shows the event page of the first configured station in a WebView with JavaScript. A progress
 * bar follows page loading, and when the device is offline the page is replaced by a short text.
 * goBackIfPossible lets a host step back through the WebView history, and onResume logs a Flurry
 * event.
 */
package de.syvorix.radio.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;

import de.syvorix.R;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.utils.ConnectionUtil;

public class FragVeranstaltungen extends Fragment {

	private WebView mWebview;

	/**
	 * Kept as a field so the WebChromeClient callback can reach it.
	 */
	private ProgressBar progressbar;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		SyvorixApplication syvorixApplication = (SyvorixApplication) getActivity().getApplication();

		// Only the first station's event URL is used, so an empty station list throws here.
		String url = syvorixApplication.getConfig().getStations().get(0).getEvent();

		View view = inflater.inflate(R.layout.frag_webview, container, false);
		progressbar = view.findViewById(R.id.webview_progressbar);

		mWebview = view.findViewById(R.id.webview_webiew);
		mWebview.getSettings().setJavaScriptEnabled(true);
		// Keeps followed links inside this WebView.
		mWebview.setWebViewClient(new WebViewClient());
		mWebview.loadUrl(url);

		// Shows the bar below 100 percent and hides it once progress reaches 100.
		mWebview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if(progress < 100)
					progressbar.setVisibility(ProgressBar.VISIBLE);
				progressbar.setProgress(progress);
				if(progress == 100)
					progressbar.setVisibility(ProgressBar.INVISIBLE);
			}
		});

		// If offline, the load already started is replaced by the message "Kein Internet
		// vorhanden".
		if (!ConnectionUtil.isOnline(getActivity())) {
			mWebview.loadDataWithBaseURL("", "Kein Internet vorhanden", "", "", "");
		}

		return view;
	}

	/**
	 * Returns true only when a back step was taken. False means the WebView had no history and did
	 * nothing.
	 */
	public boolean goBackIfPossible() {
		if (mWebview.canGoBack()) {
			mWebview.goBack();
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		FlurryAgent.logEvent(getString(R.string.flurry_veranstaltungen));
	}
}

/*
 * Shows a traffic web page in a WebView with JavaScript, scaled to the screen width. The URL comes
 * from a string resource, not from the station config. A progress bar follows page loading, and
 * when offline the page is replaced by a short text. onResume logs a Flurry event.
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
import de.syvorix.radio.utils.ConnectionUtil;

public class FragVerkehrWeb extends Fragment {

	private WebView mWebview;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The URL is fixed in resources, so it does not depend on which stations are configured.
		String url = getString(R.string.temp_verkehr_url);

		View view = inflater.inflate(R.layout.frag_webview, container, false);
		final ProgressBar progressbar = view.findViewById(R.id.webview_progressbar);

		mWebview = view.findViewById(R.id.webview_webiew);
		// Links stay inside this WebView instead of opening a browser.
		mWebview.setWebViewClient(new WebViewClient());
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setLoadWithOverviewMode(true);
		mWebview.getSettings().setUseWideViewPort(true);
		mWebview.loadUrl(url);

		// The bar is visible below 100 percent and hidden once loading reports 100.
		mWebview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if(progress < 100)
					progressbar.setVisibility(ProgressBar.VISIBLE);
				progressbar.setProgress(progress);
				if(progress == 100)
					progressbar.setVisibility(ProgressBar.INVISIBLE);
			}
		});

		// Offline, the started load is replaced by the message "Kein Internet vorhanden".
		if (!ConnectionUtil.isOnline(getActivity())) {
			mWebview.loadDataWithBaseURL("", "Kein Internet vorhanden", "", "", "");
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Uses the same event name as FragVerkehr, so both screens count under one event.
		FlurryAgent.logEvent(getString(R.string.flurry_verkehr));
	}
}

/*
 * Shows the Sparbox page of the first configured station in an in-app WebView with JavaScript
 * enabled. A progress bar follows page loading, and when the device is offline the page is
 * replaced by a short text. A host can call goBackIfPossible to walk the WebView history, and each
 * onResume logs a Flurry event.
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

public class FragSparbox extends Fragment {

    private WebView mWebview;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SyvorixApplication syvorixApplication = (SyvorixApplication) getActivity().getApplication();

        // Only the first station's Sparbox URL is used, so an empty station list throws here.
        String url = syvorixApplication.getConfig().getStations().get(0).getSparbox();

        View view = inflater.inflate(R.layout.frag_webview, container, false);
        final ProgressBar progressbar = view.findViewById(R.id.webview_progressbar);
        mWebview = view.findViewById(R.id.webview_webiew);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        mWebview.setWebViewClient(new WebViewClient());
        mWebview.getSettings().setJavaScriptEnabled(true);
        // Together with the wide viewport, this scales the page to fit the screen width.
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(true);
        mWebview.loadUrl(url);

        // The bar is shown while progress is below 100 and hidden at 100. For example, 40 shows it
        // at 40, and 100 sets it full and then hides it.
        mWebview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if(progress < 100)
                    progressbar.setVisibility(ProgressBar.VISIBLE);
                progressbar.setProgress(progress);
                if(progress == 100)
                    progressbar.setVisibility(ProgressBar.INVISIBLE);
            }
        });

        // The check runs after loadUrl has started, and then replaces the content with the message
        // "Kein Internet vorhanden".
        if (!ConnectionUtil.isOnline(getActivity())) {
            mWebview.loadDataWithBaseURL("", "Kein Internet vorhanden", "", "", "");
        }

        return view;
    }

    /**
     * The result is canGoBack as read after the goBack call, not whether goBack ran.
     */
    public boolean goBackIfPossible() {
        if(mWebview.canGoBack())
            mWebview.goBack();
        return mWebview.canGoBack();
    }

    @Override
    public void onResume() {
        super.onResume();
        FlurryAgent.logEvent(getString(R.string.flurry_sparbox));
    }
}

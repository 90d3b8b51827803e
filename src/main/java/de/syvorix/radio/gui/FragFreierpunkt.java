/*
 * Shows the page at FreierPunkt.link in a WebView with JavaScript, wide viewport and overview
 * mode, plus a progress bar that is visible while a page loads. The host can call goBackIfPossible
 * to route back presses into the page history before leaving the screen.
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

import androidx.fragment.app.Fragment;

import de.syvorix.R;
import de.syvorix.radio.data.FreierPunkt;

public class FragFreierpunkt extends Fragment
{
    /**
     * Kept as a field so goBackIfPossible can reach it; it is set in onCreateView, so that method
     * must only be called after the view exists.
     */
    private WebView mWebview;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final String sUrl = FreierPunkt.link;

        View view = inflater.inflate(R.layout.frag_webview, container, false);

        final ProgressBar progressbar = view.findViewById(R.id.webview_progressbar);
        mWebview = view.findViewById(R.id.webview_webiew);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        WebViewClient webClient = new WebViewClient();

        mWebview.setWebViewClient(webClient);

        mWebview.getSettings().setJavaScriptEnabled(true);
        // Together with the wide viewport, the page is laid out at its own viewport width and
        // zoomed out to fit the screen.
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(true);

        mWebview.loadUrl(sUrl);

        mWebview.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // Any value below 100 shows the bar again, so each new page load in the history
                // shows progress; at 100 it becomes INVISIBLE and keeps its layout space.
                if(progress < 100)
                {
                    progressbar.setVisibility(View.VISIBLE);
                }

                progressbar.setProgress(progress);

                if(progress == 100)
                {
                    progressbar.setVisibility(View.INVISIBLE);
                }
            }
        });

        return view;
    }


    /**
     * Goes back one step in the WebView history when possible. Returns whether a back step was
     * taken, so the caller leaves the screen on false.
     */
    public boolean goBackIfPossible()
    {
        if(mWebview.canGoBack())
        {
            mWebview.goBack();
            return true;
        }

        return false;
    }
}

/*
 * Loads the page URL that getImpressum returns for the first station in the application config
 * into a WebView, with a progress bar shown while it loads.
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
import de.syvorix.radio.SyvorixApplication;

public class FragImpressum extends Fragment
{
    /**
     * Read by the chrome client's progress callback after onCreateView returns.
     */
    ProgressBar progressbar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Station index 0 is used, so the config must hold at least one station.
        final String sUrl = ((SyvorixApplication)getActivity().getApplication()).getConfig().getStations().get(0).getImpressum();

        View view = inflater.inflate(R.layout.frag_webview, container, false);

        progressbar = view.findViewById(R.id.webview_progressbar);
        final WebView mWebview  = (WebView)view.findViewById(R.id.webview_webiew);

        WebViewClient webClient = new WebViewClient();

        // The default client keeps navigation inside the view; JavaScript stays at the WebView
        // default, which is off.
        mWebview.setWebViewClient(webClient);
        mWebview.loadUrl(sUrl);

        mWebview.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // Visibility changes only when the bar is not already visible; at 100 the bar is
                // made INVISIBLE, keeping its layout space.
                if(progress < 100 && progressbar.getVisibility() != ProgressBar.VISIBLE)
                {
                    progressbar.setVisibility(ProgressBar.VISIBLE);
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
}

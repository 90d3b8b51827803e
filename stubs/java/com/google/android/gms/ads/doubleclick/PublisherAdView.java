// Stand-in for the Google Ad Manager PublisherAdView: play-services-ads is not served here and
// there is no ad server, so every load ends in "no fill" (error code 3) and the caller hides it.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;

public class PublisherAdView extends FrameLayout {

    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private PublisherAdRequest lastRequest;

    public PublisherAdView(Context context) {
        super(context);
    }

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PublisherAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * The answer is posted to the main thread, so a listener set right after this call still
     * gets it.
     */
    public void loadAd(PublisherAdRequest request) {
        lastRequest = request;
        mainHandler.post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    /**
     * The request given to the last loadAd, or null; lets a test read the targeting.
     */
    public PublisherAdRequest getLastRequest() {
        return lastRequest;
    }
}

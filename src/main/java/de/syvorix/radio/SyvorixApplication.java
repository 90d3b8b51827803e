package de.syvorix.radio;

import android.app.Application;

import com.flurry.android.FlurryAgent;

import de.syvorix.R;

/**
 * Holds the one AppConfig of the app, built from the application context, and starts the Flurry
 * agent that the screens log their events to.
 */
public class SyvorixApplication extends Application {
    private AppConfig config;

    @Override
    public void onCreate() {
        super.onCreate();
        getConfig();
        new FlurryAgent.Builder().build(this, getString(R.string.flurry_api_key));
    }

    public synchronized AppConfig getConfig() {
        if (config == null) {
            config = new AppConfig(getApplicationContext());
        }
        return config;
    }
}

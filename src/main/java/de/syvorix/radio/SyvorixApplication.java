package de.syvorix.radio;

import android.app.Application;

/**
 * Holds the one AppConfig of the app, built from the application context.
 */
public class SyvorixApplication extends Application {
    private AppConfig config;

    @Override
    public void onCreate() {
        super.onCreate();
        getConfig();
    }

    public synchronized AppConfig getConfig() {
        if (config == null) {
            config = new AppConfig(getApplicationContext());
        }
        return config;
    }
}

/*
 * Loads key/value defaults from a bundled asset and copies each one into the shared StringCache,
 * overwriting any existing entry with the same key. run must finish before code such as
 * AppPreferences.styleButton reads those keys.
 */
package com.elrovio.startup;

import android.app.Activity;

import com.elrovio.manager.StringCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Fills the StringCache from the defaults that ship with the app (assets/startup_defaults.properties).
 */
public class StartupTask {

    private Activity activity;

    public StartupTask(Activity activity) {
        this.activity = activity;
    }

    public void run() {
        Properties defaults = new Properties();
        try {
            InputStream in = activity.getAssets().open("startup_defaults.properties");
            try {
                defaults.load(in);
            } finally {
                // Closes the stream even when load throws.
                in.close();
            }
        } catch (IOException e) {
            // A missing or unreadable asset stops startup with an unchecked exception instead of
            // leaving the cache empty.
            throw new IllegalStateException("The app's startup defaults are missing", e);
        }
        for (String key : defaults.stringPropertyNames()) {
            StringCache.getInstance().put(key, defaults.getProperty(key));
        }
    }
}

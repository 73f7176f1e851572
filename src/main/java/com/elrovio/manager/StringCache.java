package com.elrovio.manager;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's named settings, such as colours (hex without '#') and YES/NO flags, filled once at
 * start by StartupTask.
 */
public class StringCache {

    private static final StringCache instance = new StringCache();
    /**
     * A plain HashMap without locking: fill it before other threads read it.
     */
    private final Map<String, String> values = new HashMap<String, String>();

    public static StringCache getInstance() {
        return instance;
    }

    public String get(String key) {
        // Returns null for a key the defaults did not contain.
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}

package com.telvedex.my.structure.utility;

/**
 * Key-to-text lookup. The app keeps its translations in string resources and callers pass texts
 * already read from them, so there is no table here: every key is its own translation.
 */
public class LocalizationSystem {

    private static LocalizationSystem instance;

    /**
     * The instance is made on first use. Synchronizing makes concurrent first calls share one
     * instance.
     */
    public static synchronized LocalizationSystem sharedLocalSystem() {
        if (instance == null) {
            instance = new LocalizationSystem();
        }
        return instance;
    }

    /**
     * The comment argument is ignored, and a null key comes back as null.
     */
    public String localizedStringForKey(String key, String comment) {
        return key;
    }
}

// Stand-in for the host application's com.mathworks.services package: the user preference store,
// kept in the JDK's per-user preferences.
package com.mathworks.services;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class Prefs {
    private static final Preferences sStore = Preferences.userNodeForPackage(Prefs.class);

    public static boolean getBooleanPref(String key, boolean defaultValue) {
        return sStore.getBoolean(key, defaultValue);
    }

    public static boolean getBooleanPref(String key) {
        return getBooleanPref(key, false);
    }

    /** Writes the preferences out to the backing store. */
    public static void save() {
        try {
            sStore.flush();
        } catch (BackingStoreException e) {
            System.err.println("Could not save preferences: " + e.getMessage());
        }
    }
}

/*
 * Stand-in for the host viewer's API (the wellatec viewer can't be had here): string preferences
 * kept with java.util.prefs.
 */
package wellatec.lib.gui.prefs;

import java.util.prefs.Preferences;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class PathPrefs {
    private static final Preferences preferences = Preferences.userRoot().node("wellatec");

    private PathPrefs() {}

    /**
     * Starts from the stored value, else the default, and stores every change.
     */
    public static StringProperty createPersistentPreference(String name, String defaultValue) {
        StringProperty property = new SimpleStringProperty(preferences.get(name, defaultValue));
        property.addListener((observable, oldValue, newValue) -> {
            if (newValue == null)
                preferences.remove(name);
            else
                preferences.put(name, newValue);
        });
        return property;
    }
}

/*
 * Keeps the language choice in a persistent WellaTec preference, kidney.lang, stored as either "zh"
 * or "en". setLanguage maps any other code to "en", and localize picks between paired English and
 * Chinese strings.
 */
package wellatec.kidney;

import javafx.beans.property.StringProperty;

import wellatec.lib.gui.prefs.PathPrefs;

/**
 * Language state and localized text helpers.
 */
final class KidneyLanguage {

    private static final StringProperty languageSetting = PathPrefs.createPersistentPreference("kidney.lang", "en");

    private KidneyLanguage() {}

    /**
     * True exactly when the stored value is "zh" (case-insensitive); localize then returns the
     * Chinese text.
     */
    static boolean isChinese() {
        return "zh".equalsIgnoreCase(languageSetting.get());
    }

    static String getLanguageCode() {
        return isChinese() ? "zh" : "en";
    }

    static void setLanguage(String code) {
        languageSetting.set("zh".equalsIgnoreCase(code) ? "zh" : "en");
    }

    static void toggleLanguage() {
        setLanguage(isChinese() ? "en" : "zh");
    }

    static String localize(String englishText, String chineseText) {
        return isChinese() ? chineseText : englishText;
    }

    static StringProperty languageProperty() {
        return languageSetting;
    }
}

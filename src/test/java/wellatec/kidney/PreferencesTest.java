/*
 * Checks that segmentation options and the UI language survive a save and reload through
 * persistent preferences, and that the options produce the expected selection key and display
 * labels. Each persisting test captures what was stored beforehand and restores it in a finally
 * block, because the preferences outlive the test run.
 */
package wellatec.kidney;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import wellatec.lib.gui.prefs.PathPrefs;

class PreferencesTest {
    /**
     * The seven flags follow the assignment order below; passing fewer throws.
     */
    private static SegmentationOptions options(boolean... flags) {
        var options = new SegmentationOptions();
        options.detectGlomeruli = flags[0];
        options.classifyGlomeruli = flags[1];
        options.detectTubules = flags[2];
        options.classifyTubules = flags[3];
        options.detectVessels = flags[4];
        options.detectNuclei = flags[5];
        options.rectMode = flags[6];
        return options;
    }

    @Test
    void keepsSegmentationOptions() {
        var stored = SegmentationOptions.load();
        try {
            var changed = options(false, true, true, false, false, true, false);
            // The field was set to false and the setter then sets it to true. The reload must
            // report true, so the setter's value is the one saved.
            changed.setRectMode(true);
            changed.save();
            var loaded = SegmentationOptions.load();
            assertEquals(java.util.List.of(false, true, true, false, false, true, true), java.util.List.of(loaded.detectGlomeruli,
                    loaded.classifyGlomeruli, loaded.detectTubules, loaded.classifyTubules, loaded.detectVessels,
                    loaded.detectNuclei, loaded.isRectMode()));
        } finally {
            // This saves the options captured before the test, undoing the change.
            stored.save();
        }
    }

    @Test
    void buildsTheSelectionKeyAndLabels() {
        var example = options(true, true, false, true, true, false, false);
        // A classify flag only shows up after its own detect flag. classifyTubules is true here,
        // but with tubule detection off it contributes nothing.
        assertEquals("glomerulus,classify_glomerulus,vessel", example.getSelectionKey());
        assertEquals("肾小球(分类)、肾血管", example.getDisplayLabels());
        var all = options(true, false, true, true, true, true, true);
        assertEquals("glomerulus,tubule,classify_tubule,vessel,nuclei", all.getSelectionKey());
        assertEquals("肾小球、肾小管(分类)、肾血管、细胞核", all.getDisplayLabels());
        // Classify flags and rectangle mode alone count as no detection, while nuclei detection
        // alone counts as one.
        var none = options(false, true, false, true, false, false, true);
        assertEquals("", none.getSelectionKey());
        assertEquals("", none.getDisplayLabels());
        assertFalse(none.hasAnyDetection());
        assertTrue(options(false, false, false, false, false, true, false).hasAnyDetection());
    }

    @Test
    void keepsTheLanguage() {
        String stored = KidneyLanguage.getLanguageCode();
        try {
            // An upper-case code is accepted and stored in lower case under "kidney.lang".
            KidneyLanguage.setLanguage("ZH");
            assertTrue(KidneyLanguage.isChinese());
            assertEquals("zh", KidneyLanguage.getLanguageCode());
            assertEquals("zh", PathPrefs.createPersistentPreference("kidney.lang", "en").get());
            // localize returns its second argument in the Chinese UI and its first in English.
            assertEquals("中", KidneyLanguage.localize("en", "中"));
            KidneyLanguage.toggleLanguage();
            assertFalse(KidneyLanguage.isChinese());
            assertEquals("en", KidneyLanguage.languageProperty().get());
            assertEquals("en", KidneyLanguage.localize("en", "中"));
            KidneyLanguage.toggleLanguage();
            assertEquals("zh", KidneyLanguage.getLanguageCode());
            // An unknown code falls back to "en" and overwrites the stored preference.
            KidneyLanguage.setLanguage("fr");
            assertEquals("en", KidneyLanguage.getLanguageCode());
            assertEquals("en", PathPrefs.createPersistentPreference("kidney.lang", "zh").get());
        } finally {
            KidneyLanguage.setLanguage(stored);
        }
    }
}

/*
 * Holds which kidney structures to detect and classify, plus a rectMode flag, as public mutable
 * fields persisted with java.util.prefs under a per-user node. load builds an instance from stored
 * values whose defaults match the field initializers. save writes the same keys back, so a key
 * renamed in one method must be renamed in the other. getSelectionKey and getDisplayLabels turn
 * the same choices into a machine key and a readable list.
 */
package wellatec.kidney;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Segmentation options for which structures to detect.
 */
public final class SegmentationOptions {

    private static final Preferences preferences = Preferences.userRoot().node("wellatec/kidney/segment");
    public boolean detectGlomeruli = true;
    public boolean classifyGlomeruli = true;
    public boolean detectTubules = true;
    public boolean classifyTubules = true;
    public boolean detectVessels = true;
    public boolean detectNuclei = true;
    public boolean rectMode = false;

    public static SegmentationOptions load() {
        SegmentationOptions options = new SegmentationOptions();
        options.detectGlomeruli = preferences.getBoolean("glomerulus", true);
        options.classifyGlomeruli = preferences.getBoolean("glomerulusClassify", true);
        options.detectTubules = preferences.getBoolean("tubule", true);
        options.classifyTubules = preferences.getBoolean("tubuleClassify", true);
        options.detectVessels = preferences.getBoolean("vessel", true);
        options.detectNuclei = preferences.getBoolean("nuclei", true);
        options.rectMode = preferences.getBoolean("rectMode", false);
        return options;
    }

    public void save() {
        preferences.putBoolean("glomerulus", detectGlomeruli);
        preferences.putBoolean("glomerulusClassify", classifyGlomeruli);
        preferences.putBoolean("tubule", detectTubules);
        preferences.putBoolean("tubuleClassify", classifyTubules);
        preferences.putBoolean("vessel", detectVessels);
        preferences.putBoolean("nuclei", detectNuclei);
        preferences.putBoolean("rectMode", rectMode);
    }

    public boolean isRectMode() {
        return rectMode;
    }

    public void setRectMode(boolean rectMode) {
        this.rectMode = rectMode;
    }

    /**
     * Only the detect flags count; classify flags or rectMode on their own give false.
     */
    public boolean hasAnyDetection() {
        return detectGlomeruli || detectTubules || detectVessels || detectNuclei;
    }

    /** Comma-separated keys of the selected structures. */
    public String getSelectionKey() {
        // Classify keys are added only after their enabled detect key, so classifyTubules has no
        // effect when detectTubules is off. For example, glomeruli with classification, tubules
        // off, vessels on and nuclei off give "glomerulus,classify_glomerulus,vessel". Nothing
        // selected gives an empty string.
        List<String> parts = new ArrayList<>();
        if (detectGlomeruli) {
            parts.add("glomerulus");
            if (classifyGlomeruli)
                parts.add("classify_glomerulus");
        }
        if (detectTubules) {
            parts.add("tubule");
            if (classifyTubules)
                parts.add("classify_tubule");
        }
        if (detectVessels)
            parts.add("vessel");
        if (detectNuclei)
            parts.add("nuclei");
        return String.join(",", parts);
    }

    /** Human-readable summary. */
    public String getDisplayLabels() {
        // Uses the same gating as the selection key and joins the labels with 、. rectMode appears
        // in neither string.
        List<String> labels = new ArrayList<>();
        if (detectGlomeruli)
            labels.add(classifyGlomeruli ? "肾小球(分类)" : "肾小球");
        if (detectTubules)
            labels.add(classifyTubules ? "肾小管(分类)" : "肾小管");
        if (detectVessels)
            labels.add("肾血管");
        if (detectNuclei)
            labels.add("细胞核");
        return String.join("、", labels);
    }
}

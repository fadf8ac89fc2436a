/*
 * The parts of the analysis client that the exporter and the merger use: ids for objects of the
 * mouse model, and the label of a species' model in the UI language.
 */
package wellatec.kidney;

import java.util.UUID;

final class AnalysisClient {
    private AnalysisClient() {}

    /**
     * A new id on every call; a blank class name leaves just "mouse-" and the UUID.
     */
    static String murineObjectId(String className) {
        String prefix = className.isBlank() ? "mouse-" : "mouse-" + className + "-";
        return prefix + UUID.randomUUID();
    }

    static String speciesLabel(String species) {
        return "mouse".equals(species) ? KidneyLanguage.localize("Mouse", "小鼠") : species;
    }
}

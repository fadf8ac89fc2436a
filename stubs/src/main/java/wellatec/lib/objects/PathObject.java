/*
 * Stand-in for the host viewer's API (the wellatec viewer can't be had here): an object with an
 * optional ROI, class, name, string metadata and measurements.
 */
package wellatec.lib.objects;

import java.util.LinkedHashMap;
import java.util.Map;

import wellatec.lib.measurements.MeasurementList;
import wellatec.lib.objects.classes.PathClass;
import wellatec.lib.roi.interfaces.ROI;

public final class PathObject {
    private final ROI roi;
    private final PathClass pathClass;
    private final Map<String, String> metadata = new LinkedHashMap<>();
    private final MeasurementList measurements = new MeasurementList();
    private String name;

    PathObject(ROI roi, PathClass pathClass) {
        this.roi = roi;
        this.pathClass = pathClass;
    }

    public boolean hasROI() {
        return roi != null;
    }

    public ROI getROI() {
        return roi;
    }

    public PathClass getPathClass() {
        return pathClass;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public MeasurementList getMeasurementList() {
        return measurements;
    }
}

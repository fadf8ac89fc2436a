/*
 * Stand-in for the host viewer's API (the wellatec viewer can't be had here): creates objects.
 */
package wellatec.lib.objects;

import wellatec.lib.objects.classes.PathClass;
import wellatec.lib.roi.interfaces.ROI;

public final class PathObjects {
    private PathObjects() {}

    public static PathObject createAnnotationObject(ROI roi, PathClass pathClass) {
        return new PathObject(roi, pathClass);
    }
}

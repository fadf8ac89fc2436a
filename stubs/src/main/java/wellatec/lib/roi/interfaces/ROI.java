/*
 * Stand-in for the host viewer's API (the wellatec viewer can't be had here): a region of
 * interest on one image plane.
 */
package wellatec.lib.roi.interfaces;

import java.util.List;

import org.locationtech.jts.geom.Geometry;

import wellatec.lib.geom.Point2;
import wellatec.lib.regions.ImagePlane;

public interface ROI {
    boolean isEmpty();

    boolean isArea();

    List<Point2> getAllPoints();

    double getBoundsX();

    double getBoundsY();

    double getBoundsWidth();

    double getBoundsHeight();

    ImagePlane getImagePlane();

    Geometry getGeometry();
}

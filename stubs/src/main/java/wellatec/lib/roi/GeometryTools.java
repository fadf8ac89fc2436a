/*
 * Stand-in for the host viewer's API (the wellatec viewer can't be had here): converts between
 * JTS geometries and ROIs.
 */
package wellatec.lib.roi;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.Polygonal;

import wellatec.lib.geom.Point2;
import wellatec.lib.regions.ImagePlane;
import wellatec.lib.roi.interfaces.ROI;

/**
 * Converts JTS geometries into ROIs. A non-empty polygon with no holes becomes a PolygonROI of its
 * shell's coordinates. Any other geometry, such as a multipolygon, a holed or empty polygon, or a
 * line, is wrapped whole, and its bounds, points and area flag are read from that geometry.
 */
public final class GeometryTools {
    private static final GeometryFactory DEFAULT_FACTORY = new GeometryFactory();

    private GeometryTools() {}

    public static GeometryFactory getDefaultFactory() {
        return DEFAULT_FACTORY;
    }

    /**
     * A polygon without holes becomes a PolygonROI of its shell; any other geometry is wrapped
     * as it is.
     */
    public static ROI geometryToROI(Geometry geometry, ImagePlane plane) {
        if (geometry instanceof Polygon polygon && polygon.getNumInteriorRing() == 0 && !polygon.isEmpty())
            return new PolygonROI(toPoints(polygon.getExteriorRing().getCoordinates()), plane);
        return new GeometryROI(geometry, plane);
    }

    private static List<Point2> toPoints(Coordinate[] coordinates) {
        List<Point2> points = new ArrayList<>(coordinates.length);
        for (Coordinate coordinate : coordinates)
            points.add(new Point2(coordinate.x, coordinate.y));
        return points;
    }

    private static final class GeometryROI implements ROI {
        private final Geometry geometry;
        private final ImagePlane plane;

        GeometryROI(Geometry geometry, ImagePlane plane) {
            this.geometry = geometry;
            this.plane = plane;
        }

        @Override
        public boolean isEmpty() {
            return geometry.isEmpty();
        }

        @Override
        public boolean isArea() {
            return geometry instanceof Polygonal;
        }

        @Override
        public List<Point2> getAllPoints() {
            return toPoints(geometry.getCoordinates());
        }

        @Override
        public double getBoundsX() {
            return geometry.getEnvelopeInternal().getMinX();
        }

        @Override
        public double getBoundsY() {
            return geometry.getEnvelopeInternal().getMinY();
        }

        @Override
        public double getBoundsWidth() {
            return geometry.getEnvelopeInternal().getWidth();
        }

        @Override
        public double getBoundsHeight() {
            return geometry.getEnvelopeInternal().getHeight();
        }

        @Override
        public ImagePlane getImagePlane() {
            return plane;
        }

        @Override
        public Geometry getGeometry() {
            return geometry;
        }
    }
}

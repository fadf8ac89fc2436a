/*
 * Stand-in for the host viewer's API (the wellatec viewer can't be had here): a polygon ROI kept
 * as its vertices, without a repeated closing vertex.
 */
package wellatec.lib.roi;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

import wellatec.lib.geom.Point2;
import wellatec.lib.regions.ImagePlane;
import wellatec.lib.roi.interfaces.ROI;

/**
 * Stores a polygon as a copy of its vertices, dropping a repeated closing vertex, and computes its
 * bounds once in the constructor. Bounds are 0 when it has no vertices, and getGeometry closes the
 * ring again, giving an empty polygon below three vertices.
 */
public final class PolygonROI implements ROI {
    private final List<Point2> points;
    private final ImagePlane plane;
    private double minX = Double.POSITIVE_INFINITY;
    private double minY = Double.POSITIVE_INFINITY;
    private double maxX = Double.NEGATIVE_INFINITY;
    private double maxY = Double.NEGATIVE_INFINITY;

    public PolygonROI(List<Point2> vertices, ImagePlane plane) {
        points = new ArrayList<>(vertices);
        int last = points.size() - 1;
        if (last > 0 && points.get(0).getX() == points.get(last).getX()
                && points.get(0).getY() == points.get(last).getY())
            points.remove(last);
        this.plane = plane;
        for (Point2 point : points) {
            minX = Math.min(minX, point.getX());
            minY = Math.min(minY, point.getY());
            maxX = Math.max(maxX, point.getX());
            maxY = Math.max(maxY, point.getY());
        }
    }

    @Override
    public boolean isEmpty() {
        return points.isEmpty();
    }

    @Override
    public boolean isArea() {
        return true;
    }

    @Override
    public List<Point2> getAllPoints() {
        return new ArrayList<>(points);
    }

    @Override
    public double getBoundsX() {
        return points.isEmpty() ? 0 : minX;
    }

    @Override
    public double getBoundsY() {
        return points.isEmpty() ? 0 : minY;
    }

    @Override
    public double getBoundsWidth() {
        return points.isEmpty() ? 0 : maxX - minX;
    }

    @Override
    public double getBoundsHeight() {
        return points.isEmpty() ? 0 : maxY - minY;
    }

    @Override
    public ImagePlane getImagePlane() {
        return plane;
    }

    @Override
    public Geometry getGeometry() {
        var factory = GeometryTools.getDefaultFactory();
        if (points.size() < 3)
            return factory.createPolygon();
        Coordinate[] coords = new Coordinate[points.size() + 1];
        for (int i = 0; i < points.size(); i++)
            coords[i] = new Coordinate(points.get(i).getX(), points.get(i).getY());
        coords[points.size()] = new Coordinate(coords[0]);
        return factory.createPolygon(coords);
    }
}

/*
 * Stand-in for the host viewer's API (the wellatec viewer can't be had here): a point in image
 * coordinates.
 */
package wellatec.lib.geom;

public final class Point2 {
    private final double x;
    private final double y;

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}

/*
 * Stand-in for the host viewer's API (the wellatec viewer can't be had here): the plane an ROI
 * lies on. Only the default plane is used by the plug-in's callers.
 */
package wellatec.lib.regions;

public final class ImagePlane {
    private static final ImagePlane DEFAULT_PLANE = new ImagePlane();

    private ImagePlane() {}

    public static ImagePlane getDefaultPlane() {
        return DEFAULT_PLANE;
    }
}

/*
 * Tests the annotation merger on axis-aligned rectangles and a few hand-made shapes at 0.5 µm per
 * pixel, so every µm² area is a quarter of the px² area. Two entry points are covered: merging a
 * batch within itself, and joining a batch to a hierarchy or an annotation list, which returns the
 * shapes to add and the existing ones they replace. The cases check which annotations may merge
 * (same class, a large enough overlap, a stored area measurement, no cortex flag, or a smaller
 * overlap where it crosses a cortex boundary), how kidney classes trim or drop one another, the
 * polygon cache, repair of a self-crossing ring, and removal of slivers.
 */
package wellatec.kidney;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

import wellatec.lib.objects.PathObject;
import wellatec.lib.objects.PathObjects;
import wellatec.lib.objects.classes.PathClass;
import wellatec.lib.objects.hierarchy.PathObjectHierarchy;
import wellatec.lib.regions.ImagePlane;
import wellatec.lib.roi.GeometryTools;

class KidneyAnnotationMergerTest {
    private static final String GLOMERULUS = "肾小球";
    private static final String TUBULE = "肾小管";

    /**
     * The corners are listed in order from (x, y) through (x + width, y + height), so the result
     * is a simple closed rectangle.
     */
    private static PathObject rect(String className, double x, double y, double width, double height) {
        return AnnotationExporterTest.annotation(className, x, y, x + width, y, x + width, y + height, x, y + height);
    }

    /** An annotation already in the hierarchy, as the plug-in stores it: with an area measurement. */
    private static PathObject existing(PathObjectHierarchy hierarchy, PathObject annotation) {
        // The factor 0.25 is 0.5², matching the pixel size that merge passes in.
        annotation.getMeasurementList().put("Area µm^2", area(annotation) * 0.25);
        hierarchy.addObject(annotation);
        return annotation;
    }

    private static double area(PathObject annotation) {
        return annotation.getROI().getGeometry().getArea();
    }

    /**
     * No cortex ROIs are passed, so the boundary rule never applies through this helper.
     */
    private static KidneyAnnotationMerger.MergeResult merge(PathObjectHierarchy hierarchy, List<PathObject> batch) {
        return KidneyAnnotationMerger.mergeWithHierarchy(hierarchy, batch, List.of(), 0.5);
    }

    @Test
    void mergesABatchWithinItself() {
        // The small rectangle spans x 10..110 and y 0..90, the large one is 0..100 square. They
        // overlap by 90 × 90 = 8100 px², so the union is 10000 + 9000 − 8100 = 10900 px².
        var small = rect(GLOMERULUS, 10, 0, 100, 90);
        small.getMetadata().put("id", "small");
        var large = rect(GLOMERULUS, 0, 0, 100, 100);
        large.setName("large");
        large.getMetadata().put("id", "large");
        var merged = KidneyAnnotationMerger.mergeAnnotations(List.of(small, large), 0.5);
        assertEquals(1, merged.size());
        var result = merged.get(0);
        // The merged shape is expected to keep the larger annotation's name and id.
        assertEquals("large", result.getName());
        assertEquals("large", result.getMetadata().get("id"));
        assertEquals(GLOMERULUS, result.getPathClass().getName());
        // The area measurement must be recomputed for the merged shape, not copied from either
        // input.
        assertEquals(area(result) * 0.25, result.getMeasurementList().get("Area µm^2"), 1e-9);
        assertEquals(10900, area(result), 5);
    }

    @Test
    void mergesWithExistingAnnotationsOfTheClass() {
        var hierarchy = new PathObjectHierarchy();
        // The old square and the new one at y 10..110 share 100 × 90 px, giving a union of 10000 +
        // 10000 − 9000 = 11000 px². The distant "Tissue" square has another class and must stay.
        var old = existing(hierarchy, rect(GLOMERULUS, 0, 0, 100, 100));
        var other = existing(hierarchy, rect("Tissue", 500, 500, 50, 50));
        var result = merge(hierarchy, List.of(rect(GLOMERULUS, 0, 10, 100, 100)));
        assertEquals(List.of(old), result.removed);
        assertEquals(1, result.merged.size());
        assertEquals(11000, area(result.merged.get(0)), 20);
        assertTrue(hierarchy.getAnnotationObjects().contains(other));
    }

    @Test
    void cachesValidPolygonsOnly() {
        var roi = rect(GLOMERULUS, 0, 0, 10, 10).getROI();
        // A valid rectangle is cached, and asPolygon then returns the same Polygon instance on
        // each call. An uncached ROI still yields its polygon, here 4 × 5 = 20 px².
        assertTrue(KidneyAnnotationMerger.cachePolygon(roi));
        Polygon polygon = KidneyAnnotationMerger.asPolygon(roi);
        assertEquals(100, polygon.getArea());
        assertSame(polygon, KidneyAnnotationMerger.asPolygon(roi));
        var fresh = rect(GLOMERULUS, 0, 0, 4, 5).getROI();
        assertEquals(20, KidneyAnnotationMerger.asPolygon(fresh).getArea());

        // The ring crosses itself at (5,5). Two points, a NaN coordinate and three collinear
        // points are rejected as well.
        var bowtie = AnnotationExporterTest.annotation(GLOMERULUS, 0, 0, 10, 10, 10, 0, 0, 10).getROI();
        assertFalse(KidneyAnnotationMerger.cachePolygon(bowtie));
        assertNull(KidneyAnnotationMerger.asPolygon(bowtie));
        assertFalse(KidneyAnnotationMerger.cachePolygon(AnnotationExporterTest.annotation(GLOMERULUS, 0, 0, 5, 5).getROI()));
        assertFalse(KidneyAnnotationMerger.cachePolygon(AnnotationExporterTest.annotation(GLOMERULUS, 0, 0, Double.NaN, 5, 5, 0).getROI()));
        assertFalse(KidneyAnnotationMerger.cachePolygon(AnnotationExporterTest.annotation(GLOMERULUS, 0, 0, 5, 5, 10, 10).getROI()));
        // A 10 × 10 square with a 2 × 2 hole must give 100 − 4 = 96 px², so holes are kept.
        var holed = GeometryTools.geometryToROI(GeometryTools.getDefaultFactory().toGeometry(new org.locationtech.jts.geom.Envelope(0, 10, 0, 10))
                .difference(GeometryTools.getDefaultFactory().toGeometry(new org.locationtech.jts.geom.Envelope(2, 4, 2, 4))), ImagePlane.getDefaultPlane());
        assertEquals(96, KidneyAnnotationMerger.asPolygon(holed).getArea());
    }

    @Test
    void keepsDifferentClassesAndSmallOverlapsApart() {
        // Class A and class B share the same square and must stay apart. The two A squares overlap
        // by 50 × 100 px, half of each, and that is expected not to be enough to merge.
        var merged = KidneyAnnotationMerger.mergeAnnotations(List.of(rect("A", 0, 0, 100, 100),
                rect("B", 0, 0, 100, 100), rect("A", 50, 0, 100, 100)), 0.5);
        assertEquals(3, merged.size());
        assertTrue(KidneyAnnotationMerger.mergeAnnotations(List.of(), 0.5).isEmpty());
        List<PathObject> empty = List.of();
        var result = merge(new PathObjectHierarchy(), empty);
        // An empty batch is expected to come back as the very same list instance.
        assertSame(empty, result.merged);
        assertTrue(result.removed.isEmpty());
    }

    @Test
    void leavesUnfitCandidatesAlone() {
        var hierarchy = new PathObjectHierarchy();
        // Each existing candidate fails one rule: this one has no area measurement, the next
        // carries the cortex flag, and the third does not touch the new square. The new square,
        // identical to the first two, must therefore come back unchanged with nothing removed.
        var noArea = rect(GLOMERULUS, 0, 0, 100, 100);
        hierarchy.addObject(noArea);
        var cortex = existing(hierarchy, rect(GLOMERULUS, 0, 0, 100, 100));
        cortex.getMetadata().put("kidney_cortex", "true");
        var far = existing(hierarchy, rect(GLOMERULUS, 300, 0, 100, 100));
        var added = rect(GLOMERULUS, 0, 0, 100, 100);
        var result = merge(hierarchy, List.of(added));
        assertEquals(List.of(added), result.merged);
        assertTrue(result.removed.isEmpty());
        // New annotations never merge with each other when joined to the hierarchy.
        assertEquals(2, merge(hierarchy, List.of(rect("A", 0, 0, 10, 10), rect("A", 0, 0, 10, 10))).merged.size());
        assertTrue(hierarchy.getAnnotationObjects().contains(far));
    }

    @Test
    void mergesSmallerOverlapsAtTheCortexBoundary() {
        // The cortex square ends at x = 1000. Both tissue rectangles span x 990..1010 and overlap
        // in y 125..140, which is 20 × 15 = 300 of 800 px² each. That overlap does not merge
        // without cortex ROIs, but it does when the pair straddles the cortex edge.
        var cortexRoi = rect("Cortex", 0, 0, 1000, 1000).getROI();
        var hierarchy = new PathObjectHierarchy();
        var old = existing(hierarchy, rect("Tissue", 990, 100, 20, 40));
        List<PathObject> batch = List.of(rect("Tissue", 990, 125, 20, 40));
        assertTrue(merge(hierarchy, batch).removed.isEmpty());
        var result = KidneyAnnotationMerger.mergeWithExisting(hierarchy.getAnnotationObjects(), batch, List.of(cortexRoi), 0.5);
        assertEquals(List.of(old), result.removed);
        assertEquals(1, result.merged.size());
        // Away from the boundary the same overlap stays apart.
        var inner = new PathObjectHierarchy();
        existing(inner, rect("Tissue", 490, 100, 20, 40));
        var apart = KidneyAnnotationMerger.mergeWithExisting(inner.getAnnotationObjects(),
                List.of(rect("Tissue", 490, 125, 20, 40)), List.of(cortexRoi), 0.5);
        assertTrue(apart.removed.isEmpty());
    }

    @Test
    void trimsOrDropsTheSmallerKidneyObject() {
        // The small vessel lies wholly inside the glomerulus and is expected to be dropped. The
        // tubule spans x 80..120 and y 30..70 across the glomerulus's right edge.
        var glomerulus = rect(GLOMERULUS, 0, 0, 100, 100);
        var tubule = rect(TUBULE, 80, 30, 40, 40);
        var inside = rect("肾血管", 40, 40, 10, 10);
        var merged = KidneyAnnotationMerger.mergeAnnotations(List.of(glomerulus, tubule, inside), 0.5);
        assertEquals(2, merged.size());
        // The glomerulus must pass through as the same instance, untouched.
        assertSame(glomerulus, merged.get(0));
        // The tubule loses what lies under the glomerulus buffered by 1.5 / 0.5 = 3.
        assertEquals(17 * 40, area(merged.get(1)), 1);
        assertEquals(17 * 40 * 0.25, merged.get(1).getMeasurementList().get("Area µm^2"), 1);
        assertEquals(TUBULE, merged.get(1).getPathClass().getName());
    }

    @Test
    void trimsOrDropsExistingObjects() {
        var hierarchy = new PathObjectHierarchy();
        // Both existing objects are expected in removed. The merged list holds the new glomerulus
        // and the trimmed tubule but not the vessel, and the trimmed tubule keeps its id "t".
        var tubule = existing(hierarchy, rect(TUBULE, 80, 30, 40, 40));
        tubule.getMetadata().put("id", "t");
        var vessel = existing(hierarchy, rect("肾血管", 40, 40, 10, 10));
        var result = merge(hierarchy, List.of(rect(GLOMERULUS, 0, 0, 100, 100)));
        assertEquals(List.of(tubule, vessel), result.removed);
        assertEquals(2, result.merged.size());
        var trimmed = result.merged.get(1);
        assertEquals(17 * 40, area(trimmed), 1);
        assertEquals("t", trimmed.getMetadata().get("id"));
        // A new object smaller than an existing one is the one trimmed.
        var hierarchy2 = new PathObjectHierarchy();
        existing(hierarchy2, rect(GLOMERULUS, 0, 0, 100, 100));
        // Here the existing glomerulus is the larger object, so it stays in place and nothing is
        // removed.
        var result2 = merge(hierarchy2, List.of(rect(TUBULE, 80, 30, 40, 40)));
        assertTrue(result2.removed.isEmpty());
        assertEquals(1, result2.merged.size());
        assertEquals(17 * 40, area(result2.merged.get(0)), 1);
    }

    @Test
    void repairsSelfIntersectionsAndDropsSlivers() {
        var factory = GeometryTools.getDefaultFactory();
        // The multipolygon consists of a 100 × 100 square, a 4 × 4 square of 16 px² and a 25 × 25
        // square of 625 px².
        Geometry pieces = factory.toGeometry(new org.locationtech.jts.geom.Envelope(0, 100, 0, 100))
                .union(factory.toGeometry(new org.locationtech.jts.geom.Envelope(300, 304, 300, 304)))
                .union(factory.toGeometry(new org.locationtech.jts.geom.Envelope(500, 525, 500, 525)));
        var multi = PathObjects.createAnnotationObject(GeometryTools.geometryToROI(pieces, ImagePlane.getDefaultPlane()),
                PathClass.getInstance("A"));
        var merged = KidneyAnnotationMerger.mergeAnnotations(List.of(multi, rect("A", 0, 10, 100, 100)), 0.5);
        // The 16 px² piece is under 5% of the 11000 px² union and goes; the 625 px² one stays.
        assertEquals(2, merged.size());
        // 5% of the 11000 px² union is 550 px², which falls between the two small pieces' areas.
        // The total is 11000 + 625.
        assertEquals(11625, area(merged.get(0)) + area(merged.get(1)), 20);
        assertEquals(625, Math.min(area(merged.get(0)), area(merged.get(1))), 1);

        // The ring crosses itself at (50,50), forming two triangles of 2500 px² each. The 20 × 40
        // rectangle at x 80..100 lies inside the right-hand triangle. The test expects a single
        // valid polygon of 2500 px² as the result.
        var bowtie = AnnotationExporterTest.annotation("A", 0, 0, 100, 100, 100, 0, 0, 100);
        var result = KidneyAnnotationMerger.mergeAnnotations(List.of(bowtie, rect("A", 80, 30, 20, 40)), 0.5);
        assertEquals(1, result.size());
        assertNotNull(KidneyAnnotationMerger.asPolygon(result.get(0).getROI()));
        assertEquals(2500, area(result.get(0)), 1);
    }
}

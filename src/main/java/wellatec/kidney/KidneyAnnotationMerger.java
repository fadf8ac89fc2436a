/*
 * Merges newly produced kidney annotations that overlap each other or overlap existing hierarchy
 * annotations of the same class, then trims overlaps between objects of the kidney classes.
 * mergeClasses finds same-class hierarchy candidates near the batch and links overlapping pairs
 * with a union-find over an STRtree. Each group that holds a new annotation becomes one or more
 * unioned, smoothed polygons. resolveOverlaps then cuts the smaller of each overlapping
 * kidney-class pair away from the larger one. A shared weak/soft geometry cache lets ROIs built
 * here skip later conversion and repair, and MergeResult reports the hierarchy objects to replace.
 */
package wellatec.kidney;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.locationtech.jts.index.strtree.STRtree;
import org.locationtech.jts.operation.distance.IndexedFacetDistance;
import org.locationtech.jts.operation.union.UnaryUnionOp;

import wellatec.lib.objects.PathObject;
import wellatec.lib.objects.PathObjects;
import wellatec.lib.objects.classes.PathClass;
import wellatec.lib.objects.hierarchy.PathObjectHierarchy;
import wellatec.lib.regions.ImagePlane;
import wellatec.lib.roi.GeometryTools;
import wellatec.lib.roi.PolygonROI;
import wellatec.lib.roi.interfaces.ROI;

final class KidneyAnnotationMerger {
    /**
     * Minimum intersection area as a fraction of the smaller geometry's area; for example, areas
     * 100 and 400 with an intersection of 60 give 0.6, which is enough to merge.
     */
    private static final double MIN_OVERLAP_RATIO = 0.60;
    /**
     * Distance in geometry units used by the cortex-boundary tests; the check on the intersection
     * centroid uses twice this value, 6.
     */
    private static final double BOUNDARY_DISTANCE = 3.0;
    /**
     * Divided by the pixel size to get the buffer distance in pixels for smoothing and trimming;
     * for example, a pixel size of 0.5 gives 3.
     */
    private static final double BUFFER_SCALE = 1.5;
    private static final Set<String> KIDNEY_CLASS_NAMES = Set.of("肾小球", "肾血管", "肾小管");
    private static final double ENVELOPE_PADDING = 8.0;
    /**
     * Keys are weak, so an entry disappears once its ROI is unreachable, and values are soft, so
     * the JVM may clear them under memory pressure; every reader must treat a missing geometry as
     * a cache miss.
     */
    private final static Map<ROI, SoftReference<Geometry>> geometryCache = Collections.synchronizedMap(new WeakHashMap<>());

    private KidneyAnnotationMerger() {
    }

    /**
     * New annotations may merge with each other, with no hierarchy candidates and no cortex rule.
     */
    static List<PathObject> mergeAnnotations(List<PathObject> annotations, double defaultPixelSize) {
        return mergeClasses(annotations, List.of(), null, defaultPixelSize, true).merged;
    }

    /**
     * An empty batch returns the same list with nothing removed, before the hierarchy is queried.
     */
    static MergeResult mergeWithHierarchy(PathObjectHierarchy hierarchy,
                                          List<PathObject> annotations,
                                          List<ROI> cortexROIs,
                                          double defaultPixelSize) {
        if (annotations.isEmpty())
            return new MergeResult(annotations, List.of());
        return mergeWithExisting(hierarchy.getAnnotationObjects(), annotations, cortexROIs, defaultPixelSize);
    }

    /**
     * Passes false for includeLaterAnnotations, so new annotations never merge with each other
     * here, only with existing candidates.
     */
    static MergeResult mergeWithExisting(Collection<PathObject> hierarchyAnnotations,
                                         List<PathObject> annotations,
                                         List<ROI> cortexROIs,
                                         double defaultPixelSize) {
        if (annotations.isEmpty())
            return new MergeResult(annotations, List.of());
        return mergeClasses(annotations, hierarchyAnnotations, cortexROIs, defaultPixelSize, false);
    }

    /**
     * Returns hierarchy area annotations whose envelope meets the batch's combined envelope padded
     * by 8, that have a class and an area measurement, and that carry no kidney_cortex metadata
     * key. With no ROIs in the batch the query envelope stays null, and a null envelope intersects
     * nothing, so the result is empty.
     */
    private static List<PathObject> findCandidates(Collection<PathObject> hierarchyAnnotations,
                                                             List<PathObject> annotations) {
        List<PathObject> candidates = new ArrayList<>();
        if (hierarchyAnnotations.isEmpty())
            return candidates;
        var query = new Envelope();
        for (var batch : annotations)
            if (batch.getROI() != null)
                query.expandToInclude(envelopeOf(batch.getROI()));
        query.expandBy(ENVELOPE_PADDING);

        for (var object : hierarchyAnnotations) {
            var roi = object.getROI();
            if (roi == null || !roi.isArea() || !query.intersects(envelopeOf(roi)))
                continue;
            if (object.getPathClass() != null
                    && object.getMeasurementList().containsKey("Area \u00b5m^2")
                    && !object.getMetadata().containsKey("kidney_cortex"))
                candidates.add(object);
        }
        return candidates;
    }

    /**
     * Uses a cached geometry's envelope when one exists; otherwise it uses the ROI bounds, so no
     * geometry is built just for a bounding-box test.
     */
    private static Envelope envelopeOf(ROI roi) {
        var geom = cachedGeometry(roi);
        if (geom != null)
            return geom.getEnvelopeInternal();
        return new Envelope(
                roi.getBoundsX(),
                roi.getBoundsX() + roi.getBoundsWidth(),
                roi.getBoundsY(),
                roi.getBoundsY() + roi.getBoundsHeight());
    }

    private static Geometry cachedGeometry(ROI roi) {
        var ref = geometryCache.get(roi);
        return ref == null ? null : ref.get();
    }

    /**
     * Builds a polygon straight from the ROI points, snapped to the default precision model and
     * closed by repeating the first point. It returns false for fewer than three points,
     * non-finite coordinates, an invalid polygon, zero area or any runtime exception, and true
     * only after caching the polygon.
     */
    static boolean cachePolygon(ROI roi) {
        try {
            var points = roi.getAllPoints();
            int n = points.size();
            if (n < 3)
                return false;
            GeometryFactory factory = GeometryTools.getDefaultFactory();
            var precisionModel = factory.getPrecisionModel();
            Coordinate[] coords = new Coordinate[n + 1];
            for (int i = 0; i < n; i++) {
                double x = precisionModel.makePrecise(points.get(i).getX());
                double y = precisionModel.makePrecise(points.get(i).getY());
                if (!Double.isFinite(x) || !Double.isFinite(y))
                    return false;
                coords[i] = new Coordinate(x, y);
            }
            coords[n] = new Coordinate(coords[0]);
            var polygon = factory.createPolygon(coords);
            if (!polygon.isValid() || !(polygon.getArea() > 0))
                return false;
            geometryCache.put(roi, new SoftReference<>(polygon));
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * A geometry that sanitizeGeometry had to repair or reject comes back as null and is not
     * cached, so only geometries that need no repair are stored.
     */
    private static Geometry geometryOf(ROI roi) {
        var geom = cachedGeometry(roi);
        if (geom == null) {
            geom = roi.getGeometry();
            if (sanitizeGeometry(geom) != geom)
                return null;
            geometryCache.put(roi, new SoftReference<>(geom));
        }
        return geom;
    }

    /**
     * On a cache miss from an unusable geometry, the repaired result from sanitizeGeometry is
     * returned but not cached, so it is recomputed on each call.
     */
    private static Geometry toGeometry(ROI roi) {
        var cached = geometryOf(roi);
        return cached != null ? cached : sanitizeGeometry(roi.getGeometry());
    }

    /**
     * Returns null for non-polygonal geometries and for ones that would need repair.
     */
    static Polygon asPolygon(ROI roi) {
        var geom = geometryOf(roi);
        return geom instanceof Polygon polygon ? polygon : null;
    }

    /**
     * Scoped lists place the new annotations first, so indices below newCount are new and higher
     * ones are hierarchy candidates; this split drives which pairs are tested and what goes into
     * the removed list.
     */
    private static MergeResult mergeClasses(List<PathObject> annotations,
                                            Collection<PathObject> hierarchyAnnotations,
                                            List<ROI> cortexROIs,
                                            double defaultPixelSize,
                                            boolean includeLaterAnnotations) {
        var candidates = findCandidates(hierarchyAnnotations, annotations);
        var byClass = new LinkedHashMap<PathClass, List<PathObject>>();
        // LinkedHashMap keeps classes in first-seen order, so output order follows the input.
        for (var annotation : annotations)
            byClass.computeIfAbsent(annotation.getPathClass(), key -> new ArrayList<>()).add(annotation);

        var resultAnnotations = new ArrayList<PathObject>();
        var removedAnnotations = new ArrayList<PathObject>();
        List<BoundaryIndex> cortexIndexes = new ArrayList<>();
        if(cortexROIs != null) {
            for(var roi : cortexROIs)
                cortexIndexes.add(new BoundaryIndex(roi.getGeometry()));
        }

        for (var entry : byClass.entrySet()) {
            var pathClass = entry.getKey();
            var scopedAnnotations = new ArrayList<>(entry.getValue());
            int newCount = scopedAnnotations.size();
            // Null-class annotations get no candidates; each of their geometries is tested only
            // against the other null-class ones.
            for (var candidate : candidates)
                if (pathClass != null && pathClass.equals(candidate.getPathClass()))
                    scopedAnnotations.add(candidate);

            var geometries = new ArrayList<Geometry>(scopedAnnotations.size());
            var index = new STRtree();
            for (int i = 0; i < scopedAnnotations.size(); i++) {
                var annotation = scopedAnnotations.get(i);
                var rawGeom = annotation.getROI() == null ? null : toGeometry(annotation.getROI());
                // A missing or unusable geometry becomes an empty polygon, which keeps list
                // indices aligned with scopedAnnotations but is never put in the index.
                var geom = rawGeom != null ? rawGeom : GeometryTools.getDefaultFactory().createPolygon();
                geometries.add(geom);
                if (!geom.isEmpty())
                    index.insert(geom.getEnvelopeInternal(), i);
            }

            var parents = new int[scopedAnnotations.size()];
            for (int i = 0; i < parents.length; i++)
                parents[i] = i;
            // Only new annotations drive the search, so two candidates are joined only through a
            // new annotation they both overlap.
            for (int i = 0; i < newCount; i++) {
                var geom = geometries.get(i);
                List<Integer> nearby = index.query(geom.getEnvelopeInternal());
                PreparedGeometry prepared = null;
                // One-element array memoizes whether the current geometry lies near a cortex
                // boundary, since a lambda can only capture effectively final locals; it is
                // computed at most once per i.
                Boolean[] usesCortexBoundary = new Boolean[]{null};
                for (int j : nearby) {
                    // Skips self pairs and pairs already in one set. New-new pairs are skipped
                    // unless includeLaterAnnotations is true and j is above i, so each such pair
                    // is tested once.
                    if (j == i || (j < newCount && !(includeLaterAnnotations && j >= i)) || findRoot(parents, i) == findRoot(parents, j))
                        continue;
                    var neighborGeom = geometries.get(j);
                    try {
                        if (prepared == null)
                            prepared = PreparedGeometryFactory.prepare(geom);
                        if (prepared.intersects(neighborGeom) && overlapsSignificantly(geom, neighborGeom,
                                () -> {
                                    if (usesCortexBoundary[0] == null)
                                        usesCortexBoundary[0] = isNearAnyBoundary(geom, cortexIndexes);
                                    return usesCortexBoundary[0] && isNearAnyBoundary(neighborGeom, cortexIndexes);
                                }, cortexIndexes)) {
                            unionSets(parents, i, j);
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
            }

            // TreeMap keyed by root index gives a stable group order.
            var groupedIndices = new TreeMap<Integer, List<Integer>>();
            for (int i = 0; i < scopedAnnotations.size(); i++)
                groupedIndices.computeIfAbsent(findRoot(parents, i), ignored -> new ArrayList<>()).add(i);

            for (var indices : groupedIndices.values()) {
                // Groups with no new annotation are left alone; such hierarchy objects stay as
                // they are.
                if (!indices.stream().anyMatch(i -> i < newCount))
                    continue;
                if (indices.size() == 1) {
                    resultAnnotations.add(scopedAnnotations.get(indices.get(0)));
                    continue;
                }

                var geometriesToMerge = new ArrayList<Geometry>();
                PathObject representative = null;
                double maxArea = -1;
                for (var member : indices) {
                    geometriesToMerge.add(geometries.get(member));
                    double area = geometries.get(member).getArea();
                    // Strict greater-than keeps the first member on equal areas; the largest
                    // member supplies the plane, name and metadata of the result.
                    if (area > maxArea) {
                        maxArea = area;
                        representative = scopedAnnotations.get(member);
                    }
                    // Candidates merged into a group are reported as removed because the new
                    // merged object replaces them.
                    if (member >= newCount)
                        removedAnnotations.add(scopedAnnotations.get(member));
                }

                Geometry merged;
                try {
                    merged = UnaryUnionOp.union(geometriesToMerge);
                    merged = smoothGeometry(merged, defaultPixelSize);
                } catch (RuntimeException ex) {
                    // If union or smoothing fails, the new members are kept unmerged and the
                    // group's candidates are taken back out of the removed list, so nothing is
                    // lost.
                    for (var member : indices)
                        if (member < newCount)
                            resultAnnotations.add(scopedAnnotations.get(member));
                    removedAnnotations.removeIf(removed -> indices.stream().anyMatch(i -> i >= newCount && scopedAnnotations.get(i) == removed));
                    continue;
                }

                var imagePlane = representative.getROI().getImagePlane();
                var polygons = extractPolygons(merged);
                double maxPolygonArea = 0;
                for (var polygon : polygons)
                    maxPolygonArea = Math.max(maxPolygonArea, polygon.getArea());
                for (var polygon : polygons) {
                    // Drops slivers under 5% of the largest piece; with a largest piece of 1000, a
                    // piece of 40 is discarded and one of 60 is kept.
                    if (polygon.getArea() < maxPolygonArea * 0.05)
                        continue;
                    resultAnnotations.add(createAnnotation(polygon, imagePlane, pathClass, representative, defaultPixelSize));
                }
            }
        }

        var removedSet = Collections.newSetFromMap(new IdentityHashMap<PathObject, Boolean>());
        removedSet.addAll(removedAnnotations);
        // Looks for hierarchy objects near the merged results again, excluding by identity those
        // already being replaced, so the overlap pass also sees untouched neighbours.
        var unchangedCandidates = findCandidates(hierarchyAnnotations, resultAnnotations);
        unchangedCandidates.removeIf(removedSet::contains);
        var mergedResults = resolveOverlaps(resultAnnotations, unchangedCandidates, defaultPixelSize, removedAnnotations);
        return new MergeResult(mergedResults, removedAnnotations);
    }

    /**
     * Results come first in combined, so indices below newCount are new and the rest are existing
     * objects; only pairs that contain a new object are tested. Trimmed or dropped existing
     * objects are appended to removedAnnotations, which is modified in place.
     */
    private static List<PathObject> resolveOverlaps(List<PathObject> results,
                                                          List<PathObject> unchangedCandidates,
                                                          double defaultPixelSize,
                                                          List<PathObject> removedAnnotations) {
        var combined = new ArrayList<>(results);
        combined.addAll(unchangedCandidates);
        int n = combined.size();
        int newCount = results.size();
        if(n < 2)
            return combined;

        var index = new STRtree();
        var geoms = new Geometry[n];
        var prepared = new PreparedGeometry[n];
        var removed = new boolean[n];
        var isTarget = new boolean[n];
        for(int i = 0; i < n; i++) {
            geoms[i] = combined.get(i).getROI() == null ? null : toGeometry(combined.get(i).getROI());
            var pc = combined.get(i).getPathClass();
            // Only objects in the kidney class names with a usable geometry take part, and pairs
            // are trimmed across classes as well as within one.
            isTarget[i] = pc != null && KIDNEY_CLASS_NAMES.contains(pc.getName()) && geoms[i] != null;
            if(geoms[i] != null)
                index.insert(geoms[i].getEnvelopeInternal(), i);
        }

        // The smaller of two overlapping objects is trimmed by the larger one's buffered outline, or dropped if nothing remains
        double bufferDist = BUFFER_SCALE / Math.max(defaultPixelSize, 1e-6);
        var modified = new boolean[n];

        for(int i = 0; i < newCount; i++) {
            if(removed[i] || !isTarget[i])
                continue;
            List<Integer> nearby = index.query(geoms[i].getEnvelopeInternal());
            for(int j : nearby) {
                // Requiring j above i tests each pair once and never pairs two existing objects,
                // since i is always below newCount.
                if(j <= i || removed[j] || !isTarget[j])
                    continue;
                try {
                    if(prepared[i] == null)
                        prepared[i] = PreparedGeometryFactory.prepare(geoms[i]);
                    if(!prepared[i].intersects(geoms[j]))
                        continue;
                    var inter = geoms[i].intersection(geoms[j]);
                    if(inter.isEmpty() || inter.getArea() <= 0)
                        continue;
                    // Using less-or-equal means i is trimmed when the areas are equal.
                    int lower = geoms[i].getArea() <= geoms[j].getArea() ? i : j;
                    int higher = lower == i ? j : i;
                    // Buffering the larger object leaves a gap of bufferDist between the two
                    // outlines after the cut.
                    var buffered = geoms[higher].buffer(bufferDist);
                    var diff = geoms[lower].difference(buffered);
                    Geometry largest = null;
                    // Only the largest remaining piece is kept; smaller fragments of the trimmed
                    // object are discarded.
                    for(var p : extractPolygons(diff)) {
                        if(largest == null || p.getArea() > largest.getArea())
                            largest = p;
                    }
                    if(largest != null && !largest.isEmpty()) {
                        geoms[lower] = largest;
                        prepared[lower] = null;
                        modified[lower] = true;
                    } else {
                        removed[lower] = true;
                        // Once the outer object is dropped, its remaining neighbours need no
                        // further tests.
                        if(lower == i)
                            break;
                    }
                } catch(RuntimeException ignored) {
                }
            }
        }

        var finalList = new ArrayList<PathObject>();
        for(int k = 0; k < n; k++) {
            var obj = combined.get(k);
            // An existing object is either kept untouched, or removed and, if it survived
            // trimming, replaced by a rebuilt copy of its trimmed shape.
            if(k >= newCount) {
                if(removed[k] && !modified[k]) {
                    removedAnnotations.add(obj);
                } else if(modified[k]) {
                    removedAnnotations.add(obj);
                    if(!removed[k]) {
                        finalList.add(createAnnotation(geoms[k], obj.getROI().getImagePlane(), obj.getPathClass(), obj, defaultPixelSize));
                    }
                }
                continue;
            }
            if(removed[k])
                continue;
            // Rebuilding gives the trimmed new object a fresh ROI and an updated area measurement.
            if(modified[k])
                obj = createAnnotation(geoms[k], obj.getROI().getImagePlane(), obj.getPathClass(), obj, defaultPixelSize);
            finalList.add(obj);
        }
        return finalList;
    }

    /**
     * The supplier is only evaluated after the ratio test fails, so the boundary distances are
     * computed only when needed.
     */
    private static boolean overlapsSignificantly(Geometry a, Geometry b, BooleanSupplier usesCortexBoundary,
            List<BoundaryIndex> cortexIndexes) {
        Geometry intersection;
        try {
            intersection = a.intersection(b);
        } catch (RuntimeException ex) {
            // A failed intersection is retried on buffer(0)-repaired copies; an exception from
            // that retry goes to the caller.
            intersection = a.buffer(0).intersection(b.buffer(0));
        }
        double minArea = Math.min(a.getArea(), b.getArea());
        if (minArea <= 0 || intersection.isEmpty())
            return false;
        if (intersection.getArea() / minArea >= MIN_OVERLAP_RATIO)
            return true;
        // The cortex rule applies only when both geometries lie near a cortex boundary and the
        // intersection centroid is within 6 units of one.
        if (cortexIndexes.isEmpty() || !usesCortexBoundary.getAsBoolean())
            return false;
        var point = intersection.getCentroid();
        for (var boundary : cortexIndexes)
            if (point.distance(boundary.boundary) <= BOUNDARY_DISTANCE * 2)
                return true;
        return false;
    }

    private static boolean isNearAnyBoundary(Geometry geometry, List<BoundaryIndex> cortexIndexes) {
        for (var cortexIndex : cortexIndexes)
            if (cortexIndex.isNear(geometry, BOUNDARY_DISTANCE))
                return true;
        return false;
    }

    /**
     * Wraps one cortex ROI's geometry with its boundary and the envelopes of the boundary parts,
     * building the facet index only on the first call that needs it.
     */
    private final static class BoundaryIndex {
        final Envelope envelope;
        final Geometry boundary;
        private final List<Envelope> boundaryEnvelopes = new ArrayList<>();
        private IndexedFacetDistance distanceIndex;
        BoundaryIndex(Geometry geometry) {
            this.envelope = geometry.getEnvelopeInternal();
            this.boundary = geometry.getBoundary();
            for (int i = 0; i < boundary.getNumGeometries(); i++)
                boundaryEnvelopes.add(boundary.getGeometryN(i).getEnvelopeInternal());
        }
        boolean isNear(Geometry geometry, double distance) {
            var geometryEnvelope = geometry.getEnvelopeInternal();
            if (!envelope.intersects(geometryEnvelope))
                return false;
            // When the geometry's envelope holds a whole boundary part, the exact distance is
            // computed at once instead of building the facet index.
            for (var boundaryEnvelope : boundaryEnvelopes)
                if (geometryEnvelope.contains(boundaryEnvelope))
                    return geometry.distance(boundary) <= distance;
            if (boundary.isEmpty())
                return false;
            if (distanceIndex == null)
                distanceIndex = new IndexedFacetDistance(boundary);
            return distanceIndex.isWithinDistance(geometry, distance);
        }
    }

    /**
     * Returns null for null, empty or non-finite input and for a result with no positive area; an
     * invalid geometry is replaced by its buffer(0) repair, so callers can see a new object.
     */
    private static Geometry sanitizeGeometry(Geometry geometry) {
        if (geometry == null || geometry.isEmpty())
            return null;
        try {
            for (var coordinate : geometry.getCoordinates())
                if (!Double.isFinite(coordinate.x) || !Double.isFinite(coordinate.y))
                    return null;
            if (!geometry.isValid())
                geometry = geometry.buffer(0);
            return geometry.isEmpty() || geometry.getArea() <= 0 ? null : geometry;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * A morphological closing: growing then shrinking by the same distance fills gaps and notches
     * about twice the distance wide. The distance is at least 1, so pixel size 2 gives 1 instead
     * of 0.75. An empty result or an exception returns the input unchanged.
     */
    private static Geometry smoothGeometry(Geometry geometry, double pixelSize) {
        double distance = Math.max(1, BUFFER_SCALE / Math.max(pixelSize, 1e-6));
        try {
            Geometry smoothed = geometry.buffer(distance).buffer(-distance);
            return smoothed.isEmpty() ? geometry : smoothed;
        } catch (RuntimeException ex) {
            return geometry;
        }
    }

    /**
     * Lines and points from unions or differences are dropped; for other collections, only
     * polygons that are direct children are kept.
     */
    private static List<Geometry> extractPolygons(Geometry geometry) {
        var result = new ArrayList<Geometry>();
        if (geometry instanceof Polygon)
            result.add(geometry);
        else if (geometry instanceof MultiPolygon) {
            for (int i = 0; i < geometry.getNumGeometries(); i++)
                result.add(geometry.getGeometryN(i));
        } else {
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                var child = geometry.getGeometryN(i);
                if (child instanceof Polygon)
                    result.add(child);
            }
        }
        return result;
    }

    /**
     * The area measurement is the geometry area times the pixel size squared; 1000 square pixels
     * at 0.5 gives 250.
     */
    private static PathObject createAnnotation(Geometry geometry, ImagePlane plane, PathClass pathClass, PathObject template, double defaultPixelSize) {
        var roi = GeometryTools.geometryToROI(geometry, plane);
        if (roi instanceof PolygonROI)
            cachePolygon(roi);
        var annotation = PathObjects.createAnnotationObject(roi, pathClass);
        if (template.getName() != null && !template.getName().isBlank())
            annotation.setName(template.getName());
        annotation.getMetadata().putAll(template.getMetadata());
        // Template metadata is copied first, so an id from the template is kept and a new one is
        // made only when it is absent.
        if (!annotation.getMetadata().containsKey("id"))
            annotation.getMetadata().put("id", AnalysisClient.murineObjectId(pathClass == null ? "" : pathClass.getName()));
        var measurements = annotation.getMeasurementList();
        measurements.put("Area \u00b5m^2", geometry.getArea() * defaultPixelSize * defaultPixelSize);
        measurements.close();
        return annotation;
    }

    /**
     * Path halving points each visited node at its grandparent, which keeps later lookups short.
     */
    private static int findRoot(int[] parents, int value) {
        while (parents[value] != value) {
            parents[value] = parents[parents[value]];
            value = parents[value];
        }
        return value;
    }

    private static void unionSets(int[] parents, int first, int second) {
        int firstRoot = findRoot(parents, first);
        int secondRoot = findRoot(parents, second);
        // The second set's root is attached under the first, so the root of a merged set is always
        // one of its earlier roots.
        if (firstRoot != secondRoot)
            parents[secondRoot] = firstRoot;
    }

    /**
     * merged holds the final annotations; removed holds hierarchy objects that were merged away,
     * trimmed or dropped and should be replaced.
     */
    static final class MergeResult {
        final List<PathObject> merged;
        final List<PathObject> removed;
        MergeResult(List<PathObject> merged, List<PathObject> removed) {
            this.merged = merged;
            this.removed = removed;
        }
    }
}

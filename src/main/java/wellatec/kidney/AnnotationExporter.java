/*
 * Writes area annotations to disk in one of three formats: a GeoJSON FeatureCollection, a flat
 * JSON array of labelled point lists, or an XML document. Each is streamed by hand into a UTF-8
 * file. All three writers pass every annotation through getPolygonPoints and silently skip the
 * ones it rejects. They take class name, id, model, optional subtype and optional area from the
 * same helpers, so every format carries the same fields. Exporting also changes the annotations:
 * any missing id is generated and stored in metadata, so later exports in any format reuse it.
 */
package wellatec.kidney;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import wellatec.lib.geom.Point2;
import wellatec.lib.objects.PathObject;
import wellatec.lib.roi.interfaces.ROI;

final class AnnotationExporter {
    private AnnotationExporter() {}

    static void writeGeoJson(List<PathObject> annotations, Path path, String slide) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("{\"type\":\"FeatureCollection\",\"metadata\":{\"slide\":\"");
            writer.write(escapeJson(slide));
            writer.write("\",\"coord\":\"level-0 pixels\"},\"features\":[");
            // The first flag puts commas only between features that are actually written, so
            // skipped annotations never leave a stray or trailing comma.
            boolean first = true;
            for (PathObject annotation : annotations) {
                List<Point2> points = getPolygonPoints(annotation);
                if (points == null)
                    continue;
                if (!first)
                    writer.write(",");
                first = false;
                writer.write("{\"type\":\"Feature\",\"properties\":{\"name\":\"");
                writer.write(escapeJson(getClassName(annotation)));
                writer.write("\",\"id\":\"");
                writer.write(escapeJson(getObjectId(annotation)));
                writer.write("\",\"model\":\"");
                writer.write(escapeJson(getModel(annotation)));
                String subtype = getSubtype(annotation);
                if (subtype != null) {
                    writer.write("\",\"subtype\":\"");
                    writer.write(escapeJson(subtype));
                }
                // Closes whichever string is still open, model or subtype, since both branches end
                // inside a quoted value.
                writer.write("\"");
                writeAreaField(writer, annotation, "area_um2");
                writer.write("},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[");
                writePoints(writer, points);
                writer.write("]]}}");
            }
            writer.write("]}");
        }
    }

    static void writeLabelJson(List<PathObject> annotations, Path path, String slide) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("[");
            boolean first = true;
            for (PathObject annotation : annotations) {
                List<Point2> points = getPolygonPoints(annotation);
                if (points == null)
                    continue;
                if (!first)
                    writer.write(",");
                first = false;
                writer.write("{\"label\":\"");
                writer.write(escapeJson(getClassName(annotation)));
                writer.write("\",\"id\":\"");
                writer.write(escapeJson(getObjectId(annotation)));
                writer.write("\",\"model\":\"");
                writer.write(escapeJson(getModel(annotation)));
                // Unlike the GeoJSON writer, this closes the model string at once, so the optional
                // subtype opens and closes its own value.
                writer.write("\",\"shapeType\":\"polygon\"");
                String subtype = getSubtype(annotation);
                if (subtype != null) {
                    writer.write(",\"subtype\":\"");
                    writer.write(escapeJson(subtype));
                    writer.write("\"");
                }
                writeAreaField(writer, annotation, "area_um2");
                writer.write(",\"points\":[");
                writePoints(writer, points);
                writer.write("]}");
            }
            writer.write("]");
        }
    }

    static void writeAnnotationXml(List<PathObject> annotations, Path path, String slide) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write("<annotations slide=\"");
            writer.write(escapeXml(slide));
            writer.write("\" coord=\"level-0 px\">\n");
            for (PathObject annotation : annotations) {
                List<Point2> points = getPolygonPoints(annotation);
                if (points == null)
                    continue;
                writer.write("  <annotation class=\"");
                writer.write(escapeXml(getClassName(annotation)));
                writer.write("\" id=\"");
                writer.write(escapeXml(getObjectId(annotation)));
                writer.write("\" model=\"");
                writer.write(escapeXml(getModel(annotation)));
                String subtype = getSubtype(annotation);
                if (subtype != null) {
                    writer.write("\" subtype=\"");
                    writer.write(escapeXml(subtype));
                }
                // The area is written from the unrounded Double, unlike point coordinates.
                Double area = getAreaMeasurement(annotation);
                if (area != null) {
                    writer.write("\" area_um2=\"");
                    writer.write(String.valueOf(area));
                }
                // The closing quote ends whichever attribute was written last: model, subtype or
                // area_um2.
                writer.write("\">\n");
                for (Point2 point : points) {
                    writer.write("    <point x=\"");
                    writer.write(formatCoordinate(point.getX()));
                    writer.write("\" y=\"");
                    writer.write(formatCoordinate(point.getY()));
                    writer.write("\"/>\n");
                }
                writer.write("  </annotation>\n");
            }
            writer.write("</annotations>\n");
        }
    }

    /**
     * Returns null, which drops the annotation from every format, in any of these cases: there is
     * no ROI, the ROI is empty or not an area, fewer than three points come back, or any
     * coordinate is NaN.
     */
    private static List<Point2> getPolygonPoints(PathObject annotation) {
        if (!annotation.hasROI())
            return null;
        ROI roi = annotation.getROI();
        if (roi == null || roi.isEmpty() || !roi.isArea())
            return null;
        List<Point2> raw = roi.getAllPoints();
        if (raw == null || raw.size() < 3)
            return null;
        List<Point2> points = new ArrayList<>(raw.size());
        for (Point2 point : raw) {
            if (Double.isNaN(point.getX()) || Double.isNaN(point.getY()))
                return null;
            points.add(point);
        }
        // Start the ring at the vertex closest to the origin
        int startIndex = 0;
        // Squared distance is enough for comparing distances, and the strict < keeps the earliest
        // vertex on ties. For example, (10,10), (2,3), (5,1) give 200, 13 and 26, so the ring
        // starts at (2,3).
        double minDistance = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            Point2 point = points.get(i);
            double distance = point.getX() * point.getX() + point.getY() * point.getY();
            if (distance < minDistance) {
                minDistance = distance;
                startIndex = i;
            }
        }
        // Rotation keeps the vertex order, and the first vertex is appended again to close the
        // ring, giving n+1 points: (2,3), (5,1), (10,10), (2,3).
        List<Point2> rotated = new ArrayList<>(points.size() + 1);
        for (int i = 0; i < points.size(); i++) {
            rotated.add(points.get((startIndex + i) % points.size()));
        }
        rotated.add(rotated.get(0));
        return rotated;
    }

    private static String getClassName(PathObject annotation) {
        // An unclassified annotation gets a fixed default label instead of a null name.
        return annotation.getPathClass() == null ? "未分类" : annotation.getPathClass().getName();
    }

    private static String getObjectId(PathObject annotation) {
        // A missing or blank id is generated from the class name by AnalysisClient.murineObjectId
        // and written back into the metadata, so the annotation keeps that id on later exports.
        String id = annotation.getMetadata().get("id");
        if (id == null || id.isBlank()) {
            id = AnalysisClient.murineObjectId(getClassName(annotation));
            annotation.getMetadata().put("id", id);
        }
        return id;
    }

    private static String getModel(PathObject annotation) {
        // Unlike the id, the default model label is not stored back on the annotation.
        String model = annotation.getMetadata().get("model");
        if (model == null || model.isBlank())
            model = AnalysisClient.speciesLabel("mouse");
        return model;
    }

    private static String getSubtype(PathObject annotation) {
        // The annotation's name serves as the subtype; a null or blank name gives null, and every
        // writer then leaves the field out.
        String subtype = annotation.getName();
        return subtype == null || subtype.isBlank() ? null : subtype;
    }

    private static Double getAreaMeasurement(PathObject annotation) {
        // A missing or NaN area yields null. Any RuntimeException from the measurement list is
        // also turned into null, so one bad annotation loses only its area instead of aborting the
        // file.
        try {
            var measurements = annotation.getMeasurementList();
            Double area = measurements.get("Area µm^2");
            return area == null || Double.isNaN(area) ? null : area;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static void writeAreaField(BufferedWriter writer, PathObject annotation, String key) throws IOException {
        Double area = getAreaMeasurement(annotation);
        if (area != null) {
            // Writes the area as a bare JSON number in Double's string form after a leading comma;
            // for example, 1523.75 becomes ,"area_um2":1523.75.
            writer.write(",\"" + key + "\":" + area);
        }
    }

    private static void writePoints(BufferedWriter writer, List<Point2> points) throws IOException {
        for (int i = 0; i < points.size(); i++) {
            if (i > 0)
                writer.write(",");
            writer.write("[");
            writer.write(formatCoordinate(points.get(i).getX()));
            writer.write(",");
            writer.write(formatCoordinate(points.get(i).getY()));
            writer.write("]");
        }
    }

    private static String formatCoordinate(double value) {
        // Rounds half up to two decimals and drops a zero fraction. For example, 12.3456 becomes
        // 1234.56, rounds to 1235 and is written as "12.35"; 7.001 becomes 700.1, rounds to 700
        // and is written as "7".
        double rounded = Math.round(value * 100.0) / 100.0;
        if (rounded == Math.floor(rounded))
            return String.valueOf((long) rounded);
        return String.valueOf(rounded);
    }

    private static String escapeJson(String text) {
        StringBuilder builder = new StringBuilder(text.length() + 8);
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"':
                    builder.append("\\\"");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        builder.append(String.format("\\u%04x", (int) c));
                    } else {
                        builder.append(c);
                    }
                    break;
            }
        }
        return builder.toString();
    }

    private static String escapeXml(String text) {
        // & is replaced first; if it were replaced later, it would turn the &lt; produced for <
        // into &amp;lt;.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}

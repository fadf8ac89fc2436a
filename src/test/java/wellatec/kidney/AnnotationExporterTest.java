/*
 * Exercises the three annotation writers by exporting small hand-built polygon annotations into a
 * temporary folder and reading the text back. GeoJSON and label JSON are compared with exact
 * strings, which pins key order and number formatting. The XML is parsed with the JDK DOM parser
 * and checked attribute by attribute. The cases cover optional fields, skipping annotations that
 * have no usable polygon, coordinate rounding, text escaping, and an id that is generated once
 * when missing and then written back into the annotation's metadata so that later exports reuse
 * it.
 */
package wellatec.kidney;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;
import org.w3c.dom.Element;

import wellatec.lib.geom.Point2;
import wellatec.lib.objects.PathObject;
import wellatec.lib.objects.PathObjects;
import wellatec.lib.objects.classes.PathClass;
import wellatec.lib.regions.ImagePlane;
import wellatec.lib.roi.GeometryTools;
import wellatec.lib.roi.PolygonROI;

class AnnotationExporterTest {
    /**
     * JUnit supplies this folder. With the default per-method test instances, each test gets its
     * own folder.
     */
    @TempDir
    Path dir;

    /**
     * Takes flat x,y pairs; an odd count throws on the missing y. A null class name gives an
     * unclassified annotation. The merger tests reuse this helper.
     */
    static PathObject annotation(String className, double... xy) {
        List<Point2> points = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2)
            points.add(new Point2(xy[i], xy[i + 1]));
        var pathClass = className == null ? null : PathClass.getInstance(className);
        return PathObjects.createAnnotationObject(new PolygonROI(points, ImagePlane.getDefaultPlane()), pathClass);
    }

    /** Two annotations: a glomerulus with id, model, subtype and area, and a bare tubule. */
    private static List<PathObject> sample() {
        // The vertices are given as (10,10), (2,3), (5,1). The expected outputs list the ring
        // starting at (2,3) and closed back to it, so the exported vertex order differs from the
        // input.
        var glomerulus = annotation("肾小球", 10, 10, 2, 3, 5, 1);
        glomerulus.getMetadata().put("id", "g1");
        glomerulus.getMetadata().put("model", "m1");
        // The name is expected under "subtype" and the measurement under "area_um2". The tubule
        // has neither, and its expected output leaves both keys out rather than writing them
        // empty.
        glomerulus.setName("sclerotic");
        glomerulus.getMeasurementList().put("Area µm^2", 1523.75);
        var tubule = annotation("肾小管", 100, 100, 110, 100, 110, 110);
        tubule.getMetadata().put("id", "t1");
        tubule.getMetadata().put("model", "m2");
        return List.of(glomerulus, tubule);
    }

    /**
     * Format 0 is GeoJSON, 1 is label JSON and anything else is XML. Each format writes its own
     * file, so a later call overwrites only an earlier export in the same format.
     */
    private String write(int format, List<PathObject> annotations, String slide) throws Exception {
        Path path = dir.resolve("out" + format);
        if (format == 0)
            AnnotationExporter.writeGeoJson(annotations, path, slide);
        else if (format == 1)
            AnnotationExporter.writeLabelJson(annotations, path, slide);
        else
            AnnotationExporter.writeAnnotationXml(annotations, path, slide);
        return Files.readString(path);
    }

    @Test
    void writesGeoJson() throws Exception {
        // Whole-number coordinates are expected without a decimal point, and the area as 1523.75.
        assertEquals("{\"type\":\"FeatureCollection\",\"metadata\":{\"slide\":\"s.svs\",\"coord\":\"level-0 pixels\"},"
                + "\"features\":[{\"type\":\"Feature\",\"properties\":{\"name\":\"肾小球\",\"id\":\"g1\",\"model\":\"m1\","
                + "\"subtype\":\"sclerotic\",\"area_um2\":1523.75},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":"
                + "[[[2,3],[5,1],[10,10],[2,3]]]}},{\"type\":\"Feature\",\"properties\":{\"name\":\"肾小管\",\"id\":\"t1\","
                + "\"model\":\"m2\"},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":"
                + "[[[100,100],[110,100],[110,110],[100,100]]]}}]}", write(0, sample(), "s.svs"));
    }

    @Test
    void writesLabelJson() throws Exception {
        assertEquals("[{\"label\":\"肾小球\",\"id\":\"g1\",\"model\":\"m1\",\"shapeType\":\"polygon\",\"subtype\":\"sclerotic\","
                + "\"area_um2\":1523.75,\"points\":[[2,3],[5,1],[10,10],[2,3]]},{\"label\":\"肾小管\",\"id\":\"t1\",\"model\":\"m2\","
                + "\"shapeType\":\"polygon\",\"points\":[[100,100],[110,100],[110,110],[100,100]]}]", write(1, sample(), "s.svs"));
    }

    @Test
    void writesAnnotationXml() throws Exception {
        // The XML is parsed from its UTF-8 bytes, so the class names must survive the encoding
        // round trip to match.
        String xml = write(2, sample(), "s.svs");
        var document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        var nodes = document.getElementsByTagName("annotation");
        assertEquals(2, nodes.getLength());
        var first = (Element) nodes.item(0);
        assertEquals("肾小球", first.getAttribute("class"));
        assertEquals("sclerotic", first.getAttribute("subtype"));
        assertEquals("1523.75", first.getAttribute("area_um2"));
        var points = first.getElementsByTagName("point");
        assertEquals(4, points.getLength());
        assertEquals("2", ((Element) points.item(0)).getAttribute("x"));
        assertEquals("3", ((Element) points.item(3)).getAttribute("y"));
        var second = (Element) nodes.item(1);
        // The bare tubule must have no subtype or area attribute at all, not even empty ones.
        assertFalse(second.hasAttribute("subtype") || second.hasAttribute("area_um2"));
        assertEquals("s.svs", document.getDocumentElement().getAttribute("slide"));
    }

    @Test
    void skipsAnnotationsWithoutAPolygonAndLeavesNoStrayComma() throws Exception {
        // A line ROI, a two-point polygon and a null ROI should all be skipped, leaving only the
        // kept square in every format.
        var line = PathObjects.createAnnotationObject(GeometryTools.geometryToROI(GeometryTools.getDefaultFactory()
                .createLineString(new Coordinate[]{new Coordinate(0, 0), new Coordinate(5, 5), new Coordinate(9, 0)}),
                ImagePlane.getDefaultPlane()), null);
        var twoPoints = annotation("肾小球", 1, 1, 4, 4);
        var noRoi = PathObjects.createAnnotationObject(null, null);
        var kept = annotation("肾小球", 0, 0, 10, 0, 10, 10);
        kept.getMetadata().put("id", "k");
        var list = List.of(line, kept, twoPoints, noRoi);
        String geoJson = write(0, list, "s");
        // "features":[{ together with the ending }}]} shows that the skipped entries left no comma
        // before or after the single feature.
        assertTrue(geoJson.contains("\"features\":[{") && geoJson.endsWith("}}]}"), geoJson);
        assertEquals(1, geoJson.split("\"Feature\"").length - 1);
        String labels = write(1, list, "s");
        assertTrue(labels.startsWith("[{") && labels.endsWith("]}]") && !labels.contains(",,"), labels);
        assertEquals(1, write(2, list, "s").split("<annotation ").length - 1);
        // A list in which every entry is skipped gives an empty JSON array.
        assertEquals("[]", write(1, List.of(line), "s"));
    }

    @Test
    void roundsCoordinatesAndEscapesText() throws Exception {
        // Coordinates are expected rounded to two decimals: 12.3456 becomes 12.35, 7.001 becomes 7
        // and 30.129 becomes 30.13.
        var annotation = annotation(null, 12.3456, 7.001, 20.5, 7.001, 20.5, 30.129);
        annotation.getMetadata().put("id", "a\"b\\c");
        annotation.setName("<x&y>");
        String geoJson = write(0, List.of(annotation), "q\"s");
        assertTrue(geoJson.contains("[[12.35,7],[20.5,7],[20.5,30.13],[12.35,7]]"), geoJson);
        // In JSON the quote and the backslash must arrive escaped, in the slide name as well as in
        // the id.
        assertTrue(geoJson.contains("\"slide\":\"q\\\"s\"") && geoJson.contains("\"id\":\"a\\\"b\\\\c\""), geoJson);
        // A null class is exported under the fixed name checked here, in JSON and XML alike.
        assertTrue(geoJson.contains("\"name\":\"未分类\""), geoJson);
        String xml = write(2, List.of(annotation), "q\"s");
        // In XML, <, & and > in the name and the quote in the slide attribute must come out as
        // entities.
        assertTrue(xml.contains("subtype=\"&lt;x&amp;y&gt;\"") && xml.contains("slide=\"q&quot;s\""), xml);
        assertTrue(xml.contains("class=\"未分类\""), xml);
    }

    @Test
    void generatesAMissingIdOnceAndReusesIt() throws Exception {
        var annotation = annotation("肾小球", 0, 0, 10, 0, 10, 10);
        // A blank id counts as missing.
        annotation.getMetadata().put("id", " ");
        String first = write(0, List.of(annotation), "s");
        String id = annotation.getMetadata().get("id");
        // The generated id has the form "mouse-", then the class name, then "-" and a UUID, as
        // AnalysisClient.murineObjectId builds it.
        assertTrue(id.startsWith("mouse-肾小球-"), id);
        assertTrue(first.contains("\"id\":\"" + id + "\""));
        // A second export in a different format must carry the same id, which shows that the first
        // export stored it.
        assertTrue(write(2, List.of(annotation), "s").contains("id=\"" + id + "\""));
        assertEquals(id, annotation.getMetadata().get("id"));
    }
}

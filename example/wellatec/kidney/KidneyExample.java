/*
 * Plays the host viewer's part for one run, and no more: reads annotations from a text file,
 * merges the new ones into the hierarchy as the plug-in does, exports the hierarchy in the three
 * formats and writes a tissue mask. Each input line is "existing|new|cortex <class or -> x,y x,y
 * ..." in level-0 pixels of an image with 0.5 µm pixels.
 * Usage: KidneyExample <annotations file> <output folder> [thumbnail PNG]
 */
package wellatec.kidney;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import wellatec.lib.geom.Point2;
import wellatec.lib.objects.PathObject;
import wellatec.lib.objects.PathObjects;
import wellatec.lib.objects.classes.PathClass;
import wellatec.lib.objects.hierarchy.PathObjectHierarchy;
import wellatec.lib.regions.ImagePlane;
import wellatec.lib.roi.PolygonROI;
import wellatec.lib.roi.interfaces.ROI;

/**
 * Holds only the command-line entry point; the private constructor below keeps the class from
 * being instantiated.
 */
public final class KidneyExample {
    /**
     * Microns per level-0 pixel. An area in px² times 0.5² = 0.25 gives µm², and the same value
     * goes to the merger and the mask builder.
     */
    private static final double PIXEL_SIZE = 0.5;

    private KidneyExample() {}

    public static void main(String[] args) throws IOException {
        // With fewer than two arguments the program prints the usage line and exits with status 2
        // before any file is read or created.
        if (args.length < 2) {
            System.err.println("usage: KidneyExample <annotations file> <output folder> [thumbnail PNG]");
            System.exit(2);
        }
        Path input = Path.of(args[0]);
        // createDirectories returns the folder and accepts one that already exists, so a rerun
        // writes over the previous outputs.
        Path output = Files.createDirectories(Path.of(args[1]));
        var hierarchy = new PathObjectHierarchy();
        var batch = new ArrayList<PathObject>();
        var cortexROIs = new ArrayList<ROI>();
        // These become the largest x and y over every point of every line, including "new" ones,
        // and serve as the image extent for the mask.
        double width = 0;
        double height = 0;
        for (String line : Files.readAllLines(input)) {
            String[] parts = line.trim().split("\\s+");
            // An empty line trims and splits to a single empty token and is skipped here, as is
            // any line whose first token starts with "#".
            if (parts.length < 2 || parts[0].startsWith("#"))
                continue;
            var points = new ArrayList<Point2>();
            // Points begin at the third token. A token without a comma, or one that is not a
            // number, throws and ends the run.
            for (int i = 2; i < parts.length; i++) {
                String[] xy = parts[i].split(",");
                double x = Double.parseDouble(xy[0]);
                double y = Double.parseDouble(xy[1]);
                points.add(new Point2(x, y));
                width = Math.max(width, x);
                height = Math.max(height, y);
            }
            var roi = new PolygonROI(points, ImagePlane.getDefaultPlane());
            // A class token of "-" gives an unclassified annotation.
            var annotation = PathObjects.createAnnotationObject(roi, "-".equals(parts[1]) ? null : PathClass.getInstance(parts[1]));
            // New annotations only collect in the batch. They get no area measurement and are not
            // added to the hierarchy until the merge. Any first token other than "new" or "cortex"
            // is handled as an existing annotation.
            if (parts[0].equals("new")) {
                batch.add(annotation);
                continue;
            }
            // The host keeps an area measurement on every stored annotation.
            annotation.getMeasurementList().put("Area µm^2", roi.getGeometry().getArea() * PIXEL_SIZE * PIXEL_SIZE);
            // Cortex annotations still go into the hierarchy below. Their ROIs are also handed to
            // the merger separately.
            if (parts[0].equals("cortex")) {
                annotation.getMetadata().put("kidney_cortex", "true");
                cortexROIs.add(roi);
            }
            hierarchy.addObject(annotation);
        }

        // The batch is merged within itself first. Only the merged set is then joined to what the
        // hierarchy already holds.
        var merged = KidneyAnnotationMerger.mergeAnnotations(batch, PIXEL_SIZE);
        var result = KidneyAnnotationMerger.mergeWithHierarchy(hierarchy, merged, cortexROIs, PIXEL_SIZE);
        // The existing annotations absorbed by the merge are removed, and their merged
        // replacements are added in their place.
        result.removed.forEach(hierarchy::removeObject);
        result.merged.forEach(hierarchy::addObject);
        System.out.printf("%d new annotations merged into %d; %d annotations added and %d existing removed%n",
                batch.size(), merged.size(), result.merged.size(), result.removed.size());

        // A copy of every annotation left after the merge, cortex and untouched ones included, is
        // passed unchanged to all three writers. The input file's name is used as the slide name.
        List<PathObject> annotations = new ArrayList<>(hierarchy.getAnnotationObjects());
        String slide = input.getFileName().toString();
        AnnotationExporter.writeGeoJson(annotations, output.resolve("annotations.geojson"), slide);
        AnnotationExporter.writeLabelJson(annotations, output.resolve("annotations.json"), slide);
        AnnotationExporter.writeAnnotationXml(annotations, output.resolve("annotations.xml"), slide);
        System.out.println("wrote annotations.geojson, annotations.json and annotations.xml to " + output);

        // Only the annotations produced by the merge contribute centroids to the mask, in level-0
        // pixel coordinates.
        double[][] centroids = result.merged.stream().map(a -> a.getROI().getGeometry().getCentroid())
                .map(c -> new double[]{c.getX(), c.getY()}).toArray(double[][]::new);
        // The thumbnail is optional and stays null without a third argument.
        var thumbnail = args.length > 2 ? ImageIO.read(Path.of(args[2]).toFile()) : null;
        var mask = TissueMask.build(centroids, thumbnail, width, height, PIXEL_SIZE);
        int outputWidth = 512;
        // The mask is 512 px wide and keeps the extent's aspect ratio. A 2000 × 1000 px extent
        // gives round(512 × 1000 / 2000) = 256 rows. Math.max keeps the height at one row or more.
        int outputHeight = Math.max(1, (int) Math.round(outputWidth * height / width));
        // The rendered window runs from the origin to the full extent found above.
        Files.write(output.resolve("mask.png"), mask.renderPng(0, 0, width, height, outputWidth, outputHeight));
        System.out.println("wrote mask.png: " + mask.description);
        System.out.printf("%d tissue outlines, %d rim outlines%n", mask.getTissueOutlines().size(), mask.getRimOutlines().size());
    }
}

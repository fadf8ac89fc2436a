/*
 * Builds a coarse boolean grid over an image region that marks tissue near a set of points, then
 * hands it out as outline polygons or as a grayscale PNG. build splits an optional thumbnail into
 * tissue and background, using Otsu's method on luminance plus a saturation test, and cleans the
 * result morphologically. It then divides tissue into a band within a set distance of
 * border-connected background and the deeper remainder, and joins the band with tissue that lies
 * inside a closing of discs stamped around the points. The instance keeps the combined mask, the
 * tissue grid and the deeper grid, together with the cell size that maps grid indices back to
 * image coordinates. getTissueOutlines, getRimOutlines and renderPng only read these grids, so
 * after build they can be called in any order.
 */
package wellatec.kidney;

import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import wellatec.lib.geom.Point2;

final class TissueMask {

    /**
     * Lower bound, in microns, on the grid cell size when no image is given.
     */
    private static final double minStepUm = 16.0;
    /**
     * Radius in microns of the disc stamped around each input point.
     */
    private static final double pointRadiusUm = 150.0;
    /**
     * Radius in microns of the dilate-then-erode closing applied to the stamped discs; discs
     * closer together than about twice this are merged into one region.
     */
    private static final double closingRadiusUm = 700.0;
    /**
     * Upper bound in microns on the band width measured inward from background; build may shrink
     * it to 70% of the deepest tissue distance.
     */
    private static final double maxRimUm = 1800.0;
    /**
     * Largest side, in cells, of the grid built when no image is given.
     */
    private static final int maxMaskSize = 5200;
    /**
     * Final combined grid, indexed [row][column]; renderPng samples it, and getTissueOutlines
     * traces it when tissue is unset.
     */
    private final boolean[][] mask;
    /**
     * Tissue cells farther than the band width from border-connected background; set only by
     * build.
     */
    private boolean[][] rim;
    private boolean[][] tissue;
    /**
     * Microns per grid cell, from micronsPerPixel times the averaged cell size.
     */
    private final double pixelSize;
    /**
     * Image-coordinate origin of the grid; build always passes zero.
     */
    private final double offsetX;
    private final double offsetY;
    /**
     * Size of one grid cell in image units; traceOutlines and renderPng use it to map between grid
     * indices and image coordinates.
     */
    private final double stepX;
    private final double stepY;
    /**
     * Summary of grid size, band width in cells and cell counts, filled in by build.
     */
    String description = "";

    private TissueMask(boolean[][] mask, double pixelSize, double offsetX, double offsetY,
            double stepX, double stepY) {
        this.mask = mask;
        this.pixelSize = pixelSize;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.stepX = stepX;
        this.stepY = stepY;
    }

    /**
     * Points are [x, y] pairs in the same units as width and height, and micronsPerPixel must be
     * positive. When an image is given, its pixel size becomes the grid size, so the image should
     * cover the whole width by height region.
     */
    static TissueMask build(double[][] points, BufferedImage image,
            double width, double height, double micronsPerPixel) {
        int maskW, maskH;
        if (image == null) {
            // Mask step in image pixels: at least minStepUm, and no side larger than maxMaskSize
            double scale = Math.max(minStepUm / micronsPerPixel, Math.max(width, height) / maxMaskSize);
            // Example: width 100000, height 80000 and 0.25 µm per pixel give 64 from minStepUm and
            // about 19.2 from the size limit, so scale is 64 and the grid is 1563 by 1250.
            maskW = Math.max(1, (int) Math.ceil(width / scale));
            maskH = Math.max(1, (int) Math.ceil(height / scale));
        } else {
            maskW = image.getWidth();
            maskH = image.getHeight();
        }
        // Ceiling rounding or the thumbnail's aspect can make cells slightly non-square; step
        // averages both sides so micron radii convert to a single cell count.
        double stepX = width / maskW;
        double stepY = height / maskH;
        double step = (stepX + stepY) / 2.0;

        boolean[][] tissueGrid = new boolean[maskH][maskW];
        if (image != null) {
            // Luminance uses integer Rec. 601 weights and stays within 0 to 255, so it can index
            // the histogram directly; saturation is (max - min) / max, taken as 0 for black.
            int[] histogram = new int[256];
            double[] saturation = new double[maskW * maskH];
            int[] intensity = new int[maskW * maskH];
            for (int y = 0; y < maskH; y++) {
                for (int x = 0; x < maskW; x++) {
                    int rgb = image.getRGB(x, y);
                    int red = (rgb >> 16) & 0xff;
                    int green = (rgb >> 8) & 0xff;
                    int blue = rgb & 0xff;
                    int value = (red * 299 + green * 587 + blue * 114) / 1000;
                    intensity[y * maskW + x] = value;
                    histogram[value]++;
                    int maximum = Math.max(red, Math.max(green, blue));
                    int minimum = Math.min(red, Math.min(green, blue));
                    saturation[y * maskW + x] = maximum == 0 ? 0 : (maximum - minimum) * 1.0 / maximum;
                }
            }
            // Otsu search: background and sumBackground hold the count and weighted sum of values
            // up to i, and meanDifference squared over background times foreground is proportional
            // to the between-class variance. If every pixel has the same value, the loop breaks
            // before any comparison and threshold stays at 200.
            int total = maskW * maskH;
            double sum = 0;
            for (int i = 0; i < 256; i++) {
                sum += i * histogram[i];
            }
            double background = 0;
            double sumBackground = 0;
            double maxVariance = -1;
            int threshold = 200;
            for (int i = 0; i < 256; i++) {
                background += histogram[i];
                if (background == 0) {
                    continue;
                }
                double foreground = total - background;
                if (foreground == 0) {
                    break;
                }
                sumBackground += i * histogram[i];
                double meanDifference = sum * background / total - sumBackground;
                double variance = meanDifference * meanDifference / (background * foreground);
                if (variance > maxVariance) {
                    maxVariance = variance;
                    threshold = i;
                }
            }
            // A cell counts as tissue when it is darker than 14 levels above the Otsu split
            // (capped at 248) or has saturation above 0.05, so faint stained regions still count;
            // for example, a threshold of 220 gives 234.
            int darkThreshold = Math.min(threshold + 14, 248);
            for (int y = 0; y < maskH; y++) {
                for (int x = 0; x < maskW; x++) {
                    int index = y * maskW + x;
                    tissueGrid[y][x] = intensity[index] < darkThreshold || saturation[index] > 0.05;
                }
            }
            // Drops tiny 4-connected specks, then a radius-2 closing fills small gaps and
            // pinholes.
            tissueGrid = removeSmallIslands(tissueGrid);
            tissueGrid = dilate(tissueGrid, 2);
            tissueGrid = erode(tissueGrid, 2);
        } else {
            // With no image, every cell is tissue.
            for (int y = 0; y < maskH; y++) {
                for (int x = 0; x < maskW; x++) {
                    tissueGrid[y][x] = true;
                }
            }
        }

        // Each point becomes a filled disc; the half-width of each row is sqrt(r² - dy²),
        // truncated. Example: with r = 3 and dy = 2 the range is 2, so columns centerX - 2 to
        // centerX + 2 are set. Parts of the disc outside the grid are clipped.
        boolean[][] seedMask = new boolean[maskH][maskW];
        // Example: 150 µm with 0.25 µm pixels and 64-pixel cells (16 µm) gives round(9.375) = 9
        // cells.
        int seedRadius = Math.max(1, (int) Math.round(pointRadiusUm / (micronsPerPixel * step)));
        for (double[] point : points) {
            int centerX = (int) Math.round(point[0] / stepX);
            int centerY = (int) Math.round(point[1] / stepY);
            for (int dy = -seedRadius; dy <= seedRadius; dy++) {
                int y = centerY + dy;
                if (y < 0 || y >= maskH) {
                    continue;
                }
                int range = (int) Math.sqrt(seedRadius * seedRadius - dy * dy);
                int xMin = Math.max(0, centerX - range);
                int xMax = Math.min(maskW - 1, centerX + range);
                for (int x = xMin; x <= xMax; x++) {
                    seedMask[y][x] = true;
                }
            }
        }
        // A large closing joins discs from nearby points into one region, and the erosion brings
        // its outer edge back to about where the discs were; at 16 µm per cell this is
        // round(43.75) = 44 cells.
        int closingRadius = Math.max(1, (int) Math.round(closingRadiusUm / (micronsPerPixel * step)));
        boolean[][] closed = erode(dilate(seedMask, closingRadius), closingRadius);

        int rimRadius = Math.max(1, (int) Math.round(maxRimUm / (micronsPerPixel * step)));
        // Distances are in cells to the nearest background cell connected to the grid edge, so
        // holes enclosed by tissue do not count as background here. If no such cell exists (no
        // image, or tissue reaching all four edges), every distance stays at the transform's large
        // initial value, there is no band, and the closed seed region alone selects tissue.
        float[][] distances = distanceTransform(outsideRegion(tissueGrid));
        int maximumDistance = 0;
        boolean hasBackground = false;
        for (int y = 0; y < maskH; y++) {
            for (int x = 0; x < maskW; x++) {
                hasBackground |= distances[y][x] == 0;
                if (tissueGrid[y][x] && distances[y][x] > maximumDistance) {
                    maximumDistance = (int) distances[y][x];
                }
            }
        }
        // The cap leaves some deeper tissue in thin specimens: a deepest distance of 50 cells with
        // rimRadius 113 (1800 / 16) gives 35.
        if (maximumDistance > 0 && rimRadius > maximumDistance * 0.7) {
            rimRadius = Math.max(1, (int) (maximumDistance * 0.7));
        }
        // Background cells have distance 0 and so are inside too; they drop out when intersected
        // with tissueGrid.
        boolean[][] inside = new boolean[maskH][maskW];
        for (int y = 0; y < maskH; y++) {
            for (int x = 0; x < maskW; x++) {
                inside[y][x] = distances[y][x] <= rimRadius;
            }
        }
        boolean[][] band = new boolean[maskH][maskW];
        for (int y = 0; y < maskH; y++) {
            for (int x = 0; x < maskW; x++) {
                band[y][x] = tissueGrid[y][x] && inside[y][x];
            }
        }
        // Grows the band by round(600 / (micronsPerPixel * step)) cells, 38 at 16 µm per cell.
        // combined then adds deeper tissue only where it is both inside the closed seed region and
        // within that reach of the band, or anywhere in that region when there is no background.
        boolean[][] grown = dilate(band, Math.max(1, (int) Math.round(600.0 / (micronsPerPixel * step))));
        boolean[][] combined = new boolean[maskH][maskW];
        int tissueCount = 0;
        int bandCount = 0;
        int outputCount = 0;
        for (int y = 0; y < maskH; y++) {
            for (int x = 0; x < maskW; x++) {
                combined[y][x] = band[y][x] || (tissueGrid[y][x] && closed[y][x] && (grown[y][x] || !hasBackground));
                if (tissueGrid[y][x]) {
                    tissueCount++;
                }
                if (band[y][x]) {
                    bandCount++;
                }
                if (combined[y][x]) {
                    outputCount++;
                }
            }
        }
        // With zero offsets, grid cell (x, y) starts at image coordinate (x * stepX, y * stepY).
        TissueMask result = new TissueMask(combined, micronsPerPixel * step, 0.0, 0.0, stepX, stepY);
        result.tissue = tissueGrid;
        // Unlike combined, rim is not limited to the seed region: it covers all tissue outside the
        // band.
        result.rim = new boolean[maskH][maskW];
        for (int y = 0; y < maskH; y++) {
            for (int x = 0; x < maskW; x++) {
                result.rim[y][x] = tissueGrid[y][x] && !inside[y][x];
            }
        }
        // The percentage is reported as 0 when there is no tissue, which avoids dividing by zero.
        result.description = String.format(Locale.US,
                "mask=%dx%d step=%.1f rimPx=%d 组织=%d 带=%d 圈=%d(%.0f%%)",
                maskW, maskH, step, rimRadius, tissueCount, bandCount, outputCount,
                tissueCount == 0 ? 0 : 100.0 * outputCount / tissueCount);
        return result;
    }

    /**
     * Breadth-first, 4-connected flood fill of non-tissue cells, seeded from every non-tissue cell
     * on the four edges, so background enclosed by tissue stays false. The queue stores y * width
     * + x. The grid needs at least one row, because grid[0] is read.
     */
    private static boolean[][] outsideRegion(boolean[][] grid) {
        int height = grid.length;
        int width = grid[0].length;
        boolean[][] outside = new boolean[height][width];
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        for (int x = 0; x < width; x++) {
            // Corners are met by both edge loops, and a single-row grid lists the same row twice;
            // the outside check keeps each cell from being queued twice.
            for (int y : new int[]{0, height - 1}) {
                if (!grid[y][x] && !outside[y][x]) {
                    outside[y][x] = true;
                    queue.add(y * width + x);
                }
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x : new int[]{0, width - 1}) {
                if (!grid[y][x] && !outside[y][x]) {
                    outside[y][x] = true;
                    queue.add(y * width + x);
                }
            }
        }
        while (!queue.isEmpty()) {
            int index = queue.poll();
            int y = index / width;
            int x = index % width;
            for (int i = 0; i < 4; i++) {
                int nx = x + (i == 2 ? -1 : i == 3 ? 1 : 0);
                int ny = y + (i == 0 ? -1 : i == 1 ? 1 : 0);
                if (nx >= 0 && nx < width && ny >= 0 && ny < height
                        && !grid[ny][nx] && !outside[ny][nx]) {
                    outside[ny][nx] = true;
                    queue.add(ny * width + nx);
                }
            }
        }
        return outside;
    }

    /**
     * Labels 4-connected tissue components breadth-first, and sizes.get(label) holds each
     * component's cell count. Components smaller than minimumSize are cleared.
     */
    private static boolean[][] removeSmallIslands(boolean[][] grid) {
        int height = grid.length;
        int width = grid[0].length;
        int[] label = new int[height * width];
        Arrays.fill(label, -1);
        List<Integer> sizes = new ArrayList<Integer>();
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        int total = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (grid[y][x]) {
                    total++;
                }
            }
        }
        // The limit is 0.3% of all tissue cells but never below 4: 10000 tissue cells give 30,
        // while 500 give 4.
        int minimumSize = Math.max(4, (int) (total * 0.003));
        for (int y0 = 0; y0 < height; y0++) {
            for (int x0 = 0; x0 < width; x0++) {
                // Labels are set when a cell is queued, not when it is polled, so each cell enters
                // the queue once and size counts it once.
                if (!grid[y0][x0] || label[y0 * width + x0] >= 0) {
                    continue;
                }
                int current = sizes.size();
                int size = 0;
                queue.add(y0 * width + x0);
                label[y0 * width + x0] = current;
                while (!queue.isEmpty()) {
                    int index = queue.poll();
                    int y = index / width;
                    int x = index % width;
                    size++;
                    for (int i = 0; i < 4; i++) {
                        int nx = x + (i == 2 ? -1 : i == 3 ? 1 : 0);
                        int ny = y + (i == 0 ? -1 : i == 1 ? 1 : 0);
                        if (nx >= 0 && nx < width && ny >= 0 && ny < height
                                && grid[ny][nx] && label[ny * width + nx] < 0) {
                            label[ny * width + nx] = current;
                            queue.add(ny * width + nx);
                        }
                    }
                }
                sizes.add(size);
            }
        }
        boolean[][] output = new boolean[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int current = label[y * width + x];
                output[y][x] = current >= 0 && sizes.get(current) >= minimumSize;
            }
        }
        return output;
    }

    /**
     * Traces the cleaned tissue grid and returns polygons in image coordinates; falls back to the
     * combined mask when tissue is unset.
     */
    List<List<Point2>> getTissueOutlines() {
        return tissue == null ? traceOutlines(mask) : traceOutlines(tissue);
    }

    /**
     * Returns an empty immutable list when rim is unset.
     */
    List<List<Point2>> getRimOutlines() {
        return rim == null ? List.of() : traceOutlines(rim);
    }

    /**
     * Adds one unit-high rectangle per horizontal run of set blocks to a java.awt.geom.Area, which
     * merges them into connected regions. It then reads the closed rings from the Area's path.
     * Hole rings come back as separate polygons next to outer ones, with nothing marking which is
     * which.
     */
    private List<List<Point2>> traceOutlines(boolean[][] sourceGrid) {
        int maskHeight = sourceGrid.length;
        int maskWidth = sourceGrid[0].length;
        // Grids wider or taller than 2400 cells are OR-reduced in 2×2 blocks to cut the number of
        // rectangles; for example, 5000 cells become 2500 blocks.
        int block = Math.max(maskHeight, maskWidth) > 2400 ? 2 : 1;
        int blocksY = (maskHeight + block - 1) / block;
        int blocksX = (maskWidth + block - 1) / block;
        boolean[][] blocked = new boolean[blocksY][blocksX];
        for (int y = 0; y < maskHeight; y++) {
            boolean[] row = sourceGrid[y];
            int currentBlockY = y / block;
            for (int x = 0; x < maskWidth; x++) {
                if (row[x]) {
                    blocked[currentBlockY][x / block] = true;
                }
            }
        }
        Area area = new Area();
        for (int y = 0; y < blocksY; y++) {
            int x = 0;
            while (x < blocksX) {
                while (x < blocksX && !blocked[y][x]) {
                    x++;
                }
                int start = x;
                while (x < blocksX && blocked[y][x]) {
                    x++;
                }
                if (x > start) {
                    area.add(new Area(new Rectangle2D.Double(start, y, x - start, 1.0)));
                }
            }
        }
        List<List<Point2>> rings = new ArrayList<List<Point2>>();
        List<Double> areas = new ArrayList<Double>();
        double[] coordinates = new double[6];
        List<Point2> current = null;
        PathIterator iterator = area.getPathIterator(null);
        while (!iterator.isDone()) {
            // Paths built from rectangles hold only straight segments, so move, line and close are
            // enough; the six-slot array still fits any segment type.
            switch (iterator.currentSegment(coordinates)) {
                case PathIterator.SEG_MOVETO:
                    current = new ArrayList<Point2>();
                    current.add(new Point2(coordinates[0], coordinates[1]));
                    break;
                case PathIterator.SEG_LINETO:
                    current.add(new Point2(coordinates[0], coordinates[1]));
                    break;
                case PathIterator.SEG_CLOSE:
                    // The shoelace sum is twice the signed area, and only its absolute value is
                    // used later; rings with fewer than three vertices are dropped.
                    if (current != null && current.size() >= 3) {
                        double shoelaceArea = 0;
                        for (int i = 0; i < current.size(); i++) {
                            Point2 first = current.get(i);
                            Point2 second = current.get((i + 1) % current.size());
                            shoelaceArea += first.getX() * second.getY() - second.getX() * first.getY();
                        }
                        rings.add(current);
                        areas.add(shoelaceArea / 2.0);
                    }
                    current = null;
                    break;
                default:
                    break;
            }
            iterator.next();
        }
        List<List<Point2>> output = new ArrayList<List<Point2>>();
        double blockWidth = block * stepX;
        double blockHeight = block * stepY;
        for (int i = 0; i < rings.size(); i++) {
            double scaledArea = Math.abs(areas.get(i)) * blockWidth * blockHeight;
            // Skips rings enclosing less than 200 × 200 in the squared units of stepX and stepY.
            if (scaledArea < 200.0 * 200.0) {
                continue;
            }
            List<Point2> points = new ArrayList<Point2>();
            for (Point2 point : rings.get(i)) {
                // Ring vertices sit on block corners, so with a block width of 64, corner 10 maps
                // to 640, where block 10 starts.
                points.add(new Point2(offsetX + point.getX() * blockWidth,
                        offsetY + point.getY() * blockHeight));
            }
            // Three rounds of corner cutting double the vertex count each time, so a 4-point ring
            // becomes 32 points.
            output.add(smoothPolygon(points, 3));
        }
        return output;
    }

    /**
     * Samples the mask by nearest neighbour at each output pixel centre over the image-coordinate
     * window, writing 255 for set cells and 0 otherwise; positions past the grid are clamped to
     * edge cells. Example: x = 0, width = 6400 and outputWidth = 100 put pixel 0 at 32, which is
     * column 0 when stepX is 64.
     */
    byte[] renderPng(double x, double y, double width, double height, int outputWidth, int outputHeight)
            throws IOException {
        BufferedImage image = new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_BYTE_GRAY);
        for (int py = 0; py < outputHeight; py++) {
            double imageY = y + (py + 0.5) * height / outputHeight;
            int maskY = Math.min(mask.length - 1, Math.max(0, (int) (imageY / stepY - offsetY / stepY)));
            for (int px = 0; px < outputWidth; px++) {
                double imageX = x + (px + 0.5) * width / outputWidth;
                int maskX = Math.min(mask[0].length - 1, Math.max(0, (int) (imageX / stepX - offsetX / stepX)));
                image.getRaster().setSample(px, py, 0, mask[maskY][maskX] ? 255 : 0);
            }
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ImageIO.write(image, "png", stream);
        return stream.toByteArray();
    }

    /**
     * Chaikin corner cutting on a closed ring: each edge, including last to first, becomes points
     * at 1/4 and 3/4 along it, so (0,0)–(4,0) gives (1,0) and (3,0). The original vertices are
     * dropped and convex corners pull inward slightly. Rings with fewer than two points are
     * returned unchanged.
     */
    private static List<Point2> smoothPolygon(List<Point2> polygon, int iterations) {
        List<Point2> current = polygon;
        for (int iteration = 0; iteration < iterations && current.size() >= 2; iteration++) {
            List<Point2> next = new ArrayList<Point2>(current.size() * 2);
            int count = current.size();
            for (int i = 0; i < count; i++) {
                Point2 first = current.get(i);
                Point2 second = current.get((i + 1) % count);
                next.add(new Point2(first.getX() * 0.75 + second.getX() * 0.25,
                        first.getY() * 0.75 + second.getY() * 0.25));
                next.add(new Point2(first.getX() * 0.25 + second.getX() * 0.75,
                        first.getY() * 0.25 + second.getY() * 0.75));
            }
            current = next;
        }
        return current;
    }

    /**
     * Two-pass chamfer distance to the nearest true cell: a forward pass reads the left, up,
     * up-left and up-right neighbours, and a backward pass reads their mirrors. Steps cost 1 and
     * 1.4142, which approximates Euclidean distance; a cell 3 across and 4 down gets about 5.24
     * instead of 5. Cells stay at the initial value only when no cell is true.
     */
    private static float[][] distanceTransform(boolean[][] grid) {
        int height = grid.length;
        int width = grid[0].length;
        float[][] distance = new float[height][width];
        float infinite = width + height + 8.0f;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                distance[y][x] = grid[y][x] ? 0.0f : infinite;
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (x > 0) {
                    distance[y][x] = Math.min(distance[y][x], distance[y][x - 1] + 1.0f);
                }
                if (y > 0) {
                    distance[y][x] = Math.min(distance[y][x], distance[y - 1][x] + 1.0f);
                }
                if (x > 0 && y > 0) {
                    distance[y][x] = Math.min(distance[y][x], distance[y - 1][x - 1] + 1.4142f);
                }
                if (x < width - 1 && y > 0) {
                    distance[y][x] = Math.min(distance[y][x], distance[y - 1][x + 1] + 1.4142f);
                }
            }
        }
        for (int y = height - 1; y >= 0; y--) {
            for (int x = width - 1; x >= 0; x--) {
                if (x < width - 1) {
                    distance[y][x] = Math.min(distance[y][x], distance[y][x + 1] + 1.0f);
                }
                if (y < height - 1) {
                    distance[y][x] = Math.min(distance[y][x], distance[y + 1][x] + 1.0f);
                }
                if (x < width - 1 && y < height - 1) {
                    distance[y][x] = Math.min(distance[y][x], distance[y + 1][x + 1] + 1.4142f);
                }
                if (x > 0 && y < height - 1) {
                    distance[y][x] = Math.min(distance[y][x], distance[y + 1][x - 1] + 1.4142f);
                }
            }
        }
        return distance;
    }

    /**
     * Uses the same chamfer distance and keeps cells within radius, which approximates a disc.
     * With radius 2, the diagonal (1,1) at 1.41 is included but (2,2) at 2.83 is not.
     */
    private static boolean[][] dilate(boolean[][] grid, int radius) {
        int height = grid.length;
        int width = grid[0].length;
        float[][] distance = new float[height][width];
        float infinite = width + height + 8.0f;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                distance[y][x] = grid[y][x] ? 0.0f : infinite;
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (x > 0) {
                    distance[y][x] = Math.min(distance[y][x], distance[y][x - 1] + 1.0f);
                }
                if (y > 0) {
                    distance[y][x] = Math.min(distance[y][x], distance[y - 1][x] + 1.0f);
                }
                if (x > 0 && y > 0) {
                    distance[y][x] = Math.min(distance[y][x], distance[y - 1][x - 1] + 1.4142f);
                }
                if (x < width - 1 && y > 0) {
                    distance[y][x] = Math.min(distance[y][x], distance[y - 1][x + 1] + 1.4142f);
                }
            }
        }
        for (int y = height - 1; y >= 0; y--) {
            for (int x = width - 1; x >= 0; x--) {
                if (x < width - 1) {
                    distance[y][x] = Math.min(distance[y][x], distance[y][x + 1] + 1.0f);
                }
                if (y < height - 1) {
                    distance[y][x] = Math.min(distance[y][x], distance[y + 1][x] + 1.0f);
                }
                if (x < width - 1 && y < height - 1) {
                    distance[y][x] = Math.min(distance[y][x], distance[y + 1][x + 1] + 1.4142f);
                }
                if (x > 0 && y < height - 1) {
                    distance[y][x] = Math.min(distance[y][x], distance[y + 1][x - 1] + 1.4142f);
                }
            }
        }
        boolean[][] output = new boolean[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                output[y][x] = distance[y][x] <= radius;
            }
        }
        return output;
    }

    /**
     * Erosion as the complement of dilating the complement. Nothing beyond the grid counts as
     * background, so set cells touching the border are not worn away from that side.
     */
    private static boolean[][] erode(boolean[][] grid, int radius) {
        boolean[][] inverted = new boolean[grid.length][grid[0].length];
        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid[0].length; x++) {
                inverted[y][x] = !grid[y][x];
            }
        }
        boolean[][] dilated = dilate(inverted, radius);
        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid[0].length; x++) {
                dilated[y][x] = !dilated[y][x];
            }
        }
        return dilated;
    }
}

package wellatec.kidney;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class TissueMaskTest {
    private static final int BACKGROUND = 0xebebeb;
    private static final int STAIN = 0xbe6ea0;

    /**
     * A 200 × 200 thumbnail of a 20000 × 20000 px region, so one cell is 100 px (50 µm at
     * 0.5 µm/px): light background, then rectangles x, y, w, h in cells, stained, except those
     * after a negative width, which are light holes.
     */
    private static BufferedImage thumbnail(int... rects) {
        var image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        int color = STAIN;
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                image.setRGB(x, y, BACKGROUND);
        for (int i = 0; i < rects.length; i += 4) {
            if (rects[i + 2] < 0) {
                color = BACKGROUND;
                rects[i + 2] = -rects[i + 2];
            }
            for (int y = rects[i + 1]; y < rects[i + 1] + rects[i + 3]; y++)
                for (int x = rects[i]; x < rects[i] + rects[i + 2]; x++)
                    image.setRGB(x, y, color);
        }
        return image;
    }

    private static TissueMask build(BufferedImage image, double... xy) {
        double[][] points = new double[xy.length / 2][];
        for (int i = 0; i < points.length; i++)
            points[i] = new double[]{xy[2 * i], xy[2 * i + 1]};
        return TissueMask.build(points, image, 20000, 20000, 0.5);
    }

    private static Raster decode(byte[] png) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(png)).getRaster();
    }

    @Test
    void buildsOutlinesFromAThumbnail() {
        // A 60 × 60 tissue square and a 3 × 3 speck under the island limit of 0.3% of 3609 cells.
        var mask = build(thumbnail(70, 70, 60, 60, 10, 10, 3, 3), 10000, 10000);
        assertTrue(mask.description.startsWith("mask=200x200 step=100.0 rimPx=21 组织=3600 "), mask.description);
        var outlines = mask.getTissueOutlines();
        assertEquals(1, outlines.size());
        for (var point : outlines.get(0))
            assertTrue(point.getX() >= 7000 && point.getX() <= 13000 && point.getY() >= 7000 && point.getY() <= 13000);
        // The rim is the tissue deeper than 21 cells: the middle 18 × 18 cells.
        var rim = mask.getRimOutlines();
        assertEquals(1, rim.size());
        for (var point : rim.get(0))
            assertTrue(point.getX() > 9000 && point.getX() < 11100);
    }

    @Test
    void rendersTheMaskAsPng() throws Exception {
        var image = thumbnail(70, 70, 60, 60);
        var pixels = decode(build(image, 10000, 10000).renderPng(0, 0, 20000, 20000, 200, 200));
        assertEquals(200, pixels.getWidth());
        assertEquals(0, pixels.getSample(5, 5, 0));
        assertEquals(255, pixels.getSample(72, 100, 0));
        assertEquals(255, pixels.getSample(100, 100, 0));
        // Deep tissue far from every point stays out of the mask; the band stays in.
        pixels = decode(build(image, 7200, 7200).renderPng(0, 0, 20000, 20000, 100, 100));
        assertEquals(0, pixels.getSample(50, 50, 0));
        assertEquals(255, pixels.getSample(36, 50, 0));
        // With no thumbnail there is no background and so no band: the point's region alone shows.
        pixels = decode(build(null, 10000, 10000).renderPng(0, 0, 20000, 20000, 100, 100));
        assertEquals(255, pixels.getSample(50, 50, 0));
        assertEquals(0, pixels.getSample(5, 5, 0));
    }

    @Test
    void clampsRenderingPastTheGridToItsEdge() throws Exception {
        // Tissue touching the right edge: a window wholly past that edge repeats its last column.
        var mask = build(thumbnail(140, 70, 60, 60));
        var pixels = decode(mask.renderPng(25000, 7000, 4000, 6000, 4, 60));
        assertEquals(255, pixels.getSample(3, 2, 0));
        assertEquals(0, pixels.getSample(3, 30, 0));
        assertEquals(0, decode(mask.renderPng(-5000, -5000, 1000, 1000, 2, 2)).getSample(0, 0, 0));
    }

    @Test
    void splitsTheBandFromTheRim() {
        // A hole enclosed by tissue is not background, so the rim around it survives.
        var holed = build(thumbnail(40, 40, 120, 120, 95, 95, -10, 10));
        assertTrue(holed.description.contains("rimPx=36 "), holed.description);
        assertEquals(2, holed.getRimOutlines().size());
        // On a 20-cell strip the rim width is capped at 70% of the deepest distance of 10.
        var thin = build(thumbnail(20, 90, 160, 20));
        assertTrue(thin.description.contains("rimPx=7 "), thin.description);
        assertEquals(1, thin.getRimOutlines().size());
    }

    @Test
    void skipsEmptyThumbnailsAndSmallOutlines() {
        var uniform = build(thumbnail());
        assertTrue(uniform.description.endsWith("组织=0 带=0 圈=0(0%)"), uniform.description);
        assertTrue(uniform.getTissueOutlines().isEmpty());
        // At 10 px a cell, 15 × 15 cells enclose less than 200 × 200 px and are skipped.
        var small = TissueMask.build(new double[0][], thumbnail(70, 70, 60, 60, 10, 10, 15, 15), 2000, 2000, 0.5);
        assertEquals(1, small.getTissueOutlines().size());
    }

    @Test
    void sizesTheGridWithoutAThumbnail() {
        assertTrue(TissueMask.build(new double[0][], null, 6400, 3200, 0.25).description.startsWith("mask=100x50 step=64.0 "));
        assertTrue(TissueMask.build(new double[0][], null, 10400, 2, 16).description.startsWith("mask=5200x1 step=2.0 "));
    }
}

package com.ixnovex.jai.opimage;

import com.ixnovex.imageserver.ImageTransform.SpottingLocation;
import com.ixnovex.mediax.jai.OpImage;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Spot healing: each spot's disk (target center and radius) is covered by the disk of the same
 * size at its source center, the source pixels shifted in color so that they meet the target's
 * surroundings: at the rim by the difference of the rings around the two disks in that
 * direction, towards the center by more and more of that difference's mean. Locations are
 * fractions of the image's width (x, radius) and height (y).
 */
public class SpottingOpImage extends OpImage {

    private static final int RIM = 2, SECTORS = 16;

    private final List<SpottingLocation> m_spots;

    public SpottingOpImage(RenderedImage source, List<SpottingLocation> spots, Map<?, ?> configuration) {
        super(new Vector<RenderedImage>(Arrays.asList(source)), null, configuration, true);
        m_spots = spots;
    }

    /** The spot's target and source boxes, each with its rim: {target, source}. */
    private Rectangle[] boxes(SpottingLocation l) {
        int r = (int) Math.ceil(l.radius * width) + RIM;
        Rectangle[] boxes = new Rectangle[2];
        for (int i = 0; i < 2; i++) {
            Point2D.Float c = i == 0 ? l.target : l.source;
            boxes[i] = new Rectangle(Math.round(minX + c.x * width) - r, Math.round(minY + c.y * height) - r, 2 * r + 1, 2 * r + 1);
        }
        return boxes;
    }

    protected Rectangle mapDestRect(Rectangle destRect, int sourceIndex) {
        Rectangle region = new Rectangle(destRect);
        for (SpottingLocation l : m_spots) {
            Rectangle[] boxes = boxes(l);
            if (boxes[0].intersects(destRect)) {
                region.add(boxes[0]);
                region.add(boxes[1]);
            }
        }
        return region;
    }

    protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle d) {
        Raster s = sources[0];
        Rectangle on = s.getBounds();
        int bands = s.getNumBands(), max = (1 << getSampleModel().getSampleSize(0)) - 1;
        int[] out = s.getPixels(d.x, d.y, d.width, d.height, (int[]) null);
        int[] p = new int[bands], q = new int[bands];
        for (SpottingLocation l : m_spots) {
            float tx = minX + l.target.x * width, ty = minY + l.target.y * height, radius = l.radius * width;
            int dx = Math.round(minX + l.source.x * width - tx), dy = Math.round(minY + l.source.y * height - ty);
            Rectangle box = boxes(l)[0];
            if (!box.intersects(d))
                continue;
            // Per sector, and over all, the mean of target less source on the rim.
            double[][] rim = new double[SECTORS + 1][bands];
            int[] count = new int[SECTORS + 1];
            for (int y = box.y; y < box.y + box.height; y++) {
                for (int x = box.x; x < box.x + box.width; x++) {
                    double dist = Math.hypot(x - tx, y - ty);
                    if (dist < radius || dist >= radius + RIM || !on.contains(x, y) || !on.contains(x + dx, y + dy))
                        continue;
                    s.getPixel(x, y, p);
                    s.getPixel(x + dx, y + dy, q);
                    int sector = sector(x - tx, y - ty);
                    for (int b = 0; b < bands; b++) {
                        rim[sector][b] += p[b] - q[b];
                        rim[SECTORS][b] += p[b] - q[b];
                    }
                    count[sector]++;
                    count[SECTORS]++;
                }
            }
            for (int i = SECTORS; i >= 0; i--)
                for (int b = 0; b < bands; b++)
                    rim[i][b] = count[i] > 0 ? rim[i][b] / count[i] : rim[SECTORS][b];
            for (int y = Math.max(box.y, d.y); y < Math.min(box.y + box.height, d.y + d.height); y++) {
                for (int x = Math.max(box.x, d.x); x < Math.min(box.x + box.width, d.x + d.width); x++) {
                    double dist = Math.hypot(x - tx, y - ty);
                    if (dist >= radius || !on.contains(x + dx, y + dy))
                        continue;
                    s.getPixel(x + dx, y + dy, q);
                    // Between the two sectors nearest in direction, and from the mean at the center to that at the rim.
                    double f = Math.atan2(y - ty, x - tx) / (2 * Math.PI) * SECTORS + SECTORS - 0.5;
                    int s0 = (int) Math.floor(f) % SECTORS, s1 = (s0 + 1) % SECTORS;
                    double t = f - Math.floor(f), rho = dist / radius;
                    int o = ((y - d.y) * d.width + x - d.x) * bands;
                    for (int b = 0; b < bands; b++) {
                        double offset = (1 - rho) * rim[SECTORS][b] + rho * ((1 - t) * rim[s0][b] + t * rim[s1][b]);
                        out[o + b] = (int) Math.max(0, Math.min(max, Math.round(q[b] + offset)));
                    }
                }
            }
        }
        dest.setPixels(d.x, d.y, d.width, d.height, out);
    }

    private static int sector(double x, double y) {
        return (int) Math.floor(Math.atan2(y, x) / (2 * Math.PI) * SECTORS + SECTORS) % SECTORS;
    }
}

// Stands in for the imaging library class com.ixnovex.mediax.jai.BorderExtender.
package com.ixnovex.mediax.jai;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Fills the part of a raster that lies off an image: with zeros, or with copies of the image's
 * nearest edge pixels.
 */
public class BorderExtender {
    public static final int BORDER_ZERO = 0;
    public static final int BORDER_COPY = 2;

    private final int type;

    private BorderExtender(int type) {
        this.type = type;
    }

    public static BorderExtender createInstance(int extenderType) {
        if (extenderType != BORDER_ZERO && extenderType != BORDER_COPY)
            throw new IllegalArgumentException("border type " + extenderType);
        return new BorderExtender(extenderType);
    }

    /** Fills the pixels of the raster outside the image bounds. */
    public void extend(WritableRaster raster, PlanarImage im) {
        Rectangle r = raster.getBounds(), b = im.getBounds();
        if (b.contains(r))
            return;
        int bands = raster.getNumBands();
        if (type == BORDER_ZERO) {
            double[] zeros = new double[r.width * bands];
            for (int y = r.y; y < r.y + r.height; y++) {
                if (y < b.y || y >= b.y + b.height) {
                    raster.setPixels(r.x, y, r.width, 1, zeros);
                } else {
                    int left = Math.min(b.x, r.x + r.width) - r.x, right = r.x + r.width - Math.max(b.x + b.width, r.x);
                    if (left > 0)
                        raster.setPixels(r.x, y, left, 1, zeros);
                    if (right > 0)
                        raster.setPixels(r.x + r.width - right, y, right, 1, zeros);
                }
            }
        } else {
            // The edge pixels are in the raster itself when it meets the image.
            Rectangle edge = new Rectangle(clamp(r.x, b.x, b.width), clamp(r.y, b.y, b.height), 0, 0);
            edge.add(new Rectangle(clamp(r.x + r.width - 1, b.x, b.width), clamp(r.y + r.height - 1, b.y, b.height), 1, 1));
            Raster src = r.intersects(b) ? raster : im.getData(edge);
            double[] pixel = new double[bands];
            for (int y = r.y; y < r.y + r.height; y++)
                for (int x = r.x; x < r.x + r.width; x++)
                    if (!b.contains(x, y))
                        raster.setPixel(x, y, src.getPixel(clamp(x, b.x, b.width), clamp(y, b.y, b.height), pixel));
        }
    }

    private static int clamp(int v, int min, int size) {
        return Math.max(min, Math.min(min + size - 1, v));
    }
}

package com.ixnovex.jai.opimage;

import com.ixnovex.mediax.jai.PointOpImage;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Map;

/**
 * Vibrance on an RGB image of 8 or 16 bit samples, in integer arithmetic: each pixel moves
 * towards the color a 3 by 4 matrix makes of it (row i gives band i from r, g, b and an offset
 * in units of the full sample value), by 1 - s * s of the way for a pixel of saturation s
 * ((max - min) / max), so dull colors gain most and full ones keep from clipping.
 */
public class IntVibranceOpImage extends PointOpImage {

    private static final int SHIFT = 12, ONE = 1 << SHIFT;

    private final int[][] m_matrix = new int[3][4];

    public IntVibranceOpImage(RenderedImage source, float[][] transform, Map<?, ?> configuration) {
        super(source, null, configuration, true);
        int max = (1 << getSampleModel().getSampleSize(0)) - 1;
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 4; j++)
                m_matrix[i][j] = Math.round(transform[i][j] * ONE * (j == 3 ? max : 1));
    }

    protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle r) {
        int[] p = sources[0].getPixels(r.x, r.y, r.width, r.height, (int[]) null);
        int max = (1 << getSampleModel().getSampleSize(0)) - 1;
        int[] out = new int[3];
        for (int i = 0; i < p.length; i += 3) {
            int hi = Math.max(p[i], Math.max(p[i + 1], p[i + 2]));
            int lo = Math.min(p[i], Math.min(p[i + 1], p[i + 2]));
            long saturation = hi > 0 ? (long) (hi - lo) * ONE / hi : 0;
            long weight = ONE - saturation * saturation / ONE;
            for (int b = 0; b < 3; b++) {
                int[] m = m_matrix[b];
                out[b] = (int) ((m[0] * (long) p[i] + m[1] * (long) p[i + 1] + m[2] * (long) p[i + 2] + m[3]) >> SHIFT);
            }
            for (int b = 0; b < 3; b++)
                p[i + b] = (int) Math.max(0, Math.min(max, p[i + b] + ((out[b] - p[i + b]) * weight >> SHIFT)));
        }
        dest.setPixels(r.x, r.y, r.width, r.height, p);
    }
}

package com.ixnovex.jai.opimage;

/**
 * The fast bilateral filter (a bilateral grid: pixels gathered into cells of sigma_s pixels by
 * sigma_r of the log luminance's span, the cells blurred, read back between cells) of an image's
 * log luminance: edge preserving smoothing that splits it into base and detail.
 */
public class FastBilateralFilterOpImage {

    private static final int PAD = 2;

    /**
     * Filters the log luminance log((y + 1) / 65536) of the 16 bit samples <code>y</code>
     * (width by height, by rows), sigma_r a fraction of the span from its darkest to its
     * lightest pixel. Writes per pixel the smoothed log luminance to
     * <code>base</code>, the log luminance less the base to <code>detail</code>, and to
     * <code>mask</code> exp(mu * |detail|): 1 where the pixel is close to its base,
     * falling (as fast as the negative mu says) for pixels that stand out from it, such as
     * those on sharp edges.
     */
    public static void fastBilateralFilterAll(short[] y, float[] mask, float[] base, float[] detail,
                                              int width, int height, float sigma_s, float sigma_r, float mu) {
        int n = width * height;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            detail[i] = (float) Math.log(((y[i] & 0xffff) + 1) / 65536.);
            min = Math.min(min, detail[i]);
            max = Math.max(max, detail[i]);
        }
        float range = Math.max(sigma_r * (max - min), 1e-3f);
        int[] dims = {(int) ((width - 1) / sigma_s) + 2 + 2 * PAD, (int) ((height - 1) / sigma_s) + 2 + 2 * PAD,
                      (int) ((max - min) / range) + 2 + 2 * PAD};
        float[] values = new float[dims[0] * dims[1] * dims[2]], weights = new float[values.length];
        for (int i = 0; i < n; i++) {
            int c = Math.round(i % width / sigma_s) + PAD
                + dims[0] * (Math.round(i / width / sigma_s) + PAD
                             + dims[1] * (Math.round((detail[i] - min) / range) + PAD));
            values[c] += detail[i];
            weights[c]++;
        }
        for (int axis = 0; axis < 3; axis++) {
            blur(values, dims, axis);
            blur(weights, dims, axis);
        }
        float[] p = new float[3];
        for (int i = 0; i < n; i++) {
            p[0] = i % width / sigma_s + PAD;
            p[1] = i / width / sigma_s + PAD;
            p[2] = (detail[i] - min) / range + PAD;
            float v = 0, w = 0;
            int x0 = (int) p[0], y0 = (int) p[1], z0 = (int) p[2];
            for (int corner = 0; corner < 8; corner++) {
                int dx = corner & 1, dy = corner >> 1 & 1, dz = corner >> 2;
                float f = (dx == 0 ? 1 - (p[0] - x0) : p[0] - x0) * (dy == 0 ? 1 - (p[1] - y0) : p[1] - y0)
                    * (dz == 0 ? 1 - (p[2] - z0) : p[2] - z0);
                int c = x0 + dx + dims[0] * (y0 + dy + dims[1] * (z0 + dz));
                v += f * values[c];
                w += f * weights[c];
            }
            base[i] = w > 0 ? v / w : detail[i];
            detail[i] -= base[i];
            mask[i] = (float) Math.exp(mu * Math.abs(detail[i]));
        }
    }

    /** Blurs the grid along the axis by the kernel (1 4 6 4 1) / 16, zeros past its ends. */
    private static void blur(float[] a, int[] dims, int axis) {
        int stride = axis == 0 ? 1 : axis == 1 ? dims[0] : dims[0] * dims[1], len = dims[axis];
        float[] line = new float[len + 4];
        for (int start = 0; start < a.length; start++) {
            if (start / stride % len != 0)
                continue;
            for (int i = 0; i < len; i++)
                line[i + 2] = a[start + i * stride];
            for (int i = 0; i < len; i++)
                a[start + i * stride] = (line[i] + 4 * line[i + 1] + 6 * line[i + 2] + 4 * line[i + 3] + line[i + 4]) / 16;
        }
    }
}

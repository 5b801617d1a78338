// Stands in for the imaging library class com.ixnovex.mediax.jai.Interpolation.
package com.ixnovex.mediax.jai;

/**
 * How a geometric operation samples its source between pixel centers: the nearest pixel, or
 * cubic convolution over 4 x 4 pixels.
 */
public class Interpolation {
    public static final int INTERP_NEAREST = 0;
    public static final int INTERP_BICUBIC = 2;

    private static final Interpolation nearest = new Interpolation(INTERP_NEAREST);
    private static final Interpolation bicubic = new Interpolation(INTERP_BICUBIC);

    final int type;

    private Interpolation(int type) {
        this.type = type;
    }

    public static Interpolation getInstance(int type) {
        if (type != INTERP_NEAREST && type != INTERP_BICUBIC)
            throw new IllegalArgumentException("interpolation " + type);
        return type == INTERP_NEAREST ? nearest : bicubic;
    }

    /** Pixels used before and after the sample position, per axis. */
    int getLeftPadding() {
        return type == INTERP_BICUBIC ? 1 : 0;
    }

    int getRightPadding() {
        return type == INTERP_BICUBIC ? 2 : 0;
    }

    /** The weights of the source pixels at offsets -1 .. +2 from floor(u), for fraction f. */
    void cubicWeights(double f, double[] w) {
        w[0] = cubic(1 + f);
        w[1] = cubic(f);
        w[2] = cubic(1 - f);
        w[3] = cubic(2 - f);
    }

    /** Cubic convolution kernel with a = -0.5 */
    private static double cubic(double x) {
        final double a = -0.5;
        return x <= 1 ? ((a + 2) * x - (a + 3)) * x * x + 1
                      : ((a * x - 5 * a) * x + 8 * a) * x - 4 * a;
    }
}

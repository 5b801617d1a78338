package com.ixnovex.image.color;

import Jama.Matrix;

/**
 * Colorimetry of the linear working space (linear light on the sRGB primaries, D65 white):
 * luminance weights, the conversion to CIE XYZ and chromatic adaptation between the white
 * points of color temperatures.
 */
public class ColorScience {

    /** Luminance (Y) of each primary: Y = Wr * r + Wg * g + Wb * b. */
    public static final double Wr = 0.2126, Wg = 0.7152, Wb = 0.0722;

    /** How chromatic adaptation models the eye's cone responses. */
    public enum CAMethod {
        /** The mean of the Bradford and the von Kries adaptations. */
        Mixed
    }

    private static final double[][] BRADFORD = {
        { 0.8951,  0.2664, -0.1614},
        {-0.7502,  1.7135,  0.0367},
        { 0.0389, -0.0685,  1.0296}
    };

    private static final double[][] VON_KRIES = {
        { 0.40024, 0.70760, -0.08081},
        {-0.22630, 1.16532,  0.04570},
        { 0.00000, 0.00000,  0.91822}
    };

    /**
     * The CIE XYZ of each primary, one primary a row (red, green, blue); transposed, it takes
     * a linear RGB column to its XYZ.
     */
    public static double[][] RGBtoXYZ() {
        return new double[][] {
            {0.4124, 0.2126, 0.0193},
            {0.3576, 0.7152, 0.1192},
            {0.1805, 0.0722, 0.9505}
        };
    }

    /**
     * The XYZ matrix (for columns) that makes what is white under light of color temperature
     * <code>source</code> white under light of <code>target</code> (kelvin, 1667 to 25000).
     */
    public static double[][] chromaticAdaptation(double target, double source, CAMethod method) {
        Matrix bradford = adaptation(new Matrix(BRADFORD), source, target);
        Matrix vonKries = adaptation(new Matrix(VON_KRIES), source, target);
        return bradford.plus(vonKries).times(0.5).getArray();
    }

    /** Scales the cone responses (rows of cones) of the source white to the target white's. */
    private static Matrix adaptation(Matrix cones, double source, double target) {
        Matrix s = cones.times(whitePoint(source)), t = cones.times(whitePoint(target));
        Matrix scale = new Matrix(3, 3);
        for (int i = 0; i < 3; i++)
            scale.set(i, i, t.get(i, 0) / s.get(i, 0));
        return cones.inverse().times(scale.times(cones));
    }

    /**
     * The XYZ (Y = 1, a column) of a black body at the temperature, by the cubic fits of the
     * Planckian locus (Kim et al.).
     */
    private static Matrix whitePoint(double t) {
        t = Math.max(1667, Math.min(25000, t));
        double k = 1e3 / t, x, y;
        if (t <= 4000)
            x = ((-0.2661239 * k - 0.2343589) * k + 0.8776956) * k + 0.179910;
        else
            x = ((-3.0258469 * k + 2.1070379) * k + 0.2226347) * k + 0.240390;
        if (t <= 2222)
            y = ((-1.1063814 * x - 1.34811020) * x + 2.18555832) * x - 0.20219683;
        else if (t <= 4000)
            y = ((-0.9549476 * x - 1.37418593) * x + 2.09137015) * x - 0.16748867;
        else
            y = ((3.0817580 * x - 5.87338670) * x + 3.75112997) * x - 0.37001483;
        return new Matrix(new double[][] {{x / y}, {1}, {(1 - x - y) / y}});
    }
}

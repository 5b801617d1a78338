package com.ixnovex.image.processing;

/**
 * B-spline curves through control polygons, and reading such a curve as a function y(x).
 */
public class Splines {

    /**
     * Fills <code>curve</code> with points (x, y) of the clamped uniform B-spline of the given
     * degree over the polygon's points, evenly spaced in the spline's parameter; the first and
     * last points are the polygon's ends.
     */
    public static void bspline(int degree, float[][] polygon, float[][] curve) {
        int n = polygon.length - 1;
        int[] knots = new int[n + degree + 2];
        for (int i = 0; i < knots.length; i++)
            knots[i] = Math.max(0, Math.min(i - degree, n - degree + 1));
        float end = n - degree + 1;
        for (int s = 0; s < curve.length; s++) {
            float t = s * end / (curve.length - 1);
            curve[s][0] = curve[s][1] = 0;
            for (int i = 0; i <= n; i++) {
                float b = basis(i, degree, t, knots, end);
                curve[s][0] += b * polygon[i][0];
                curve[s][1] += b * polygon[i][1];
            }
        }
    }

    /** The Cox-de Boor basis function i of degree k at t; the last span includes its end. */
    private static float basis(int i, int k, float t, int[] u, float end) {
        if (k == 0)
            return u[i] <= t && (t < u[i + 1] || (t == end && u[i + 1] == end && u[i] < end)) ? 1 : 0;
        float b = 0;
        if (u[i + k] > u[i])
            b += (t - u[i]) / (u[i + k] - u[i]) * basis(i, k - 1, t, u, end);
        if (u[i + k + 1] > u[i + 1])
            b += (u[i + k + 1] - t) / (u[i + k + 1] - u[i + 1]) * basis(i + 1, k - 1, t, u, end);
        return b;
    }

    /**
     * Reads a curve of points with growing x as y(x), linearly between its points and level past
     * its ends. It remembers the segment it last found, so rising x values in a row are read
     * fast; reset it before reading another curve.
     */
    public static class Interpolator {
        private int segment = 0;

        public float interpolate(float x, float[][] curve) {
            if (x <= curve[0][0])
                return curve[0][1];
            if (x >= curve[curve.length - 1][0])
                return curve[curve.length - 1][1];
            if (segment >= curve.length - 1 || x < curve[segment][0])
                segment = 0;
            while (x > curve[segment + 1][0])
                segment++;
            float[] a = curve[segment], b = curve[segment + 1];
            return b[0] > a[0] ? a[1] + (x - a[0]) / (b[0] - a[0]) * (b[1] - a[1]) : b[1];
        }

        public void reset() {
            segment = 0;
        }
    }
}

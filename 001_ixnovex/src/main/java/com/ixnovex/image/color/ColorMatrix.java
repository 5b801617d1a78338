package com.ixnovex.image.color;

/**
 * 4x4 color matrices for row vectors: a color (r, g, b, 1) times the matrix gives the new
 * color, the last row holding offsets.
 */
public class ColorMatrix {

    /**
     * Follows <code>mat</code> with a saturation change by the factor <code>sat</code> (1 keeps
     * the colors, 0 makes them gray, 2 doubles their distance from gray), luminance kept.
     */
    public static void saturatemat(float[][] mat, float sat) {
        double[] w = {ColorScience.Wr, ColorScience.Wg, ColorScience.Wb};
        float[][] s = new float[4][4];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                s[i][j] = (float) ((1 - sat) * w[i]) + (i == j ? sat : 0);
        s[3][3] = 1;
        float[][] m = new float[4][4];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                for (int k = 0; k < 4; k++)
                    m[i][j] += mat[i][k] * s[k][j];
        for (int i = 0; i < 4; i++)
            System.arraycopy(m[i], 0, mat[i], 0, 4);
    }
}

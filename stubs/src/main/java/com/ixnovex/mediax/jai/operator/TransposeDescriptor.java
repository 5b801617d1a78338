// Stands in for the imaging library class com.ixnovex.mediax.jai.operator.TransposeDescriptor.
package com.ixnovex.mediax.jai.operator;

/**
 * The kinds of the "Transpose" operation (its one parameter). Flips are about the image's
 * middle line or diagonal; turns are clockwise as the image is seen.
 */
public class TransposeDescriptor {
    public static final TransposeType FLIP_VERTICAL = new TransposeType("FLIP_VERTICAL");
    public static final TransposeType FLIP_HORIZONTAL = new TransposeType("FLIP_HORIZONTAL");
    /** Mirrors about the diagonal from the top left corner. */
    public static final TransposeType FLIP_DIAGONAL = new TransposeType("FLIP_DIAGONAL");
    /** Mirrors about the diagonal from the top right corner. */
    public static final TransposeType FLIP_ANTIDIAGONAL = new TransposeType("FLIP_ANTIDIAGONAL");
    public static final TransposeType ROTATE_90 = new TransposeType("ROTATE_90");
    public static final TransposeType ROTATE_180 = new TransposeType("ROTATE_180");
    public static final TransposeType ROTATE_270 = new TransposeType("ROTATE_270");

    private TransposeDescriptor() {
    }
}

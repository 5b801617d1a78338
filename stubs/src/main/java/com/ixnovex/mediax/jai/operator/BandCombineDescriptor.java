// Stands in for the imaging library class com.ixnovex.mediax.jai.operator.BandCombineDescriptor.
package com.ixnovex.mediax.jai.operator;

import com.ixnovex.mediax.jai.JAI;
import com.ixnovex.mediax.jai.RenderedOp;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

/**
 * The "BandCombine" operation: its parameter a matrix with a row per result band and a column
 * per source band plus one for a constant.
 */
public class BandCombineDescriptor {

    private BandCombineDescriptor() {
    }

    public static RenderedOp create(RenderedImage source0, double[][] matrix, RenderingHints hints) {
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(source0);
        pb.add(matrix);
        return JAI.create("BandCombine", pb, hints);
    }
}

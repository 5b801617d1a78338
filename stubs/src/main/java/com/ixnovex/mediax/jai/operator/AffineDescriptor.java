// Stands in for the imaging library class com.ixnovex.mediax.jai.operator.AffineDescriptor.
package com.ixnovex.mediax.jai.operator;

import com.ixnovex.mediax.jai.Interpolation;
import com.ixnovex.mediax.jai.JAI;
import com.ixnovex.mediax.jai.RenderedOp;

import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

/**
 * The "Affine" operation: parameters the transform and the Interpolation; the hint
 * JAI.KEY_BORDER_EXTENDER says how source pixels off the source are filled in.
 */
public class AffineDescriptor {

    private AffineDescriptor() {
    }

    /** Pixels mapping off the source are 0 (the background values are not used). */
    public static RenderedOp create(RenderedImage source0, AffineTransform transform, Interpolation interpolation,
                                    double[] backgroundValues, RenderingHints hints) {
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(source0);
        pb.add(transform);
        pb.add(interpolation);
        return JAI.create("Affine", pb, hints);
    }
}

// Stands in for the imaging library class com.ixnovex.mediax.jai.operator.HistogramDescriptor.
package com.ixnovex.mediax.jai.operator;

import com.ixnovex.mediax.jai.JAI;
import com.ixnovex.mediax.jai.ROIShape;
import com.ixnovex.mediax.jai.RenderedOp;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

/**
 * The "Histogram" operation: its result shows the source unchanged and holds the Histogram as
 * its "histogram" property.
 */
public class HistogramDescriptor {

    private HistogramDescriptor() {
    }

    public static RenderedOp create(RenderedImage source0, ROIShape roi, Integer xPeriod, Integer yPeriod,
                                    int[] numBins, double[] lowValue, double[] highValue, RenderingHints hints) {
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(source0);
        pb.add(roi);
        pb.add(xPeriod);
        pb.add(yPeriod);
        pb.add(numBins);
        pb.add(lowValue);
        pb.add(highValue);
        return JAI.create("Histogram", pb, hints);
    }
}

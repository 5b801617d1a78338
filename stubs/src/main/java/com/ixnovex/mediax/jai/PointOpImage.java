// Stands in for the imaging library class com.ixnovex.mediax.jai.PointOpImage.
package com.ixnovex.mediax.jai;

import java.awt.Rectangle;
import java.awt.image.RenderedImage;
import java.util.Map;
import java.util.Vector;

/**
 * An OpImage whose pixel at (x, y) is computed from the sources' pixels at (x, y); its bounds
 * are where all sources overlap.
 */
public abstract class PointOpImage extends OpImage {

    public PointOpImage(RenderedImage source, ImageLayout layout, Map<?, ?> configuration,
                        boolean cobbleSources) {
        this(vector(source), layout, configuration, cobbleSources);
    }

    public PointOpImage(Vector<? extends RenderedImage> sources, ImageLayout layout,
                        Map<?, ?> configuration, boolean cobbleSources) {
        super(sources, layout, configuration, cobbleSources);
        Rectangle r = getBounds();
        for (RenderedImage s : sources)
            r = r.intersection(new Rectangle(s.getMinX(), s.getMinY(), s.getWidth(), s.getHeight()));
        minX = r.x;
        minY = r.y;
        width = r.width;
        height = r.height;
    }
}

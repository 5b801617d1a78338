// Stands in for the imaging library class com.ixnovex.mediax.jai.AreaOpImage.
package com.ixnovex.mediax.jai;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.Map;

/**
 * An OpImage whose pixel at (x, y) is computed from the source's pixels around (x, y): the
 * source raster given to computeRect covers destRect widened by the paddings, the part off the
 * source filled by the border extender (edge pixels copied outward when there is none).
 */
public abstract class AreaOpImage extends OpImage {

    protected BorderExtender extender;
    protected int leftPadding, rightPadding, topPadding, bottomPadding;

    public AreaOpImage(RenderedImage source, ImageLayout layout, Map<?, ?> configuration,
                       boolean cobbleSources, BorderExtender extender,
                       int leftPadding, int rightPadding, int topPadding, int bottomPadding) {
        super(vector(source), layout, configuration, cobbleSources);
        this.extender = extender != null ? extender : BorderExtender.createInstance(BorderExtender.BORDER_COPY);
        this.leftPadding = leftPadding;
        this.rightPadding = rightPadding;
        this.topPadding = topPadding;
        this.bottomPadding = bottomPadding;
    }

    protected Rectangle mapDestRect(Rectangle destRect, int sourceIndex) {
        return new Rectangle(destRect.x - leftPadding, destRect.y - topPadding,
                             destRect.width + leftPadding + rightPadding,
                             destRect.height + topPadding + bottomPadding);
    }

    protected Raster getSourceData(int sourceIndex, Rectangle region) {
        return getSourceImage(sourceIndex).getExtendedData(region, extender);
    }
}

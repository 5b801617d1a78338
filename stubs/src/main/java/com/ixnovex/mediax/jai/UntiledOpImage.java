// Stands in for the imaging library class com.ixnovex.mediax.jai.UntiledOpImage.
package com.ixnovex.mediax.jai;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Map;

/**
 * An OpImage computed in one piece: a single tile covering the image, computed by computeImage
 * from the whole source.
 */
public abstract class UntiledOpImage extends OpImage {

    public UntiledOpImage(RenderedImage source, Map<?, ?> configuration, ImageLayout layout) {
        super(vector(source), layout, configuration, true);
        tileGridXOffset = minX;
        tileGridYOffset = minY;
        tileWidth = width;
        tileHeight = height;
        sampleModel = sampleModel.createCompatibleSampleModel(width, height);
    }

    protected Rectangle mapDestRect(Rectangle destRect, int sourceIndex) {
        return getSourceImage(sourceIndex).getBounds();
    }

    protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle destRect) {
        computeImage(sources, dest, destRect);
    }

    protected abstract void computeImage(Raster[] sources, WritableRaster dest, Rectangle destRect);
}

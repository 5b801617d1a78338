// Stands in for the imaging library class com.ixnovex.mediax.jai.OpImage.
package com.ixnovex.mediax.jai;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An image computed tile by tile from its sources. A subclass writes computeRect, which gets
 * for each source a raster holding the source's data over mapDestRect(destRect, i) (clipped to
 * the source bounds; null if nothing is left) and fills destRect of dest. Computed tiles are
 * kept until memory runs short or the image is disposed.
 */
public abstract class OpImage extends PlanarImage {

    private final Map<Point, SoftReference<WritableRaster>> tileCache =
        new HashMap<Point, SoftReference<WritableRaster>>();

    /**
     * Bounds, tile grid and models are the first source's, replaced by what the layout sets; a
     * layout with a color model and no sample model gets a sample model made from the color
     * model. The configuration is not used; sources are always given to computeRect as rasters.
     */
    public OpImage(Vector<? extends RenderedImage> sources, ImageLayout layout, Map<?, ?> configuration,
                   boolean cobbleSources) {
        for (RenderedImage s : sources)
            addSource(wrapRenderedImage(s));
        setLayoutFrom(sources.get(0));
        if (layout != null) {
            if (layout.gridSet) {
                tileGridXOffset = layout.tileGridXOffset;
                tileGridYOffset = layout.tileGridYOffset;
                tileWidth = layout.tileWidth;
                tileHeight = layout.tileHeight;
            }
            if (layout.colorModel != null)
                colorModel = layout.colorModel;
            if (layout.sampleModel != null)
                sampleModel = layout.sampleModel;
            else if (layout.colorModel != null)
                sampleModel = colorModel.createCompatibleSampleModel(tileWidth, tileHeight);
        }
        sampleModel = sampleModel.createCompatibleSampleModel(tileWidth, tileHeight);
    }

    static Vector<RenderedImage> vector(RenderedImage... sources) {
        Vector<RenderedImage> v = new Vector<RenderedImage>();
        for (RenderedImage s : sources)
            v.add(s);
        return v;
    }

    public synchronized Raster getTile(int tileX, int tileY) {
        Point p = new Point(tileX, tileY);
        SoftReference<WritableRaster> ref = tileCache.get(p);
        WritableRaster tile = ref != null ? ref.get() : null;
        if (tile == null) {
            tile = computeTile(tileX, tileY);
            tileCache.put(p, new SoftReference<WritableRaster>(tile));
        }
        return tile;
    }

    /** Computes tile (tileX, tileY) anew. */
    public WritableRaster computeTile(int tileX, int tileY) {
        Rectangle tileRect = getTileRect(tileX, tileY);
        WritableRaster dest = Raster.createWritableRaster(sampleModel, tileRect.getLocation());
        Rectangle destRect = tileRect.intersection(getBounds());
        if (!destRect.isEmpty()) {
            Raster[] rasters = new Raster[getSources().size()];
            for (int i = 0; i < rasters.length; i++)
                rasters[i] = getSourceData(i, mapDestRect(destRect, i));
            computeRect(rasters, dest, destRect);
        }
        return dest;
    }

    /** The region of source i that destRect of this image is computed from. */
    protected Rectangle mapDestRect(Rectangle destRect, int sourceIndex) {
        return destRect;
    }

    /** The data of source i over the region, clipped to its bounds; null if nothing is left. */
    protected Raster getSourceData(int sourceIndex, Rectangle region) {
        PlanarImage source = getSourceImage(sourceIndex);
        Rectangle r = region.intersection(source.getBounds());
        return r.isEmpty() ? null : source.getData(r);
    }

    protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle destRect) {
        throw new UnsupportedOperationException(getClass().getName() + " computes no rectangles");
    }

    public synchronized void dispose() {
        tileCache.clear();
    }
}

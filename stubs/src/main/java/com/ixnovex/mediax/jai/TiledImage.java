// Stands in for the imaging library class com.ixnovex.mediax.jai.TiledImage.
package com.ixnovex.mediax.jai;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * An image held in memory, its tiles writable: one raster spans the tile grid over the bounds
 * and each tile is a part of it.
 */
public class TiledImage extends PlanarImage {

    /** Covers the tiles meeting the bounds, in image coordinates. */
    private final WritableRaster data;

    /** A zero filled image with the given bounds and tile grid; the sample model is tile-sized. */
    public TiledImage(int minX, int minY, int width, int height, int tileGridXOffset, int tileGridYOffset,
                      SampleModel tileSampleModel, ColorModel colorModel) {
        this.minX = minX;
        this.minY = minY;
        this.width = width;
        this.height = height;
        this.tileGridXOffset = tileGridXOffset;
        this.tileGridYOffset = tileGridYOffset;
        this.tileWidth = tileSampleModel.getWidth();
        this.tileHeight = tileSampleModel.getHeight();
        this.sampleModel = tileSampleModel;
        this.colorModel = colorModel;
        data = newData();
    }

    /**
     * A copy of the source, all of its tiles computed now; with shared buffers, a source held in
     * one writable tile (a BufferedImage, for one) is used as it is rather than copied.
     */
    public TiledImage(RenderedImage source, boolean areBuffersShared) {
        setLayoutFrom(source);
        addSource(source);
        Raster tile = getNumXTiles() == 1 && getNumYTiles() == 1 ? source.getTile(getMinTileX(), getMinTileY()) : null;
        if (areBuffersShared && tile instanceof WritableRaster
                && tile.getBounds().equals(getTileRect(getMinTileX(), getMinTileY()))) {
            data = (WritableRaster) tile;
        } else {
            data = newData();
            for (int ty = getMinTileY(); ty < getMinTileY() + getNumYTiles(); ty++)
                for (int tx = getMinTileX(); tx < getMinTileX() + getNumXTiles(); tx++)
                    data.setRect(source.getTile(tx, ty));
        }
    }

    private WritableRaster newData() {
        Point origin = new Point(tileXToX(getMinTileX()), tileYToY(getMinTileY()));
        return Raster.createWritableRaster(
            sampleModel.createCompatibleSampleModel(getNumXTiles() * tileWidth, getNumYTiles() * tileHeight), origin);
    }

    public Raster getTile(int tileX, int tileY) {
        int x = tileXToX(tileX), y = tileYToY(tileY);
        return data.createWritableChild(x, y, tileWidth, tileHeight, x, y, null);
    }

    /** Draws on the image in image coordinates. */
    public Graphics2D createGraphics() {
        BufferedImage bi = new BufferedImage(colorModel, data.createWritableTranslatedChild(0, 0), false, null);
        Graphics2D g = bi.createGraphics();
        g.translate(-data.getMinX(), -data.getMinY());
        return g;
    }
}

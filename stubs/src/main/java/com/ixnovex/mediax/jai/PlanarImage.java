// Stands in for the imaging library class com.ixnovex.mediax.jai.PlanarImage.
package com.ixnovex.mediax.jai;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A tiled image on a tile grid: tile (tx, ty) covers
 * [tileGridXOffset + tx * tileWidth, ... + tileWidth) and likewise in y; tiles are always full
 * size, even where they reach past the image bounds. Holds named properties, and computes queued
 * tiles in the background, telling its TileComputationListeners about each one.
 */
public abstract class PlanarImage implements RenderedImage {

    protected int minX, minY, width, height;
    protected int tileGridXOffset, tileGridYOffset, tileWidth, tileHeight;
    /** Tile-sized. */
    protected SampleModel sampleModel;
    protected ColorModel colorModel;

    private final Vector<RenderedImage> sources = new Vector<RenderedImage>();
    private final Hashtable<String, Object> properties = new Hashtable<String, Object>();
    private final List<TileComputationListener> listeners = new CopyOnWriteArrayList<TileComputationListener>();

    private static final ExecutorService scheduler =
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), r -> {
            Thread t = new Thread(r, "Tile scheduler");
            t.setDaemon(true);
            return t;
        });

    protected PlanarImage() {
    }

    /** Takes bounds, tile grid and models from the given image. */
    protected void setLayoutFrom(RenderedImage im) {
        minX = im.getMinX();
        minY = im.getMinY();
        width = im.getWidth();
        height = im.getHeight();
        tileGridXOffset = im.getTileGridXOffset();
        tileGridYOffset = im.getTileGridYOffset();
        tileWidth = im.getTileWidth();
        tileHeight = im.getTileHeight();
        sampleModel = im.getSampleModel();
        colorModel = im.getColorModel();
    }

    protected void addSource(RenderedImage source) {
        sources.add(source);
    }

    /** The given image as a PlanarImage: itself if it is one, otherwise a view of it. */
    public static PlanarImage wrapRenderedImage(RenderedImage im) {
        return im instanceof PlanarImage ? (PlanarImage) im : new Wrapper(im);
    }

    /** A view of another image, with properties of its own on top of the image's. */
    static class Wrapper extends PlanarImage {
        private final RenderedImage im;

        Wrapper(RenderedImage im) {
            this.im = im;
            setLayoutFrom(im);
            addSource(im);
        }

        public Raster getTile(int tileX, int tileY) {
            return im.getTile(tileX, tileY);
        }

        public Object getProperty(String name) {
            Object p = super.getProperty(name);
            return p != Image.UndefinedProperty ? p : im.getProperty(name);
        }
    }

    public abstract Raster getTile(int tileX, int tileY);

    // RenderedImage

    public Vector<RenderedImage> getSources() {
        return sources;
    }

    public PlanarImage getSourceImage(int index) {
        return wrapRenderedImage(sources.get(index));
    }

    public Object getProperty(String name) {
        Object p = properties.get(name);
        return p != null ? p : Image.UndefinedProperty;
    }

    public String[] getPropertyNames() {
        return properties.keySet().toArray(new String[0]);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public ColorModel getColorModel() { return colorModel; }
    public SampleModel getSampleModel() { return sampleModel; }
    public int getMinX() { return minX; }
    public int getMinY() { return minY; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getTileWidth() { return tileWidth; }
    public int getTileHeight() { return tileHeight; }
    public int getTileGridXOffset() { return tileGridXOffset; }
    public int getTileGridYOffset() { return tileGridYOffset; }
    public int getNumBands() { return sampleModel.getNumBands(); }

    public Rectangle getBounds() {
        return new Rectangle(minX, minY, width, height);
    }

    public int XToTileX(int x) { return Math.floorDiv(x - tileGridXOffset, tileWidth); }
    public int YToTileY(int y) { return Math.floorDiv(y - tileGridYOffset, tileHeight); }
    public int tileXToX(int tx) { return tx * tileWidth + tileGridXOffset; }
    public int tileYToY(int ty) { return ty * tileHeight + tileGridYOffset; }

    public int getMinTileX() { return XToTileX(minX); }
    public int getMinTileY() { return YToTileY(minY); }
    public int getNumXTiles() { return XToTileX(minX + width - 1) - getMinTileX() + 1; }
    public int getNumYTiles() { return YToTileY(minY + height - 1) - getMinTileY() + 1; }

    /** The bounds of tile (tx, ty). */
    public Rectangle getTileRect(int tx, int ty) {
        return new Rectangle(tileXToX(tx), tileYToY(ty), tileWidth, tileHeight);
    }

    /** The indices of the tiles that meet the given region, or null if none do. */
    public Point[] getTileIndices(Rectangle region) {
        Rectangle r = region.intersection(getBounds());
        if (r.isEmpty())
            return null;
        int tx0 = XToTileX(r.x), tx1 = XToTileX(r.x + r.width - 1);
        int ty0 = YToTileY(r.y), ty1 = YToTileY(r.y + r.height - 1);
        Point[] p = new Point[(tx1 - tx0 + 1) * (ty1 - ty0 + 1)];
        int i = 0;
        for (int ty = ty0; ty <= ty1; ty++)
            for (int tx = tx0; tx <= tx1; tx++)
                p[i++] = new Point(tx, ty);
        return p;
    }

    /** Computes every tile; returns them in row order. */
    public Raster[] getTiles() {
        Point[] p = getTileIndices(getBounds());
        Raster[] tiles = new Raster[p.length];
        for (int i = 0; i < p.length; i++)
            tiles[i] = getTile(p[i].x, p[i].y);
        return tiles;
    }

    /** A copy of the whole image in one raster with the image's bounds. */
    public Raster getData() {
        return getData(getBounds());
    }

    /** A copy of the given region (inside the bounds) in one raster of the region's size. */
    public Raster getData(Rectangle region) {
        WritableRaster r = Raster.createWritableRaster(
            sampleModel.createCompatibleSampleModel(region.width, region.height), region.getLocation());
        copyData(r);
        return r;
    }

    /** Fills the part of the raster that lies on the image; returns the raster. */
    public WritableRaster copyData(WritableRaster raster) {
        Point[] p = getTileIndices(raster.getBounds());
        if (p != null) {
            for (Point t : p) {
                // Only the part the raster covers is handed on: the JDK's byte rasters in BGR
                // order misplace the pixels of a source reaching past them.
                Raster tile = getTile(t.x, t.y);
                Rectangle r = tile.getBounds().intersection(raster.getBounds());
                raster.setRect(tile.createChild(r.x, r.y, r.width, r.height, r.x, r.y, null));
            }
        }
        return raster;
    }

    /** The given region, its part off the image filled by the extender. */
    public Raster getExtendedData(Rectangle region, BorderExtender extender) {
        WritableRaster r = Raster.createWritableRaster(
            sampleModel.createCompatibleSampleModel(region.width, region.height), region.getLocation());
        copyData(r);
        extender.extend(r, this);
        return r;
    }

    // Tile computation in the background

    public void addTileComputationListener(TileComputationListener listener) {
        listeners.add(listener);
    }

    public void removeTileComputationListener(TileComputationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Queues the tiles for computation on the scheduler's threads; each computed, cancelled or
     * failed tile is reported to this image's listeners.
     */
    public TileRequest queueTiles(Point[] tileIndices) {
        Request request = new Request(this, tileIndices != null ? tileIndices : new Point[0]);
        for (Point t : request.tiles)
            scheduler.execute(() -> request.compute(t));
        return request;
    }

    private static class Request implements TileRequest {
        final PlanarImage image;
        final Point[] tiles;
        final Map<Point, Integer> status = new HashMap<Point, Integer>();

        Request(PlanarImage image, Point[] tiles) {
            this.image = image;
            this.tiles = tiles;
            for (Point t : tiles)
                status.put(t, TILE_STATUS_PENDING);
        }

        void compute(Point t) {
            TileRequest[] requests = {this};
            synchronized (this) {
                if (status.get(t) == TILE_STATUS_CANCELLED) {
                    for (TileComputationListener l : image.listeners)
                        l.tileCancelled(this, requests, image, t.x, t.y);
                    return;
                }
                status.put(t, TILE_STATUS_PROCESSING);
            }
            Raster tile;
            try {
                tile = image.getTile(t.x, t.y);
            } catch (Throwable e) {
                synchronized (this) {
                    status.put(t, TILE_STATUS_FAILED);
                }
                for (TileComputationListener l : image.listeners)
                    l.tileComputationFailure(this, requests, image, t.x, t.y, e);
                return;
            }
            synchronized (this) {
                status.put(t, TILE_STATUS_COMPUTED);
            }
            for (TileComputationListener l : image.listeners)
                l.tileComputed(this, requests, image, t.x, t.y, tile);
        }

        public PlanarImage getImage() {
            return image;
        }

        public Point[] getTileIndices() {
            return tiles.clone();
        }

        public synchronized int getTileStatus(int tileX, int tileY) {
            Integer s = status.get(new Point(tileX, tileY));
            return s != null ? s : TILE_STATUS_FAILED;
        }

        public synchronized void cancelTiles(Point[] tileIndices) {
            for (Point t : tileIndices != null ? tileIndices : tiles)
                if (status.get(t) == TILE_STATUS_PENDING)
                    status.put(t, TILE_STATUS_CANCELLED);
        }
    }

    /** Lets go of the image's resources; the image is not used afterwards. */
    public void dispose() {
    }
}

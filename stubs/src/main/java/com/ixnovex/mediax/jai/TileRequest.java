// Stands in for the imaging library interface com.ixnovex.mediax.jai.TileRequest.
package com.ixnovex.mediax.jai;

import java.awt.Point;

/**
 * Tiles of one image queued for computation by PlanarImage.queueTiles.
 */
public interface TileRequest {
    int TILE_STATUS_PENDING = 0;
    int TILE_STATUS_PROCESSING = 1;
    int TILE_STATUS_COMPUTED = 2;
    int TILE_STATUS_CANCELLED = 3;
    int TILE_STATUS_FAILED = 4;

    PlanarImage getImage();

    Point[] getTileIndices();

    int getTileStatus(int tileX, int tileY);

    /** Cancels those of the given tiles that have not started yet. */
    void cancelTiles(Point[] tileIndices);
}

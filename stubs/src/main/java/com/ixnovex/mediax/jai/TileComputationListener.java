// Stands in for the imaging library interface com.ixnovex.mediax.jai.TileComputationListener.
package com.ixnovex.mediax.jai;

import java.awt.image.Raster;

/**
 * Told about each tile of a queued TileRequest, on the thread that computed it.
 */
public interface TileComputationListener {

    void tileComputed(Object eventSource, TileRequest[] requests, PlanarImage image,
                      int tileX, int tileY, Raster tile);

    void tileCancelled(Object eventSource, TileRequest[] requests, PlanarImage image,
                       int tileX, int tileY);

    void tileComputationFailure(Object eventSource, TileRequest[] requests, PlanarImage image,
                                int tileX, int tileY, Throwable situation);
}

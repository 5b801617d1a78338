// Stands in for the imaging library class com.ixnovex.mediax.jai.RenderedOp.
package com.ixnovex.mediax.jai;

import java.awt.Image;
import java.awt.image.Raster;

/**
 * The result of a named operation (JAI.create): shows the image the operation's factory made,
 * with properties of its own on top of that image's.
 */
public class RenderedOp extends PlanarImage {
    private final PlanarImage rendering;

    RenderedOp(PlanarImage rendering) {
        this.rendering = rendering;
        setLayoutFrom(rendering);
        addSource(rendering);
    }

    public Raster getTile(int tileX, int tileY) {
        return rendering.getTile(tileX, tileY);
    }

    public Object getProperty(String name) {
        Object p = super.getProperty(name);
        return p != Image.UndefinedProperty ? p : rendering.getProperty(name);
    }

    public void dispose() {
        rendering.dispose();
    }
}

// Stands in for the imaging library class com.ixnovex.mediax.jai.ImageLayout.
package com.ixnovex.mediax.jai;

import java.awt.image.ColorModel;
import java.awt.image.SampleModel;

/**
 * The tile grid, sample model and color model an operation's result should have; what is left
 * unset is taken from the operation's first source.
 */
public class ImageLayout {
    boolean gridSet;
    int tileGridXOffset, tileGridYOffset, tileWidth, tileHeight;
    SampleModel sampleModel;
    ColorModel colorModel;

    public ImageLayout() {
    }

    public ImageLayout(int tileGridXOffset, int tileGridYOffset, int tileWidth, int tileHeight,
                       SampleModel sampleModel, ColorModel colorModel) {
        gridSet = true;
        this.tileGridXOffset = tileGridXOffset;
        this.tileGridYOffset = tileGridYOffset;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.sampleModel = sampleModel;
        this.colorModel = colorModel;
    }

    public ImageLayout setColorModel(ColorModel colorModel) {
        this.colorModel = colorModel;
        return this;
    }
}

package com.ixnovex.jai.operator;

import com.ixnovex.mediax.jai.ImageLayout;
import com.ixnovex.mediax.jai.JAI;
import com.ixnovex.mediax.jai.PointOpImage;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

/**
 * The "LCMSColorConvert" operation: converts its source into the color space and data type of
 * the ColorModel given as its first parameter, with the JDK's color management (ColorConvertOp
 * on the ICC color spaces). The second parameter is the rendering intent. A JAI.KEY_IMAGE_LAYOUT
 * hint sets the result's tile grid. The operation is registered with the imaging library when
 * this class is first used.
 */
public class LCMSColorConvertDescriptor {

    public static final class RenderingIntent {
        private final String name;

        private RenderingIntent(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Perceptual rendering; the JDK's color management renders with the intent the profiles
     * name, which is perceptual for its own profiles.
     */
    public static final RenderingIntent PERCEPTUAL = new RenderingIntent("PERCEPTUAL");

    static {
        JAI.getDefaultInstance().getOperationRegistry().registerFactory("LCMSColorConvert", (pb, hints) ->
            new ColorConvertOpImage(pb.getRenderedSource(0), (ColorModel) pb.getObjectParameter(0),
                                    hints != null ? (ImageLayout) hints.get(JAI.KEY_IMAGE_LAYOUT) : null));
    }

    private static class ColorConvertOpImage extends PointOpImage {
        private final ColorConvertOp op = new ColorConvertOp(null);

        ColorConvertOpImage(RenderedImage source, ColorModel colorModel, ImageLayout layout) {
            super(source, (layout != null ? layout : new ImageLayout()).setColorModel(colorModel), null, true);
        }

        protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle destRect) {
            ColorModel sourceColorModel = getSourceImage(0).getColorModel();
            BufferedImage src = new BufferedImage(sourceColorModel,
                                                  ((WritableRaster) sources[0]).createWritableTranslatedChild(0, 0),
                                                  sourceColorModel.isAlphaPremultiplied(), null);
            BufferedImage dst = new BufferedImage(colorModel,
                                                  dest.createWritableChild(destRect.x, destRect.y, destRect.width, destRect.height, 0, 0, null),
                                                  colorModel.isAlphaPremultiplied(), null);
            op.filter(src, dst);
        }
    }
}

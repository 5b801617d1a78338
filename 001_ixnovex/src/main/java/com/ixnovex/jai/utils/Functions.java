package com.ixnovex.jai.utils;

import com.ixnovex.jai.operator.LCMSColorConvertDescriptor;
import com.ixnovex.mediax.jai.JAI;
import com.ixnovex.mediax.jai.LookupTableJAI;
import com.ixnovex.mediax.jai.PlanarImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;

/**
 * Conversions of images between color spaces, sample sizes and image classes.
 */
public class Functions {

    private static final LookupTableJAI byteToUShort, ushortToByte;

    static {
        short[] up = new short[256];
        for (int i = 0; i < 256; i++) {
            up[i] = (short) (i * 257);
        }
        byteToUShort = new LookupTableJAI(up, true);
        byte[] down = new byte[65536];
        for (int i = 0; i < 65536; i++) {
            down[i] = (byte) ((i + 128) / 257);
        }
        ushortToByte = new LookupTableJAI(down);
    }

    /**
     * The image in the given color space, 8 bit if its samples are, 16 bit otherwise; the image
     * itself when it is already in that color space.
     */
    public static PlanarImage toColorSpace(RenderedImage image, ColorSpace cs, RenderingHints hints) {
        if (image.getColorModel().getColorSpace() == cs) {
            return PlanarImage.wrapRenderedImage(image);
        }
        int dataType = image.getSampleModel().getSampleSize(0) <= 8 ? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT;
        ColorModel cm = new ComponentColorModel(cs, false, false, ColorModel.OPAQUE, dataType);
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(image);
        pb.add(cm);
        pb.add(LCMSColorConvertDescriptor.PERCEPTUAL);
        return JAI.create("LCMSColorConvert", pb, hints);
    }

    /** The 8 bit image with 16 bit samples (0..255 to 0..65535); a 16 bit image as it is. */
    public static PlanarImage fromByteToUShort(RenderedImage image, RenderingHints hints) {
        return convert(image, DataBuffer.TYPE_USHORT, byteToUShort, hints);
    }

    /** The 16 bit image with 8 bit samples, rounded; an 8 bit image as it is. */
    public static PlanarImage fromUShortToByte(RenderedImage image, RenderingHints hints) {
        return convert(image, DataBuffer.TYPE_BYTE, ushortToByte, hints);
    }

    private static PlanarImage convert(RenderedImage image, int dataType, LookupTableJAI table, RenderingHints hints) {
        if (image.getSampleModel().getDataType() == dataType) {
            return PlanarImage.wrapRenderedImage(image);
        }
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(image);
        pb.add(table);
        return JAI.create("Lookup", pb, hints);
    }

    /**
     * The image as a BufferedImage of a type Java2D and the encoders handle fast: 8 bit BGR, or
     * 8 bit gray for a one color image.
     */
    public static BufferedImage toFastBufferedImage(RenderedImage image) {
        BufferedImage bi;
        if (image instanceof BufferedImage) {
            bi = (BufferedImage) image;
        } else {
            ColorModel cm = image.getColorModel();
            WritableRaster data = (WritableRaster) PlanarImage.wrapRenderedImage(image).getData();
            bi = new BufferedImage(cm, data.createWritableTranslatedChild(0, 0), cm.isAlphaPremultiplied(), null);
        }
        int type = bi.getColorModel().getNumColorComponents() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR;
        if (bi.getType() == type) {
            return bi;
        }
        BufferedImage fast = new BufferedImage(bi.getWidth(), bi.getHeight(), type);
        Graphics2D g = fast.createGraphics();
        g.drawImage(bi, 0, 0, null);
        g.dispose();
        return fast;
    }
}

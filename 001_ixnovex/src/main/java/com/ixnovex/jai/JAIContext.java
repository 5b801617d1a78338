package com.ixnovex.jai;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;

/**
 * The color spaces images are shown in and worked on.
 */
public class JAIContext {

    /** sRGB, the color space of the web and of most cameras' JPEGs. */
    public static final ICC_ColorSpace sRGBColorSpace =
        (ICC_ColorSpace) ColorSpace.getInstance(ColorSpace.CS_sRGB);

    /** The color space of the display; displays are taken to be sRGB. */
    public static final ICC_ColorSpace systemColorSpace = sRGBColorSpace;

    /** Linear light RGB on the sRGB primaries, where the edits are computed. */
    public static final ICC_ColorSpace linearColorSpace =
        (ICC_ColorSpace) ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB);
}

// Stands in for the PNG encoder com.objectplanet.image.PngEncoder; hands the work on to ImageIO.
package com.objectplanet.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Encodes images as PNG.
 */
public class PngEncoder {

    /** The color type and compression are left to ImageIO's PNG writer. */
    public PngEncoder(int colorType, int compression) {
    }

    public void encode(BufferedImage image, OutputStream out) throws IOException {
        if (!ImageIO.write(image, "png", out))
            throw new IOException("No PNG writer for " + image);
    }
}

package com.ixnovex.jai.opimage;

import com.ixnovex.mediax.jai.PointOpImage;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

/**
 * Red eye removal on an RGB image of 8 or 16 bit samples: under an 8 bit gray mask (255 where
 * the pupils are, fading to 0 around them) red that stands above the mean of green and blue is
 * brought down to it, so red pupils turn dark like the rest of the eye; pixels that are not
 * red, such as the catch light, stay.
 */
public class RedMaskBlackener extends PointOpImage {

    public RedMaskBlackener(RenderedImage source, RenderedImage mask, Map<?, ?> configuration) {
        super(new Vector<RenderedImage>(Arrays.asList(source, mask)), null, configuration, true);
    }

    protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle r) {
        int[] p = sources[0].getPixels(r.x, r.y, r.width, r.height, (int[]) null);
        int[] mask = sources[1].getSamples(r.x, r.y, r.width, r.height, 0, (int[]) null);
        for (int i = 0; i < mask.length; i++) {
            int red = p[3 * i], target = (p[3 * i + 1] + p[3 * i + 2]) / 2;
            if (red > target)
                p[3 * i] = red - (red - target) * mask[i] / 255;
        }
        dest.setPixels(r.x, r.y, r.width, r.height, p);
    }
}

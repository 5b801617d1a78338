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
 * Relight: an image's log luminance rebuilt from its bilateral base and its detail. The base is
 * lifted (or, for negative shadows, lowered) the more the darker it is, by shadows * 0.35 log
 * units in deep shadow, about a third of that at middle gray and little in the highlights, so
 * dark regions come up while tones keep their order; the detail is scaled by the detail amount
 * where the mask allows. Every band of the image is scaled by the resulting change of
 * luminance, so colors keep their hue.
 */
public class RelightRecombinationOpImage extends PointOpImage {

    /** Where the lift is half its most, log luminance, and how wide it fades, log units. */
    private static final float KNEE = -2.5f, WIDTH = 1;

    private final float m_lift, m_detailGain;

    /**
     * The image (16 or 8 bit, any number of bands) is relit with the bilateral base, detail and
     * mask FastBilateralFilterOpImage made of its log luminance <code>log</code> (one float band
     * each). Shadows greater than 0 lift the shadows, less than 0 deepen them (up to about 11
     * tones keep their order); detail greater than 0 sharpens (10 doubles the detail), less than
     * 0 smooths (-10 leaves the base alone).
     */
    public RelightRecombinationOpImage(RenderedImage image, RenderedImage base, RenderedImage diff,
                                       RenderedImage log, RenderedImage mask, float shadows, float detail,
                                       Map<?, ?> configuration) {
        super(new Vector<RenderedImage>(Arrays.asList(image, base, diff, log, mask)), null, configuration, true);
        m_lift = 0.35f * shadows;
        m_detailGain = detail / 10;
    }

    protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle r) {
        int[] pixels = sources[0].getPixels(r.x, r.y, r.width, r.height, (int[]) null);
        float[] base = sources[1].getSamples(r.x, r.y, r.width, r.height, 0, (float[]) null);
        float[] diff = sources[2].getSamples(r.x, r.y, r.width, r.height, 0, (float[]) null);
        float[] log = sources[3].getSamples(r.x, r.y, r.width, r.height, 0, (float[]) null);
        float[] mask = sources[4].getSamples(r.x, r.y, r.width, r.height, 0, (float[]) null);
        int bands = sources[0].getNumBands(), max = (1 << getSampleModel().getSampleSize(0)) - 1;
        for (int i = 0; i < base.length; i++) {
            float relit = base[i] + m_lift / (1 + (float) Math.exp((base[i] - KNEE) / WIDTH))
                + diff[i] * (1 + m_detailGain * mask[i]);
            float gain = (float) Math.exp(relit - log[i]);
            for (int b = i * bands; b < (i + 1) * bands; b++)
                pixels[b] = Math.min(max, Math.round(pixels[b] * gain));
        }
        dest.setPixels(r.x, r.y, r.width, r.height, pixels);
    }
}

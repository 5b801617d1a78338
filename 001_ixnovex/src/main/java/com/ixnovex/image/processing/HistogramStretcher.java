package com.ixnovex.image.processing;

import com.ixnovex.mediax.jai.Histogram;
import com.ixnovex.mediax.jai.LookupTableJAI;

/**
 * Makes contrast curves that stretch an image's tones apart around the middle of its histogram,
 * as 16 bit lookup tables for linear light samples.
 */
public class HistogramStretcher {

    /** The pivot of the curve, in gamma 2.2 encoded units (0..1). */
    private final float m_pivot;

    /**
     * @param histogram a one band histogram of the linear 16 bit samples, or null for an even
     * spread of tones (the curve pivots at middle gray).
     */
    public HistogramStretcher(Histogram histogram) {
        m_pivot = histogram == null ? 0.5f :
            (float) Math.max(0.1, Math.min(0.9, Math.pow(histogram.getMean()[0] / 65535, 1 / 2.2)));
    }

    /** The table of a curve of the given strength over all tones. */
    public LookupTableJAI generateLUT(float strength) {
        return generateLUT(strength, false);
    }

    /**
     * The table of an S-curve in gamma 2.2 encoded units: at strength 15 each side of the pivot
     * follows its half of a smoothstep (tones below the pivot darker, above lighter), between 0
     * and 15 part way, and negative strengths flatten the tones instead; black, white and the
     * pivot stay. With <code>shadowsOnly</code> the tones above the pivot stay as they are.
     */
    public LookupTableJAI generateLUT(float strength, boolean shadowsOnly) {
        float t = Math.max(-1, Math.min(1, strength / 15));
        short[] table = new short[65536];
        for (int i = 0; i < 65536; i++) {
            double v = Math.pow(i / 65535., 1 / 2.2);
            boolean low = v < m_pivot;
            double w = low ? 0.5 * v / m_pivot : 0.5 + 0.5 * (v - m_pivot) / (1 - m_pivot);
            double s = w * w * (3 - 2 * w);
            double f = low ? 2 * m_pivot * s : m_pivot + 2 * (1 - m_pivot) * (s - 0.5);
            if (low || !shadowsOnly)
                v += t * (f - v);
            table[i] = (short) Math.round(65535 * Math.pow(v, 2.2));
        }
        return new LookupTableJAI(table, true);
    }
}

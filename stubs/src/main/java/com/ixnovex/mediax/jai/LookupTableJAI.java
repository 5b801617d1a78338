// Stands in for the imaging library class com.ixnovex.mediax.jai.LookupTableJAI.
package com.ixnovex.mediax.jai;

import java.awt.image.DataBuffer;

/**
 * A lookup table, one per band or one for all bands, indexed by the source sample value (values
 * past the end take the last entry). Its data type is the result's.
 */
public class LookupTableJAI {
    final int dataType;
    /** Per band: byte[], short[] or float[]. */
    private final Object[] tables;

    private LookupTableJAI(int dataType, Object... tables) {
        this.dataType = dataType;
        this.tables = tables;
    }

    public LookupTableJAI(byte[] data) {
        this(DataBuffer.TYPE_BYTE, (Object) data);
    }

    public LookupTableJAI(short[] data, boolean isUShort) {
        this(isUShort ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_SHORT, (Object) data);
    }

    public LookupTableJAI(short[][] data, boolean isUShort) {
        this(isUShort ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_SHORT, (Object[]) data);
    }

    public LookupTableJAI(float[] data) {
        this(DataBuffer.TYPE_FLOAT, (Object) data);
    }

    /** The entry for the value in the given band's table. */
    float lookup(int band, int value) {
        Object t = tables[band < tables.length ? band : 0];
        switch (dataType) {
        case DataBuffer.TYPE_BYTE: {
            byte[] b = (byte[]) t;
            return b[clamp(value, b.length)] & 0xff;
        }
        case DataBuffer.TYPE_USHORT: {
            short[] s = (short[]) t;
            return s[clamp(value, s.length)] & 0xffff;
        }
        case DataBuffer.TYPE_SHORT: {
            short[] s = (short[]) t;
            return s[clamp(value, s.length)];
        }
        default: {
            float[] f = (float[]) t;
            return f[clamp(value, f.length)];
        }
        }
    }

    private static int clamp(int v, int length) {
        return Math.max(0, Math.min(length - 1, v));
    }
}

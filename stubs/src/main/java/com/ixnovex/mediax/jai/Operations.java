// Stands in for the imaging library's own operations (Affine, BandCombine, Crop, Histogram,
// Lookup, Transpose) behind com.ixnovex.mediax.jai.JAI.create.
package com.ixnovex.mediax.jai;

import com.ixnovex.mediax.jai.operator.TransposeDescriptor;
import com.ixnovex.mediax.jai.operator.TransposeType;

import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;

/**
 * The operations of the library, computed with java.awt.image rasters.
 */
final class Operations {

    private Operations() {
    }

    /**
     * Only six operations are registered in this stub, unlike the imaging library, which registers
     * many more. Any other name finds no factory here, and JAI.create throws
     * IllegalArgumentException.
     */
    static void registerAll(OperationRegistry registry) {
        registry.registerFactory("Affine", (pb, hints) -> new AffineOpImage(source(pb),
            (AffineTransform) pb.getObjectParameter(0),
            pb.getNumParameters() > 1 && pb.getObjectParameter(1) != null ?
                (Interpolation) pb.getObjectParameter(1) : Interpolation.getInstance(Interpolation.INTERP_NEAREST),
            hints != null ? (BorderExtender) hints.get(JAI.KEY_BORDER_EXTENDER) : null));
        // The crop rectangle is cut down to the source bounds here. The imaging library's Crop
        // instead rejects a rectangle that does not lie within the source.
        registry.registerFactory("Crop", (pb, hints) -> crop(source(pb),
            new Rectangle2D.Float(pb.getFloatParameter(0), pb.getFloatParameter(1),
                                  pb.getFloatParameter(2), pb.getFloatParameter(3)).getBounds()));
        registry.registerFactory("Transpose", (pb, hints) ->
            transpose(source(pb), (TransposeType) pb.getObjectParameter(0)));
        registry.registerFactory("BandCombine", (pb, hints) ->
            new BandCombineOpImage(source(pb), (double[][]) pb.getObjectParameter(0)));
        registry.registerFactory("Lookup", (pb, hints) ->
            new LookupOpImage(source(pb), (LookupTableJAI) pb.getObjectParameter(0)));
        registry.registerFactory("Histogram", (pb, hints) -> histogram(source(pb),
            (ROIShape) pb.getObjectParameter(0), pb.getIntParameter(1), pb.getIntParameter(2),
            (int[]) pb.getObjectParameter(3), (double[]) pb.getObjectParameter(4), (double[]) pb.getObjectParameter(5)));
    }

    private static PlanarImage source(ParameterBlock pb) {
        return PlanarImage.wrapRenderedImage(pb.getRenderedSource(0));
    }

    /** Rounds and clamps values to what samples of the sample model can hold. */
    static void fit(float[] values, SampleModel sm) {
        int type = sm.getDataType();
        if (type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE)
            return;
        float min = type == DataBuffer.TYPE_SHORT ? Short.MIN_VALUE : 0;
        float max = type == DataBuffer.TYPE_SHORT ? Short.MAX_VALUE : (float) ((1L << sm.getSampleSize(0)) - 1);
        for (int i = 0; i < values.length; i++)
            values[i] = Math.max(min, Math.min(max, Math.round(values[i])));
    }

    /**
     * A component color model for the number of bands and data type, in the given model's color
     * space where that has as many color components, else in gray or sRGB; an extra band is alpha.
     */
    static ColorModel colorModel(ColorModel like, int bands, int dataType) {
        ColorSpace cs = like != null && like.getNumColorComponents() == bands - (like.hasAlpha() ? 1 : 0) ?
            like.getColorSpace() : ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
        boolean alpha = bands > cs.getNumComponents();
        return new ComponentColorModel(cs, alpha, false, alpha ? ColorModel.TRANSLUCENT : ColorModel.OPAQUE, dataType);
    }

    /**
     * Maps the source by the transform. The pixel at (x, y) takes the source at the inverse
     * image of its center (x + 0.5, y + 0.5), interpolated between source pixel centers; pixels
     * whose center maps off the source are 0, and interpolation reaching off the source takes
     * the border extender's values (edge pixels repeated when there is none).
     */
    static class AffineOpImage extends OpImage {
        private final AffineTransform inverse;
        private final Interpolation interpolation;
        private final BorderExtender extender;
        private final Rectangle sourceBounds;
        /** For a whole pixel translation: its amount; the pixels are just moved. */
        private final int dx, dy;
        private final boolean translation;

        AffineOpImage(RenderedImage source, AffineTransform transform, Interpolation interpolation,
                      BorderExtender extender) {
            super(vector(source), null, null, true);
            sourceBounds = getSourceImage(0).getBounds();
            Rectangle2D r = transform.createTransformedShape(sourceBounds).getBounds2D();
            minX = (int) Math.floor(r.getMinX() + 0.5);
            minY = (int) Math.floor(r.getMinY() + 0.5);
            width = (int) Math.floor(r.getMaxX() + 0.5) - minX;
            height = (int) Math.floor(r.getMaxY() + 0.5) - minY;
            try {
                inverse = transform.createInverse();
            } catch (NoninvertibleTransformException e) {
                throw new IllegalArgumentException(e);
            }
            this.interpolation = interpolation;
            this.extender = extender != null ? extender : BorderExtender.createInstance(BorderExtender.BORDER_COPY);
            dx = (int) transform.getTranslateX();
            dy = (int) transform.getTranslateY();
            translation = (transform.getType() & ~AffineTransform.TYPE_TRANSLATION) == 0
                && dx == transform.getTranslateX() && dy == transform.getTranslateY();
        }

        protected Rectangle mapDestRect(Rectangle destRect, int sourceIndex) {
            if (translation)
                return new Rectangle(destRect.x - dx, destRect.y - dy, destRect.width, destRect.height);
            Rectangle2D r = inverse.createTransformedShape(destRect).getBounds2D();
            int x0 = (int) Math.floor(r.getMinX()) - interpolation.getLeftPadding() - 1;
            int y0 = (int) Math.floor(r.getMinY()) - interpolation.getLeftPadding() - 1;
            int x1 = (int) Math.ceil(r.getMaxX()) + interpolation.getRightPadding() + 1;
            int y1 = (int) Math.ceil(r.getMaxY()) + interpolation.getRightPadding() + 1;
            return new Rectangle(x0, y0, x1 - x0, y1 - y0);
        }

        protected Raster getSourceData(int sourceIndex, Rectangle region) {
            // Only the source and the pixels interpolation reaches around it are needed.
            Rectangle reach = new Rectangle(sourceBounds);
            reach.grow(interpolation.getRightPadding() + 1, interpolation.getRightPadding() + 1);
            Rectangle r = region.intersection(reach);
            if (r.isEmpty() || !r.intersects(sourceBounds))
                return null;
            return getSourceImage(0).getExtendedData(r, extender);
        }

        protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle destRect) {
            Raster s = sources[0];
            if (s == null)
                return;     // all off the source: stays 0
            if (translation) {
                dest.setRect(dx, dy, s);
                return;
            }
            int bands = dest.getNumBands();
            int sx = s.getMinX(), sy = s.getMinY(), sw = s.getWidth();
            float[] src = s.getPixels(sx, sy, sw, s.getHeight(), (float[]) null);
            float[] out = new float[destRect.width * bands];
            int left = interpolation.getLeftPadding(), taps = left + interpolation.getRightPadding() + 1;
            boolean nearest = interpolation.type == Interpolation.INTERP_NEAREST;
            double[] wx = new double[taps], wy = new double[taps], p = new double[2];
            for (int y = destRect.y; y < destRect.y + destRect.height; y++) {
                for (int x = destRect.x; x < destRect.x + destRect.width; x++) {
                    int o = (x - destRect.x) * bands;
                    p[0] = x + 0.5;
                    p[1] = y + 0.5;
                    inverse.transform(p, 0, p, 0, 1);
                    if (!(p[0] >= sourceBounds.x && p[0] < sourceBounds.x + sourceBounds.width
                          && p[1] >= sourceBounds.y && p[1] < sourceBounds.y + sourceBounds.height)) {
                        for (int b = 0; b < bands; b++)
                            out[o + b] = 0;
                        continue;
                    }
                    int ix, iy;
                    if (nearest) {
                        ix = (int) Math.floor(p[0]);
                        iy = (int) Math.floor(p[1]);
                        wx[0] = wy[0] = 1;
                    } else {
                        double u = p[0] - 0.5, v = p[1] - 0.5;
                        ix = (int) Math.floor(u);
                        iy = (int) Math.floor(v);
                        interpolation.cubicWeights(u - ix, wx);
                        interpolation.cubicWeights(v - iy, wy);
                        ix -= left;
                        iy -= left;
                    }
                    for (int b = 0; b < bands; b++) {
                        double sum = 0;
                        for (int j = 0; j < taps; j++) {
                            int row = ((iy + j - sy) * sw + ix - sx) * bands + b;
                            for (int i = 0; i < taps; i++)
                                sum += wy[j] * wx[i] * src[row + i * bands];
                        }
                        out[o + b] = (float) sum;
                    }
                }
                fit(out, sampleModel);
                dest.setPixels(destRect.x, y, destRect.width, 1, out);
            }
        }
    }

    /** The part of the source inside the rectangle, pixels in place. */
    static PlanarImage crop(RenderedImage source, Rectangle rect) {
        return new PointOpImage(source, null, null, true) {
            {
                Rectangle r = rect.intersection(getBounds());
                minX = r.x;
                minY = r.y;
                width = r.width;
                height = r.height;
            }

            protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle destRect) {
                dest.setRect(sources[0]);
            }
        };
    }

    private static final TransposeType[] transposeTypes = {
        TransposeDescriptor.FLIP_VERTICAL, TransposeDescriptor.FLIP_HORIZONTAL,
        TransposeDescriptor.FLIP_DIAGONAL, TransposeDescriptor.FLIP_ANTIDIAGONAL,
        TransposeDescriptor.ROTATE_90, TransposeDescriptor.ROTATE_180, TransposeDescriptor.ROTATE_270
    };
    /** m00, m10, m01, m11 of each transpose type; ROTATE_90 turns clockwise as seen. */
    private static final double[][] transposeMatrices = {
        {1, 0, 0, -1}, {-1, 0, 0, 1}, {0, 1, 1, 0}, {0, -1, -1, 0}, {0, 1, -1, 0}, {-1, 0, 0, -1}, {0, -1, 1, 0}
    };

    /** The source flipped or turned by quarter turns, keeping its top left corner. */
    static PlanarImage transpose(RenderedImage source, TransposeType type) {
        double[] m = transposeMatrices[java.util.Arrays.asList(transposeTypes).indexOf(type)];
        AffineTransform t = new AffineTransform(m[0], m[1], m[2], m[3], 0, 0);
        Rectangle b = new Rectangle(source.getMinX(), source.getMinY(), source.getWidth(), source.getHeight());
        Rectangle2D r = t.createTransformedShape(b).getBounds2D();
        t.preConcatenate(AffineTransform.getTranslateInstance(b.x - r.getMinX(), b.y - r.getMinY()));
        return new AffineOpImage(source, t, Interpolation.getInstance(Interpolation.INTERP_NEAREST), null);
    }

    /**
     * Band i of the result is row i of the matrix applied to the source bands, its last column
     * added as a constant. The data type stays the source's.
     */
    static class BandCombineOpImage extends PointOpImage {
        private final double[][] matrix;

        BandCombineOpImage(PlanarImage source, double[][] matrix) {
            super(source, matrix.length == source.getNumBands() ? null :
                  new ImageLayout().setColorModel(colorModel(source.getColorModel(), matrix.length,
                                                             source.getSampleModel().getDataType())),
                  null, true);
            this.matrix = matrix;
        }

        protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle destRect) {
            int n = destRect.width * destRect.height, bands = sources[0].getNumBands(), rows = matrix.length;
            float[] in = sources[0].getPixels(destRect.x, destRect.y, destRect.width, destRect.height, (float[]) null);
            float[] out = new float[n * rows];
            for (int p = 0; p < n; p++) {
                for (int r = 0; r < rows; r++) {
                    double v = matrix[r][bands];
                    for (int b = 0; b < bands; b++)
                        v += matrix[r][b] * in[p * bands + b];
                    out[p * rows + r] = (float) v;
                }
            }
            fit(out, sampleModel);
            dest.setPixels(destRect.x, destRect.y, destRect.width, destRect.height, out);
        }
    }

    /**
     * Each sample replaced by its entry in the table (the band's own table, or the only one);
     * the result has the table's data type.
     */
    static class LookupOpImage extends PointOpImage {
        private final LookupTableJAI table;

        LookupOpImage(PlanarImage source, LookupTableJAI table) {
            super(source, table.dataType == source.getSampleModel().getDataType() ? null :
                  new ImageLayout().setColorModel(colorModel(source.getColorModel(), source.getNumBands(), table.dataType)),
                  null, true);
            this.table = table;
        }

        protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle destRect) {
            int[] in = sources[0].getPixels(destRect.x, destRect.y, destRect.width, destRect.height, (int[]) null);
            int bands = sources[0].getNumBands();
            float[] out = new float[in.length];
            for (int i = 0; i < in.length; i++)
                out[i] = table.lookup(i % bands, in[i]);
            dest.setPixels(destRect.x, destRect.y, destRect.width, destRect.height, out);
        }
    }

    /**
     * The source unchanged, with the "histogram" property: a Histogram of the pixels in the ROI
     * (all when null), every xPeriod-th column and yPeriod-th row from the top left; bands past
     * those of numBins are not counted.
     */
    static PlanarImage histogram(PlanarImage source, ROIShape roi, int xPeriod, int yPeriod,
                                 int[] numBins, double[] lowValue, double[] highValue) {
        Histogram histogram = new Histogram(numBins, lowValue, highValue);
        Raster data = source.getData();
        double[] pixel = new double[source.getNumBands()];
        int bands = Math.min(pixel.length, histogram.getNumBands());
        for (int y = source.getMinY(); y < source.getMinY() + source.getHeight(); y += yPeriod)
            for (int x = source.getMinX(); x < source.getMinX() + source.getWidth(); x += xPeriod)
                if (roi == null || roi.contains(x, y)) {
                    data.getPixel(x, y, pixel);
                    for (int b = 0; b < bands; b++)
                        histogram.count(b, pixel[b]);
                }
        PlanarImage result = new PlanarImage.Wrapper(source);
        result.setProperty("histogram", histogram);
        return result;
    }
}

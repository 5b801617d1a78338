/*
 * Renders an image file through the edits held in an ImageTransform and returns the resulting
 * image chain in a target color space. The public render overloads choose a scale, either given or
 * fitted to a maximum size read from metadata. They take the source from an image pyramid unless
 * one is passed in, run red-eye detection at most once per source path, and then hand off to the
 * private render. That method crops and rotates, converts to a linear 16-bit working space,
 * applies red-eye, white balance, relight, punch, vibrance, channel mixer, color balance and
 * spotting in that order, and converts to 8-bit output. Static caches are shared by all instances
 * and threads: recent Contexts with bilateral-filter results, the last red-eye locations, and the
 * relight and punch lookup tables. They are guarded by locks and dropped by clearCaches;
 * autoRelightParam separately searches shadow amounts on a small grayscale copy, scoring each by
 * histogram or face quality.
 */
package com.ixnovex.image.processing;

import Jama.Matrix;

import com.ixnovex.image.FaceDetection;
import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.color.ColorMatrix;
import com.ixnovex.image.color.ColorScience;
import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.imageserver.ImageTransform;
import com.ixnovex.jai.JAIContext;
import com.ixnovex.jai.operator.LCMSColorConvertDescriptor;
import com.ixnovex.jai.opimage.FastBilateralFilterOpImage;
import com.ixnovex.jai.opimage.IntVibranceOpImage;
import com.ixnovex.jai.opimage.RedMaskBlackener;
import com.ixnovex.jai.opimage.RelightRecombinationOpImage;
import com.ixnovex.jai.opimage.SpottingOpImage;
import com.ixnovex.jai.utils.Functions;
import com.ixnovex.mediax.jai.BorderExtender;
import com.ixnovex.mediax.jai.Histogram;
import com.ixnovex.mediax.jai.ImageLayout;
import com.ixnovex.mediax.jai.Interpolation;
import com.ixnovex.mediax.jai.JAI;
import com.ixnovex.mediax.jai.LookupTableJAI;
import com.ixnovex.mediax.jai.PlanarImage;
import com.ixnovex.mediax.jai.ROIShape;
import com.ixnovex.mediax.jai.RenderedOp;
import com.ixnovex.mediax.jai.TiledImage;
import com.ixnovex.mediax.jai.operator.AffineDescriptor;
import com.ixnovex.mediax.jai.operator.BandCombineDescriptor;
import com.ixnovex.mediax.jai.operator.HistogramDescriptor;
import com.ixnovex.mediax.jai.operator.TransposeDescriptor;
import com.ixnovex.mediax.jai.operator.TransposeType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ImagePipeline {

    /**
     * Assigned by every public render overload before rendering, and read later by the private
     * render to scale red-eye positions and radii, so it always reflects the most recent call on
     * this instance.
     */
    public float scale = 1f;


    /**
     * Builds a 4x4 identity, saturates it by vibrance/10 + 1, and returns its first three columns
     * as rows (a 3x4 transpose) for IntVibranceOpImage; for example, vibrance 10 gives saturation
     * 2, and vibrance 0 leaves the identity.
     */
    private static float[][]
    vibranceTransform(float vibrance) {
        float[][] mat = {{1,0,0,0},{0,1,0,0},{0,0,1,0},{0,0,0,1}};
        if (vibrance != 0.0) {
            ColorMatrix.saturatemat(mat, (vibrance/10)+1);
        }
        float[][] trans = new float[3][4];
        for (int i=0; i<3; i++) {
            for (int j=0; j<4; j++) {
                trans[i][j] = mat[j][i];
            }
        }
        return trans;
    }

    //
    // For remembering the found red eyes locations.
    //

    private static RedEyesContext redEyesContext = null;

    /**
     * Shares the class monitor with relightNew and red-eye detection, so it cannot run in the
     * middle of either; afterwards the next render recomputes the bilateral filter and re-detects
     * red eyes.
     */
    public static synchronized void clearCaches() {
        Context.flushContext();
        redEyesContext = null;
    }

    //
    // rendering context is used to remember intermediate results
    // so that they need not be recomputed.
    // It also used to designate the source image with its render re-render parameters.
    // Only the last few contexts are preserved.
    //

    private static class Context {
        /**
         * The four final fields form the cache key compared by matches; the constructor copies the
         * crop rectangle so that later changes to the caller's rectangle cannot alter a stored
         * key.
         */
        final File imageFile;
        final float scale;
        final float rotationAngle;
        final Rectangle2D.Float cropRectangle;

        // for relight/recombine caching:
        PlanarImage lastMask = null, lastDiff = null, lastBase = null;
        int[] matchingFunction = null;

        Rectangle[] redEyes = null;

        private Context(File imageFile, float scale, float rotationAngle, Rectangle2D.Float cropRectangle) {
            this.imageFile = imageFile;
            this.scale = scale;
            this.rotationAngle = rotationAngle;
            this.cropRectangle = (cropRectangle != null) ?
                new Rectangle2D.Float(cropRectangle.x, cropRectangle.y, cropRectangle.width, cropRectangle.height) :
                null;
        }

        /**
         * Floats are compared with !=, so a NaN rotationAngle never matches and each such call
         * creates a fresh context; two null crop rectangles match.
         */
        private boolean matches(File imageFile, float scale, float rotationAngle, Rectangle2D.Float cropRectangle) {
            if (!imageFile.equals(this.imageFile)) return false;
            if (scale != this.scale) return false;
            if (rotationAngle != this.rotationAngle) return false;
            if (cropRectangle == null && this.cropRectangle != null) return false;
            if (cropRectangle != null && !cropRectangle.equals(this.cropRectangle)) return false;
            return true;
        }

        /**
         * Kept in creation order: reuse does not move an entry, so eviction always drops the
         * oldest-created context, not the least recently used.
         */
        private static LinkedList<Context> contextList = new LinkedList<Context>();

        /**
         * Linear scan over at most four entries; on a miss the new context is appended and, once a
         * fifth exists, the first one is removed (e.g. keys A,B,C,D then E leaves B,C,D,E).
         */
        public static synchronized Context getContext(File imageFile, float scale, float rotationAngle, Rectangle2D.Float cropRectangle) {
            for (Context c : contextList) {
                if (c.matches(imageFile, scale, rotationAngle, cropRectangle)) {
                    System.out.println("recycling rendering context");
                    return c;
                }
            }
            Context context = new Context(imageFile, scale, rotationAngle, cropRectangle);
            System.out.println("new rendering context");
            contextList.addLast(context);
            if (contextList.size() > 4)
                contextList.removeFirst();
            return context;
        }

        public static synchronized void  flushContext() {
            contextList.clear();
        }
    };


    /**
     * Only one instance is kept at a time, in redEyesContext; a render whose sourcePath differs
     * replaces it after detection.
     */
    private static class RedEyesContext {
        public final String sourcePath;
        public final List<Rectangle2D.Float> redEyesLocations;
        RedEyesContext(String sourcePath, List<Rectangle2D.Float> redEyesLocations) {
            this.sourcePath = sourcePath;
            this.redEyesLocations = redEyesLocations;
        }
    }

    // Helper function for relight
    private static PlanarImage persist(PlanarImage image) {
        // Tags the image with the LCPersistentCache property and returns the same object, so it
        // can wrap creation calls inline.
        image.setProperty("LCPersistentCache", Boolean.TRUE);
        return image;
    }


    private static final LookupTableJAI logScaleLookup;

    static {
        // Maps each 16-bit level i to ln((i+1)/65536): level 0 gives about -11.09, and level 65535
        // gives 0. The +1 keeps the argument of log above zero.
        float[] table = new float[65536];
        for (int i=0; i<65536; i++) {
            table[i] = (float) Math.log((i+1) / 65536.);
        }
        logScaleLookup = new LookupTableJAI(table);
    }

    /**
     * Stored transposed, so the products in whiteBalanceMatrix are composed in that orientation;
     * XYZtoRGB is its exact inverse.
     */
    private static Matrix RGBtoXYZ = new Matrix(ColorScience.RGBtoXYZ()).transpose();
    private static Matrix XYZtoRGB = RGBtoXYZ.inverse();

    /**
     * Reference temperature used as the adaptation target; the colorTemperature edit is an offset
     * added to it to form the source temperature.
     */
    private static float REF_T = 5000;


    // Globals for the automatic relight
    //
    static float[] g_IdealPMF = null;
    /**
     * HISTOGRAM_BINS evaluates to 256 (65536/256), which is also the length of the arrays made by
     * flathist_d.
     */
    static final int LEVELS = 65536; // 2^16
    static final int HISTOGRAM_BINS = LEVELS/256;
    static final int g_IdealHistLow = 4, g_IdealHistHi = 117;
    static final float g_FaceIdealStd = 7000, g_FaceIdealMean = 16000;
    static {
        // Bins 4 through 117 inclusive (114 bins) each receive 1/114, about 0.00877, and all other
        // bins are zero.
        g_IdealPMF = flathist_d(g_IdealHistLow, g_IdealHistHi, 1.f);
        System.out.print ("g_IdealPMF Histogram: ");
        float hsum = 0.f;
        for (int i = 0; i < 256; ++i) {
            if (i % (LEVELS >> 4) == 0) {
                System.out.print (" " + hsum);
                hsum = 0;
            }
            else
                hsum += g_IdealPMF[i];
        }
        System.out.println (".");
    }
    /**
     * With these bounds and step, autoRelightParam tries the shadow values -1, 0, 1, 2, 3, 4, 5.
     */
    static final float g_SValLow = -1.0f, g_SValHi = 5.0f;
    static final int g_StepSize = 1;
    static final int g_SmallImageHeight = 100;  // Don't change this
                                    // unless you really know what you're doing.


    //
    // The actual relight.
    //

    private static PlanarImage
    relightNew(PlanarImage image, float shadows, float detail, float scale, Context context) {
        // Locks the class monitor for the whole relight, so relights run one at a time, and
        // red-eye detection and clearCaches wait for them.
        synchronized (ImagePipeline.class) {
            // No shadow and no detail change returns the input untouched; autoRelightParam relies
            // on this when it scores the unrelit image at S = 0.
            if (shadows == 0 && detail == 0)
                return image;

            final PlanarImage yImage;
            // Three-band input is reduced to one luminance band using weights Wr, Wg, Wb and a
            // zero offset; any other band count is used as is.
            if (image.getNumBands() == 3) {
                double[][] yChannel = {{ColorScience.Wr, ColorScience.Wg, ColorScience.Wb, 0.0}};
                ParameterBlock pb = new ParameterBlock();
                pb.addSource(image);
                pb.add(yChannel);
                yImage = JAI.create("BandCombine", pb, null);
            } else {
                yImage = image;
            }

            ParameterBlock pb = new ParameterBlock();
            pb.add(logScaleLookup);
            pb.addSource(yImage);
            // Log luminance via the 65536-entry table, so the input must have 16-bit unsigned
            // samples.
            PlanarImage log = persist(JAI.create("Lookup", pb, null));

            PlanarImage diff, base, mask;
            // When the context already holds all three filter outputs, they are reused, and the
            // costly filter below runs only once per context key.
            if (context != null
                && context.lastDiff != null && context.lastBase != null && context.lastMask != null) {
                diff = context.lastDiff;
                base = context.lastBase;
                mask = context.lastMask;
            } else {
                // A one-band float layout sized to the whole luminance image, with a scanline
                // stride equal to the width, so each array below is indexed y*width + x.
                SampleModel frsm = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, yImage.getWidth(), yImage.getHeight(), 1, yImage.getWidth(), new int[]{0});
                ColorModel frcm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_FLOAT);
                WritableRaster rmask = Raster.createWritableRaster(frsm, new Point(0, 0));
                WritableRaster rbase = Raster.createWritableRaster(frsm, new Point(0, 0));
                WritableRaster rdiff = Raster.createWritableRaster(frsm, new Point(0, 0));

                // Computes all tiles before getData, which copies the whole image into one raster.
                // Bank 0 is then cast to unsigned short, so 16-bit unsigned data is required, or
                // the cast throws.
                yImage.getTiles();
                short[] ydata = ((DataBufferUShort) yImage.getData().getDataBuffer()).getData(0);
                float[] mdata = ((DataBufferFloat) rmask.getDataBuffer()).getData(0);
                float[] bdata = ((DataBufferFloat) rbase.getDataBuffer()).getData(0);
                float[] ddata = ((DataBufferFloat) rdiff.getDataBuffer()).getData(0);

                long time = System.currentTimeMillis();
                // Fills the mask, base and diff arrays in one pass; spatial sigma and mu follow
                // the render scale, so at scale 0.5 the sigma is 32 and mu is -2.
                FastBilateralFilterOpImage.fastBilateralFilterAll(ydata, mdata, bdata, ddata,
                             yImage.getWidth(), yImage.getHeight(),
                             64 * scale,    /* spatial sigma 64 = 1/16 of 1024 */
                             0.10f,         /* range sigma */
                             -1f / scale    /* mu = negative lacunarity. */
                             );
                long time2 = System.currentTimeMillis();
                System.out.println("===>>> Bilateral filter on " + yImage.getWidth() + " x " + yImage.getHeight() + ": " + (time2 - time) + "ms");

                mask = persist(new TiledImage(new BufferedImage(frcm, rmask, false, null), true));
                base = persist(new TiledImage(new BufferedImage(frcm, rbase, false, null), true));
                diff = persist(new TiledImage(new BufferedImage(frcm, rdiff, false, null), true));
                // Stored only when a context was given, so later relights for the same file,
                // scale, rotation and crop skip the filter.
                if (context != null) {
                    mask.setProperty("LCPersistentCache", Boolean.TRUE);
                    diff.setProperty("LCPersistentCache", Boolean.TRUE);
                    base.setProperty("LCPersistentCache", Boolean.TRUE);
                    context.lastMask = mask;
                    context.lastDiff = diff;
                    context.lastBase = base;
                }
            }

            final boolean DEBUG_RELIGHT = false;

            // The recombination reads the original image, the three filter outputs and the log
            // luminance, with the shadow and detail amounts.
            return new RelightRecombinationOpImage(image, base, diff, log, mask, shadows, detail, null);
        }
    }


    private static PlanarImage
    channelMixer(PlanarImage image, Color color, float strenght) {
        // The chosen color is converted to the linear working space, and each channel's deficit
        // from 1 drives the weights below.
        float[] filter = new float[]{ color.getRed() / 255f,
                                      color.getGreen() / 255f,
                                      color.getBlue() /255f };
        filter = JAIContext.linearColorSpace.fromRGB(filter);
        float r = 1f - filter[0];
        float g = 1f - filter[1];
        float b = 1f - filter[2];
        double rwc = ColorScience.Wr;
        double gwc = ColorScience.Wg;
        double bwc = ColorScience.Wb;
        // Each nonzero deficit takes half of strength*deficit from its own weight and gives a
        // quarter to each other channel, so the sum of the weights stays the same. Example:
        // deficits r=0, g=1, b=1 at strength 1 give Wr+0.5, Wg-0.25, Wb-0.25.
        if (r != 0) {
            rwc -= strenght * r / 2f;
            gwc += strenght * r / 4f;
            bwc += strenght * r / 4f;
        }
        if (b != 0) {
            bwc -= strenght * b / 2f;
            gwc += strenght * b / 4f;
            rwc += strenght * b / 4f;
        }
        if (g != 0) {
            gwc -= strenght * g / 2f;
            bwc += strenght * g / 4f;
            rwc += strenght * g / 4f;
        }
        // All three output rows are identical, so the result is a gray image whose three bands
        // hold the same mix.
        double[][] transform = {{rwc, gwc, bwc, 0.0}, {rwc, gwc, bwc, 0.0}, {rwc, gwc, bwc, 0.0}};
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(image);
        pb.add(transform);
        return JAI.create("BandCombine", pb, null);
    }


    /**
     * Composes chromatic adaptation from REF_T to the source temperature with the RGB/XYZ
     * conversions, and returns the first three columns as a 3x3 float matrix.
     */
    private static float[][] whiteBalanceMatrix(float source, float REF_T, float mult,
                                                float[][] cameraRGB, ColorScience.CAMethod caMethod)
    {
        final Matrix B = new Matrix(ColorScience.chromaticAdaptation(REF_T, source, caMethod));
        Matrix combo = XYZtoRGB.times(B.times(RGBtoXYZ));
        // scale to max brightness 1
        Matrix m = combo.times(new Matrix(new double[][]{{1},{1},{1}}));
        double max = m.get(1,0);
        if (max != 1)
            combo = combo.times(new Matrix(new double[][]{{1/max, 0, 0}, {0, 1/max, 0}, {0, 0, 1/max}}));
        if (cameraRGB != null) {
            // Only the first three columns of each cameraRGB row are used, and that matrix is
            // applied after the adaptation.
            combo = combo.times(new Matrix(Arrays.stream(cameraRGB).map(r -> new double[]{r[0], r[1], r[2]}).toArray(double[][]::new)));
        }
        if (mult != 1)
            combo = combo.times(mult);
        return Arrays.stream(combo.getArray()).map(r -> new float[]{(float) r[0], (float) r[1], (float) r[2]}).toArray(float[][]::new);
    }

    private static PlanarImage
    tintCast(PlanarImage image, float tint, float lightness) {
        // Tint shifts green against red and blue; with tint 8, the curve peaks are -2, 4 and -2.
        if (tint == 0)
            return image;
        final float tred = - tint / 4;
        final float tgreen = + tint / 2;
        final float tblue = - tint / 4;
        // Control points (0,0), (lightness, peak) and (1,0) give a quadratic B-spline sampled at
        // 256 points, so the offset is zero at black and white and largest near lightness.
        float[][] polygon = {{0, 0}, {lightness, 0}, {1, 0}};
        polygon[1][1] = tred;
        float[][] redCurve = new float[256][2];
        Splines.bspline(2, polygon, redCurve);
        polygon[1][1] = tgreen;
        float[][] greenCurve = new float[256][2];
        Splines.bspline(2, polygon, greenCurve);
        polygon[1][1] = tblue;
        float[][] blueCurve = new float[256][2];
        Splines.bspline(2, polygon, blueCurve);
        short[][] table = new short[3][LEVELS];
        Splines.Interpolator interpolator = new Splines.Interpolator();
        // Each level i becomes i + 255 × the curve offset at i/65535, clamped to 0..65535; the
        // 0xffff mask stores values above 32767 in the signed short.
        for (int i=0; i<LEVELS; i++) {
            table[0][i] = (short) (0xffff & (int)
                Math.min(Math.max(i + 255 * interpolator.interpolate(i/65535f, redCurve), 0), 65535));
        }
        // The interpolator is reset before each sweep because every sweep starts again at level 0.
        interpolator.reset();
        for (int i=0; i<LEVELS; i++) {
            table[1][i] = (short) (0xffff & (int)
                Math.min(Math.max(i + 255 * interpolator.interpolate(i/65535f, greenCurve), 0), 65535));
        }
        interpolator.reset();
        for (int i=0; i<LEVELS; i++) {
            table[2][i] = (short) (0xffff & (int)
                Math.min(Math.max(i + 255 * interpolator.interpolate(i/65535f, blueCurve), 0), 65535));
        }
        // The flag marks the short table data as unsigned, so entries above 32767 keep their
        // 16-bit value.
        LookupTableJAI lookupTable = new LookupTableJAI(table, true);
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(image);
        pb.add(lookupTable);
        return JAI.create("lookup", pb, null);
    }

    private static PlanarImage
    whiteBalance(PlanarImage image, float source, float REF_T, float tint, float lightness,
                 float mult, float[][] cameraRGB, ColorScience.CAMethod caMethod) {
        // The 3x3 matrix is placed in a 3x4 BandCombine matrix with a zero last column, so no
        // constant is added; tint is applied after the color transform.
        float[][] b = whiteBalanceMatrix(source, REF_T, mult, cameraRGB, caMethod);
        double[][] t = new double[3][4];
        for (int i=0; i<3; i++) {
            for (int j=0; j<3; j++) {
                t[i][j] = b[i][j];
            }
        }
        RenderedOp cargb = JAI.create("BandCombine", image, t, null);
        if (tint != 0) {
            return tintCast(cargb, tint, lightness);
        } else {
            return cargb;
        }
    }

    private static PlanarImage
    colorBalance(PlanarImage image, Color color, float midpoint) {
        // Scaling by 256 brings 8-bit components near the 16-bit range. Each channel's offset is
        // its own half minus a quarter of each other channel, so any gray color gives zero
        // offsets. Example: Color(200,100,100) gives 12800, -6400, -6400.
        float[] pixel = new float[]{256*color.getRed(), 256*color.getGreen(), 256*color.getBlue()};
        final float tred = pixel[0]/2 - pixel[2]/4 - pixel[1]/4;
        final float tgreen = pixel[1]/2 - pixel[0]/4 - pixel[2]/4;
        final float tblue = pixel[2]/2 - pixel[0]/4 - pixel[1]/4;
        float[][] polygon = {{0, 0}, {midpoint, 0}, {1, 0}};
        // Divided by 256 before becoming the spline peak, then multiplied by 255 in the table, so
        // the peaks for the example above are 50 and -25.
        polygon[1][1] = tred/256;
        float[][] redCurve = new float[256][2];
        Splines.bspline(2, polygon, redCurve);
        polygon[1][1] = tgreen/256;
        float[][] greenCurve = new float[256][2];
        Splines.bspline(2, polygon, greenCurve);
        polygon[1][1] = tblue/256;
        float[][] blueCurve = new float[256][2];
        Splines.bspline(2, polygon, blueCurve);
        short[][] table = new short[3][LEVELS];
        Splines.Interpolator interpolator = new Splines.Interpolator();
        for (int i=0; i<LEVELS; i++) {
            table[0][i] = (short) (0xffff & (int) Math.min(Math.max(i + 255 * interpolator.interpolate(i/65535f, redCurve), 0), 65535));
        }
        interpolator.reset();
        for (int i=0; i<LEVELS; i++) {
            table[1][i] = (short) (0xffff & (int) Math.min(Math.max(i + 255 * interpolator.interpolate(i/65535f, greenCurve), 0), 65535));
        }
        interpolator.reset();
        for (int i=0; i<LEVELS; i++) {
            table[2][i] = (short) (0xffff & (int) Math.min(Math.max(i + 255 * interpolator.interpolate(i/65535f, blueCurve), 0), 65535));
        }
        LookupTableJAI lookupTable = new LookupTableJAI(table, true);
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(image);
        pb.add(lookupTable);
        return JAI.create("lookup", pb, null);
    }

    public PlanarImage render(File imageFile, ImageTransform transform, ColorSpace targetColorSpace, float scale) {
        return render(imageFile, null, transform, targetColorSpace, scale);
    }

    /**
     * The pyramid is loaded only when red-eye work is requested or no image is given, so pyramid
     * is null exactly when it is never read below.
     */
    public PlanarImage render(File imageFile, PlanarImage image, ImageTransform transform, ColorSpace targetColorSpace, float scale) {
        this.scale = scale;

        ImagePyramid pyramid;
        if (transform.redEyes || image == null) {
            pyramid = Rendering.getImagePyramid(imageFile);
        } else {
            pyramid = null;
        }

        // The context is looked up before the image is chosen, so a passed-in image shares cached
        // filter results with the pyramid image for the same key.
        Context context = Context.getContext(imageFile, scale, transform.rotationAngle, transform.cropRectangle);

        // Detection runs only when red-eye removal is on and the transform has no locations yet;
        // the found list is written back into the transform.
        if (transform.redEyes && transform.redEyeLocations == null) {
            synchronized (ImagePipeline.class) {
                // Locations are reused when the last detection was for the same sourcePath.
                if (redEyesContext != null
                    && redEyesContext.sourcePath.equals(transform.sourcePath)
                    && redEyesContext.redEyesLocations != null) {
                    transform.redEyeLocations = redEyesContext.redEyesLocations;
                } else {
                    PlanarImage fullImage = pyramid.getImage(0);
                    // Detection runs on a copy at most 2048 pixels tall: height 4096 gives factor
                    // 0.5, and height 1500 is capped at 1.0, never enlarging.
                    double scaleFactor = 2048.0 / fullImage.getHeight();
                    if (scaleFactor > 1.0) {
                        scaleFactor = 1.0;
                    }
                    Rectangle2D.Float rect[] = FaceDetection.findRedEyesIn(pyramid.getScaledImage(scaleFactor));
                    if (rect != null) {
                        List<Rectangle2D.Float> detectedRects = new ArrayList<Rectangle2D.Float>();
                        // Maps detected rectangles back to full-resolution coordinates; at factor
                        // 0.5, a rectangle at x=100 becomes x=200 with doubled size.
                        AffineTransform unscale = AffineTransform.getScaleInstance(1/scaleFactor, 1/scaleFactor);
                        for (Rectangle2D.Float r : rect) {
                            Rectangle2D unscaledRedEyes = unscale.createTransformedShape(r).getBounds2D();
                            detectedRects.add(
                                new Rectangle2D.Float(
                                    (float)unscaledRedEyes.getX(),
                                    (float)unscaledRedEyes.getY(),
                                    (float)unscaledRedEyes.getWidth(),
                                    (float)unscaledRedEyes.getHeight()
                                )
                            );
                        }
                        transform.redEyeLocations = detectedRects;
                        // Nothing is remembered when detection returns null, so the next render
                        // for that source runs detection again.
                        redEyesContext = new RedEyesContext(transform.sourcePath, detectedRects);
                    }
                }
            }
        }

        // A supplied image is used at its own size; otherwise the pyramid supplies a copy at the
        // chosen scale.
        return render(image != null ? image : pyramid.getScaledImage(scale), transform, targetColorSpace, context);
    }


    public PlanarImage render(File imageFile, ImageTransform transform, ColorSpace targetColorSpace, int maxWidth, int maxHeight) {
        return render(imageFile, null, transform, targetColorSpace, maxWidth, maxHeight);
    }

    public PlanarImage render(File imageFile, PlanarImage image, ImageTransform transform, ColorSpace targetColorSpace, int maxWidth, int maxHeight) {
        try {
            final ImageInfo imageInfo = ImageInfo.getInstanceFor(imageFile);
            final ImageMetadata metadata = imageInfo.getMetadata();
            // For 90 or 270 degree orientation corrections, width and height swap, so a 4000x3000
            // file is treated as 3000x4000.
            final TransposeType correction = metadata.getOrientation().getCorrection();
            final int imageWidth, imageHeight;
            if (correction != null
                    && (correction == TransposeDescriptor.ROTATE_90 || correction == TransposeDescriptor.ROTATE_270)) {
                imageWidth = metadata.getImageHeight();
                imageHeight = metadata.getImageWidth();
            } else {
                imageWidth = metadata.getImageWidth();
                imageHeight = metadata.getImageHeight();
            }

            final int targetWidth, targetHeight;
            if (transform != null) {
                // Target size is the rotated and cropped extent; fractions are truncated to whole
                // pixels.
                Rectangle2D imageBounds = cropRotateBounds(new Rectangle2D.Float(0, 0, imageWidth, imageHeight), transform.rotationAngle, transform.cropRectangle);
                targetWidth = (int)imageBounds.getWidth();
                targetHeight = (int)imageBounds.getHeight();
            } else {
                targetWidth = imageWidth;
                targetHeight = imageHeight;
            }

            if ((maxWidth > 0) && (maxHeight > 0)) {
                // Fits the target in the box without enlarging: 3000x4000 into 800x800 gives
                // min(0.267, 0.2, 1) = 0.2. A non-positive bound means full size.
                scale = Math.min(Math.min(((float) maxWidth) / targetWidth,((float) maxHeight) / targetHeight), 1);
            } else {
                scale = 1;
            }

            return render(imageFile, image, transform, targetColorSpace, scale);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Computes output size only. The rotated bounding box is moved to the origin; a crop then
     * replaces it. Crop fractions use the unrotated width and height, so 1000x500 with crop (0.1,
     * 0.2, 0.5, 0.5) gives 500x250 at the origin.
     */
    private static Rectangle2D
    cropRotateBounds(Rectangle2D imageBounds, float rotationAngle, Rectangle2D.Float cropRectangle) {
        int imageWidth = (int) imageBounds.getWidth();
        int imageHeight = (int) imageBounds.getHeight();

        if (!Float.isNaN(rotationAngle) && rotationAngle != 0) {
            AffineTransform t = AffineTransform.getRotateInstance(Math.PI * rotationAngle / 180,
                    imageBounds.getCenterX(), imageBounds.getCenterY());
            imageBounds = t.createTransformedShape(imageBounds).getBounds2D();
            t = AffineTransform.getTranslateInstance(-imageBounds.getMinX(), -imageBounds.getMinY());
            imageBounds = t.createTransformedShape(imageBounds).getBounds2D();
        }

        if (cropRectangle != null) {
            imageBounds = new Rectangle2D.Float(
                    cropRectangle.x * imageWidth,
                    cropRectangle.y * imageHeight,
                    cropRectangle.width * imageWidth,
                    cropRectangle.height * imageHeight
            );

            AffineTransform t = AffineTransform.getTranslateInstance( -imageBounds.getMinX(), -imageBounds.getMinY());
            imageBounds = t.createTransformedShape(imageBounds).getBounds2D();
        }

        return imageBounds;
    }

    /**
     * Applies the same geometry to pixels. Each step is pre-concatenated onto ct, so that
     * afterwards ct maps input coordinates to output coordinates; the private render uses this to
     * place red eyes.
     */
    private static PlanarImage
    cropRotate(PlanarImage image, float rotationAngle, Rectangle2D.Float cropRectangle, AffineTransform ct) {
        Rectangle imageBounds = new Rectangle(image.getBounds());

        if (!Float.isNaN(rotationAngle) && rotationAngle != 0) {
            AffineTransform t = AffineTransform.getRotateInstance(Math.PI * rotationAngle / 180,
                    imageBounds.getCenterX(), imageBounds.getCenterY());
            ct.preConcatenate(t);

            // Rotation uses bicubic sampling about the image center, filling pixels from outside
            // the source with zero.
            RenderingHints extenderHints = new RenderingHints(JAI.KEY_BORDER_EXTENDER,
                    BorderExtender.createInstance(BorderExtender.BORDER_ZERO));
            ParameterBlock params = new ParameterBlock();
            params.addSource(image);
            params.add(t);
            params.add(Interpolation.getInstance(Interpolation.INTERP_BICUBIC));
            image = JAI.create("Affine", params, extenderHints);

            // A pure integer translation to the origin, so nearest-neighbor sampling moves pixels
            // without resampling them.
            t = AffineTransform.getTranslateInstance(-image.getMinX(), -image.getMinY());
            ct.preConcatenate(t);
            params = new ParameterBlock();
            params.addSource(image);
            params.add(t);
            params.add(Interpolation.getInstance(Interpolation.INTERP_NEAREST));
            image = JAI.create("Affine", params, null);

        }

        if (cropRectangle != null) {
            // Crop fractions use the bounds from before rotation and are rounded; 1000x800 with
            // crop (0.25, 0.25, 0.5, 0.5) gives (250, 200, 500, 400).
            Rectangle2D.Float targetRectangle = new Rectangle2D.Float(
                    Math.round(cropRectangle.x * imageBounds.width),
                    Math.round(cropRectangle.y * imageBounds.height),
                    Math.round(cropRectangle.width * imageBounds.width),
                    Math.round(cropRectangle.height * imageBounds.height)
            );

            // Clips the crop to the current image bounds, writing the result back into
            // targetRectangle.
            Rectangle2D.intersect(image.getBounds(), targetRectangle, targetRectangle);

            ParameterBlock params = new ParameterBlock();
            params.addSource(image);
            params.add(targetRectangle.x);
            params.add(targetRectangle.y);
            params.add(targetRectangle.width);
            params.add(targetRectangle.height);
            image = JAI.create("Crop", params, null);

            AffineTransform t = AffineTransform.getTranslateInstance(-image.getMinX(), -image.getMinY());
            ct.preConcatenate(t);
            params = new ParameterBlock();
            params.addSource(image);
            params.add(t);
            params.add(Interpolation.getInstance(Interpolation.INTERP_NEAREST));
            image = JAI.create("Affine", params, null);

        }

        return image;
    }

    /**
     * Counts every pixel (sample period 1 in both directions) of band 0 inside the ROI, or
     * everywhere when roi is null, into binCount equal bins over [minValue, maxValue].
     */
    private static Histogram getHistogram(PlanarImage img, ROIShape roi, int binCount, double minValue, double maxValue) {
        RenderedOp histImage = HistogramDescriptor.create(
            img,
            roi,
            1,
            1,
            new int[]{binCount},
            new double[]{minValue},
            new double[]{maxValue},
            null
        );

        return (Histogram)histImage.getProperty("histogram");
    }


    /**
     * Returns 256 bins with sum spread evenly over lo..hi inclusive and zero elsewhere; hi must be
     * below 256.
     */
    private static float[]
    flathist_d(int lo, int hi, float sum) {
    int nonzerobins = hi-lo+1;
    float counts_per_bin = sum / nonzerobins;
    float[] h = new float[LEVELS/HISTOGRAM_BINS];
    for (int i = lo, j=0; i <= hi; ++i, ++j) {
        h[i] = counts_per_bin;
    }
    return h;
    }

    /**
     * Needs at least LEVELS bins. sum counts pixels in [1024, 45000); the weighted level total is
     * divided by that count. The result is the in-range fraction times sqrt(1 - |avg-5000|/65535).
     * All pixels at 5000 give 1. If no pixel is in range, the result is NaN.
     */
    static float histQuality(Histogram hist) {
        int[] h = hist.getBins(0);
        float sum = 0.f, avg = 0.f, total = 0;
        for (int i = 0; i < LEVELS; i++) {
            if (i >= 1024 && i < 45000)
                sum += h[i];   // not completely black or white
            avg += i * h[i];
            total += h[i];
        }
        avg /= sum;
        float exposure = (float)Math.sqrt(1 - Math.abs(avg - 5000)/(float)(LEVELS-1));
        return sum / total * exposure;
    }

    /**
     * Weights a centered ellipse of half the width and height twice as much as the rest: center
     * 0.9 and border 0.6 give 0.8.
     */
    static double globalQualityWeighted(PlanarImage image) {

        int width = image.getWidth();
        int height = image.getHeight();
        // Compute center histogram
        //
        Ellipse2D centerMask = new Ellipse2D.Float(width/4, height/4, width/2, height/2);
        ROIShape centerROI = new ROIShape(centerMask);
        Histogram centerHist = getHistogram(image, centerROI, LEVELS, 0, LEVELS-1);
        float centerQuality = histQuality(centerHist);
        System.out.println("    center quality = " + centerQuality);
        //
        // Border....
        Area border = new Area(new Rectangle(0, 0, width, height));
        border.subtract(new Area(centerMask));
        ROIShape borderROI = new ROIShape(border);

    Histogram borderHist = getHistogram(image, borderROI, LEVELS, 0, LEVELS-1);
    float borderQuality = histQuality(borderHist);
        System.out.println("    border quality = " + borderQuality);

        return (2*centerQuality + borderQuality) / 3;
    }

    static double globalQuality(PlanarImage image) {

    Histogram hist = getHistogram(image, null, LEVELS, 0, LEVELS-1);
    float quality = histQuality(hist);
        System.out.println("    quality = " + quality);
        return quality;
    }

    /**
     * x, y and radius are fractions of the image width, as set by findFaces and read back by
     * faceQuality.
     */
    static class Face {
        float x, y, radius, angle;

        Face(float x, float y, float radius, float angle) {
            this.x = x;      // relative coordinates
            this.y = y;
            this.radius = radius;
            this.angle = angle;
        }
    }

    static double faceQuality(PlanarImage image, Face f)
    {
        // With the constants above, the mean range is max(16000, 49535) = 49535 and the standard
        // deviation range is max(7000, 25767.5) = 25767.5.
        double mean_diff_range = Math.max(g_FaceIdealMean,
                            (double) LEVELS - 1 - g_FaceIdealMean);
        double std_diff_range =  Math.max(g_FaceIdealStd,
                      0.5 * (LEVELS - 1) - g_FaceIdealStd);
        float width = image.getWidth();
        // A circle of diameter radius*width centered on (x, y)*width.
        Ellipse2D faceMask = new Ellipse2D.Float((f.x-f.radius/2)*width, (f.y-f.radius/2)*width,
                                                 f.radius*width, f.radius*width);
        ROIShape roi = new ROIShape(faceMask);

        Histogram hist = getHistogram(image, roi, LEVELS, 0, LEVELS-1);
        double mean = hist.getMean()[0];
        double std = hist.getStandardDeviation()[0];
        // Each score is 1 minus the distance from the ideal over its range; a mean of 30000 scores
        // 1 - 14000/49535, about 0.717, and the two are blended 0.7 to 0.3.
        double mean_quality = (1 - Math.abs(mean - g_FaceIdealMean)/mean_diff_range);
        double std_quality = (1 - Math.abs(std - g_FaceIdealStd)/std_diff_range);
        System.err.println("    Face mean = " + mean + " (quality = " + mean_quality +
                ")" + ", std = " + std + " (std qualtiy = " + std_quality + ")");
        return (0.7 * mean_quality + 0.3 * std_quality);
    }

    static double quality(PlanarImage src, List<Face> face_list)
    {
        double quality;
        // Each face counts with weight (radius/first radius)² divided by the face count: radii 0.2
        // and 0.1 with scores 0.8 and 0.6 give 0.4 + 0.075 = 0.475. With no faces, the whole-image
        // histogram score is used.
        if (face_list.size() > 0) {
            double face_quality = .0;
            int n_faces = face_list.size();
            double max_face_radius = face_list.get(0).radius;
            for (Iterator<Face> it = face_list.iterator(); it.hasNext();) {
                Face f = it.next();
                // Quadratic weight by size relative to the first face:
                double attenuation = (f.radius/max_face_radius * (f.radius/max_face_radius));
                face_quality += attenuation * faceQuality(src, f)/n_faces;
            }
            quality = face_quality;
            System.out.println("    quality = " + quality + " (faces)");
        }
        else {
            quality = globalQuality(src);
        }
        return quality;
    }

    private static List<Face>
    findFaces(PlanarImage image) {
    // Find faces
        List<Face> face_list = new LinkedList<Face>();
    // Detection runs on a copy at most 512 pixels tall, using nearest-neighbor scaling.
    float scale = Math.min(512.f / image.getHeight(), 1.0f);
    PlanarImage scaledImage;
    if (scale != 1.f) {
        scaledImage = AffineDescriptor.create(image, AffineTransform.getScaleInstance(scale, scale),
                          Interpolation.getInstance(Interpolation.INTERP_NEAREST),
                          null, null);
    } else
        scaledImage = image;

    float[][] faces = FaceDetection.findFacesIn(scaledImage);
    if (faces != null) {
        for (float[] f : faces) {
            System.out.println("Face: " + f[0]/scaledImage.getWidth() + ":" + f[1]/scaledImage.getHeight() + ", r: " + f[2]/scaledImage.getWidth());
            // Position and radius are all divided by the scaled width, so they stay consistent
            // with faceQuality, which multiplies each by width.
            face_list.add(new Face(f[0]/scaledImage.getWidth(), f[1]/scaledImage.getWidth(), f[2]/scaledImage.getWidth(), f[3]));
        }
    }
    return face_list;
    }

    public static double autoRelightParam (PlanarImage image){
    // Faces are found on the full image; scoring runs on a copy at most 320 pixels on each side,
    // and the relative coordinates fit either size.
    List<Face> face_list = findFaces(image);


    double[][] yChannel = {{ColorScience.Wr, ColorScience.Wg, ColorScience.Wb, 0.0}};
    float scale = Math.min(Math.min(320.f/image.getHeight(), 320.f/image.getWidth()), 1.0f);
    PlanarImage scaledImage;
    if (scale != 1.f)
        scaledImage = AffineDescriptor.create(image, AffineTransform.getScaleInstance(scale, scale),
                                              Interpolation.getInstance(Interpolation.INTERP_NEAREST),
                                              null, null);
    else
        scaledImage = image;

    // The scored copy is widened to 16-bit samples and converted to linear space before taking
    // luminance, because relightNew's filter reads unsigned short data.
    scaledImage = Functions.fromByteToUShort(scaledImage, null);
    scaledImage = Functions.toColorSpace(scaledImage, JAIContext.linearColorSpace, null);
    PlanarImage small_gray = BandCombineDescriptor.create(scaledImage, yChannel, null);
    // A private context, not in the shared list, so the filter runs once on small_gray and every
    // tried value reuses it.
    Context relightContext = new Context(new File("relight"), 1.f, 0.f, null);



    double S_best;
    // ceil((5 - (-1)) / 1) + 1 = 7 values.
    int N = (int)Math.ceil ((g_SValHi - g_SValLow) / g_StepSize) + 1;
    float[] S = new float[N];
    for (int i = 0; i < N; ++i)
        S[i] = g_SValLow + i * g_StepSize;
    // Stops at the first value whose quality does not beat the best so far: scores 0.5, 0.6, 0.55
    // return 0. A first score of 0 or less, or NaN, returns 0.
    double Qmax = 0;
    S_best = 0;

    // stop computing when the quality stops increasing
    for (int i = 0; i < N; i++) {
        System.out.println("*** Relight Parameter = " + S[i]);
        PlanarImage small_result = relightNew(small_gray, S[i], .0f, scale, relightContext);
        double Q = quality(small_result, face_list);
        System.out.println("Quality = " + Q + '\n');
        if (Q > Qmax) {
            Qmax = Q;
            S_best = S[i];
        }
        else
            break;
    }
    System.out.println("Best quality relight param = " + S_best);
    return S_best;

    }

    /**
     * Holds the last built lookup table and the amount it was built for; the instances below are
     * shared by all renders and locked on themselves while read or rebuilt.
     */
    private static class TableCache {
        LookupTableJAI table;
        float parameter;
    }
    private static TableCache relightTable = new TableCache();
    private static TableCache punchTable = new TableCache();

    private PlanarImage
    render(PlanarImage image, ImageTransform transform, ColorSpace targetColorSpace, Context context) {

        // Unevaluated operation chains are tagged with the same persistence property as every
        // later step.
        if (image instanceof RenderedOp) {
            image = persist(image);
        }

        // Crop and rotate. The reciprocal transform keeps track of coordinate space changes.
        AffineTransform regionTransform = new AffineTransform();

        // regionTransform ends up mapping coordinates of the scaled source to the cropped and
        // rotated image.
        image = persist(cropRotate(image, transform.rotationAngle, transform.cropRectangle, regionTransform));

        boolean DIRECT_COLOR = true;
        // Convert to the linear working color space
        ColorModel cm = new ComponentColorModel(JAIContext.linearColorSpace, false, false,
                                                ComponentColorModel.OPAQUE, DataBuffer.TYPE_USHORT);
        // Working layout: 16-bit unsigned samples in the linear color space, in 320x320 tiles from
        // the origin.
        RenderingHints layoutHints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT,
                                                        new ImageLayout(0, 0, 320, 320,
                                                                        cm.createCompatibleSampleModel(image.getWidth(), image.getHeight()),
                                                                        cm));

        ParameterBlock pb = new ParameterBlock();
        pb.addSource(image);
        pb.add(cm);
        pb.add(LCMSColorConvertDescriptor.PERCEPTUAL);
        image = persist(JAI.create("LCMSColorConvert", pb, layoutHints));

        // Remove red eyes
        if (transform.redEyes && transform.redEyeLocations != null) {
            // Red-eye rectangles are in full-resolution coordinates, so they are first scaled by
            // the render scale and then crop-rotated: at 0.25, (800, 400) becomes (200, 100)
            // before cropping.
            if (scale != 1f) {
                regionTransform.concatenate(
                    AffineTransform.getScaleInstance(scale, scale)
                );
            }
            ColorModel cm1 = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
            // An 8-bit single-band mask with the same bounds and tile size as the image, drawn
            // black first and then filled for each eye.
            TiledImage ti = new TiledImage(image.getMinX(),
                                           image.getMinY(),
                                           image.getWidth(),
                                           image.getHeight(),
                                           0,
                                           0,
                                           cm1.createCompatibleSampleModel(image.getTileWidth(), image.getTileHeight()),
                                           cm1);

            Graphics2D g = ti.createGraphics();
            for (Rectangle2D.Float r : transform.redEyeLocations) {
                Point2D p = regionTransform.transform(new Point2D.Float(r.x, r.y), null);
                // The pupil radius uses the rectangle width at render scale. sigma is a fifth of
                // it, at least 1, and steps is three sigmas: radius 10 gives sigma 2 and 6 steps.
                double pupil_radius = scale * r.getWidth()/2.;
                double sigma = 0.2 * pupil_radius;
                if (sigma < 1) sigma = 1;
                int steps = 3 * (int) Math.round(sigma);
                // Draws from the widest oval, with the lowest gray, to the pupil at full white.
                // Each smaller oval overwrites the center, leaving a Gaussian-falloff edge: the
                // outer ring at 6 steps with sigma 2 is about 0.011.
                for (int i=0; i<=steps; i++) {
                    float t = (float) Math.exp(-0.5*((steps-i)/sigma)*((steps-i)/sigma));
                    g.setColor(new Color(t, t, t));
                    g.fillOval((int) Math.round(p.getX() - (steps-i)),
                                    (int) Math.round(p.getY() - (steps-i)),
                                    (int) Math.round(2 * pupil_radius + 2 * (steps-i)),
                                    (int) Math.round(2 * pupil_radius + 2 * (steps-i)));
                }
            }
            g.dispose();
            // The mask is applied to the working image by RedMaskBlackener.
            image = persist(new RedMaskBlackener(image, ti, null));
        }

        // Color temperature -- in LINEAR space
        if (transform.colorTemperature != 0) {
            // Adapts from REF_T plus the offset to REF_T with no tint and multiplier 1: offset 500
            // adapts from 5500 to 5000.
            image = persist(whiteBalance(image, REF_T + transform.colorTemperature, REF_T, 0, 0, 1,
                                         null, ColorScience.CAMethod.Mixed));
        }
        // Shadows and details
        if (transform.shadows != 0 || transform.detail != 0) {
            // The shared context lets repeated renders of the same file, scale, rotation and crop
            // reuse the bilateral-filter result.
            image = relightNew(image, transform.shadows, transform.detail, scale, context);
            image = persist(new TiledImage(image, true));
            if (transform.shadows > 0) {
                // Positive shadow amounts also apply a histogram stretch with strength 0.4 times
                // the amount, cached by amount; renders on other threads share the cache.
                synchronized (relightTable) {
                if (relightTable.parameter != transform.shadows || relightTable.table == null) {
                    HistogramStretcher hs = new HistogramStretcher(null);
                    relightTable.table = hs.generateLUT(0.4f * transform.shadows, true);
                    relightTable.parameter = transform.shadows;
                }
                ParameterBlock pb1 = new ParameterBlock();
                pb1.addSource(image);
                pb1.add(relightTable.table);
                image = persist(JAI.create("lookup", pb1, null));
                }
            }
            if (!(image instanceof TiledImage))
                image = persist(image);
        }

        //////
        // Punch
        if (transform.punch != 0) {
            synchronized (punchTable) {
            // Rebuilt only when the amount changes: punch 0.5 builds a stretch of strength 0.75,
            // and the lock keeps threads from swapping the table while another reads it.
            if (punchTable.parameter != transform.punch || punchTable.table == null) {
                HistogramStretcher hs = new HistogramStretcher(null);
                punchTable.table = hs.generateLUT(1.5f * transform.punch);
                punchTable.parameter = transform.punch;
            }
        ParameterBlock pb1 = new ParameterBlock();
        pb1.addSource(image);
        pb1.add(punchTable.table);
            image = persist(JAI.create("lookup", pb1, null));
            }
        }

        // Vibrance
        if (transform.vibrance != 0) {
            // Vibrance runs on the linear 16-bit image with the 3x4 matrix built above.
            image = persist(new IntVibranceOpImage(image, vibranceTransform(transform.vibrance), null));
        }

        //
        // Channel Mixer
        //
        if (transform.channelMixer != 0) {
            // The packed RGB int becomes a Color, mixed at full strength 1, so the output is gray
            // from here on.
            image = persist(channelMixer(image, new Color(transform.channelMixer), 1));
        }
        //
        // Color Balance ...
        if (transform.colorBalance != 0) {
            // Curves bend most at mid-level 0.5 and leave black and white fixed.
            image = persist(colorBalance(image, new Color(transform.colorBalance), 0.5f));
        }
        ///////
        // Spotting
        if (transform.spottingLocations != null) {
            // One spotting operation per location, chained in list order, so later spots see the
            // results of earlier ones.
            for (ImageTransform.SpottingLocation l : transform.spottingLocations)
            image = new SpottingOpImage(image, Arrays.asList(l), null);
        }

        // Color convert to the target color space
        // Final output is 8 bit in the target color space with 320 by 320 tiles.
        ColorModel cm1 = new ComponentColorModel(targetColorSpace, false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
        // Output: 8-bit samples in the target color space, in 320x320 tiles, converted with
        // perceptual intent.
        RenderingHints layoutHints1 = new RenderingHints(JAI.KEY_IMAGE_LAYOUT,
                                                new ImageLayout(0, 0, 320, 320,
                                                        cm1.createCompatibleSampleModel(image.getWidth(), image.getHeight()),
                                                                cm1));
        ParameterBlock pb1 = new ParameterBlock();
        pb1.addSource(image);
        pb1.add(cm1);
        pb1.add(LCMSColorConvertDescriptor.PERCEPTUAL);
        return persist(JAI.create("LCMSColorConvert", pb1, layoutHints1));
    }

}

package com.ixnovex.image.processing;

import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.mediax.jai.JAI;
import com.ixnovex.mediax.jai.PlanarImage;
import com.ixnovex.mediax.jai.operator.TransposeType;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <code>Rendering</code> gets the images that edits are rendered from: the
 * {@link ImagePyramid} of an image file, kept for the last files asked for,
 * and images scaled to a size and turned upright.
 */
public final class Rendering {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Forget the kept image pyramids.
     */
    public static synchronized void clearCaches() {
        m_pyramids.clear();
    }

    /**
     * Get the image pyramid of an image file: its whole image turned
     * upright by its orientation.  A kept pyramid is used while the file
     * isn't modified.
     *
     * @return Returns the pyramid or <code>null</code> if the image can't
     * be read.
     */
    public static synchronized ImagePyramid getImagePyramid( File file ) {
        final String key = file.getAbsolutePath() + '@' + file.lastModified();
        ImagePyramid pyramid = m_pyramids.get( key );
        if ( pyramid == null ) {
            try {
                final ImageInfo info = ImageInfo.getInstanceFor( file );
                final ImageMetadata metadata = info.getMetadata();
                pyramid = new ImagePyramid( PlanarImage.wrapRenderedImage(
                    scaleAndAdjustImage(
                        info.getImage( null, 0 ), 0,
                        metadata.getOrientation().getCorrection()
                    )
                ) );
            }
            catch ( Exception e ) {
                e.printStackTrace();
                return null;
            }
            m_pyramids.put( key, pyramid );
        }
        return pyramid;
    }

    /**
     * Scale an image to fit in the given size (never enlarged) and transpose
     * it.
     *
     * @param maxSize The size of the longer side at most, or 0 for no
     * scaling.
     * @param transpose The transpose to apply, or <code>null</code> for none.
     */
    public static RenderedImage scaleAndAdjustImage( RenderedImage image,
                                                     int maxSize,
                                                     TransposeType transpose ) {
        PlanarImage result = PlanarImage.wrapRenderedImage( image );
        final int size = Math.max( image.getWidth(), image.getHeight() );
        if ( maxSize > 0 && size > maxSize )
            result = new ImagePyramid( result ).getScaledImage( (double)maxSize / size );
        if ( transpose != null ) {
            final ParameterBlock pb = new ParameterBlock();
            pb.addSource( result );
            pb.add( transpose );
            result = JAI.create( "Transpose", pb, null );
        }
        return result;
    }

    ////////// private ////////////////////////////////////////////////////////

    private Rendering() {
    }

    /**
     * The pyramids of the last two files, by path and modification time,
     * the least recently used dropped first.
     */
    private static final Map<String,ImagePyramid> m_pyramids =
        new LinkedHashMap<String,ImagePyramid>( 4, .75f, true ) {
            protected boolean removeEldestEntry( Map.Entry<String,ImagePyramid> e ) {
                return size() > 2;
            }
        };
}
/* vim:set et sw=4 ts=4: */

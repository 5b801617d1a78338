package com.ixnovex.image.processing;

import com.ixnovex.mediax.jai.Interpolation;
import com.ixnovex.mediax.jai.PlanarImage;
import com.ixnovex.mediax.jai.operator.AffineDescriptor;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * An <code>ImagePyramid</code> holds an image and its halvings: level 0 is
 * the image, each next level half the size of the one before.  Levels are
 * made when first asked for, so a scaled image is made from the level just
 * larger than it and stays sharp without aliasing.
 */
public final class ImagePyramid {

    ////////// public /////////////////////////////////////////////////////////

    public ImagePyramid( PlanarImage image ) {
        m_levels.add( image );
    }

    /**
     * Get a level of the pyramid: the image halved <code>level</code> times.
     */
    public synchronized PlanarImage getImage( int level ) {
        while ( m_levels.size() <= level )
            m_levels.add( scale( m_levels.get( m_levels.size() - 1 ), .5, .5 ) );
        return m_levels.get( level );
    }

    /**
     * Get the image scaled by the given factor; not enlarged, so the image
     * itself for a factor of 1 or more.
     */
    public PlanarImage getScaledImage( double scale ) {
        final PlanarImage image = getImage( 0 );
        if ( scale >= 1 )
            return image;
        int level = 0;
        while ( scale <= Math.pow( .5, level + 1 ) )
            ++level;
        final PlanarImage source = getImage( level );
        final double sx = scale * image.getWidth() / source.getWidth();
        final double sy = scale * image.getHeight() / source.getHeight();
        return sx == 1 && sy == 1 ? source : scale( source, sx, sy );
    }

    ////////// private ////////////////////////////////////////////////////////

    private static PlanarImage scale( PlanarImage image, double sx, double sy ) {
        return AffineDescriptor.create(
            image, AffineTransform.getScaleInstance( sx, sy ),
            Interpolation.getInstance( Interpolation.INTERP_BICUBIC ), null, null
        );
    }

    private final List<PlanarImage> m_levels = new ArrayList<PlanarImage>();
}
/* vim:set et sw=4 ts=4: */

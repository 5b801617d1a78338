package com.ixnovex.image;

import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.image.processing.Rendering;
import com.ixnovex.image.types.ImageType;
import com.ixnovex.image.types.JPEGImageType;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Image utilities.
 */
public final class ImageUtil {

    /**
     * Get a copy of an image file no larger than the given size: a JPEG of
     * the same name, in a temporary folder, turned upright and with the
     * file's metadata.
     *
     * @param maxDimension The size of the longer side at most.
     * @return Returns the copy, or the file itself if it is no larger or
     * isn't an image.
     */
    public static File resize( File file, int maxDimension ) throws IOException {
        if ( ImageType.determineTypeByExtensionOf( file ) == null )
            return file;
        final ImageInfo info = ImageInfo.getInstanceFor( file );
        try {
            final ImageMetadata metadata = info.getMetadata();
            if ( Math.max( metadata.getImageWidth(), metadata.getImageHeight() ) <= maxDimension )
                return file;
            final RenderedImage image = Rendering.scaleAndAdjustImage(
                info.getImage( null, maxDimension ), maxDimension,
                metadata.getOrientation().getCorrection()
            );
            final File dir = Files.createTempDirectory( "resized" ).toFile();
            dir.deleteOnExit();
            final String name = file.getName();
            final File resized = new File(
                dir, name.substring( 0, name.lastIndexOf( '.' ) ) + ".jpg"
            );
            resized.deleteOnExit();
            JPEGImageType.putImageToFile(
                resized, image, metadata,
                JPEGImageType.INSTANCE.newExportOptions( resized ), null, null
            );
            return resized;
        }
        catch ( UnknownImageTypeException e ) {
            return file;
        }
    }

    private ImageUtil() {
    }
}
/* vim:set et sw=4 ts=4: */

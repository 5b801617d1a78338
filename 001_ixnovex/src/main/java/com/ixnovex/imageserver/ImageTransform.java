package com.ixnovex.imageserver;

import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.UnknownImageTypeException;
import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.image.metadata.search.IM_IndexUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * This class has a simple set of exposed public fields and adjustment
 * factors for applying any IxnoVex adjustments that they care to
 * apply, along with some XStream-based methods for serializing the
 * whole thing to XML and deserializing it back.
 */

public class ImageTransform {

    public String sourcePath;			// the path to the raw image file

    public int originalWidth;			// starting image dimensions
    public int originalHeight;

    public String fingerPrint;      // fingerprint used to signature the DB file

    public float colorTemperature;		// less than 0 is cooler, greater than 0 is warmer

    public float shadows;			// less than 0 fills shadows, greater than 0 crushes shadows
    public float detail;			// less than 0 blurs, greater than 0 sharpens

    public float vibrance;			// saturation dealio
    public float punch;				// adds contrast

    public int channelMixer;			// Black and White dealio

    public int colorBalance;

    public boolean redEyes;			// perform red-eye correction?

    public static class SpottingLocation {
        public Point2D.Float target;			// destination location of the patch
        public Point2D.Float source;			// source location of the patch
        public float radius;			// normalized radius of the deal

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Float.floatToIntBits(radius);
            result = prime
                    * result
                    + ((source == null) ? 0 : source.hashCode());
            result = prime
                    * result
                    + ((target == null) ? 0 : target.hashCode());
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SpottingLocation other = (SpottingLocation) obj;
            if (Float.floatToIntBits(radius) != Float
                    .floatToIntBits(other.radius))
                return false;
            if (source == null) {
                if (other.source != null)
                    return false;
            } else if (!source.equals(other.source))
                return false;
            if (target == null) {
                if (other.target != null)
                    return false;
            } else if (!target.equals(other.target))
                return false;
            return true;
        }
    }

    public List<Rectangle2D.Float> redEyeLocations = null;	// normalized rectangles indicating red-eye locations

    public List<SpottingLocation> spottingLocations = null;	// normalized target/source locations

    public Rectangle2D.Float cropRectangle;	// crop rectangle (normalized)

    public float rotationAngle;		// precise rotation in degrees

    // returns FALSE if there are any non zero adjustment settings in the bag
    public boolean nullTransform () {
        if (colorTemperature != 0)
            {return false;}
        if (shadows != 0)
            {return false;}
        if (detail != 0)
            {return false;}
        if (vibrance != 0)
            {return false;}
        if (punch != 0)
            {return false;}
        if (channelMixer != 0)
            {return false;}
        if (colorBalance != 0)
            {return false;}
        if (redEyes)
            {return false;}
        if (spottingLocations != null)
            {return false;}
        if ((cropRectangle != null) &&
                ! ((cropRectangle.x == 0) && (cropRectangle.y == 0) &&
                        (cropRectangle.width == 1) && (cropRectangle.height == 1))
        )
        {return false;}
        if (rotationAngle != 0)
            {return false;}
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Objects.hashCode(sourcePath);
        result = prime * result + Objects.hashCode(fingerPrint);
        result = prime * result + Float.floatToIntBits(colorTemperature);

        result = prime * result + Float.floatToIntBits(shadows);
        result = prime * result + Float.floatToIntBits(vibrance);
        result = prime * result + Float.floatToIntBits(punch);
        result = prime * result + Float.floatToIntBits(detail);

        result = prime * result + channelMixer;
        result = prime * result + colorBalance;
        result = prime * result + ((redEyes) ? 1 : 0);

        if (redEyeLocations != null) {
            Iterator<Rectangle2D.Float> locations = redEyeLocations.iterator();
            while (locations.hasNext()) {
                Rectangle2D r = locations.next();
                result = prime * result + r.hashCode();
            }
        }

        if (spottingLocations != null) {
            Iterator<SpottingLocation> locations = spottingLocations.iterator();
            while (locations.hasNext()) {
                SpottingLocation s = locations.next();
                result = prime * result + s.hashCode();
            }
        }

        if (cropRectangle != null)
            {result = prime * result + cropRectangle.hashCode();}

        result = prime * result + Float.floatToIntBits(rotationAngle);

        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ImageTransform other = (ImageTransform) obj;
        if (! Objects.equals(sourcePath, other.sourcePath))
            return false;
        if (! Objects.equals(fingerPrint, other.fingerPrint))
            return false;

        if (Float.floatToIntBits(colorTemperature) != Float
                .floatToIntBits(other.colorTemperature))
            return false;
        if (Float.floatToIntBits(shadows) != Float.floatToIntBits(other.shadows))
            return false;
        if (Float.floatToIntBits(vibrance) != Float
                .floatToIntBits(other.vibrance))
            return false;
        if (Float.floatToIntBits(punch) != Float.floatToIntBits(other.punch))
            return false;
        if (Float.floatToIntBits(detail) != Float.floatToIntBits(other.detail))
            return false;
        if (channelMixer != other.channelMixer)
            return false;
        if (colorBalance != other.colorBalance)
            return false;
        if (redEyes != other.redEyes)
            return false;
        if (cropRectangle != null && other.cropRectangle == null)
            return false;
        if (cropRectangle == null && other.cropRectangle != null)
            return false;
        if (cropRectangle != null && ! cropRectangle.equals(other.cropRectangle))
            return false;
        if (redEyeLocations == null && other.redEyeLocations != null)
            return false;
        if (redEyeLocations != null && other.redEyeLocations == null)
            return false;
        if (redEyeLocations != null && other.redEyeLocations != null) {
            if (redEyeLocations.size() != other.redEyeLocations.size()) return false; else {
                Iterator<Rectangle2D.Float> locations = redEyeLocations.iterator();
                Iterator<Rectangle2D.Float> otherLocations = other.redEyeLocations.iterator();
                while (locations.hasNext()) {
                    Rectangle2D l = locations.next();
                    Rectangle2D ol = otherLocations.next();
                    if (! l.equals(ol)) {
                        return false;
                    }
                }
            }
        }
        
        if (spottingLocations == null && other.spottingLocations != null)
            return false;
        if (spottingLocations != null && other.spottingLocations == null)
            return false;
        if (spottingLocations != null && other.spottingLocations != null) {
            if (spottingLocations.size() != other.spottingLocations.size()) return false; else {
                Iterator<SpottingLocation> locations = spottingLocations.iterator();
                Iterator<SpottingLocation> otherLocations = other.spottingLocations.iterator();
                while (locations.hasNext()) {
                    SpottingLocation l = locations.next();
                    SpottingLocation ol = otherLocations.next();
                    if (! l.equals(ol)) {
                        return false;
                    }
                }
            }
        }

        if (Float.floatToIntBits(rotationAngle) != Float
                .floatToIntBits(other.rotationAngle))
            return false;
        return true;
    }

    /**
     * This is a factory for ensuring that all clients serialize or deserialize instances of this
     * class using the same aliases and indirect collections, and read only the types of a
     * transform.
     *
     * @param xs and XStream instance to be set up
     * @return the same instance, for no particular reason
     */
    public static XStream addXStreamAliases (XStream xs) {
        XStream.setupDefaultSecurity(xs);
        xs.allowTypes(new Class[] {ImageTransform.class, SpottingLocation.class,
                                   Rectangle2D.Float.class, Point2D.Float.class});
        xs.alias("ImageTransform", ImageTransform.class);
        xs.alias("cropRectangle", Rectangle2D.Float.class);
        xs.addImplicitCollection(ImageTransform.class,
                "redEyeLocations", "redEyeLocation", Rectangle2D.Float.class);
        xs.addImplicitCollection(ImageTransform.class,
                "spottingLocations", "spottingLocation", ImageTransform.SpottingLocation.class);
        return xs;
    }

    /**
     * This is the principal ImageTransform factory for clients needing to
     * fetch the the ImageTransform object corresponding to an Image.  This
     * will deserialize the ImageInfo LZN doc if there is one, and make sure
     * its sourcePath points to an existing raw image file; otherwise it
     * returns a new object based on default values.
     *
     * @param imageInfo referencing the ImageInfo object of interest
     * @return a String containing an XML-serialized ImageTransform object
     * @throws IOException for some inscrutible reason
     * @throws UnknownImageTypeException if it doesn't like the image type
     */
    public static String getImageTransform(ImageInfo imageInfo)
    throws IOException, UnknownImageTypeException
    {
        ImageTransform transform = null;
        byte[] doc = imageInfo.getLZNDocument();
        XStream xs = new XStream(new DomDriver());
        addXStreamAliases(xs);
        if (doc != null) {
           try {
              transform = (ImageTransform) xs.fromXML(new String(doc, "UTF-8"));
           }
           catch (CannotResolveClassException ignored) {};
           if (transform != null) {
              if (transform.sourcePath == null || transform.sourcePath.equals(""))
                 transform = null;
              else {
                 String sourceFileName = new File(transform.sourcePath).getName();
                 String directory = imageInfo.getFile().getParent();
                 File sourceFile = new File(directory, sourceFileName);
                 if (! sourceFile.exists()){
                     transform = null;
                 }
                 else if (transform.originalWidth == 0 || transform.originalHeight == 0) {
                    ImageMetadata metadata = ImageInfo.getInstanceFor(sourceFile).getMetadata();
                    transform.originalWidth = metadata.getImageWidth();
                    transform.originalHeight = metadata.getImageHeight();
                 }
             }
           }
        }
        if (transform == null) {
           // bad LZN doc, so let's fill the bag with some defaults:
           transform = new ImageTransform ();
           transform.sourcePath = imageInfo.getFile().getName();
           ImageMetadata metadata = imageInfo.getMetadata();
           transform.originalWidth = metadata.getImageWidth();
           transform.originalHeight = metadata.getImageHeight();
           // fill this in with the calculated fingerprint:
           transform.fingerPrint = IM_IndexUtil.getFingerprintOf(imageInfo.getMetadata());
        }
        return xs.toXML(transform);
    }

    public static File getSourceFile(ImageInfo imageInfo)
    throws IOException, UnknownImageTypeException {
        File result = null;
        ImageTransform transform = null;
        byte[] doc = imageInfo.getLZNDocument();
        XStream xs = new XStream(new DomDriver());
        addXStreamAliases(xs);
        if (doc != null) {
            try {
                transform = (ImageTransform) xs.fromXML(new String(doc, "UTF-8"));
            }
            catch (CannotResolveClassException ignored) {};
        }
        if (transform != null && transform.sourcePath != null && !transform.sourcePath.equals("")) {
            String sourceFileName = new File(transform.sourcePath).getName();
            String directory = imageInfo.getFile().getParent();
            File sourceFile = new File(directory, sourceFileName);
            if (sourceFile.exists())
                result = sourceFile;
        }
        if (result == null) 
            result = imageInfo.getFile();
        return result;
    }

    }

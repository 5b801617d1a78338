package com.ixnovex.image.types;

import com.drew.imaging.jpeg.JpegSegmentType;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifReader;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.photoshop.PhotoshopDirectory;
import com.drew.metadata.photoshop.PhotoshopReader;
import com.ixnovex.image.BadImageFileException;
import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.UnknownImageTypeException;
import com.ixnovex.image.metadata.EXIFDirectory;
import com.ixnovex.image.metadata.IM_Directory;
import com.ixnovex.image.metadata.IM_TagInfo;
import com.ixnovex.image.metadata.IPTCDirectory;
import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.image.metadata.XMPConstants;
import com.ixnovex.image.metadata.XMPMetadataReader;
import com.ixnovex.image.metadata.values.IM_Value;
import com.ixnovex.image.processing.Rendering;
import com.ixnovex.jai.JAIContext;
import com.ixnovex.jai.utils.Functions;
import com.ixnovex.mediax.jai.PlanarImage;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.w3c.dom.NodeList;

/**
 * The JPEG {@link ImageType}.  Metadata is read from the EXIF and XMP (APP1)
 * and IPTC (APP13) segments, where EXIF and IPTC values win over XMP ones,
 * and written back by replacing those segments with ones made from the
 * metadata; the other segments and the image data are kept as they are.  The
 * edit document is kept in APP4 segments that begin with "LZN\0".  Images are
 * read and encoded with ImageIO.
 */
public final class JPEGImageType extends ImageType {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * The options a JPEG is written with: the color profile the image is
     * converted to and embedded (<code>null</code> for sRGB with none
     * embedded) and the quality, 0 to 100.
     */
    public static final class ExportOptions {

        /** The value of one option. */
        public static final class Option<T> {
            Option( T value ) {
                m_value = value;
            }

            public void setValue( T value ) {
                m_value = value;
            }

            private T m_value;
        }

        public final Option<ICC_Profile> colorProfile =
            new Option<ICC_Profile>( JAIContext.sRGBColorSpace.getProfile() );

        public final Option<Integer> quality = new Option<Integer>( 95 );

        private ExportOptions() {
        }
    }

    /** The only instance of <code>JPEGImageType</code>. */
    public static final JPEGImageType INSTANCE = new JPEGImageType();

    /**
     * Read a JPEG file scaled to fit in the given size (never enlarged) and
     * converted to the given color space.
     */
    public static PlanarImage getImageFromFile( File file, ColorSpace cs,
                                                int maxSize )
        throws IOException
    {
        final RenderedImage image = Rendering.scaleAndAdjustImage(
            readImage( file, null, maxSize ), maxSize, null
        );
        return Functions.toColorSpace( image, cs, null );
    }

    public String[] getExtensions() {
        return new String[]{ "jpg", "jpeg", "jpe" };
    }

    /**
     * Read the image, subsampled as far as it stays at least maxSize
     * (whole if maxSize isn't positive), as stored (orientation not
     * applied).
     */
    public RenderedImage getImage( ImageInfo imageInfo,
                                   IIOReadProgressListener listener,
                                   int maxSize )
        throws IOException
    {
        return readImage( imageInfo.getFile(), listener, maxSize );
    }

    public byte[] getLZNDocument( ImageInfo imageInfo ) throws IOException {
        ByteArrayOutputStream doc = null;
        for ( Segment s : readSegments( imageInfo.getFile() ) )
            if ( s.is( APP4, LZN_ID ) ) {
                if ( doc == null )
                    doc = new ByteArrayOutputStream();
                doc.write( s.m_data, LZN_ID.length, s.m_data.length - LZN_ID.length );
            }
        return doc != null ? doc.toByteArray() : null;
    }

    public MediaType getMediaType() {
        return MediaType.IMAGE_JPEG;
    }

    public String getName() {
        return "JPEG";
    }

    /**
     * Get the default options for writing an image to the given file (or a
     * stream, if <code>null</code>): sRGB, quality 95.
     */
    public ExportOptions newExportOptions( File file ) {
        return new ExportOptions();
    }

    /**
     * Write an image as a JPEG file; see {@link #putImageToStream}.
     */
    public static void putImageToFile( File file, RenderedImage image,
                                       ImageMetadata metadata,
                                       ExportOptions options, byte[] lznDoc,
                                       IIOWriteProgressListener listener )
        throws IOException
    {
        final OutputStream out =
            new BufferedOutputStream( new FileOutputStream( file ) );
        try {
            putImageToStream( out, image, metadata, options, lznDoc, listener );
        }
        finally {
            out.close();
        }
    }

    /**
     * Write an image as a JPEG, 8 bits a sample.
     *
     * @param metadata The metadata to put in, prepared for a rendered image
     * (so with no orientation to apply), or <code>null</code> for none.
     * @param options The options, or <code>null</code> for the defaults.
     * @param lznDoc The edit document to embed, or <code>null</code>.
     * @param listener Told of the encoder's progress, if not
     * <code>null</code>.
     */
    public static void putImageToStream( OutputStream out, RenderedImage image,
                                         ImageMetadata metadata,
                                         ExportOptions options, byte[] lznDoc,
                                         IIOWriteProgressListener listener )
        throws IOException
    {
        if ( options == null )
            options = INSTANCE.newExportOptions( null );
        final ICC_Profile profile = options.colorProfile.m_value;
        final ColorSpace cs =
            profile == null || profile == JAIContext.sRGBColorSpace.getProfile() ?
            JAIContext.sRGBColorSpace : new ICC_ColorSpace( profile );
        final PlanarImage converted = Functions.fromUShortToByte(
            Functions.toColorSpace( image, cs, null ), null
        );
        final BufferedImage bi;
        if ( cs == JAIContext.sRGBColorSpace )
            bi = Functions.toFastBufferedImage( converted );
        else {
            final WritableRaster r = (WritableRaster)converted.getData();
            bi = new BufferedImage( converted.getColorModel(),
                                    r.createWritableTranslatedChild( 0, 0 ),
                                    false, null );
        }
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        final ImageWriter writer =
            ImageIO.getImageWritersByFormatName( "jpeg" ).next();
        try {
            final MemoryCacheImageOutputStream ios =
                new MemoryCacheImageOutputStream( jpeg );
            writer.setOutput( ios );
            final ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
            param.setCompressionQuality( options.quality.m_value / 100f );
            final IIOMetadata md = writer.getDefaultImageMetadata(
                new ImageTypeSpecifier( bi ), param
            );
            if ( profile != null ) {
                final IIOMetadataNode tree =
                    (IIOMetadataNode)md.getAsTree( JPEG_METADATA_FORMAT );
                final NodeList jfif = tree.getElementsByTagName( "app0JFIF" );
                if ( jfif.getLength() > 0 &&
                     tree.getElementsByTagName( "app2ICC" ).getLength() == 0 ) {
                    final IIOMetadataNode icc = new IIOMetadataNode( "app2ICC" );
                    icc.setUserObject( profile );
                    jfif.item( 0 ).appendChild( icc );
                    md.setFromTree( JPEG_METADATA_FORMAT, tree );
                }
            }
            if ( listener != null )
                writer.addIIOWriteProgressListener( listener );
            writer.write( null, new IIOImage( bi, null, md ), param );
            ios.close();
        }
        finally {
            writer.dispose();
        }
        if ( metadata == null && lznDoc == null ) {
            jpeg.writeTo( out );
            return;
        }
        if ( metadata == null )
            metadata = new ImageMetadata();
        metadata.prepForExport( INSTANCE, true );
        putSegments( jpeg.toByteArray(), out, metadata, lznDoc );
    }

    public RenderedImage getThumbnailImage( ImageInfo imageInfo )
        throws IOException
    {
        for ( Segment s : readSegments( imageInfo.getFile() ) )
            if ( s.is( APP1, EXIF_ID ) ) {
                final byte[] thumb = getThumbnail( s.m_data );
                return thumb != null ?
                    ImageIO.read( new ByteArrayInputStream( thumb ) ) : null;
            }
        return null;
    }

    public ImageMetadata readMetadata( ImageInfo imageInfo ) throws IOException {
        ImageMetadata metadata = null;
        final List<byte[]> app1 = new ArrayList<byte[]>();
        final List<byte[]> app13 = new ArrayList<byte[]>();
        int width = 0, height = 0;
        for ( Segment s : readSegments( imageInfo.getFile() ) ) {
            if ( s.is( APP1, XMP_ID ) )
                metadata = readXMP( s.m_data );
            else if ( s.m_marker == APP1 )
                app1.add( s.m_data );
            else if ( s.m_marker == APP13 )
                app13.add( s.m_data );
            else if ( s.m_marker >= 0xC0 && s.m_marker <= 0xCF &&
                      s.m_marker != 0xC4 && s.m_marker != 0xC8 &&
                      s.m_marker != 0xCC && s.m_data.length >= 5 ) {
                height = getUShort( s.m_data, 1 );
                width = getUShort( s.m_data, 3 );
            }
        }
        final Metadata md = new Metadata();
        new ExifReader().readJpegSegments( app1, md, JpegSegmentType.APP1 );
        new PhotoshopReader().readJpegSegments( app13, md, JpegSegmentType.APPD );
        final ImageMetadata fromFile = new ImageMetadata();
        for ( Directory d : md.getDirectories() ) {
            if ( d instanceof ExifIFD0Directory || d instanceof ExifSubIFDDirectory )
                putValues( fromFile, EXIFDirectory.NAME, d );
            else if ( d instanceof IptcDirectory )
                putValues( fromFile, IPTCDirectory.NAME, d );
        }
        if ( metadata == null )
            metadata = new ImageMetadata();
        metadata.mergeFrom( fromFile );
        metadata.setImageSize( width, height );
        return metadata;
    }

    public void writeMetadata( ImageInfo imageInfo )
        throws IOException, UnknownImageTypeException
    {
        final File file = imageInfo.getFile().toPath().toRealPath().toFile();
        final byte[] jpeg = Files.readAllBytes( file.toPath() );
        final ImageMetadata metadata = imageInfo.getMetadata();
        final File tmpFile = File.createTempFile( "IMTMP", ".tmp", file.getParentFile() );
        try {
            final OutputStream out =
                new BufferedOutputStream( new FileOutputStream( tmpFile ) );
            try {
                putSegments( jpeg, out, metadata, null );
            }
            finally {
                out.close();
            }
            Files.move(
                tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING
            );
        }
        finally {
            tmpFile.delete();
        }
    }

    ////////// private ////////////////////////////////////////////////////////

    /**
     * A JPEG segment: its marker and its data (after the length).
     */
    private static final class Segment {
        Segment( int marker, byte[] data ) {
            m_marker = marker;
            m_data = data;
        }

        /**
         * Tells whether this segment has the given marker and its data begins
         * with the given ID.
         */
        boolean is( int marker, byte[] id ) {
            return m_marker == marker && m_data.length >= id.length &&
                Arrays.equals( m_data, 0, id.length, id, 0, id.length );
        }

        final byte[] m_data;
        final int m_marker;
    }

    private JPEGImageType() {
    }

    private static int getUShort( byte[] b, int i ) {
        return (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF;
    }

    /**
     * Get the EXIF segment for the given EXIF directory and thumbnail: a
     * big-endian TIFF structure of IFD0, the EXIF sub-IFD and, for the
     * thumbnail, IFD1.
     *
     * @return Returns the segment data or <code>null</code> if there's
     * nothing to write.
     */
    private static byte[] getEXIF( IM_Directory exif, byte[] thumb ) {
        final TreeMap<Integer,byte[]> ifd0 = new TreeMap<Integer,byte[]>();
        final TreeMap<Integer,byte[]> sub = new TreeMap<Integer,byte[]>();
        final TreeMap<Integer,byte[]> ifd1 = new TreeMap<Integer,byte[]>();
        if ( exif != null )
            for ( Map.Entry<Integer,IM_Value> me : exif )
                if ( !me.getValue().isEmpty() )
                    ( me.getKey() <= EXIFDirectory.LAST_IFD0_TAG ? ifd0 : sub )
                        .put( me.getKey(), getEntry( me.getValue() ) );
        if ( ifd0.isEmpty() && sub.isEmpty() && thumb == null )
            return null;
        if ( !sub.isEmpty() )
            ifd0.put( EXIF_IFD_POINTER, getLongEntry( 0 ) );
        final int subAt = 8 + getSize( ifd0 );
        final int ifd1At = subAt + ( sub.isEmpty() ? 0 : getSize( sub ) );
        if ( !sub.isEmpty() )
            ifd0.put( EXIF_IFD_POINTER, getLongEntry( subAt ) );
        int size = ifd1At;
        if ( thumb != null ) {
            ifd1.put( ExifThumbnailDirectory.TAG_COMPRESSION, getEntry( SHORT, 1, 2 ).putShort( (short)6 ).array() );
            ifd1.put( ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH, getLongEntry( thumb.length ) );
            ifd1.put( ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET, getLongEntry( 0 ) );
            ifd1.put( ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET, getLongEntry( ifd1At + getSize( ifd1 ) ) );
            size += getSize( ifd1 ) + thumb.length;
        }
        final ByteBuffer b = ByteBuffer.allocate( EXIF_ID.length + size );
        b.put( EXIF_ID );
        final ByteBuffer tiff = b.slice();
        tiff.putShort( (short)0x4D4D ).putShort( (short)42 ).putInt( 8 );
        putIFD( tiff, ifd0, thumb != null ? ifd1At : 0 );
        if ( !sub.isEmpty() )
            putIFD( tiff, sub, 0 );
        if ( thumb != null ) {
            putIFD( tiff, ifd1, 0 );
            tiff.put( thumb );
        }
        return b.array();
    }

    /**
     * Start a TIFF entry (without its tag): its type and count, with room
     * for the given size of data.
     */
    private static ByteBuffer getEntry( int type, int count, int size ) {
        return ByteBuffer.allocate( 6 + size ).putShort( (short)type ).putInt( count );
    }

    /**
     * Get the TIFF entry (without its tag) of a value.
     */
    private static byte[] getEntry( IM_Value value ) {
        final String[] values = value.getValues();
        final int n = values.length;
        switch ( value.getType() ) {
            case IM_INTEGER: {
                final ByteBuffer e = getEntry( SHORT, n, 2 * n );
                for ( String s : values )
                    e.putShort( (short)Integer.parseInt( s ) );
                return e.array();
            }
            case IM_RATIONAL: {
                final ByteBuffer e = getEntry( RATIONAL, n, 8 * n );
                for ( String s : values ) {
                    final String[] nd = s.split( "/" );
                    e.putInt( (int)Long.parseLong( nd[0] ) );
                    e.putInt( nd.length > 1 ? (int)Long.parseLong( nd[1] ) : 1 );
                }
                return e.array();
            }
            default: {
                final String s;
                if ( value.getDate() != null )
                    synchronized ( EXIF_DATE_FORMAT ) {
                        s = EXIF_DATE_FORMAT.format( value.getDate() );
                    }
                else
                    s = value.toString();
                final byte[] b = ( s + '\0' ).getBytes( StandardCharsets.UTF_8 );
                return getEntry( ASCII, b.length, b.length ).put( b ).array();
            }
        }
    }

    /**
     * Get the IPTC segment for the given IPTC directory: the IPTC data, in
     * UTF-8, as Photoshop's IPTC resource.
     *
     * @return Returns the segment data or <code>null</code> if there's
     * nothing to write.
     */
    private static byte[] getIPTC( IM_Directory iptc ) {
        if ( iptc == null )
            return null;
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        // 1:90, the coded character set: UTF-8
        b.write( IPTC_UTF8, 0, IPTC_UTF8.length );
        for ( Map.Entry<Integer,IM_Value> me : iptc )
            for ( String s : me.getValue().getValues() ) {
                final int id = me.getKey();
                final byte[] v = s.getBytes( StandardCharsets.UTF_8 );
                b.write( 0x1C );
                b.write( id >> 8 );
                b.write( id & 0xFF );
                b.write( v.length >> 8 );
                b.write( v.length & 0xFF );
                b.write( v, 0, v.length );
            }
        if ( b.size() == IPTC_UTF8.length )
            return null;
        final int size = b.size();
        return ByteBuffer.allocate( PHOTOSHOP_ID.length + 12 + size + ( size & 1 ) )
            .put( PHOTOSHOP_ID ).put( "8BIM".getBytes( StandardCharsets.US_ASCII ) )
            .putShort( (short)PhotoshopDirectory.TAG_IPTC ).putShort( (short)0 ).putInt( size )
            .put( b.toByteArray() ).array();
    }

    private static byte[] getLongEntry( int value ) {
        return getEntry( LONG, 1, 4 ).putInt( value ).array();
    }

    /**
     * Get the size of an IFD with the data of its entries.
     */
    private static int getSize( Map<Integer,byte[]> ifd ) {
        int size = 2 + 12 * ifd.size() + 4;
        for ( byte[] e : ifd.values() ) {
            final int n = e.length - 6;
            if ( n > 4 )
                size += n + ( n & 1 );
        }
        return size;
    }

    /**
     * Get the thumbnail in an EXIF segment.
     *
     * @return Returns the thumbnail's JPEG data or <code>null</code> if none.
     */
    private static byte[] getThumbnail( byte[] exif ) {
        final Metadata md = new Metadata();
        new ExifReader().readJpegSegments(
            Collections.singletonList( exif ), md, JpegSegmentType.APP1
        );
        final ExifThumbnailDirectory t =
            md.getFirstDirectoryOfType( ExifThumbnailDirectory.class );
        if ( t == null )
            return null;
        final Integer offset = t.getInteger( ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET );
        final Integer length = t.getInteger( ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH );
        if ( offset == null || length == null )
            return null;
        final int start = EXIF_ID.length + offset;
        if ( start < EXIF_ID.length || start + length > exif.length )
            return null;
        return Arrays.copyOfRange( exif, start, start + length );
    }

    /**
     * Write an IFD at the buffer's position, the data of its longer entries
     * after it, and leave the position after all.
     *
     * @param next The offset of the next IFD, or 0.
     */
    private static void putIFD( ByteBuffer b, Map<Integer,byte[]> ifd, int next ) {
        int data = b.position() + 2 + 12 * ifd.size() + 4;
        b.putShort( (short)ifd.size() );
        for ( Map.Entry<Integer,byte[]> me : ifd.entrySet() ) {
            final byte[] e = me.getValue();
            final int n = e.length - 6;
            b.putShort( me.getKey().shortValue() ).put( e, 0, 6 );
            if ( n <= 4 )
                b.put( e, 6, n ).put( new byte[ 4 - n ] );
            else {
                b.putInt( data );
                b.put( data, e, 6, n );
                data += n + ( n & 1 );
            }
        }
        b.putInt( next );
        b.position( data );
    }

    /**
     * Write the metadata segments: EXIF, XMP, IPTC and, if given, the edit
     * document.
     */
    private static void putMetadataSegments( OutputStream out,
                                             ImageMetadata metadata,
                                             byte[] thumb, byte[] lznDoc )
        throws IOException
    {
        final byte[] exif =
            getEXIF( metadata.getDirectoryFor( EXIFDirectory.class ), thumb );
        if ( exif != null )
            putSegment( out, APP1, exif );
        boolean hasValues = false;
        for ( IM_Directory dir : metadata.getDirectories() )
            for ( Map.Entry<Integer,IM_Value> me : dir )
                hasValues |= !me.getValue().isEmpty();
        if ( hasValues ) {
            final ByteArrayOutputStream xmp = new ByteArrayOutputStream();
            xmp.write( XMP_ID );
            try {
                final Transformer t =
                    TransformerFactory.newInstance().newTransformer();
                t.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
                t.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
                t.transform(
                    new DOMSource( metadata.toXMP( true, false ) ),
                    new StreamResult( xmp )
                );
            }
            catch ( TransformerException e ) {
                throw new IOException( e );
            }
            putSegment( out, APP1, xmp.toByteArray() );
        }
        final byte[] iptc =
            getIPTC( metadata.getDirectoryFor( IPTCDirectory.class ) );
        if ( iptc != null )
            putSegment( out, APP13, iptc );
        if ( lznDoc != null )
            for ( int i = 0; i < lznDoc.length; i += MAX_SEGMENT - LZN_ID.length ) {
                final int n = Math.min( lznDoc.length - i, MAX_SEGMENT - LZN_ID.length );
                putSegment( out, APP4, ByteBuffer.allocate( LZN_ID.length + n )
                    .put( LZN_ID ).put( lznDoc, i, n ).array() );
            }
    }

    private static void putSegment( OutputStream out, int marker, byte[] data )
        throws IOException
    {
        if ( data.length > MAX_SEGMENT )
            throw new IOException( "JPEG segment too large" );
        out.write( 0xFF );
        out.write( marker );
        out.write( ( data.length + 2 ) >> 8 );
        out.write( ( data.length + 2 ) & 0xFF );
        out.write( data );
    }

    /**
     * Write a JPEG with the given metadata (and edit document, if not
     * <code>null</code>) in place of the one it has.
     *
     * @param jpeg The JPEG file's bytes.
     * @param out The stream to write to.
     */
    private static void putSegments( byte[] jpeg, OutputStream out,
                                     ImageMetadata metadata, byte[] lznDoc )
        throws IOException
    {
        final ByteArrayInputStream in = new ByteArrayInputStream( jpeg );
        final List<Segment> segments = readSegments( in );
        final int imageData = jpeg.length - in.available() - 2;
        byte[] thumb = null;
        for ( Segment s : segments )
            if ( s.is( APP1, EXIF_ID ) )
                thumb = getThumbnail( s.m_data );
        out.write( 0xFF );
        out.write( SOI );
        boolean put = false;
        for ( Segment s : segments ) {
            if ( !put && s.m_marker != APP0 ) {
                putMetadataSegments( out, metadata, thumb, lznDoc );
                put = true;
            }
            if ( !( s.is( APP1, EXIF_ID ) || s.is( APP1, XMP_ID ) ||
                    s.is( APP13, PHOTOSHOP_ID ) ||
                    lznDoc != null && s.is( APP4, LZN_ID ) ) )
                putSegment( out, s.m_marker, s.m_data );
        }
        if ( !put )
            putMetadataSegments( out, metadata, thumb, lznDoc );
        out.write( jpeg, imageData, jpeg.length - imageData );
    }

    /**
     * Put the values of the tags of a directory read by metadata-extractor
     * into the directory of the given name.
     */
    private static void putValues( ImageMetadata metadata, String dirName,
                                   Directory d ) {
        final IM_Directory proto = IM_Directory.create( dirName );
        for ( IM_TagInfo t : proto.getTagInfos() ) {
            final int id = t.getID();
            if ( !d.containsTag( id ) )
                continue;
            final String[] values;
            switch ( t.getType() ) {
                case IM_INTEGER: {
                    final int[] a = d.getIntArray( id );
                    values = new String[ a.length ];
                    for ( int i = 0; i < a.length; ++i )
                        values[i] = Integer.toString( a[i] );
                    break;
                }
                case IM_RATIONAL: {
                    final Rational[] a = d.getObject( id ) instanceof Rational ?
                        new Rational[]{ d.getRational( id ) } : d.getRationalArray( id );
                    values = new String[ a.length ];
                    for ( int i = 0; i < a.length; ++i )
                        values[i] = a[i].getNumerator() + "/" + a[i].getDenominator();
                    break;
                }
                default:
                    values = d.getStringArray( id );
            }
            if ( values != null )
                metadata.getDirectoryFor( proto.getClass(), true ).putValues( id, values );
        }
    }

    /**
     * Read the segments of a JPEG file up to its image data.
     *
     * @throws BadImageFileException if the file isn't a JPEG.
     */
    private static List<Segment> readSegments( File file ) throws IOException {
        final InputStream in = new BufferedInputStream( new FileInputStream( file ) );
        try {
            return readSegments( in );
        }
        catch ( IOException e ) {
            throw new BadImageFileException( file, e );
        }
        finally {
            in.close();
        }
    }

    /**
     * Read the segments of a JPEG stream up to and including the marker of
     * its image data (SOS) or its end (EOI).
     */
    private static List<Segment> readSegments( InputStream in ) throws IOException {
        final DataInputStream d = new DataInputStream( in );
        if ( d.readUnsignedByte() != 0xFF || d.readUnsignedByte() != SOI )
            throw new IOException( "not a JPEG" );
        final List<Segment> segments = new ArrayList<Segment>();
        while ( true ) {
            if ( d.readUnsignedByte() != 0xFF )
                throw new IOException( "JPEG marker expected" );
            int marker;
            while ( ( marker = d.readUnsignedByte() ) == 0xFF ) {
                // fill byte
            }
            if ( marker == SOS || marker == EOI )
                return segments;
            final byte[] data = new byte[ d.readUnsignedShort() - 2 ];
            d.readFully( data );
            segments.add( new Segment( marker, data ) );
        }
    }

    /**
     * Read a JPEG file with ImageIO, subsampled as far as it stays at least
     * maxSize (not at all if maxSize isn't positive).
     *
     * @throws BadImageFileException if the file can't be read as a JPEG.
     */
    private static BufferedImage readImage( File file,
                                            IIOReadProgressListener listener,
                                            int maxSize )
        throws IOException
    {
        final ImageInputStream in = ImageIO.createImageInputStream( file );
        if ( in == null )
            throw new IOException( "can't read " + file );
        final ImageReader reader =
            ImageIO.getImageReadersByFormatName( "jpeg" ).next();
        try {
            reader.setInput( in );
            final ImageReadParam param = reader.getDefaultReadParam();
            if ( maxSize > 0 ) {
                final int s = Math.max(
                    reader.getWidth( 0 ), reader.getHeight( 0 )
                ) / maxSize;
                if ( s > 1 )
                    param.setSourceSubsampling( s, s, 0, 0 );
            }
            if ( listener != null )
                reader.addIIOReadProgressListener( listener );
            return reader.read( 0, param );
        }
        catch ( IIOException e ) {
            throw new BadImageFileException( file, e );
        }
        finally {
            reader.dispose();
            in.close();
        }
    }

    /**
     * Read the metadata of an XMP segment.
     *
     * @return Returns the metadata or <code>null</code> if it can't be read.
     */
    private static ImageMetadata readXMP( byte[] data ) {
        try {
            final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware( true );
            return XMPMetadataReader.readFrom( f.newDocumentBuilder().parse(
                new ByteArrayInputStream( data, XMP_ID.length, data.length - XMP_ID.length )
            ) );
        }
        catch ( Exception e ) {
            return null;
        }
    }

    private static final String JPEG_METADATA_FORMAT =
        "javax_imageio_jpeg_image_1.0";

    private static final int SOI = 0xD8, EOI = 0xD9, SOS = 0xDA;
    private static final int APP0 = 0xE0, APP1 = 0xE1, APP4 = 0xE4, APP13 = 0xED;
    private static final int MAX_SEGMENT = 0xFFFF - 2;

    private static final byte[] EXIF_ID = "Exif\0\0".getBytes( StandardCharsets.US_ASCII );
    private static final byte[] LZN_ID = "LZN\0".getBytes( StandardCharsets.US_ASCII );
    private static final byte[] PHOTOSHOP_ID =
        "Photoshop 3.0\0".getBytes( StandardCharsets.US_ASCII );
    private static final byte[] XMP_ID =
        ( XMPConstants.XMP_NS + '\0' ).getBytes( StandardCharsets.US_ASCII );
    private static final byte[] IPTC_UTF8 = { 0x1C, 1, 90, 0, 3, 0x1B, 0x25, 0x47 };

    private static final int EXIF_IFD_POINTER = 0x8769;
    private static final int ASCII = 2, SHORT = 3, LONG = 4, RATIONAL = 5;

    private static final SimpleDateFormat EXIF_DATE_FORMAT =
        new SimpleDateFormat( "yyyy:MM:dd HH:mm:ss" );
}
/* vim:set et sw=4 ts=4: */

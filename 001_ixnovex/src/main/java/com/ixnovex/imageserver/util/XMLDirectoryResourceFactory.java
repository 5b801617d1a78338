package com.ixnovex.imageserver.util;

import com.ixnovex.image.ImageFileFilter;
import com.ixnovex.image.comparators.ApertureComparator;
import com.ixnovex.image.comparators.CaptureTimeComparator;
import com.ixnovex.image.comparators.FocalLengthComparator;
import com.ixnovex.image.comparators.ImageTypeComparator;
import com.ixnovex.image.comparators.LensComparator;
import com.ixnovex.image.comparators.RatingComparator;
import com.ixnovex.image.comparators.ShutterSpeedComparator;
import com.ixnovex.platform.Platform;
import com.ixnovex.util.ReversedComparator;
import com.ixnovex.util.file.comparators.FileModTimeComparator;
import com.ixnovex.util.file.comparators.FileNameComparator;
import com.ixnovex.util.file.comparators.FileSizeComparator;
import com.ixnovex.util.file.filter.DirectoryOnlyFilter;
import com.ixnovex.util.restlet.DTO;
import com.ixnovex.util.restlet.DirectoryResourceFactory;
import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.restlet.XMLDirectoryResource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;

import org.restlet.Directory;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;

/**
 * A {@link XMLDirectoryResourceFactory} is-a {@link
 * DirectoryResourceFactory} for making {@link XMLDirectoryResource} objects.
 */
public final class XMLDirectoryResourceFactory implements DirectoryResourceFactory {

    ////////// public //////////////////////////////////////////////////////////

    /**
     * Construct a new {@link XMLDirectoryResourceFactory}.
     */
    public XMLDirectoryResourceFactory() {
        // do nothing
    }

    /**
     * Construct a new {@link XMLDirectoryResource}.
     *
     * @param dir The directory this {@link XMLDirectoryResource} is for.
     * @param request The {@link Request} that caused this {@link
     * XMLDirectoryResource} to be created.
     * @param response The {@link Response} that will handle the request.
     */
    @Override
    public XMLDirectoryResource newInstance( Directory dir, Request request,
                                             Response response )
        throws IOException, ResourceException
    {
        // The DTO fills in defaults, so order and desc are never null here.
        final DirectoryDTO dto = new DirectoryDTO(request);
        Comparator<File> cmp = dto.order.getComparator(request);
        if ( dto.desc ) {
            // Descending order wraps the comparator rather than using a separate one for each
            // order.
            cmp = new ReversedComparator<File>( cmp );
        }
        return new XMLDirectoryResource(
            dir, request, response,
            ImageFileFilter.INSTANCE, DirectoryOnlyFilter.INSTANCE,
            cmp, Platform.getPlatform().getFileDOMGenerator()
        );
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * An {@link Order} object encapsulates a <code>order</code> parameter to
     * an HTTP request on a directory along with a corresponding
     * {@link Comparator} that's used to determine the order of files.
     */
    public enum Order {
        MODTIME( FileModTimeComparator.class ),
        NAME( FileNameComparator.class ),
        SIZE( FileSizeComparator.class ),
        TYPE( ImageTypeComparator.class ),
        APERTURE( ApertureComparator.class ),
        FOCALLENGTH( FocalLengthComparator.class ),
        LENS( LensComparator.class ),
        SHUTTERSPEED( ShutterSpeedComparator.class ),
        CAPTIME( CaptureTimeComparator.class ),
        RATING( RatingComparator.class ),
        /**
         * USER order reads its sequence from an order file in the directory itself, so it needs
         * the request and cannot use the no-argument constructor.
         */
        USER( UserOrderFileComparator.class ) {
            @Override
            public Comparator<File> getComparator( Request request )
                throws IOException, ResourceException
            {
                final File dir = RestletUtil.getExistingFileOf( request );
                final File userOrderFile =
                    new File( dir, UserOrderFileComparator.ORDER_FILENAME );

                // When the order file does not exist yet, NAME order is used instead of failing.
                if ( !userOrderFile.exists() ) {
                    //
                    // We're dealing with a user order directory and there is
                    // no order file yet.  Fall back to ordering by name.
                    //
                    return NAME.getComparator( request );
                }

                try {
                    // Requires a public constructor taking the order file; without it the lookup
                    // fails and is rethrown as an Error.
                    final Constructor<? extends Comparator<File>> ctor =
                        m_comparatorClass.getConstructor( File.class );
                    return ctor.newInstance( userOrderFile );
                } catch ( IllegalAccessException e ) {
                    // Reflection failures come from how the code is built, not from the request,
                    // so they are raised as Error rather than a checked exception.
                    throw new Error( e );
                } catch ( InstantiationException e ) {
                    throw new Error( e );
                } catch ( InvocationTargetException e ) {
                    throw new Error( e );
                } catch ( NoSuchMethodException e ) {
                    throw new Error( e );
                }
            }
        };

        /**
         * Construct a fresh {@link Order}.
         *
         * @param comparatorClass The class of the {@link Comparator} object
         * corresponding to the order.
         */
        private Order( Class<? extends Comparator<File>> comparatorClass ) {
            m_comparatorClass = comparatorClass;
        }

        /**
         * Get a {@link Comparator} corresponding to this {@link Order}.
         *
         * @param request The {@link Request} associated with the directory
         * whose files are to be ordered.
         * @return Returns a corresponding {@link Comparator}.
         */
        public Comparator<File> getComparator( Request request )
            throws IOException, ResourceException
        {
            try {
                // Every comparator class except the USER one needs a public no-argument
                // constructor, or the request fails with an Error.
                return m_comparatorClass.newInstance();
            } catch ( IllegalAccessException e ) {
                throw new Error( e );
            } catch ( InstantiationException e ) {
                throw new Error( e );
            }
        }

        ////////// protected ///////////////////////////////////////////////////

        protected final Class<? extends Comparator<File>> m_comparatorClass;
    }

    ////////// inner class /////////////////////////////////////////////////////

    public static final class DirectoryDTO extends DTO {
        public Order order;
        public Boolean desc;

        /**
         * The DTO base class fills public fields from the request; anything left null afterwards
         * gets a default here.
         */
        DirectoryDTO(Request req) throws ResourceException {
            super(req);
            if (order == null) {
                // With no order parameter, files are sorted by name.
                order = Order.NAME;
            }
            if (desc == null) {
                desc = Boolean.FALSE;
            }
        }
    }
}
/* vim:set et sw=4 ts=4: */

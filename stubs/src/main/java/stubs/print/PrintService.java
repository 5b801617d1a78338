/*
 * Stands in for the print-ordering service that DigibugPrint sends orders to
 * (https://print.example). It keeps the orders and their images in memory:
 *   POST /order           a multipart form of the images ("image" parts); 201 with the URL of the
 *                         order page in Location, 400 for an order with no image
 *   GET  /order/{n}       the order page, where the order is completed: its images
 *   GET  /order/{n}/{i}   an image of the order
 */
package stubs.print;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.Hosts;
import stubs.Multipart;

/**
 * Keeps each order as the list of its image parts in one static list, locked on the list itself,
 * so an order's number is its 1-based position and orders last until the JVM exits. Paths are
 * split on '/', so the number of parts picks the page: three parts give the order page, and four
 * give one image by its 0-based index.
 */
public final class PrintService {

    public static void register() throws IOException {
        Hosts.serve( "print.example", PrintService::handle );
    }

    private static void handle( HttpExchange x ) throws IOException {
        final String[] path = x.getRequestURI().getPath().split( "/" );
        final boolean get = x.getRequestMethod().equals( "GET" );
        if ( !get && path.length == 2 && path[1].equals( "order" ) )
            order( x );
        else if ( get && path.length >= 3 && path[1].equals( "order" ) )
            show( x, path );
        else
            Hosts.answer( x, 404, "text/plain", "Not found".getBytes( UTF_8 ) );
    }

    private static void order( HttpExchange x ) throws IOException {
        final List<Multipart.Part> images = new ArrayList<>();
        for ( Multipart.Part p : Multipart.read( x ) )
            if ( "image".equals( p.name() ) )
                images.add( p );
        if ( images.isEmpty() ) {
            Hosts.answer( x, 400, "text/plain", "An order needs an image".getBytes( UTF_8 ) );
            return;
        }
        final int n;
        synchronized ( m_orders ) {
            m_orders.add( images );
            n = m_orders.size();
        }
        final String scheme = x instanceof HttpsExchange ? "https" : "http";
        x.getResponseHeaders().set( "Location", scheme + "://print.example/order/" + n );
        Hosts.answer( x, 201, "text/plain", ( "Order " + n ).getBytes( UTF_8 ) );
    }

    private static void show( HttpExchange x, String[] path ) throws IOException {
        final List<Multipart.Part> images;
        synchronized ( m_orders ) {
            final int n = path[2].matches( "\\d{1,9}" ) ? Integer.parseInt( path[2] ) : 0;
            images = n >= 1 && n <= m_orders.size() ? m_orders.get( n - 1 ) : null;
        }
        if ( images != null && path.length == 3 ) {
            final StringBuilder page = new StringBuilder( "<html><body><h1>Print order " )
                .append( path[2] ).append( "</h1><ol>" );
            for ( int i = 0; i < images.size(); ++i )
                page.append( "<li><img src=\"/order/" ).append( path[2] ).append( '/' ).append( i )
                    .append( "\" alt=\"\"> " ).append( escape( images.get( i ).filename() ) )
                    .append( "</li>" );
            page.append( "</ol></body></html>" );
            Hosts.answer( x, 200, "text/html; charset=UTF-8", page.toString().getBytes( UTF_8 ) );
            return;
        }
        if ( images != null && path.length == 4 && path[3].matches( "\\d{1,9}" ) &&
             Integer.parseInt( path[3] ) < images.size() ) {
            final Multipart.Part image = images.get( Integer.parseInt( path[3] ) );
            Hosts.answer( x, 200, image.type(), image.content() );
            return;
        }
        Hosts.answer( x, 404, "text/plain", "No such order".getBytes( UTF_8 ) );
    }

    private static String escape( String s ) {
        return s == null ? "" :
            s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( "\"", "&quot;" );
    }

    private static final List<List<Multipart.Part>> m_orders = new ArrayList<>();
}

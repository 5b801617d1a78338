/*
 * Stands in for the Flickr-style REST and upload API of Flickr (api.flickr.com, www.flickr.com,
 * the image host farm1.static.flickr.com) and of 23hq (www.23hq.com), each with its own account
 * kept in memory:
 *   GET  /services/rest/?method=...   flickr.auth.getFrob, .getToken, .checkToken;
 *                                     flickr.photosets.create, .delete, .getList, .getPhotos,
 *                                     .addPhoto; flickr.photos.getNotInSet, .getSizes, .setMeta,
 *                                     .setTags, .delete. Answers <rsp stat="ok|fail">; every
 *                                     method but the frob and token ones needs a token issued here.
 *   GET  /services/auth/?frob=...     the sign-in page: allows the frob (the user said yes)
 *   POST /services/upload/            a multipart form with the "photo", its title, description
 *                                     and tags; answers the new <photoid>
 *   GET  /{server}/{id}_{secret}[_t|_o].jpg   the stored photo's image
 * Signatures (api_sig) are not checked.
 */
package stubs.photos;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Hosts;
import stubs.Multipart;

public final class FlickrApi {

    /**
     * Serve Flickr's hosts and 23hq's, each its own account.
     */
    public static void register() throws IOException {
        final FlickrApi flickr = new FlickrApi( "farm1.static.flickr.com" );
        for ( String host : new String[] {
            "api.flickr.com", "www.flickr.com", "farm1.static.flickr.com"
        } )
            Hosts.serve( host, flickr::handle );
        Hosts.serve( "www.23hq.com", new FlickrApi( "www.23hq.com" )::handle );
    }

    private FlickrApi( String imageHost ) {
        m_imageHost = imageHost;
    }

    private static final class Photo {
        final String id, secret =
            UUID.randomUUID().toString().replace( "-", "" ).substring( 0, 10 );
        final byte[] image;
        String title, description;
        List<String> tags;
        long lastUpdate = System.currentTimeMillis() / 1000;

        Photo( String id, byte[] image, String title, String description, List<String> tags ) {
            this.id = id;
            this.image = image;
            this.title = title;
            this.description = description;
            this.tags = tags;
        }
    }

    private static final class PhotoSet {
        final String id, title;
        final List<String> photos = new ArrayList<>();

        PhotoSet( String id, String title ) {
            this.id = id;
            this.title = title;
        }
    }

    private void handle( HttpExchange x ) throws IOException {
        final String path = x.getRequestURI().getPath();
        final Matcher image = IMAGE.matcher( path );
        final String answer;
        synchronized ( this ) {
            if ( path.equals( "/services/rest/" ) )
                answer = rest( params( x ) );
            else if ( path.equals( "/services/upload/" ) )
                answer = upload( x );
            else if ( path.equals( "/services/auth/" ) ) {
                final String frob = params( x ).get( "frob" );
                final boolean known = m_frobs.replace( frob == null ? "" : frob, false, true );
                Hosts.answer( x, known ? 200 : 400, "text/html; charset=UTF-8", ( known ?
                    "<html><body>The application may now use your account.</body></html>" :
                    "<html><body>Unknown frob.</body></html>" ).getBytes( UTF_8 ) );
                return;
            }
            else if ( image.matches() && m_photos.containsKey( image.group( 1 ) ) &&
                      m_photos.get( image.group( 1 ) ).secret.equals( image.group( 2 ) ) ) {
                Hosts.answer( x, 200, "image/jpeg", m_photos.get( image.group( 1 ) ).image );
                return;
            }
            else {
                Hosts.answer( x, 404, "text/plain", "Not found".getBytes( UTF_8 ) );
                return;
            }
        }
        Hosts.answer( x, 200, "text/xml; charset=utf-8",
            ( "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" + answer ).getBytes( UTF_8 ) );
    }

    private String rest( Map<String,String> p ) {
        final String method = p.getOrDefault( "method", "" );
        if ( method.equals( "flickr.auth.getFrob" ) ) {
            final String frob = UUID.randomUUID().toString();
            m_frobs.put( frob, false );
            return ok( "<frob>" + frob + "</frob>" );
        }
        if ( method.equals( "flickr.auth.getToken" ) ) {
            if ( !m_frobs.remove( p.getOrDefault( "frob", "" ), true ) )
                return fail( 108, "Invalid frob" );
            final String token = UUID.randomUUID().toString();
            m_tokens.add( token );
            return ok( auth( token ) );
        }
        // No api_key parameter is read anywhere, so a call with any key or none gets through once
        // its auth_token was issued here; Flickr answers a missing or unknown key with error 100.
        if ( !m_tokens.contains( p.getOrDefault( "auth_token", "" ) ) )
            return fail( 98, "Invalid auth token" );
        final Photo photo = m_photos.get( p.getOrDefault( "photo_id", "" ) );
        final PhotoSet set = m_sets.get( p.getOrDefault( "photoset_id", "" ) );
        switch ( method ) {
            case "flickr.auth.checkToken":
                return ok( auth( p.get( "auth_token" ) ) );
            case "flickr.photosets.create": {
                final Photo primary = m_photos.get( p.getOrDefault( "primary_photo_id", "" ) );
                if ( primary == null )
                    return fail( 2, "Invalid primary photo id" );
                final PhotoSet s = new PhotoSet( nextId(), p.getOrDefault( "title", "" ) );
                s.photos.add( primary.id );
                m_sets.put( s.id, s );
                return ok( "<photoset id=\"" + s.id + "\" url=\"http://" + m_imageHost +
                           "/sets/" + s.id + "/\" />" );
            }
            case "flickr.photosets.getList": {
                final StringBuilder s = new StringBuilder( "<photosets>" );
                for ( PhotoSet each : m_sets.values() )
                    s.append( "<photoset id=\"" ).append( each.id ).append( "\" primary=\"" )
                     .append( each.photos.get( 0 ) ).append( "\" photos=\"" )
                     .append( each.photos.size() ).append( "\"><title>" )
                     .append( esc( each.title ) ).append( "</title><description /></photoset>" );
                return ok( s.append( "</photosets>" ).toString() );
            }
            case "flickr.photos.getNotInSet": {
                final List<String> ids = new ArrayList<>( m_photos.keySet() );
                for ( PhotoSet each : m_sets.values() )
                    ids.removeAll( each.photos );
                // The answer is always one page with perpage 2500, and no page or per_page
                // parameter is read, so every photo outside a set comes back at once; Flickr's own
                // flickr.photos.getNotInSet pages its results.
                return ok( "<photos page=\"1\" pages=\"1\" perpage=\"2500\" total=\"" +
                           ids.size() + "\">" + photos( ids, null ) + "</photos>" );
            }
            case "flickr.photos.setTags":
                if ( photo == null )
                    return fail( 1, "Photo not found" );
                photo.tags = tags( p.getOrDefault( "tags", "" ) );
                photo.lastUpdate = System.currentTimeMillis() / 1000;
                return ok( "" );
            case "flickr.photos.setMeta":
                if ( photo == null )
                    return fail( 1, "Photo not found" );
                photo.title = p.getOrDefault( "title", "" );
                photo.description = p.getOrDefault( "description", "" );
                photo.lastUpdate = System.currentTimeMillis() / 1000;
                return ok( "" );
            case "flickr.photos.getSizes": {
                if ( photo == null )
                    return fail( 1, "Photo not found" );
                final String url = "http://" + m_imageHost + "/1/" + photo.id + '_' + photo.secret;
                // Only a Thumbnail and an Original size come back, and neither has a width or
                // height attribute; Flickr's flickr.photos.getSizes lists each size it keeps for
                // the photo, each with its width and height.
                return ok( "<sizes canblog=\"1\" canprint=\"1\" candownload=\"1\">" +
                    "<size label=\"Thumbnail\" source=\"" + url + "_t.jpg\" />" +
                    "<size label=\"Original\" source=\"" + url + "_o.jpg\" /></sizes>" );
            }
            case "flickr.photos.delete":
                if ( photo == null )
                    return fail( 1, "Photo not found" );
                m_photos.remove( photo.id );
                for ( PhotoSet each : m_sets.values() )
                    each.photos.remove( photo.id );
                // a set holds at least one photo
                m_sets.values().removeIf( each -> each.photos.isEmpty() );
                return ok( "" );
        }
        if ( set == null )
            return method.startsWith( "flickr.photosets." ) ? fail( 1, "Photoset not found" ) :
                fail( 112, "Method \"" + method + "\" not found" );
        switch ( method ) {
            case "flickr.photosets.delete":
                m_sets.remove( set.id );
                return ok( "" );
            case "flickr.photosets.getPhotos":
                // Like getNotInSet, the set's photos always come back as one page, whatever paging
                // parameters the call sends, where Flickr pages them.
                return ok( "<photoset id=\"" + set.id + "\" primary=\"" + set.photos.get( 0 ) +
                           "\" page=\"1\" pages=\"1\" perpage=\"2500\" total=\"" +
                           set.photos.size() + "\">" + photos( set.photos, set ) + "</photoset>" );
            case "flickr.photosets.addPhoto":
                if ( photo == null )
                    return fail( 2, "Photo not found" );
                if ( set.photos.contains( photo.id ) )
                    return fail( 3, "Photo already in set" );
                set.photos.add( photo.id );
                return ok( "" );
        }
        return fail( 112, "Method \"" + method + "\" not found" );
    }

    private String upload( HttpExchange x ) throws IOException {
        final Map<String,Multipart.Part> parts = new HashMap<>();
        for ( Multipart.Part part : Multipart.read( x ) )
            parts.put( part.name(), part );
        final Multipart.Part token = parts.get( "auth_token" );
        if ( token == null || !m_tokens.contains( new String( token.content(), UTF_8 ) ) )
            return fail( 98, "Invalid auth token" );
        if ( !parts.containsKey( "photo" ) || parts.get( "photo" ).content().length == 0 )
            return fail( 2, "No photo specified" );
        final Photo photo = new Photo( nextId(), parts.get( "photo" ).content(),
            text( parts, "title" ), text( parts, "description" ),
            tags( text( parts, "tags" ) ) );
        m_photos.put( photo.id, photo );
        return ok( "<photoid>" + photo.id + "</photoid>" );
    }

    private String photos( List<String> ids, PhotoSet set ) {
        final StringBuilder s = new StringBuilder();
        for ( String id : ids ) {
            final Photo photo = m_photos.get( id );
            // The server and farm attributes are always 1 here, the same /1/ that getSizes puts in
            // its image URLs, where Flickr gives the server that really holds the photo.
            s.append( "<photo id=\"" ).append( id ).append( "\" secret=\"" )
             .append( photo.secret ).append( "\" server=\"1\" farm=\"1\" title=\"" )
             .append( esc( photo.title ) ).append( "\" isprimary=\"" )
             .append( set != null && set.photos.get( 0 ).equals( id ) ? 1 : 0 )
             .append( "\" lastupdate=\"" ).append( photo.lastUpdate ).append( "\" tags=\"" )
             .append( esc( String.join( " ", photo.tags ) ) ).append( "\" />" );
        }
        return s.toString();
    }

    private static String auth( String token ) {
        // Every token gets the same fixed user with delete permission, whatever perms the sign-in
        // page was asked for, where Flickr names the account that signed in and the perms it
        // granted.
        return "<auth><token>" + token + "</token><perms>delete</perms>" +
               "<user nsid=\"12345678@N00\" username=\"ixnovex\" fullname=\"IxnoVex User\" />" +
               "</auth>";
    }

    /** Tags are separated by spaces; a tag with spaces is quoted. */
    private static List<String> tags( String s ) {
        final List<String> tags = new ArrayList<>();
        final Matcher m = TAG.matcher( s );
        while ( m.find() ) {
            final String tag = m.group( 1 ) != null ? m.group( 1 ).trim() : m.group( 2 );
            if ( !tag.isEmpty() && !tags.contains( tag ) )
                tags.add( tag );
        }
        return tags;
    }

    private static String text( Map<String,Multipart.Part> parts, String name ) {
        return parts.containsKey( name ) ? new String( parts.get( name ).content(), UTF_8 ) : "";
    }

    /** The query's parameters and, for a form POST, the form's. */
    private static Map<String,String> params( HttpExchange x ) throws IOException {
        String query = x.getRequestURI().getRawQuery();
        final String type = x.getRequestHeaders().getFirst( "Content-Type" );
        if ( type != null && type.startsWith( "application/x-www-form-urlencoded" ) )
            query = ( query == null ? "" : query + '&' ) +
                new String( x.getRequestBody().readAllBytes(), UTF_8 );
        final Map<String,String> params = new HashMap<>();
        for ( String pair : query == null ? new String[0] : query.split( "&" ) ) {
            final int eq = pair.indexOf( '=' );
            if ( eq > 0 )
                params.put( URLDecoder.decode( pair.substring( 0, eq ), UTF_8 ),
                            URLDecoder.decode( pair.substring( eq + 1 ), UTF_8 ) );
        }
        return params;
    }

    private String nextId() {
        return Long.toString( ++m_lastId );
    }

    private static String ok( String payload ) {
        return "<rsp stat=\"ok\">\n" + payload + "\n</rsp>\n";
    }

    private static String fail( int code, String message ) {
        return "<rsp stat=\"fail\">\n<err code=\"" + code + "\" msg=\"" + esc( message ) +
               "\" />\n</rsp>\n";
    }

    private static String esc( String s ) {
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( "\"", "&quot;" );
    }

    private static final Pattern IMAGE =
        Pattern.compile( "/\\d+/(\\d+)_([0-9a-f]+)(?:_\\w)?\\.jpg" );
    private static final Pattern TAG = Pattern.compile( "\"([^\"]*)\"|(\\S+)" );

    private final String m_imageHost;
    private final Map<String,Boolean> m_frobs = new ConcurrentHashMap<>();
    private final Set<String> m_tokens = ConcurrentHashMap.newKeySet();
    private final Map<String,Photo> m_photos = new LinkedHashMap<>();
    private final Map<String,PhotoSet> m_sets = new LinkedHashMap<>();
    private long m_lastId = 4000;
}

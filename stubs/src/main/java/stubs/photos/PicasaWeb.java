/*
 * Stands in for Picasa Web Albums' data API (https://picasaweb.google.com), in memory, per user
 * signed in through ClientLogin (stubs.google.GoogleHost, which it also starts). Atom as the gdata
 * photos client reads and writes it:
 *   GET    /data/feed/api/user/{user}                 the user's albums
 *   POST   /data/feed/api/user/{user}                 an album entry: the album is created
 *   GET    /data/feed/api/user/{user}/albumid/{a}     the album's photos
 *   POST   /data/feed/api/user/{user}/albumid/{a}     an image (its Slug the title): a new photo
 *   GET, PUT, DELETE /data/entry/api/user/{user}/albumid/{a}[/photoid/{p}]
 *                                                     an album's or photo's entry: read, its title,
 *                                                     summary and keywords changed, deleted
 *   GET    /data/media/{user}/{a}/{p}.jpg             a photo's image (no sign-in needed)
 * "default" stands for the signed-in user.
 */
package stubs.photos;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import stubs.Hosts;
import stubs.google.GoogleHost;

public final class PicasaWeb {

    public static void register() throws IOException {
        GoogleHost.register();
        Hosts.serve( "picasaweb.google.com", PicasaWeb::handle );
    }

    /** An album (photos null: a photo) with its entry's fields. */
    private static final class Item {
        final String id;
        final Map<String,Item> photos;
        String title, summary = "";
        List<String> keywords = new ArrayList<>();
        byte[] image;
        long updated = System.currentTimeMillis();

        Item( String id, boolean album ) {
            this.id = id;
            photos = album ? new LinkedHashMap<>() : null;
        }
    }

    private static void handle( HttpExchange x ) throws IOException {
        final String[] path = x.getRequestURI().getPath().split( "/" );
        final String method = x.getRequestMethod();
        if ( path.length == 6 && path[2].equals( "media" ) && method.equals( "GET" ) ) {
            final Item photo;
            synchronized ( m_users ) {
                photo = find( m_users.get( URLDecoder.decode( path[3], UTF_8 ) ),
                              path[4], path[5].replaceFirst( "\\.jpg$", "" ) );
            }
            if ( photo != null && photo.photos == null )
                Hosts.answer( x, 200, "image/jpeg", photo.image );
            else
                Hosts.answer( x, 404, "text/plain", "No such photo".getBytes( UTF_8 ) );
            return;
        }
        final String user = GoogleHost.signedInUser( x );
        // /data/{feed|entry}/api/user/{user}[/albumid/{a}[/photoid/{p}]]
        final boolean ok = user != null && path.length >= 6 && path.length % 2 == 0 &&
            path[3].equals( "api" ) && path[4].equals( "user" ) &&
            ( path.length < 8 || path[6].equals( "albumid" ) ) &&
            ( path.length < 10 || path[8].equals( "photoid" ) ) && path.length <= 10;
        if ( !ok ) {
            Hosts.answer( x, user == null ? 401 : 404, "text/plain",
                          ( user == null ? "Token invalid" : "Not found" ).getBytes( UTF_8 ) );
            return;
        }
        final String aid = path.length >= 8 ? path[7] : null;
        final String pid = path.length == 10 ? path[9] : null;
        final boolean feed = path[2].equals( "feed" );
        int status = 200;
        final String body;
        synchronized ( m_users ) {
            final Map<String,Item> albums =
                m_users.computeIfAbsent( user, u -> new LinkedHashMap<>() );
            final Item album = aid == null ? null : albums.get( aid );
            final Item item = find( albums, aid, pid );
            // A feed request that names a photo answers 404 here, whereas Picasa Web Albums served
            // a feed of that photo's comments and tags.
            if ( aid != null && item == null || pid != null && feed ) {
                Hosts.answer( x, 404, "text/plain", "No such entry".getBytes( UTF_8 ) );
                return;
            }
            if ( feed && method.equals( "GET" ) )
                body = feed( user, album == null ? albums : album.photos, album );
            else if ( feed && method.equals( "POST" ) ) {
                final Item created = new Item( Long.toString( ++m_lastId ), album == null );
                if ( album == null ) {
                    read( x, created );
                    albums.put( created.id, created );
                }
                else {
                    final String slug = x.getRequestHeaders().getFirst( "Slug" );
                    created.title = slug == null ? created.id : URLDecoder.decode( slug, UTF_8 );
                    created.image = x.getRequestBody().readAllBytes();
                    album.photos.put( created.id, created );
                }
                status = 201;
                body = entry( user, created, album, true );
            }
            else if ( !feed && method.equals( "GET" ) )
                body = entry( user, item, pid == null ? null : album, true );
            else if ( !feed && method.equals( "PUT" ) ) {
                // No version check is made here: an If-Match header is ignored and a stale entry
                // simply overwrites the item, whereas the Google Data API compares ETags and
                // answers 412 on a mismatch.
                read( x, item );
                item.updated = System.currentTimeMillis();
                body = entry( user, item, pid == null ? null : album, true );
            }
            else if ( !feed && method.equals( "DELETE" ) ) {
                ( pid == null ? albums : album.photos ).remove( item.id );
                body = "";
            }
            else {
                Hosts.answer( x, 405, "text/plain", "Method not allowed".getBytes( UTF_8 ) );
                return;
            }
        }
        Hosts.answer( x, status, "application/atom+xml; charset=UTF-8", body.getBytes( UTF_8 ) );
    }

    private static Item find( Map<String,Item> albums, String aid, String pid ) {
        final Item album = albums == null || aid == null ? null : albums.get( aid );
        return album == null || pid == null ? album : album.photos.get( pid );
    }

    /** Take an entry's title, summary and keywords. */
    private static void read( HttpExchange x, Item item ) throws IOException {
        try {
            final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware( true );
            f.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            final Document doc = f.newDocumentBuilder().parse(
                new ByteArrayInputStream( x.getRequestBody().readAllBytes() ) );
            item.title = text( doc, ATOM, "title", item.title == null ? item.id : item.title );
            item.summary = text( doc, ATOM, "summary", item.summary );
            item.keywords = new ArrayList<>();
            for ( String k : text( doc, MEDIA, "keywords", "" ).split( "," ) )
                if ( !k.trim().isEmpty() )
                    item.keywords.add( k.trim() );
        }
        catch ( Exception e ) {
            throw new IOException( e );
        }
    }

    private static String text( Document doc, String ns, String name, String otherwise ) {
        final NodeList nodes = doc.getElementsByTagNameNS( ns, name );
        return nodes.getLength() > 0 ? nodes.item( 0 ).getTextContent() : otherwise;
    }

    private static String feed( String user, Map<String,Item> items, Item album ) {
        final StringBuilder s = new StringBuilder( "<?xml version='1.0' encoding='UTF-8'?>\n" +
            "<feed" + NAMESPACES + "><id>" + url( "feed", user, album, null ) + "</id>" +
            "<updated>" + Instant.now() + "</updated>" +
            kind( album == null ? "user" : "album" ) + "<title type='text'>" +
            esc( album == null ? user : album.title ) + "</title>" +
            "<link rel='http://schemas.google.com/g/2005#feed' type='application/atom+xml'" +
            " href='" + url( "feed", user, album, null ) + "'/>\n"
        );
        // Every item goes into one feed, and query parameters such as start-index and max-results
        // are ignored, whereas Google Data feeds honour them.
        for ( Item item : items.values() )
            s.append( entry( user, item, album, false ) ).append( '\n' );
        return s.append( "</feed>\n" ).toString();
    }

    private static String entry( String user, Item item, Item album, boolean alone ) {
        final String self = album == null ?
            url( "entry", user, item, null ) : url( "entry", user, album, item );
        final StringBuilder s = new StringBuilder( alone ?
            "<?xml version='1.0' encoding='UTF-8'?>\n<entry" + NAMESPACES + '>' : "<entry>" );
        s.append( "<id>" ).append( self ).append( "</id><updated>" )
         .append( Instant.ofEpochMilli( item.updated ) ).append( "</updated>" )
         .append( kind( album == null ? "album" : "photo" ) ).append( "<title type='text'>" )
         .append( esc( item.title ) ).append( "</title><summary type='text'>" )
         .append( esc( item.summary ) ).append( "</summary><link rel='edit'" )
         .append( " type='application/atom+xml' href='" ).append( self ).append( "'/>" )
         .append( "<gphoto:id>" ).append( item.id ).append( "</gphoto:id>" );
        if ( album == null )
            s.append( "<link rel='http://schemas.google.com/g/2005#feed'" )
             .append( " type='application/atom+xml' href='" )
             .append( url( "feed", user, item, null ) ).append( "'/><gphoto:numphotos>" )
             .append( item.photos.size() ).append( "</gphoto:numphotos>" );
        else {
            final String media = "https://picasaweb.google.com/data/media/" + user + '/' +
                                 album.id + '/' + item.id + ".jpg";
            s.append( "<content type='image/jpeg' src='" ).append( esc( media ) ).append( "'/>" )
             .append( "<gphoto:albumid>" ).append( album.id ).append( "</gphoto:albumid>" )
             .append( "<gphoto:size>" ).append( item.image.length ).append( "</gphoto:size>" )
             .append( "<gphoto:timestamp>" ).append( item.updated )
             .append( "</gphoto:timestamp><media:group><media:content url='" )
             .append( esc( media ) ).append( "' type='image/jpeg' medium='image'/>" )
             .append( "<media:keywords>" ).append( esc( String.join( ", ", item.keywords ) ) )
             .append( "</media:keywords></media:group>" );
        }
        return s.append( "</entry>" ).toString();
    }

    private static String url( String kind, String user, Item album, Item photo ) {
        return "https://picasaweb.google.com/data/" + kind + "/api/user/" + esc( user ) +
               ( album == null ? "" : "/albumid/" + album.id ) +
               ( photo == null ? "" : "/photoid/" + photo.id );
    }

    private static String kind( String kind ) {
        return "<category scheme='http://schemas.google.com/g/2005#kind'" +
               " term='http://schemas.google.com/photos/2007#" + kind + "'/>";
    }

    private static String esc( String s ) {
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( "'", "&apos;" );
    }

    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";
    private static final String NAMESPACES = " xmlns='" + ATOM + "'" +
        " xmlns:gphoto='http://schemas.google.com/photos/2007' xmlns:media='" + MEDIA + "'";

    /**
     * All albums and photos live only in this map, so they are gone when the process stops, unlike
     * Picasa Web Albums, which kept them.
     */
    private static final Map<String,Map<String,Item>> m_users = new LinkedHashMap<>();
    private static long m_lastId = 5000000;
}

/*
 * Stand-in for the social platform's REST API server that the client library in 002_lib
 * (com.rendano.platform.lib) calls. One endpoint, /restserver.php, takes the form-encoded calls
 * (multipart for photos.upload), checks the application key, the signature (MD5 hex of the string
 * parameters sorted by key, written key=value one after another, then the application's secret)
 * and the session key, dispatches on the method parameter and answers in the XML the library
 * parses. The answers come from a store loaded from data.xml beside this class: its top-level
 * elements are the rows of the tables (user, friend, group, group_member, band, notification,
 * album, photo, photo_tag), their child elements the fields; attributes hold what no call returns
 * (session keys, the application's secret). Creating albums, uploading photos and sending
 * notifications add to the store; uploaded images are served at /photo/<pid>. An unknown method,
 * a bad key, signature or session, or a bad argument gets an error_response with its code.
 */
package stubs.platformapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import stubs.Hosts;
import stubs.Multipart;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Reads each request's parameters into one map sorted by key, taking the fields of a multipart
 * body or of a URL-encoded one, and keeps the last file part as the upload image. It then runs
 * call, which checks the application key, then the signature, then the caller's session, and only
 * then dispatches on the method. Every answer goes out as HTTP 200 XML, errors included: a Fault
 * supplies its own code, and any runtime exception gets code 1. The parsed data.xml tree is the
 * one mutable store that all requests share, and uploaded bytes are kept only in a map keyed by
 * photo id, so both vanish when the server stops. A new id is one more than the largest id already
 * in its table.
 */
public final class PlatformApiServer implements HttpHandler {

    /**
     * Start a server with a fresh store from data.xml on a loopback port (0: a free one); stop
     * it with stop(0).
     */
    public static HttpServer start( int port ) throws IOException {
        final PlatformApiServer api = new PlatformApiServer();
        final HttpServer server =
            HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
        server.createContext( "/restserver.php", api );
        server.createContext( "/photo/", api::photo );
        server.start();
        return server;
    }

    /**
     * Start on the port given, or else on the port of the url in bebo-api.properties on the
     * class path.
     */
    public static void main( String[] args ) throws Exception {
        int port;
        if ( args.length > 0 )
            port = Integer.parseInt( args[0] );
        else {
            final Properties props = new Properties();
            try ( InputStream in = PlatformApiServer.class.getResourceAsStream( "/bebo-api.properties" ) ) {
                props.load( in );
            }
            port = new URL( props.getProperty( "url" ) ).getPort();
        }
        start( port );
        System.out.println( "Platform API replacement on http://localhost:" + port + "/restserver.php" );
    }

    private PlatformApiServer() throws IOException {
        try ( InputStream in = getClass().getResourceAsStream( "data.xml" ) ) {
            m_store = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( in )
                .getDocumentElement();
        }
        catch ( ParserConfigurationException | SAXException e ) {
            throw new IOException( e );
        }
    }

    public void handle( HttpExchange x ) throws IOException {
        final Map<String,String> p = new TreeMap<>();
        Image image = null;
        final String type = String.valueOf( x.getRequestHeaders().getFirst( "Content-Type" ) );
        if ( type.startsWith( "multipart/" ) ) {
            for ( Multipart.Part part : Multipart.read( x ) )
                if ( part.filename() == null )
                    p.put( part.name(), new String( part.content(), ISO_8859_1 ) );
                else
                    image = new Image( part.type() == null ? "" : part.type(), part.content() );
        }
        else {
            final String body = new String( x.getRequestBody().readAllBytes(), ISO_8859_1 );
            for ( String pair : body.split( "&" ) ) {
                final int eq = pair.indexOf( '=' );
                if ( eq > 0 )
                    p.put( URLDecoder.decode( pair.substring( 0, eq ), ISO_8859_1 ),
                           URLDecoder.decode( pair.substring( eq + 1 ), ISO_8859_1 ) );
            }
        }
        String xml;
        try {
            xml = call( p, image, "http://" + x.getRequestHeaders().getFirst( "Host" ) );
        }
        catch ( Fault f ) {
            xml = error( f.m_code, f.getMessage() );
        }
        catch ( RuntimeException e ) {
            xml = error( 1, "Unknown error: " + e );
        }
        Hosts.answer( x, 200, "text/xml; charset=UTF-8",
                      ( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml ).getBytes( UTF_8 ) );
    }

    private void photo( HttpExchange x ) throws IOException {
        final Image image = m_images.get( x.getRequestURI().getPath().substring( "/photo/".length() ) );
        if ( image == null )
            Hosts.answer( x, 404, "text/plain", "No such photo".getBytes( UTF_8 ) );
        else
            Hosts.answer( x, 200, image.type(), image.data() );
    }

    /**
     * Check the call and answer it from the store.
     */
    private String call( Map<String,String> p, Image image, String base ) throws Fault {
        final Element app = rows( "app" )
            .filter( a -> a.getAttribute( "api_key" ).equals( p.get( "api_key" ) ) ).findFirst()
            .orElseThrow( () -> new Fault( 101, "Invalid API key" ) );
        if ( !sign( p, app.getAttribute( "secret" ) ).equals( p.get( "sig" ) ) )
            throw new Fault( 104, "Incorrect signature" );
        final String me = rows( "user" )
            .filter( u -> u.getAttribute( "session_key" ).equals( String.valueOf( p.get( "session_key" ) ) ) )
            .map( u -> val( u, "uid" ) ).findFirst()
            .orElseThrow( () -> new Fault( 102, "Session key invalid or no longer valid" ) );
        final String now = String.valueOf( System.currentTimeMillis() / 1000 );
        final String method = String.valueOf( p.get( "method" ) );
        final StringBuilder out = new StringBuilder();
        switch ( method ) {
            case "users.getLoggedInUser" -> out.append( me );
            case "users.getInfo" -> {
                final String uids = need( p, "uids" );
                final Set<String> fields =
                    p.containsKey( "fields" ) ? new HashSet<>( ids( p.get( "fields" ) ) ) : null;
                if ( fields != null )
                    fields.add( "uid" );
                rows( "user" ).filter( u -> in( u, "uid", uids ) ).forEach( u -> write( out, u, fields ) );
            }
            case "friends.get" -> out.append( list( "uid", friends( me ) ) );
            case "friends.areFriends" -> {
                final List<String> uids1 = ids( need( p, "uids1" ) ), uids2 = ids( need( p, "uids2" ) );
                if ( uids1.size() != uids2.size() )
                    throw new Fault( 100, "Invalid parameter: uids1 and uids2 differ in length" );
                for ( int i = 0; i < uids1.size(); i++ ) {
                    // a pair with a user the store does not hold gets a nil are_friends
                    final String uid1 = uids1.get( i ), uid2 = uids2.get( i );
                    final boolean nil = Stream.of( uid1, uid2 ).anyMatch(
                        uid -> rows( "user" ).noneMatch( u -> in( u, "uid", uid ) ) );
                    out.append( "<friend_info><uid1>" ).append( esc( uid1 ) )
                       .append( "</uid1><uid2>" ).append( esc( uid2 ) )
                       .append( nil ? "</uid2><are_friends nil=\"true\">" : "</uid2><are_friends>" )
                       .append( nil ? "" : friends( uid1 ).anyMatch( uid2::equals ) ? "1" : "0" )
                       .append( "</are_friends></friend_info>" );
                }
            }
            case "groups.get" -> {
                final String uid = p.getOrDefault( "uid", me );
                final Set<String> joined = rows( "group_member" )
                    .filter( m -> in( m, "uid", uid ) && !in( m, "position", "not_replied" ) )
                    .map( m -> val( m, "gid" ) ).collect( Collectors.toSet() );
                rows( "group" )
                    .filter( g -> joined.contains( val( g, "gid" ) ) && in( g, "gid", p.get( "gids" ) ) )
                    .forEach( g -> write( out, g, null ) );
            }
            case "groups.getMembers" -> {
                final String gid = need( p, "gid" );
                if ( rows( "group" ).noneMatch( g -> in( g, "gid", gid ) ) )
                    throw new Fault( 100, "Invalid parameter: no group " + gid );
                // members holds every position but not_replied; admins, officers each their own.
                for ( String l : new String[] { "members", "admins", "officers", "not_replied" } )
                    out.append( '<' ).append( l ).append( '>' ).append( list( "uid", rows( "group_member" )
                        .filter( m -> in( m, "gid", gid ) )
                        .filter( m -> in( m, "position", "not_replied" ) ? l.equals( "not_replied" )
                                      : l.equals( "members" ) || l.startsWith( val( m, "position" ) ) )
                        .map( m -> val( m, "uid" ) ) ) ).append( "</" ).append( l ).append( '>' );
            }
            case "bands.get" -> out.append( list( "bid", rows( "band" ).filter( b -> in( b, "fan", me ) )
                                                                       .map( b -> val( b, "bid" ) ) ) );
            case "notifications.get" -> {
                for ( String t : new String[] { "messages", "pokes", "shares" } ) {
                    final List<String> n =
                        notes( me, t ).map( e -> val( e, "nid" ) ).collect( Collectors.toList() );
                    out.append( '<' ).append( t ).append( "><unread>" ).append( n.size() )
                       .append( "</unread><most_recent>" ).append( n.isEmpty() ? "0" : n.get( n.size() - 1 ) )
                       .append( "</most_recent></" ).append( t ).append( '>' );
                }
                for ( String t : new String[] { "friend_requests", "group_invites", "event_invites" } )
                    out.append( '<' ).append( t ).append( '>' ).append( list( "uid", notes( me, t )
                        .map( e -> val( e, "ref" ) ) ) ).append( "</" ).append( t ).append( '>' );
            }
            case "notifications.send" -> {
                final List<String> to = ids( need( p, "to_ids" ) );
                final String text = need( p, "notification" );
                for ( String uid : to )
                    if ( rows( "user" ).noneMatch( u -> in( u, "uid", uid ) ) )
                        throw new Fault( 100, "Invalid parameter: no user " + uid );
                for ( String uid : to )
                    add( "notification", "nid", nextId( "notification", "nid" ), "uid", uid,
                         "type", "messages", "ref", me, "text", text, "time", now );
                out.append( 1 );
            }
            case "photos.getAlbums" -> {
                final String uid = p.get( "uid" ), aids = p.getOrDefault( "aids", p.get( "pids" ) );
                if ( uid == null && aids == null )
                    throw new Fault( 100, "Invalid parameter: uid or aids needed" );
                rows( "album" ).filter( a -> in( a, "owner", uid ) && in( a, "aid", aids ) )
                    .forEach( a -> write( out, a, null ) );
            }
            case "photos.createAlbum" -> fields( out, add( "album", "aid", nextId( "album", "aid" ),
                "owner", me, "name", need( p, "name" ), "created", now, "modified", now,
                "description", p.get( "description" ), "location", p.get( "location" ), "size", "0" ), null );
            case "photos.get" -> {
                final String aid = p.get( "aid" ), pids = p.get( "pids" ), subject = p.get( "subj_id" );
                if ( aid == null && pids == null && subject == null )
                    throw new Fault( 100, "Invalid parameter: aid, pids or subj_id needed" );
                final Set<String> tagged = rows( "photo_tag" ).filter( t -> in( t, "subject", subject ) )
                    .map( t -> val( t, "pid" ) ).collect( Collectors.toSet() );
                rows( "photo" ).filter( f -> in( f, "aid", aid ) && in( f, "pid", pids )
                                             && ( subject == null || tagged.contains( val( f, "pid" ) ) ) )
                    .forEach( f -> write( out, f, null ) );
            }
            case "photos.getTags" -> {
                final String pids = need( p, "pids" );
                rows( "photo_tag" ).filter( t -> in( t, "pid", pids ) ).forEach( t -> write( out, t, null ) );
            }
            case "photos.upload" -> {
                final String aid = need( p, "aid" );
                final Element album = rows( "album" )
                    .filter( a -> in( a, "aid", aid ) && in( a, "owner", me ) )
                    .findFirst().orElseThrow( () -> new Fault( 120, "Invalid album id" ) );
                if ( image == null || !image.type().startsWith( "image/" ) )
                    throw new Fault( 324, "Missing or invalid image file" );
                final String pid = nextId( "photo", "pid" ), src = base + "/photo/" + pid;
                m_images.put( pid, image );
                set( album, "size", String.valueOf( Integer.parseInt( val( album, "size" ) ) + 1 ) );
                set( album, "modified", now );
                if ( val( album, "cover_pid" ) == null )
                    set( album, "cover_pid", pid );
                fields( out, add( "photo", "pid", pid, "aid", aid, "owner", me, "src", src, "src_big", src,
                                  "src_small", src, "caption", p.get( "caption" ), "created", now ), null );
            }
            case "fql.query" -> query( out, need( p, "query" ) );
            default -> throw new Fault( 3, "Unknown method" );
        }
        final String response = method.replace( '.', '_' ) + "_response";
        return '<' + response + '>' + out + "</" + response + '>';
    }

    /**
     * Answer SELECT fields FROM table WHERE field = value with the matching rows.
     */
    private void query( StringBuilder out, String q ) throws Fault {
        final Matcher m = FQL.matcher( q );
        if ( !m.matches() )
            throw new Fault( 601, "Parser error: only SELECT fields FROM table WHERE field = value" );
        final String table = m.group( 2 ), field = m.group( 3 );
        final String value =
            m.group( 4 ) != null ? m.group( 4 ) : m.group( 5 ) != null ? m.group( 5 ) : m.group( 6 );
        final List<Element> all = rows( table ).collect( Collectors.toList() );
        if ( all.isEmpty() )
            throw new Fault( 603, "Unknown table: " + table );
        final Set<String> fields = new HashSet<>( ids( m.group( 1 ) ) );
        final Set<String> known = all.stream().flatMap( r -> kids( r ).stream() ).map( Node::getNodeName )
            .collect( Collectors.toSet() );
        for ( String f : Stream.concat( fields.stream(), Stream.of( field ) ).toArray( String[]::new ) )
            if ( !known.contains( f ) )
                throw new Fault( 602, "Unknown field: " + f );
        all.stream().filter( r -> vals( r, field ).contains( value ) )
            .forEach( r -> write( out, r, fields ) );
    }

    /**
     * The MD5 hex of the parameters other than sig, sorted by key, as key=value, then the secret.
     */
    private static String sign( Map<String,String> p, String secret ) {
        final StringBuilder s = new StringBuilder();
        new TreeMap<>( p ).forEach( ( k, v ) -> {
            if ( !k.equals( "sig" ) )
                s.append( k ).append( '=' ).append( v );
        } );
        try {
            return String.format( "%032x", new BigInteger( 1, MessageDigest.getInstance( "MD5" )
                .digest( s.append( secret ).toString().getBytes( UTF_8 ) ) ) );
        }
        catch ( NoSuchAlgorithmException e ) {
            throw new IllegalStateException( e );
        }
    }

    private Stream<Element> notes( String uid, String type ) {
        return rows( "notification" ).filter( n -> in( n, "uid", uid ) && in( n, "type", type ) );
    }

    private Stream<String> friends( String uid ) {
        return rows( "friend" ).filter( f -> in( f, "uid1", uid ) ).map( f -> val( f, "uid2" ) );
    }

    private Stream<Element> rows( String table ) {
        return kids( m_store ).stream().filter( e -> e.getNodeName().equals( table ) );
    }

    /** Add a row of a table from field, value pairs (null values left out). */
    private Element add( String table, String... fieldsAndValues ) {
        final Element row = m_store.getOwnerDocument().createElement( table );
        for ( int i = 0; i < fieldsAndValues.length; i += 2 )
            if ( fieldsAndValues[i + 1] != null )
                set( row, fieldsAndValues[i], fieldsAndValues[i + 1] );
        m_store.appendChild( row );
        return row;
    }

    private String nextId( String table, String field ) {
        return String.valueOf(
            rows( table ).mapToLong( r -> Long.parseLong( val( r, field ) ) ).max().orElse( 0 ) + 1 );
    }

    private static void set( Element row, String field, String value ) {
        Element e =
            kids( row ).stream().filter( k -> k.getNodeName().equals( field ) ).findFirst().orElse( null );
        if ( e == null )
            e = (Element)row.appendChild( row.getOwnerDocument().createElement( field ) );
        e.setTextContent( value );
    }

    private static List<Element> kids( Node n ) {
        final List<Element> kids = new ArrayList<>();
        for ( Node k = n.getFirstChild(); k != null; k = k.getNextSibling() )
            if ( k instanceof Element )
                kids.add( (Element)k );
        return kids;
    }

    private static List<String> vals( Element row, String field ) {
        return kids( row ).stream().filter( k -> k.getNodeName().equals( field ) )
            .map( k -> k.getTextContent().trim() ).collect( Collectors.toList() );
    }

    private static String val( Element row, String field ) {
        final List<String> v = vals( row, field );
        return v.isEmpty() ? null : v.get( 0 );
    }

    /** Whether a field of the row holds the value, or one of a comma-separated list; true for null. */
    private static boolean in( Element row, String field, String values ) {
        return values == null || !Collections.disjoint( vals( row, field ), ids( values ) );
    }

    /** Write a row: its fields (all if null; nested elements whole) inside an element of its table. */
    private static void write( StringBuilder out, Element row, Set<String> fields ) {
        final String name = row.getNodeName();
        fields( out.append( '<' ).append( name ).append( '>' ), row, fields )
            .append( "</" ).append( name ).append( '>' );
    }

    private static StringBuilder fields( StringBuilder out, Element row, Set<String> fields ) {
        final List<Element> kids = kids( row );
        if ( kids.isEmpty() )
            out.append( esc( row.getTextContent().trim() ) );
        for ( Element k : kids )
            if ( fields == null || fields.contains( k.getNodeName() ) )
                write( out, k, null );
        return out;
    }

    private static String list( String item, Stream<String> values ) {
        return values.map( v -> '<' + item + '>' + esc( v ) + "</" + item + '>' )
            .collect( Collectors.joining() );
    }

    private static String error( int code, String message ) {
        return "<error_response><error_code>" + code + "</error_code><error_msg>" + esc( message )
            + "</error_msg></error_response>";
    }

    private static String need( Map<String,String> p, String name ) throws Fault {
        final String v = p.get( name );
        if ( v == null || v.trim().isEmpty() )
            throw new Fault( 100, "Invalid parameter: " + name + " missing" );
        return v;
    }

    private static List<String> ids( String list ) {
        return Arrays.asList( list.trim().split( "\\s*,\\s*" ) );
    }

    private static String esc( String s ) {
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    private static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;

        Fault( int code, String message ) {
            super( message );
            m_code = code;
        }

        final int m_code;
    }

    private record Image( String type, byte[] data ) {}

    private static final Pattern FQL = Pattern.compile(
        "(?is)\\s*SELECT\\s+(\\w+(?:\\s*,\\s*\\w+)*)\\s+FROM\\s+(\\w+)\\s+WHERE\\s+(\\w+)\\s*=\\s*"
        + "(?:'([^']*)'|\"([^\"]*)\"|([\\w.@-]+))\\s*" );

    private final Element m_store;
    private final Map<String,Image> m_images = new HashMap<>();
}

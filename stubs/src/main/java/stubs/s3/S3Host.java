/*
 * Stands in for Amazon S3 (s3.amazonaws.com) as jets3t's REST client reaches it with the settings
 * in stubs/src/main/resources/jets3t.properties: plain HTTP to the port named there, the bucket
 * in the path. It serves the list of buckets, making a bucket, putting an object with its
 * Content-Type and x-amz-meta-* headers, getting it (or its headers), deleting it, and listing a
 * bucket's objects by prefix from a marker; objects are kept in memory. A request must carry an
 * "AWS <access key>:<signature>" authorization; the signature is not checked.
 *
 * It is a small HTTP/1.1 server of its own, not a handler of stubs.Hosts: jets3t reads metadata
 * only from headers named in lower case ("x-amz-meta-..."), and the JDK's HTTP server, which
 * Hosts uses, capitalizes every header name it sends.
 */
package stubs.s3;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class S3Host {

    /**
     * Listen on loopback at the port jets3t.properties names (once).
     */
    public static synchronized void register() throws IOException {
        if ( m_server != null )
            return;
        final Properties settings = new Properties();
        try ( InputStream in = S3Host.class.getResourceAsStream( "/jets3t.properties" ) ) {
            settings.load( in );
        }
        m_server = new ServerSocket(
            Integer.parseInt( settings.getProperty( "s3service.s3-endpoint-http-port" ) ), 50,
            InetAddress.getLoopbackAddress()
        );
        final Thread accept = new Thread( () -> {
            try {
                while ( true ) {
                    final Socket s = m_server.accept();
                    final Thread t = new Thread( () -> serve( s ) );
                    t.setDaemon( true );
                    t.start();
                }
            }
            catch ( IOException e ) {
                e.printStackTrace();
            }
        }, "S3Host" );
        accept.start();
    }

    /**
     * Answer the requests of one connection until the client closes it.
     */
    private static void serve( Socket s ) {
        try ( s ) {
            final InputStream in = new BufferedInputStream( s.getInputStream() );
            final OutputStream out = s.getOutputStream();
            for ( String line; ( line = readLine( in ) ) != null && !line.isEmpty(); ) {
                final String[] request = line.split( " " );
                final Map<String,String> headers = new HashMap<>();
                for ( String h; !( h = readLine( in ) ).isEmpty(); )
                    headers.put( h.substring( 0, h.indexOf( ':' ) ).trim().toLowerCase(),
                                 h.substring( h.indexOf( ':' ) + 1 ).trim() );
                if ( "100-continue".equalsIgnoreCase( headers.get( "expect" ) ) )
                    out.write( "HTTP/1.1 100 Continue\r\n\r\n".getBytes( ISO_8859_1 ) );
                final byte[] body =
                    in.readNBytes( Integer.parseInt( headers.getOrDefault( "content-length", "0" ) ) );
                final Map<String,String> answer = new LinkedHashMap<>();
                final byte[] content = handle( request[0], URI.create( request[1] ), headers, body, answer );
                final StringBuilder head = new StringBuilder( "HTTP/1.1 " )
                    .append( answer.remove( "status" ) ).append( "\r\n" );
                answer.put( "Content-Length", Integer.toString( content.length ) );
                answer.forEach( ( k, v ) -> head.append( k ).append( ": " ).append( v ).append( "\r\n" ) );
                out.write( head.append( "\r\n" ).toString().getBytes( ISO_8859_1 ) );
                if ( !request[0].equals( "HEAD" ) )
                    out.write( content );
                out.flush();
            }
        }
        catch ( IOException | RuntimeException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Answer one request: its status line goes in the answer under "status", its headers after.
     */
    private static byte[] handle( String method, URI uri, Map<String,String> headers, byte[] body,
                                  Map<String,String> answer )
    {
        answer.put( "status", "200 OK" );
        final String auth = headers.get( "authorization" );
        if ( auth == null || !auth.matches( "AWS [^:]+:.+" ) )
            return error( answer, "403 Forbidden", "AccessDenied" );
        final String owner = auth.substring( 4, auth.indexOf( ':' ) );
        final String[] path = uri.getPath().substring( 1 ).split( "/", 2 );
        final NavigableMap<String,Stored> bucket = m_buckets.get( path[0] );
        if ( path[0].isEmpty() ) {
            final StringBuilder xml = new StringBuilder( "<ListAllMyBucketsResult xmlns=\"" + NS + "\">" )
                .append( owner( owner ) ).append( "<Buckets>" );
            // Every bucket is listed with the epoch as its CreationDate, whereas S3 reports when
            // the bucket was made.
            for ( String name : m_buckets.keySet() )
                xml.append( "<Bucket><Name>" ).append( escape( name ) )
                   .append( "</Name><CreationDate>" ).append( ISO.format( Instant.EPOCH ) )
                   .append( "</CreationDate></Bucket>" );
            return xml( answer, xml.append( "</Buckets></ListAllMyBucketsResult>" ) );
        }
        if ( path.length == 1 || path[1].isEmpty() ) {
            if ( method.equals( "PUT" ) ) {
                m_buckets.putIfAbsent( path[0], new ConcurrentSkipListMap<>() );
                return new byte[0];
            }
            if ( bucket == null )
                return error( answer, "404 Not Found", "NoSuchBucket" );
            // Besides PUT and HEAD, any method on a bucket, DELETE included, gets the listing and
            // leaves the bucket in place; S3 deletes an empty bucket with 204 and refuses a
            // non-empty one with 409 BucketNotEmpty.
            return method.equals( "HEAD" ) ? new byte[0] : list( answer, path[0], bucket, uri, owner );
        }
        if ( bucket == null )
            return error( answer, "404 Not Found", "NoSuchBucket" );
        // The body is stored as sent: an x-amz-copy-source header copies nothing and a Content-MD5
        // header is not compared, while S3 copies the named object and rejects a mismatched
        // Content-MD5 with 400 BadDigest.
        if ( method.equals( "PUT" ) ) {
            final Stored o = new Stored();
            o.data = body;
            o.etag = '"' + md5( body ) + '"';
            o.type = headers.getOrDefault( "content-type", "binary/octet-stream" );
            headers.forEach( ( k, v ) -> {
                if ( k.startsWith( "x-amz-meta-" ) )
                    o.meta.put( k, v );
            } );
            bucket.put( path[1], o );
            answer.put( "ETag", o.etag );
            return new byte[0];
        }
        if ( method.equals( "DELETE" ) ) {
            bucket.remove( path[1] );
            answer.put( "status", "204 No Content" );
            return new byte[0];
        }
        final Stored o = bucket.get( path[1] );
        if ( o == null )
            return error( answer, "404 Not Found", "NoSuchKey" );
        answer.put( "Content-Type", o.type );
        answer.put( "ETag", o.etag );
        answer.put( "Last-Modified",
            DateTimeFormatter.RFC_1123_DATE_TIME.format( o.modified.atOffset( ZoneOffset.UTC ) ) );
        answer.putAll( o.meta );
        // A Range header is ignored and the whole object comes with 200, where S3 answers 206 with
        // only the bytes asked for.
        return o.data;
    }

    /**
     * A bucket listing: the objects whose keys start with the prefix, after the marker.
     */
    private static byte[] list( Map<String,String> answer, String name,
                                NavigableMap<String,Stored> bucket, URI uri, String owner )
    {
        final Map<String,String> query = new HashMap<>();
        final String raw = uri.getRawQuery();
        for ( String p : raw == null ? new String[0] : raw.split( "&" ) ) {
            final String[] nv = p.split( "=", 2 );
            query.put( nv[0], nv.length > 1 ? URLDecoder.decode( nv[1], UTF_8 ) : "" );
        }
        final String prefix = query.getOrDefault( "prefix", "" );
        final String marker = query.getOrDefault( "marker", "" );
        // MaxKeys and IsTruncated are fixed and the max-keys and delimiter parameters are ignored,
        // so every matching key after the marker comes in one page with no CommonPrefixes; S3
        // stops at max-keys (at most 1000), sets IsTruncated and groups keys under a delimiter.
        final StringBuilder xml = new StringBuilder( "<ListBucketResult xmlns=\"" + NS + "\"><Name>" )
            .append( escape( name ) ).append( "</Name><Prefix>" ).append( escape( prefix ) )
            .append( "</Prefix><Marker>" ).append( escape( marker ) )
            .append( "</Marker><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>" );
        for ( Map.Entry<String,Stored> e : bucket.tailMap( marker, false ).entrySet() )
            if ( e.getKey().startsWith( prefix ) )
                xml.append( "<Contents><Key>" ).append( escape( e.getKey() ) )
                   .append( "</Key><LastModified>" ).append( ISO.format( e.getValue().modified ) )
                   .append( "</LastModified><ETag>" ).append( e.getValue().etag )
                   .append( "</ETag><Size>" ).append( e.getValue().data.length )
                   .append( "</Size>" ).append( owner( owner ) )
                   .append( "<StorageClass>STANDARD</StorageClass></Contents>" );
        return xml( answer, xml.append( "</ListBucketResult>" ) );
    }

    /**
     * The access key stands as the owner's ID and display name, where S3 gives the account's
     * canonical user ID.
     */
    private static String owner( String id ) {
        return "<Owner><ID>" + escape( id ) + "</ID><DisplayName>" + escape( id ) +
               "</DisplayName></Owner>";
    }

    private static byte[] xml( Map<String,String> answer, CharSequence body ) {
        answer.put( "Content-Type", "application/xml" );
        return ( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body ).getBytes( UTF_8 );
    }

    private static byte[] error( Map<String,String> answer, String status, String code ) {
        answer.put( "status", status );
        return xml( answer, "<Error><Code>" + code + "</Code><Message>" + code + "</Message></Error>" );
    }

    private static String escape( String s ) {
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    private static String md5( byte[] data ) {
        try {
            final StringBuilder hex = new StringBuilder();
            for ( byte b : MessageDigest.getInstance( "MD5" ).digest( data ) )
                hex.append( String.format( "%02x", b ) );
            return hex.toString();
        }
        catch ( NoSuchAlgorithmException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * A line of the request head without its CRLF, or null at the end of the stream.
     */
    private static String readLine( InputStream in ) throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        for ( int c; ( c = in.read() ) != '\n'; ) {
            if ( c < 0 )
                return line.size() == 0 ? null : line.toString( ISO_8859_1 );
            if ( c != '\r' )
                line.write( c );
        }
        return line.toString( ISO_8859_1 );
    }

    /** An object: its data, its type, its x-amz-meta-* headers, its quoted MD5 and time. */
    private static final class Stored {
        byte[] data;
        String type;
        String etag;
        final Map<String,String> meta = new HashMap<>();
        final Instant modified = Instant.now();
    }

    private static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";

    private static final DateTimeFormatter ISO =
        DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" ).withZone( ZoneOffset.UTC );

    private static final Map<String,NavigableMap<String,Stored>> m_buckets =
        new ConcurrentHashMap<>();

    private static ServerSocket m_server;
}

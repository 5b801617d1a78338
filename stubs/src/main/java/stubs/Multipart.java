/*
 * Stands in for a server's form reader: reads the multipart/form-data bodies (RFC 7578) that the
 * code's uploads send, for the replacement hosts.
 */
package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Multipart {

    /** One part of a form: its name, file name and content type (null if not sent), content. */
    public record Part( String name, String filename, String type, byte[] content ) {}

    /**
     * Read the parts of a request's form; none if the request is no multipart form.
     */
    public static List<Part> read( HttpExchange x ) throws IOException {
        final List<Part> parts = new ArrayList<>();
        final String type = x.getRequestHeaders().getFirst( "Content-Type" );
        final Matcher m = BOUNDARY.matcher( type == null ? "" : type );
        final byte[] in = x.getRequestBody().readAllBytes();
        if ( !m.find() )
            return parts;
        final byte[] delimiter = ( "\r\n--" + m.group( 1 ) ).getBytes( ISO_8859_1 );
        final byte[] body = new byte[ in.length + 2 ];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy( in, 0, body, 2, in.length );
        int at = indexOf( body, delimiter, 0 );
        while ( at >= 0 ) {
            final int start = at + delimiter.length;
            final int next = indexOf( body, delimiter, start );
            final int headersEnd = indexOf( body, CRLFCRLF, start );
            if ( next < 0 || headersEnd < 0 || headersEnd > next )
                break;
            final String headers = new String( body, start, headersEnd - start, ISO_8859_1 );
            parts.add( new Part(
                find( NAME, headers ), find( FILENAME, headers ), find( CONTENT_TYPE, headers ),
                Arrays.copyOfRange( body, headersEnd + 4, next )
            ) );
            at = next;
        }
        return parts;
    }

    private static String find( Pattern p, String headers ) {
        final Matcher m = p.matcher( headers );
        return m.find() ? m.group( 1 ).trim() : null;
    }

    private static int indexOf( byte[] a, byte[] b, int from ) {
        outer:
        for ( int i = from; i <= a.length - b.length; ++i ) {
            for ( int j = 0; j < b.length; ++j )
                if ( a[ i + j ] != b[j] )
                    continue outer;
            return i;
        }
        return -1;
    }

    private static final byte[] CRLFCRLF = { '\r', '\n', '\r', '\n' };
    private static final Pattern BOUNDARY =
        Pattern.compile( "(?i)multipart/form-data.*;\\s*boundary=\"?([^\";]+)" );
    /**
     * Only quoted name and filename values match here; an unquoted token value, which a
     * Content-Disposition header also allows, gives null.
     */
    private static final Pattern NAME = Pattern.compile( "(?i);\\s*name=\"([^\"]*)\"" );
    private static final Pattern FILENAME = Pattern.compile( "(?i);\\s*filename=\"([^\"]*)\"" );
    private static final Pattern CONTENT_TYPE = Pattern.compile( "(?im)^content-type:(.*)$" );
}

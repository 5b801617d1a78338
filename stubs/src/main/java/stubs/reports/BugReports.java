/*
 * Stands in for the bug-report server that BugReportResource posts to
 * (http://reports.example/cgi-bin/bug_report.cgi). It keeps each report's parts in memory and
 * makes them readable:
 *   POST /cgi-bin/bug_report.cgi   a multipart form; 422 unless it holds an email address, a
 *                                  description and a log
 *   GET  /reports/                 one line a report: its number and the names of its parts
 *   GET  /reports/{n}/{part}       the content of a part
 */
package stubs.reports;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.Hosts;
import stubs.Multipart;

public final class BugReports {

    public static void register() throws IOException {
        Hosts.serve( "reports.example", BugReports::handle );
    }

    private static void handle( HttpExchange x ) throws IOException {
        final String path = x.getRequestURI().getPath();
        final boolean get = x.getRequestMethod().equals( "GET" );
        if ( !get && path.equals( "/cgi-bin/bug_report.cgi" ) )
            receive( x );
        else if ( get && path.startsWith( "/reports/" ) )
            show( x, path.substring( "/reports/".length() ).split( "/" ) );
        else
            Hosts.answer( x, 404, "text/plain", "Not found".getBytes( UTF_8 ) );
    }

    private static void receive( HttpExchange x ) throws IOException {
        final Map<String,byte[]> report = new LinkedHashMap<>();
        for ( Multipart.Part p : Multipart.read( x ) )
            report.put( p.name(), p.content() );
        final byte[] email = report.getOrDefault( "email", new byte[0] );
        if ( new String( email, UTF_8 ).indexOf( '@' ) < 1 ||
             !report.containsKey( "description" ) || !report.containsKey( "log" ) ) {
            Hosts.answer( x, 422, "text/plain",
                "A report needs an email address, a description and a log".getBytes( UTF_8 ) );
            return;
        }
        final int n;
        synchronized ( m_reports ) {
            m_reports.add( report );
            n = m_reports.size();
        }
        Hosts.answer( x, 200, "text/plain", ( "Report " + n + " received" ).getBytes( UTF_8 ) );
    }

    private static void show( HttpExchange x, String[] path ) throws IOException {
        synchronized ( m_reports ) {
            if ( path.length == 1 && path[0].isEmpty() ) {
                final StringBuilder list = new StringBuilder();
                for ( int i = 0; i < m_reports.size(); ++i )
                    list.append( i + 1 ).append( ' ' )
                        .append( String.join( " ", m_reports.get( i ).keySet() ) ).append( '\n' );
                Hosts.answer( x, 200, "text/plain", list.toString().getBytes( UTF_8 ) );
                return;
            }
            if ( path.length == 2 && path[0].matches( "\\d{1,9}" ) ) {
                final int n = Integer.parseInt( path[0] );
                final byte[] part = n >= 1 && n <= m_reports.size() ?
                    m_reports.get( n - 1 ).get( path[1] ) : null;
                if ( part != null ) {
                    Hosts.answer( x, 200, "application/octet-stream", part );
                    return;
                }
            }
        }
        Hosts.answer( x, 404, "text/plain", "No such report".getBytes( UTF_8 ) );
    }

    private static final List<Map<String,byte[]>> m_reports = new ArrayList<>();
}

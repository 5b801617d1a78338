/*
 * Stands in for the hosts that the connectivity probe (WebService.isConnectivity) asks for their
 * front page: http://www.amazon.com/ answers GET / with 200. www.google.com is served by
 * stubs.google.GoogleHost.
 */
package stubs.photos;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;

import stubs.Hosts;

public final class Probe {

    public static void register() throws IOException {
        Hosts.serve( "www.amazon.com", x -> {
            final boolean front = x.getRequestURI().getPath().equals( "/" );
            Hosts.answer( x, front ? 200 : 404, "text/html; charset=UTF-8",
                ( front ? "<html><body>Online</body></html>" : "Not found" ).getBytes( UTF_8 ) );
        } );
    }
}

/*
 * Stands in for the licence server (https://licensing.example) and the store
 * (https://store.example) that LicenseManager asks. The licence server refuses every key
 * (POST /license) and every trial (POST /trial) with 403; the store answers every purchase
 * (POST /buy) unpaid with 402.
 */
package stubs.license;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import stubs.Hosts;

public final class Licensing {

    public static void register() throws IOException {
        Hosts.serve( "licensing.example", x -> answer( x, "/license|/trial", 403, "refused" ) );
        Hosts.serve( "store.example", x -> answer( x, "/buy", 402, "unpaid" ) );
    }

    private static void answer( HttpExchange x, String paths, int status, String text )
        throws IOException
    {
        x.getRequestBody().readAllBytes();
        final boolean known = x.getRequestMethod().equals( "POST" ) &&
            x.getRequestURI().getPath().matches( paths );
        Hosts.answer( x, known ? status : 404, "text/plain",
            ( known ? text : "Not found" ).getBytes( UTF_8 ) );
    }
}

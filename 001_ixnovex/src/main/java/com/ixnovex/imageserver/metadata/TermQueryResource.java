/*
 * Answers GET with the distinct terms indexed for one search field, as plain text sorted in
 * natural string order with each term followed by "|". It waits briefly for a searcher, walks the
 * index terms of the field, and closes the enumeration and searcher on every path.
 */
package com.ixnovex.imageserver.metadata;

import com.ixnovex.image.metadata.search.IM_IndexManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.IndexSearcher;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;

public class TermQueryResource extends Resource {

    ////////// Public methods /////////////////////////////////////

    public TermQueryResource(Context context, Request request, Response response) {
        super( context, request, response );
    }
    public boolean allowPut() {
        return false;
    }
    public void handleGet() {
        String result = "";
        // The field name comes from a form in the request entity and defaults to "IPTC-Keywords"
        // further down when absent.
        String field = getRequest().getEntityAsForm().getFirstValue( "field" );
        System.out.println("Got field: " + field);
        Response response = getResponse();
        // Both are closed in the finally block, so each stays null until actually obtained.
        TermEnum te = null;
        IndexSearcher searcher = null;
        try {
            searcher = IM_IndexManager.getSearcher();
            // if searcher is null, wait up to 1 sec. -- if still null, bail out
            int count = 0;
            // Passes with count 0 through 10 each sleep 90 ms, so up to 11 × 90 = 990 ms pass
            // before the twelfth null searcher leads to 503. Interrupts are ignored.
            while ( searcher == null ) {
                if ( count > 10 )
                    throw new ResourceException( Status.SERVER_ERROR_SERVICE_UNAVAILABLE );
                try { Thread.sleep( 90 ); }
                catch ( InterruptedException ie ) {}
                searcher = IM_IndexManager.getSearcher();
                ++count;
            }
            if ( field == null )
                field = "IPTC-Keywords";
            // Lucene's terms(Term) positions the enumeration at the first term not below the given
            // one, and empty text sorts first, so this starts at the field's first term; the
            // do-while reads that term before advancing.
            Term key = new Term(field, "");
            te = searcher.getIndexReader().terms(key);
            ArrayList<String> list = new ArrayList<String>();
            do {
                // Terms are ordered by field, so the first term of another field, or the end of
                // the index, ends the walk.
                if (te.term() == null || ! field.equals(te.term().field())) {
                    break;
                }
                String dstr = te.term().text();
                if (! list.contains(dstr)) {
                    list.add(dstr);
                }
            } while ( te.next() );
            // Sorting is case-sensitive, e.g. ["b", "A"] gives "A|b|".
            Collections.sort(list);
            StringBuffer sb = new StringBuffer("");
            for (String tmp : list) {
                sb.append(tmp + "|");
            }
            result = sb.toString();
        }
        catch ( CorruptIndexException e ) {
            // A corrupt index triggers a reindex and this request gets 500.
            IM_IndexManager.reindex();
            response.setStatus( Status.SERVER_ERROR_INTERNAL, e );
        }
        catch ( ResourceException e ) {
            response.setStatus( e.getStatus(), e );
        }
        catch ( Exception e ) {
            response.setStatus( Status.SERVER_ERROR_INTERNAL, e );
        }
        finally {
            if ( te != null ) {
                try { te.close(); }
                catch ( IOException e ) {}
            }
            if ( searcher != null ) {
                try { searcher.close(); }
                catch ( IOException e ) {}
            }
        }
        // Runs on every path; after an error result is still "", so the client gets an empty text
        // body with the error status.
        response.setEntity(result, MediaType.TEXT_PLAIN);
    }
} // TermQueryResource

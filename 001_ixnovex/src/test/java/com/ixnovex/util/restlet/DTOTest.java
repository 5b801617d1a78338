/*
 * Builds a POST Request whose parameters come from its query string and, optionally, a form body.
 * It checks that a DTO subclass fills its public fields from both sources. It also checks that any
 * broken rule becomes a ResourceException with status 400.
 */
package com.ixnovex.util.restlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixnovex.util.restlet.annotation.Forbidden;
import com.ixnovex.util.restlet.annotation.Required;

import org.junit.Test;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;

/**
 * The DTO rules the routes rest on: fields filled from query and form parameters; a missing
 * required field, a forbidden pair and a bad value are 400.
 */
public class DTOTest {

    /**
     * The test sends order=size and gets SIZE, so matching these names ignores case.
     */
    enum Order { NAME, SIZE }

    /** Shaped like the program's DTOs (e.g. IM_QueryResource.QueryDTO). */
    public static final class QueryDTO extends DTO {
        @Required
        public String q;
        public Order order;
        public Boolean desc;
        /**
         * countonly is rejected when desc or order is also present; on its own it is accepted.
         */
        @Forbidden(onlyIf = { "desc", "order" })
        public Boolean countonly;
        public String[] field;
        public Integer max;
        public Float scale;

        /**
         * Filling and checking happen in the DTO constructor, so a bad request fails during
         * construction.
         */
        QueryDTO( Request request ) throws ResourceException {
            super( request );
        }
    }

    /**
     * The query goes into the URL; a non-null form becomes a form-encoded entity.
     */
    private static QueryDTO dto( String query, String form ) throws ResourceException {
        final Request request = new Request( Method.POST, "http://localhost/query?" + query );
        if ( form != null )
            request.setEntity( new StringRepresentation( form, MediaType.APPLICATION_WWW_FORM ) );
        return new QueryDTO( request );
    }

    /**
     * fail throws an AssertionError, which this catch does not take, so a request that builds
     * without error fails the test.
     */
    private static void assertBadRequest( String query ) {
        try {
            dto( query, null );
            fail( query );
        }
        catch ( ResourceException e ) {
            assertEquals( 400, e.getStatus().getCode() );
        }
    }

    @Test
    public void fillsFieldsFromQueryAndForm() throws Exception {
        // q=a+b decodes to "a b". field gathers x from the query and then y from the form. max and
        // scale parse to 3 and 0.5, and countonly stays null because it is absent.
        final QueryDTO d = dto( "q=a+b&order=size&field=x", "field=y&desc=true&max=3&scale=0.5" );
        assertEquals( "a b", d.q );
        assertEquals( Order.SIZE, d.order );
        assertEquals( Boolean.TRUE, d.desc );
        assertArrayEquals( new String[] { "x", "y" }, d.field );
        assertEquals( Integer.valueOf( 3 ), d.max );
        assertEquals( Float.valueOf( 0.5f ), d.scale );
        assertNull( d.countonly );
    }

    @Test
    public void requiredMissingIs400() {
        assertBadRequest( "order=NAME" );
    }

    @Test
    public void forbiddenPairIs400() throws Exception {
        assertBadRequest( "q=x&countonly=true&desc=false" );
        assertBadRequest( "q=x&countonly=true&order=NAME" );
        assertEquals( Boolean.TRUE, dto( "q=x&countonly=true", null ).countonly );
    }

    @Test
    public void badValueIs400() {
        // Each value cannot be read as its field's type: boolean, integer, float or an Order name.
        assertBadRequest( "q=x&desc=maybe" );
        assertBadRequest( "q=x&max=three" );
        assertBadRequest( "q=x&scale=big" );
        assertBadRequest( "q=x&order=COLOUR" );
    }
}

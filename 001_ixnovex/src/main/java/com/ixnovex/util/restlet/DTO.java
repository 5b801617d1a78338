package com.ixnovex.util.restlet;

import com.ixnovex.util.restlet.annotation.Forbidden;
import com.ixnovex.util.restlet.annotation.Required;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.restlet.data.Form;
import org.restlet.data.Request;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

/**
 * A <code>DTO</code> (data transfer object) holds the parameters of a
 * request.  A subclass declares one public field per parameter; the
 * <code>DTO</code> constructor fills them from the request's query and form
 * parameters.  Fields may be of type {@link String}, <code>String[]</code>
 * (all values of the parameter), {@link Boolean}, {@link Integer},
 * {@link Float} or an enum; a parameter that is not given leaves its field
 * <code>null</code>.
 *
 * @see Required
 * @see Forbidden
 */
public abstract class DTO {

    ////////// protected //////////////////////////////////////////////////////

    /**
     * Construct a <code>DTO</code> and fill the public fields of its class
     * from the request's parameters.
     *
     * @param request The {@link Request} to get the parameters from.
     * @throws ResourceException with the status 400 (Bad Request) if a value
     * can not be converted to its field's type, a {@link Required} parameter
     * is missing or a {@link Forbidden} parameter is given together with one
     * it is forbidden with.
     */
    protected DTO( Request request ) throws ResourceException {
        final Form params = new Form();
        params.addAll( request.getResourceRef().getQueryAsForm() );
        params.addAll( request.getEntityAsForm() );
        for ( Field field : getClass().getFields() ) {
            final Class<?> declarer = field.getDeclaringClass();
            if ( declarer == DTO.class || declarer == DTOEntity.class ||
                 Modifier.isStatic( field.getModifiers() ) )
                continue;
            field.setAccessible( true );
            final String[] values = params.getValuesArray( field.getName() );
            if ( values.length > 0 )
                setField( field, values );
        }
        for ( Field field : getClass().getFields() ) {
            field.setAccessible( true );
            if ( field.isAnnotationPresent( Required.class ) &&
                 getField( field ) == null )
                throw badRequest( '"' + field.getName() + "\" required" );
            final Forbidden forbidden = field.getAnnotation( Forbidden.class );
            if ( forbidden != null && getField( field ) != null )
                for ( String other : forbidden.onlyIf() )
                    if ( params.getFirst( other ) != null )
                        throw badRequest(
                            '"' + field.getName() + "\" forbidden with \"" + other + '"'
                        );
        }
    }

    ////////// private ////////////////////////////////////////////////////////

    private static ResourceException badRequest( String message ) {
        return new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, message );
    }

    private Object getField( Field field ) {
        try {
            return field.get( this );
        }
        catch ( IllegalAccessException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Set a field from the values of its parameter.
     */
    private void setField( Field field, String[] values )
        throws ResourceException
    {
        final Class<?> type = field.getType();
        final String value = values[0] != null ? values[0] : "";
        final Object fieldValue;
        try {
            if ( type == String[].class ) {
                for ( int i = 0; i < values.length; ++i )
                    if ( values[i] == null )
                        values[i] = "";
                fieldValue = values;
            }
            else if ( type == String.class )
                fieldValue = value;
            else if ( type == Integer.class )
                fieldValue = Integer.valueOf( value );
            else if ( type == Float.class )
                fieldValue = Float.valueOf( value );
            else if ( type == Boolean.class ) {
                if ( !value.equalsIgnoreCase( "true" ) &&
                     !value.equalsIgnoreCase( "false" ) )
                    throw new IllegalArgumentException();
                fieldValue = Boolean.valueOf( value );
            }
            else if ( type.isEnum() )
                fieldValue = enumValueOf( type, value );
            else
                throw new IllegalStateException(
                    field + ": unsupported DTO field type"
                );
            field.set( this, fieldValue );
        }
        catch ( IllegalArgumentException e ) {
            throw badRequest(
                '"' + field.getName() + "\": illegal value \"" + value + '"'
            );
        }
        catch ( IllegalAccessException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Get the constant of an enum whose name is the value, ignoring case.
     */
    private static Object enumValueOf( Class<?> type, String value ) {
        for ( Object constant : type.getEnumConstants() )
            if ( ((Enum<?>)constant).name().equalsIgnoreCase( value ) )
                return constant;
        throw new IllegalArgumentException( value );
    }
}
/* vim:set et sw=4 ts=4: */

package com.ixnovex.util.restlet.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field of a {@link com.ixnovex.util.restlet.DTO} whose
 * parameter a request must not give together with any of the parameters
 * named by {@link #onlyIf()}.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.FIELD )
public @interface Forbidden {

    /**
     * The names of the fields the annotated field is forbidden with.
     */
    String[] onlyIf();
}
/* vim:set et sw=4 ts=4: */

package com.ixnovex.util.restlet.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field of a {@link com.ixnovex.util.restlet.DTO} whose
 * parameter a request must give.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.FIELD )
public @interface Required {
}
/* vim:set et sw=4 ts=4: */

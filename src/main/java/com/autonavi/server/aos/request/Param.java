/*
 * Annotation kept at runtime that gives the parameter name for a request field.
 */
package com.autonavi.server.aos.request;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
    String value();
}

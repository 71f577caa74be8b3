/*
 * Annotation kept at runtime that holds a request class's path, so it can be read by reflection.
 */
package com.autonavi.server.aos.request;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Endpoint {
    String value();
}

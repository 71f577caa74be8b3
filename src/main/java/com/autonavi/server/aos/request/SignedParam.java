/*
 * Annotation kept at runtime that names a request parameter; every field it marks here is also
 * signed.
 */
package com.autonavi.server.aos.request;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SignedParam {
	String value();
}

package com.ixnoria.sdk.model;

/**
 * 
 * <p>
 * It specifies the PoiSource.
 * </p>
 * 
 */
public enum PoiSource {
	/**
	 * Renaming a constant changes the strings name() returns and valueOf() accepts.
	 */
	ALPOISourceNone, ALPOISourceUser, ALPOISourceGoogle, ALPOISourceAmap
}

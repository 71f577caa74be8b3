package com.ixnoria.sdk.core.model;

/**
 * Event types
 */
public enum EventType {
	/**
	 * Declaration order sets each constant's ordinal, so reordering changes ordinal().
	 */
	UNKNOWN,			    // Unknown event
	PLACE,
	MOTION,
	MOVEMENT,
}

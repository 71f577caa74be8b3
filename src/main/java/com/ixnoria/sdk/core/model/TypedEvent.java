/*
 * Pairs an EventType with an untyped payload object, and the constructor stores both as given.
 */
package com.ixnoria.sdk.core.model;

/**
 * general event class
 */
public class TypedEvent {
	public EventType type;
	public Object payload;

	public TypedEvent(EventType type, Object o) { 
		this.type = EventType.UNKNOWN;
		this.type = type;
		this.payload = o;
	}
}

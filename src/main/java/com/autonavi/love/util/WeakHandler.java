package com.autonavi.love.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A handler that keeps a weak reference to the enclosing object. In
 * concrete implementations, the object is statically typed.
 * 
 * @param <T>
 *            the type of enclosing object
 */
public abstract class WeakHandler<T> extends Handler {

	/**
	 * Weak, so queued messages do not keep the enclosing object alive.
	 */
	private WeakReference<T> ref;

	public WeakHandler(T t) {
		ref = new WeakReference<T>(t);
	}

	@Override
	public void handleMessage(Message message) {
		// Messages that arrive after the referent is collected are dropped silently.
		if (ref.get() != null) {
			onMessage(ref.get(), message);
		}
	}
	
	protected abstract void onMessage(T parent, Message message);
}

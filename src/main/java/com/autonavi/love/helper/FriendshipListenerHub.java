/*
 * A process-wide hub that fans friendship changes out to registered listeners. Callers add or
 * remove FriendshipListener instances, and notifyFriendChanged calls each one with the phone and
 * the Friendship. One ReentrantLock guards the lazily created set, so registration and dispatch
 * never overlap.
 */
package com.autonavi.love.helper;

import com.autonavi.love.listener.FriendshipListener;
import com.autonavi.love.data.Friendship;

import java.util.HashSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/***
 * Friendship变更的监听分派
 */
public class FriendshipListenerHub {
	private HashSet<FriendshipListener> listeners = null;
	private Lock lock = new ReentrantLock();
	/**
	 * Double-checked locking needs volatile so another thread never sees a half-built hub.
	 */
	private static volatile FriendshipListenerHub instance = null;

	private FriendshipListenerHub() {
	}

	public static FriendshipListenerHub getInstance() {
		if (instance == null) {
			synchronized (FriendshipListenerHub.class) {
				if (instance == null) {
					instance = new FriendshipListenerHub();
				}
			}
		}
		return instance;
	}

	public void addListener(FriendshipListener listener) {
		try {
			lock.lock();
			if (listeners == null) {
				listeners = new HashSet<FriendshipListener>();
			}
			listeners.add(listener);
		} finally {
			lock.unlock();
		}
	}

	public void removeListener(FriendshipListener listener) {
		try {
			lock.lock();
			if (listeners != null) {
				listeners.remove(listener);
			}
		} finally {
			lock.unlock();
		}
	}

	public void notifyFriendChanged(String phone, Friendship fs){
		try {
			lock.lock();
			if(listeners != null){
				// Listeners run while the lock is held, and the HashSet gives no call order.
				for (FriendshipListener listener : listeners) {
					listener.onFriendshipChanged(phone, fs);
				}
			}
		} finally {
			lock.unlock();
		}
	}
	
}

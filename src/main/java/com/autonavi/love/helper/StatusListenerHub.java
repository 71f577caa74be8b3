/*
 * A singleton that broadcasts a boolean state to each StateListener in its set, holding a
 * ReentrantLock for the whole dispatch so the set is read under the lock.
 */
package com.autonavi.love.helper;

import com.autonavi.love.listener.StateListener;

import java.util.HashSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StatusListenerHub {
	private static volatile StatusListenerHub instance = null;
	private HashSet<StateListener> listeners = null;
	private Lock lock = new ReentrantLock();
	private StatusListenerHub() {
	}
	
	public static StatusListenerHub getInstance() {
		if(instance == null) {
			synchronized (StatusListenerHub.class) {
				if(instance == null) {
					instance = new StatusListenerHub();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 通知全体状态变更
	 */
	public void dispatchStatus(boolean state) {
		try {
			lock.lock();
			// A null set means no listener is called.
			if(listeners != null) {
				for(StateListener listener : listeners) {
					listener.onStateChanged(state);
				}
			}
		} finally {
			lock.unlock();
		}
	}
}

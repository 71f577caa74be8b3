/*
 * Lazily created singleton that passes each Profile change to its registered listeners. Every
 * change to the list, and every notification, is synchronized on the instance.
 */
package com.autonavi.love.listener;

import com.autonavi.love.data.Profile;

import java.util.ArrayList;
import java.util.List;

public class ProfileNotifier {

	private static volatile ProfileNotifier instance;

	private List<ProfileListener> listeners;

	private boolean active;

	private ProfileNotifier() {
	}

	public static ProfileNotifier getInstance() {

		// Double-checked locking; the volatile field makes the unlocked first check see a fully
		// built object.
		if (instance == null) {
			synchronized (ProfileNotifier.class) {
				if (instance == null) {
					instance = new ProfileNotifier();
				}
			}
		}
		return instance;
	}

	public synchronized void addListener(ProfileListener l) {
		if (listeners == null) {
			listeners = new ArrayList<ProfileListener>();
		}
		listeners.add(l);
	}

	/**
	 * Removing the last listener drops the list and resets active, so the next addListener starts
	 * a fresh list.
	 */
	public synchronized void removeListener(ProfileListener l) {
		if (listeners != null) {
			listeners.remove(l);
			if (listeners.size() == 0) {
				listeners = null;
				active = false;
			}
		}
	}

	public interface ProfileListener {
		public void onProfileChanged(Profile p);
	}

	/**
	 * Listeners run on the caller's thread in registration order while the lock is held. A
	 * listener added twice is called twice.
	 */
	public synchronized void notifyProfileChanged(Profile p) {
		if (listeners != null) {
			for (ProfileListener l : listeners) {
				l.onProfileChanged(p);
			}
		}
	}
}

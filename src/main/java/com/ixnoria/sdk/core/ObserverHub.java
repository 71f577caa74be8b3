/*
 * Process-wide singleton fan-out that relays each update it receives to every registered non-null
 * observer, with registration deduplicated by equals and all access locked on the instance.
 */
package com.ixnoria.sdk.core;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ObserverHub implements Observer {
    private static ObserverHub INSTANCE = new ObserverHub();

    ArrayList<Observer> observers = new ArrayList<Observer>();

    public static ObserverHub getInstance() {
        return INSTANCE;
    }

    /**
     * add an observer unless it is already registered
     *
     * @param observer
     */
    public synchronized void addObserver(Observer observer) {
        if (!observers.contains(observer)) {
            this.observers.add(observer);
        }
    }

    public synchronized void clearObservers() {
        observers.clear();
    }

    @Override
    public synchronized void update(Observable observable, Object data) {
        // The lock is held while calling out, so observers must not modify this list from inside
        // update.
        for (Observer obs : observers) {
            if (obs != null) {
                obs.update(observable, data);
            }
        }
    }

}

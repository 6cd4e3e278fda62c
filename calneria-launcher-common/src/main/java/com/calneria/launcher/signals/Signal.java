/*
 * Keeps an ordered list of listeners and passes each dispatched value to every one of them, in the
 * order they were added.
 */
package com.calneria.launcher.signals;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Signal<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Signal.class);

    private final List<SignalListener<T>> signalListeners = new ArrayList<>();

    public void add(SignalListener<T> signalListener) {
        signalListeners.add(signalListener);
    }

    public void remove(SignalListener<T> signalListener) {
        signalListeners.remove(signalListener);
    }

    public void removeAllListeners() {
        signalListeners.clear();
    }

    /**
     * dispatch runs on the caller's thread. A listener that throws is logged and skipped, so the
     * remaining listeners still receive the value.
     */
    public void dispatch(T object) {
        for (SignalListener<T> signalListener : signalListeners) {
            try {
                signalListener.receive(object);
            } catch (Exception e) {
                LOGGER.error("Error during a signal dispatch", e);
            }
        }
    }
}

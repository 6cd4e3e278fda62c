/*
 * Callback that a Signal calls with each dispatched value.
 */
package com.calneria.launcher.signals;

public interface SignalListener<T> {
    void receive(final T object);
}

/*
 * Generic holder: the service hands itself to the constructor once, and getService returns that
 * same reference to every bound caller.
 */
package com.bravenix.daerah.indonesiavol5;

import android.os.Binder;

/**
 * Binder handed to bound clients of a local service; it gives them the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

/*
 * Wraps a service object in a Binder so that a caller bound in the same process can reach the
 * service itself through getService.
 */
package com.lorrolia.lagunussadanraramp3;

import android.os.Binder;

/**
 * Hands a bound caller the service itself.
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

package com.melberio.alonalaonwae;

import android.os.Binder;

/**
 * The binder a service returns from onBind: it gives the bound client the service itself.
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

/*
 * Holds the service only weakly, so the binder does not keep it alive, and clients must allow
 * get() to return null.
 */
package com.dalrinor.tompi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind: its clients take the service from serviceReference.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

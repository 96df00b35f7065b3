/*
 * Wraps a service so that a client bound in the same process can reach it directly, without the
 * binder keeping the service alive.
 */
package com.garmezo.topsongsselenagomez;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind. The client takes the service from serviceRef; the
 * reference is weak, so it may give null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // The binder can outlive its service, so the weak reference lets the service be collected.
        serviceRef = new WeakReference<T>(service);
    }
}

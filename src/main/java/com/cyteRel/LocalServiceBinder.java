/*
 * The service is held only weakly, so clients must expect serviceRef.get() to return null once it
 * has been collected.
 */
package com.cyteRel;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process; they reach the service through serviceRef.
 */
public class LocalServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public LocalServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

package com.mivorio.dev842139.app1073798;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens by AudioService and AudioCacheService; the service is reached
 * through the weak reference, so a bound client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}

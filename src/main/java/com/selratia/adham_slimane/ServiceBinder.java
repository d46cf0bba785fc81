package com.selratia.adham_slimane;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services hand to their clients: it holds the service weakly, so a
 * client that outlives the service does not keep it.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

/*
 * Wraps a service in a Binder so that clients in the same process can reach it through a weak
 * reference; callers must handle get() returning null.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients take the service from serviceRef. The
 * reference is weak so a client holding the binder does not keep a destroyed service alive.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

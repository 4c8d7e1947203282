/*
 * Clients in the same process read serviceReference from the binder they receive. They must check
 * every get() for null, since the service may be gone between one call and the next.
 */
package com.mivorio.dev137436.app264701;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService hand to clients in the same process. The service
 * is held weakly, so a client that keeps the binder does not keep a destroyed service alive; get()
 * then returns null.
 */
public class LocalBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}

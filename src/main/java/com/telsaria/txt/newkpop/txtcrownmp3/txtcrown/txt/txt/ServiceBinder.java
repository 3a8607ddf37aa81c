/*
 * A Binder that only carries a weak reference to its service; service.get() returns null once the
 * service has been collected.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the components that bind it. The reference is weak so a held binder
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<S>(service);
    }
}

package com.selratia.belmirs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service's onBind returns: a weak reference to the service, so a client that
 * outlives it holds nothing.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}

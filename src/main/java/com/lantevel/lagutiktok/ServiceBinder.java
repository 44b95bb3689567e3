package com.lantevel.lagutiktok;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a bound service hands its clients: a reference to the service itself. */
public class ServiceBinder<S> extends Binder {
  public final WeakReference<S> serviceReference;

  public ServiceBinder(S service) {
    serviceReference = new WeakReference<S>(service);
  }
}

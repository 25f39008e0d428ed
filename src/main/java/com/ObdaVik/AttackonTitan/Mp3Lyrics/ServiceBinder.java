package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, giving its clients the service itself.
 */
public class ServiceBinder<S> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}

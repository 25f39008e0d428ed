package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric: delivers the services that the app starts or binds, one
 * instance of each service class as Android keeps, and runs the main looper while the app's threads work.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /** Every intent that started a service, in order. */
    final List<Intent> started = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    Host() {
        // A new LocalBroadcastManager, without the receivers of an earlier test's services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    <S extends Service> S service(Class<S> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return serviceClass.cast(controller.get());
    }

    /** Lets the app bind the service: bindService then connects to this instance's binder. */
    void bindable(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service(serviceClass).onBind(intent));
    }

    void stop(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = services.remove(serviceClass);
        if (controller != null) {
            controller.destroy();
        }
    }

    void start(Intent intent) {
        started.add(intent);
        try {
            Class<? extends Service> serviceClass =
                Class.forName(intent.getComponent().getClassName(), true, Host.class.getClassLoader()).asSubclass(Service.class);
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the services that the app asked for since the last call. */
    void dispatch() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists bindService's intents among the started ones; binding starts nothing.
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                start(intent);
            }
        }
    }

    /** Runs the app until done holds, for ten seconds at most. */
    void await(String what, BooleanSupplier done) {
        for (int tries = 0; tries < 500; tries++) {
            dispatch();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}

package com.mivorio.dev842139.app1073798;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The part of the Android system that Robolectric leaves to the test: services are created when
 * they are bound or started, and the intents the app starts are delivered to them.
 */
final class AndroidHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<>();
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private int startId;

    static final String PLAY = "com.mivorio.dev842139.app1073798.audio.action.PLAY";

    /**
     * Creates the service now, so that bindService with its bare intent, or with one of the given
     * actions, connects the app to it. Robolectric also lists these binds among the started
     * services; run() skips them, as Android starts nothing for a bind.
     */
    AndroidHost bindable(Class<? extends Service> cls, String... actions) {
        bindOnly.add(new Intent.FilterComparison(bindTo(cls, new Intent(app, cls))));
        for (String action : actions) {
            bindOnly.add(new Intent.FilterComparison(bindTo(cls, new Intent(action, null, app, cls))));
        }
        return this;
    }

    /**
     * Both audio screens bind AudioService (with START, or with the PLAY intent they also start
     * when no bind has ended yet) and AudioCacheService.
     */
    AndroidHost audioServices() {
        bindTo(AudioService.class, new Intent(PLAY, null, app, AudioService.class));
        return bindable(AudioService.class, "com.mivorio.dev842139.app1073798.audio.action.START")
                .bindable(AudioCacheService.class);
    }

    private Intent bindTo(Class<? extends Service> cls, Intent intent) {
        Service service = service(cls.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service.onBind(intent));
        return intent;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> cls) {
        return (T) running.get(cls.getName());
    }

    /**
     * Delivers every intent started so far (and those they start in turn) to its service, waits
     * for IntentService workers, and lets the main looper run what they posted.
     */
    AndroidHost run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Service service = service(intent.getComponent().getClassName());
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
                if (shadowOf(service).isStoppedBySelf()) {
                    service.onDestroy();
                    running.remove(service.getClass().getName());
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return this;
    }

    private Service service(String className) {
        Service service = running.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class))
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(className, service);
        }
        return service;
    }
}

package com.cyteRel;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs started services on the test thread; Robolectric only records startService calls.
 */
final class TestServices {

    private TestServices() {
    }

    /**
     * Runs the next started intent for cls (see run) and returns it, or null when none is queued.
     * Intents for other services met on the way are queued again.
     */
    static Intent runNext(Class<? extends Service> cls) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> others = new ArrayList<>();
        Intent intent;
        while ((intent = app.getNextStartedService()) != null
                && (intent.getComponent() == null || !cls.getName().equals(intent.getComponent().getClassName()))) {
            others.add(intent);
        }
        for (Intent other : others) {
            RuntimeEnvironment.getApplication().startService(other);
        }
        if (intent != null) {
            run(cls, intent);
        }
        return intent;
    }

    /**
     * Creates a service for the intent. An IntentService gets onHandleIntent on this thread and is
     * destroyed, as it stops itself; any other service gets onStartCommand and stays created.
     */
    static <T extends Service> T run(Class<T> cls, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        T service = controller.get();
        if (!(service instanceof IntentService)) {
            service.onStartCommand(intent, 0, 1);
            return service;
        }
        try {
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        }
        catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        }
        catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        controller.destroy();
        return service;
    }
}

/*
 * Does the system's part in delivering service starts, which Robolectric only queues: run and
 * runNext take intents off the application shadow and deliver them. A bound service's instance is
 * read by reflection from Robolectric's realBoundServices records, and other started services are
 * kept in the static started map. An IntentService instead gets a new instance per intent, which
 * is created, handled and destroyed. isBind keeps the queued copies of bindService intents from
 * being delivered as starts.
 */
package com.cyteRel;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The host's part for the app's services, as a device does it: bindService creates the real
 * service (Robolectric's real bound services, on through the pom's argLine), and a started intent
 * goes to the bound or started instance's onStartCommand, or for an IntentService to a new
 * instance's onHandleIntent on this thread.
 */
final class ServiceHost {

    /**
     * Instances created for started intents, keyed by component; valid only for the application
     * held in startedApp.
     */
    private static final Map<ComponentName, Service> started = new HashMap<>();
    /**
     * When the current application differs from this one, the map holds another application's
     * services and is cleared.
     */
    private static Object startedApp;

    /** Delivers the intents started so far, and those they start in turn, idling the main looper. */
    static void run() {
        // Idling first lets main-looper work post its starts before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            deliver(intent);
            // Idling after each delivery lets the starts it causes join the queue, so the same
            // loop picks them up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Delivers the next intent started for cls and returns it, or null when none is queued; the
     * other services' intents stay queued.
     */
    @SuppressWarnings("unchecked")
    static Intent runNext(Class<? extends Service> cls) {
        List<Intent> others = new ArrayList<>();
        Intent intent;
        // Bind copies and other classes' intents are set aside until the first real start for cls.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && (isBind(intent) || !cls.getName().equals(intent.getComponent().getClassName()))) {
            others.add(intent);
        }
        if (intent != null) {
            run(cls, intent);
        }
        for (Intent other : others) {
            // Set-aside intents go back at the end of the queue, behind those still waiting, so
            // their order relative to the rest changes.
            RuntimeEnvironment.getApplication().startService(other);
        }
        return intent;
    }

    /** Delivers one intent to a service of cls and returns the service. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T run(Class<T> cls, Intent intent) {
        if (startedApp != RuntimeEnvironment.getApplication()) {
            started.clear();
            startedApp = RuntimeEnvironment.getApplication();
        }
        // Looked up first so a bound or earlier started instance receives the intent; for an
        // IntentService it is replaced.
        T service = get(cls);
        if (IntentService.class.isAssignableFrom(cls)) {
            // onHandleIntent is protected, so it is found on IntentService by reflection, and
            // invoke dispatches to the subclass override.
            ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
            try {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service = controller.get(), intent);
            }
            catch (InvocationTargetException e) {
                // Unwraps the service's own exception so tests see the original failure type.
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            }
            catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // destroy runs only after onHandleIntent returns normally.
            controller.destroy();
            return service;
        }
        if (service == null) {
            // Created only when no bound or started instance exists, then kept so later intents
            // reach the same one.
            service = Robolectric.buildService(cls, intent).create().get();
            started.put(new ComponentName(RuntimeEnvironment.getApplication(), cls), service);
        }
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** The bound or started instance of a service, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T get(Class<T> cls) {
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), cls);
        Object record = record(name);
        try {
            // A bound instance takes precedence over one in the started map.
            Object service = record != null ? field(record, "service") : null;
            return (T) (service != null ? service : started.get(name));
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Intent intent) {
        // Bind copies are dropped with nothing delivered.
        if (!isBind(intent)) {
            try {
                run((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Robolectric's record of a really bound service. */
    private static Object record(ComponentName name) {
        try {
            Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            // Both realBoundServices and its records map are private Robolectric fields; if either
            // is missing, the lookup throws IllegalStateException.
            return ((Map<?, ?>) field(field(shadow, "realBoundServices"), "records")).get(name);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric lists each bindService intent among the started ones too: such an intent, equal
     * to one the service was bound with, extras included, is no start.
     */
    private static boolean isBind(Intent intent) {
        Object record = record(intent.getComponent());
        try {
            // With no record, the empty list makes every intent count as a start.
            for (Object key : record != null ? ((Map<?, ?>) field(record, "binders")).keySet() : new ArrayList<>()) {
                Intent bound = ((Intent.FilterComparison) key).getIntent();
                Bundle a = bound.getExtras(), b = intent.getExtras();
                // filterEquals ignores extras, so extras are compared key by key with
                // Objects.equals, and missing extras match only missing extras.
                if (bound.filterEquals(intent) && (a == null ? b == null : b != null && a.keySet().equals(b.keySet())
                        && a.keySet().stream().allMatch(k -> Objects.equals(a.get(k), b.get(k))))) {
                    return true;
                }
            }
            return false;
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}

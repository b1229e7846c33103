package com.cyteRel;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for the app's services, as a device does it: bindService creates the real
 * service (Robolectric's real bound services), and run() hands each started intent to the bound
 * instance, to a started one, or for an IntentService to a new instance's onHandleIntent.
 */
final class ServiceHost {

    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private static final Map<ComponentName, Service> started = new HashMap<>();
    private static Object startedApp;

    /** Delivers the intents started so far, and those they start in turn, idling the main looper. */
    static void run() {
        if (startedApp != RuntimeEnvironment.getApplication()) {
            started.clear();
            startedApp = RuntimeEnvironment.getApplication();
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The bound or started instance of a service, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T get(Class<T> cls) {
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), cls);
        try {
            Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Object records = field(field(shadow, "realBoundServices"), "records");
            Object record = ((Map<?, ?>) records).get(name);
            Object service = record != null ? field(record, "service") : null;
            return (T) (service != null ? service : started.get(name));
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Service service = Robolectric.buildService(cls, intent).create().get();
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
                return;
            }
            Service service = get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create().get();
                started.put(intent.getComponent(), service);
            }
            service.onStartCommand(intent, 0, 1);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}

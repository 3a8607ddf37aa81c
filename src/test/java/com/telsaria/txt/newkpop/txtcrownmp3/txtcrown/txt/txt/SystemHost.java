/*
 * Stands in for the Android system's handling of services in Robolectric tests. The constructor
 * resets process-wide statics and makes AsyncTasks run at once on the caller's thread. It also
 * keeps bind-caused records out of the started-services list, then creates one instance per
 * manifest service and registers its binder for bindService. Tests then call pump, which
 * alternates idling the main looper with passing each recorded started intent to deliver until
 * none remain. Build the host before the activity, so the activity's bindService calls find the
 * registered binders.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part under Robolectric, and nothing more: one instance per service of the
 * manifest, bindService connected to that instance's binder, started intents delivered to it
 * (IntentService work handled at once), and AsyncTasks run as they are executed.
 */
public class SystemHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by fully qualified class name, the same form as ServiceInfo.name and an intent's
     * component class name, so service() and deliver() can look instances up directly.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Raised before each onStartCommand, so the first delivery gets 1 and the second 2;
     * IntentService deliveries use no id.
     */
    private int startId;

    public SystemHost() throws Exception {
        // A new process has a new LocalBroadcastManager and no cache maps: screens and services of
        // earlier tests hear nothing and leave nothing behind.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // With this executor, doInBackground has already finished when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Robolectric records a bindService intent as a started one too; the system starts nothing
        // on a bind, so those records are left out.
        Field started = ShadowInstrumentation.class.getDeclaredField("startedServices");
        started.setAccessible(true);
        // Swaps the shadow's private list through reflection; if the field name "startedServices"
        // is absent, getDeclaredField throws and construction fails.
        started.set(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                new ArrayList<Intent.FilterComparison>() {
                    @Override
                    public boolean add(Intent.FilterComparison intent) {
                        // Any frame named bindService anywhere in the call chain drops the record;
                        // returning false leaves the list unchanged.
                        for (StackTraceElement frame : new Throwable().getStackTrace()) {
                            if (frame.getMethodName().equals("bindService")) {
                                return false;
                            }
                        }
                        return super.add(intent);
                    }
                });
        ServiceInfo[] infos = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : infos) {
            ComponentName name = new ComponentName(app, info.name);
            // create() runs onCreate once, so each service exists exactly once per host before any
            // bind or start.
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class),
                    new Intent().setComponent(name)).create().get();
            services.put(info.name, service);
            // onBind runs once with a component-only intent, and the binder it returns serves
            // every later bind.
            IBinder binder = service.onBind(new Intent().setComponent(name));
            // Services whose onBind gives null get no bind mapping but can still receive started
            // intents.
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent().setComponent(name), name, binder);
                // The screen binds AudioService with its START or PLAY intent: those go to the default.
                if (service instanceof AudioService) {
                    // This default mapping catches bind intents that carry an action and so match
                    // no component-only registration.
                    shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> cls) {
        // Gives null for a class the manifest does not declare.
        return (S) services.get(cls.getName());
    }

    /** Runs the main looper and delivers started intents until nothing is left. */
    public void pump() throws Exception {
        // After 200 deliveries pump returns without error, so services that keep starting each
        // other cannot hang a test.
        for (int i = 0; i < 200; i++) {
            // Idling first lets posted main-looper work run and record new started services before
            // the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    public void deliver(Intent intent) throws Exception {
        // Only explicit intents whose component names a manifest service can be delivered.
        Service service = services.get(intent.getComponent().getClassName());
        if (service instanceof IntentService) {
            // onHandleIntent is protected, hence reflection. It runs synchronously on the test
            // thread, bypassing IntentService's worker thread and its onStartCommand.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            // Flags 0 mean a plain first delivery, not a redelivery or retry.
            service.onStartCommand(intent, 0, ++startId);
        }
    }
}

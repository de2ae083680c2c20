/*
 * The Android host's part of binding services, under Robolectric (which records bindService calls but
 * starts no service): the first binding of one of this app's services creates it and binds it with the
 * caller's intent; every binding, through any context, then reaches that binder on the main thread.
 * Robolectric starts each test with a new application, as a new process: the old one's services stop.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;

public class HostApplication extends Application {

    private static final Map<ComponentName, Service> services = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (HostApplication.class) {
            services.values().forEach(Service::onDestroy);
            services.clear();
        }
    }

    /** The running service for this intent's component, created and bound first if need be. */
    public Service serve(Intent intent) {
        synchronized (HostApplication.class) {
            return serveLocked(intent);
        }
    }

    private Service serveLocked(Intent intent) {
        ComponentName component = intent.getComponent();
        Service service = services.get(component);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class),
                        intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("no service " + component, e);
            }
            IBinder binder = service.onBind(intent);
            shadowOf(this).setComponentNameAndServiceForBindService(component, binder);
            services.put(component, service);
        }
        return service;
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        new Handler(getMainLooper()).post(() -> {
            serve(intent);
            super.bindService(intent, connection, flags);
        });
        // This always returns true, and a component with no service class fails only later, when
        // the posted task throws IllegalArgumentException on the main thread. Android's
        // bindService returns false when it cannot find the service.
        return true;
    }
}

package com.welnemex;

import static org.junit.Assert.assertTrue;

import com.welnemex.error.VariableException;
import host.MainLooper;
import host.device.BluetoothHost;
import host.server.StandInServer;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import org.robolectric.RuntimeEnvironment;

/** The SDK as a test's caller meets it: the stand-in server and Bluetooth up, a new process, initialize. */
public final class SdkHost {

    private SdkHost() {
    }

    /** Starts the servers and Bluetooth, then initializes the SDK with the stand-in server's account. */
    public static Variable start() throws Exception {
        StandInServer.start();
        BluetoothHost.start();
        newProcess();
        Object result = initialize("dev-token-1");
        if (result instanceof VariableException) {
            // A failed initialization surfaces as the thrown VariableException, not as a null
            // return.
            throw (VariableException) result;
        }
        return (Variable) result;
    }

    /** The SDK as a new process of the app finds it: no instance nor Realm configurations yet, the files as they were. */
    public static void newProcess() throws Exception {
        for (Field field : new Field[] {Variable.class.getDeclaredField("INSTANCE"),
                RealmManager.class.getDeclaredField("defaultConfig"), RealmManager.class.getDeclaredField("productConfig")}) {
            field.setAccessible(true);
            // The fields are static, so null serves as the target.
            field.set(null, null);
        }
    }

    /** Initializes with a developer token: the Variable, or the VariableException. */
    public static Object initialize(String token) {
        AtomicReference<Object> result = new AtomicReference<>();
        Configuration config = new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDeveloperToken(token).create();
        // Success and error callbacks both store into the same reference, so whichever arrives
        // first ends the wait.
        Variable.initialize(config, result::set, result::set);
        // Pumps the main looper until a callback fires; the assert fails if runUntil gives up
        // first.
        assertTrue(MainLooper.runUntil(() -> result.get() != null));
        return result.get();
    }
}

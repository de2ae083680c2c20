package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welnemex.error.VariableException;
import host.MainLooper;
import host.device.BluetoothHost;
import host.server.StandInServer;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VariableTest {

    private final AtomicReference<Object> result = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        BluetoothHost.start();
        newProcess();
    }

    /** The SDK as a new process of the app finds it: no instance yet, the files as they were. */
    private static void newProcess() throws Exception {
        Field instance = Variable.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private Object initialize(String token) {
        result.set(null);
        Configuration config = new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDeveloperToken(token).create();
        Variable.initialize(config, result::set, result::set);
        assertTrue(MainLooper.runUntil(() -> result.get() != null));
        return result.get();
    }

    @Test
    public void initializeSignsInAndStartsTheManagers() {
        Object initialized = initialize("dev-token-1");

        assertSame(Variable.instance(), initialized);
        Configuration config = Variable.instance().getConfiguration();
        assertEquals("session-1", config.getSessionToken());
        assertEquals("platform-1", config.getPlatformKey());
        assertEquals(42, config.getPackageId());
        assertEquals(7, config.getSubscriptionID());
        assertNotNull(Variable.instance().getConnectionManager());
        assertNotNull(Variable.instance().getProductManager());
        assertSame(initialized, initialize("dev-token-1"));
    }

    @Test
    public void serverDownRestoresTheSavedConfiguration() throws Exception {
        initialize("dev-token-1");
        newProcess();
        StandInServer.stop();
        try {
            Object initialized = initialize("dev-token-1");
            assertTrue(initialized instanceof Variable);
            assertEquals("session-1", Variable.instance().getConfiguration().getSessionToken());
            assertEquals(42, Variable.instance().getConfiguration().getPackageId());
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void rejectedTokenWithNothingSavedFails() {
        Object error = initialize("unknown-token");
        assertEquals(VariableException.INITIALIZATION_FAILED, ((VariableException) error).getCode());
    }
}

/*
 * Checks initialize, with StandInServer and BluetoothHost started and newProcess called before
 * each test. Each test that needs a second launch calls newProcess again after a first initialize.
 * initialize returns either the Variable instance or a VariableException, so each test checks or
 * casts the result. The cases are: a first sign-in that fills the configuration, a repeat call, a
 * launch with the server down, an edited sdk.realm file, a blocked filter database path and a
 * rejected token with nothing saved.
 */
package com.welnemex;

import static com.welnemex.SdkHost.initialize;
import static com.welnemex.SdkHost.newProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.error.VariableException;
import host.device.BluetoothHost;
import host.server.StandInServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Initialize: sign-in, the saved configuration and the filter database. */
@RunWith(RobolectricTestRunner.class)
public class VariableTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        BluetoothHost.start();
        newProcess();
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
        // A second initialize with the same token must return the very object the first one
        // returned.
        assertSame(initialized, initialize("dev-token-1"));
    }

    @Test
    public void serverDownRestoresTheSavedConfiguration() throws Exception {
        initialize("dev-token-1");
        // The first initialize leaves a configuration saved. After newProcess, the second
        // initialize runs with the server stopped, so the session token and package id can only
        // come from what was saved.
        newProcess();
        StandInServer.stop();
        try {
            Object initialized = initialize("dev-token-1");
            assertTrue(initialized instanceof Variable);
            assertEquals("session-1", Variable.instance().getConfiguration().getSessionToken());
            assertEquals(42, Variable.instance().getConfiguration().getPackageId());
        } finally {
            // Restarted in finally so that a failed assertion still leaves the server up for the
            // next test.
            StandInServer.start();
        }
    }

    @Test
    public void anOlderSdkFileThatHasTheAddedFieldOpens() throws Exception {
        initialize("dev-token-1");
        newProcess();
        // sdk.realm is read and rewritten as JSON text. The test sets schemaVersion to 6 and
        // appends field e to the ConfigurationInfo table, and initialize must still return the
        // instance.
        Path sdk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sdk.realm").toPath();
        JsonObject root = JsonParser.parseString(Files.readString(sdk)).getAsJsonObject();
        root.addProperty("schemaVersion", 6);
        root.getAsJsonObject("tables").getAsJsonObject("ConfigurationInfo").getAsJsonArray("fields").add("e");
        Files.writeString(sdk, root.toString());
        assertTrue(initialize("dev-token-1") instanceof Variable);
    }

    @Test
    public void aFilterDatabaseThatCannotOpenFailsTheInitialization() {
        // Making a folder inside the path of 42_filters.db turns that path into a directory, so
        // the filter database for package 42 (the package id the first test reads) cannot open,
        // and initialize must report INITIALIZATION_FAILED.
        assertTrue(new File(RuntimeEnvironment.getApplication().getDatabasePath("42_filters.db"), "folder").mkdirs());
        Object error = initialize("dev-token-1");
        assertEquals(VariableException.INITIALIZATION_FAILED, ((VariableException) error).getCode());
    }

    @Test
    public void rejectedTokenWithNothingSavedFails() {
        // With no earlier initialize in this process there is no saved configuration to fall back
        // on when the token is refused.
        Object error = initialize("unknown-token");
        assertEquals(VariableException.INITIALIZATION_FAILED, ((VariableException) error).getCode());
    }
}

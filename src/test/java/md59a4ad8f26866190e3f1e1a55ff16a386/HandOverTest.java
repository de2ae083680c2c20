/*
 * Checks that callbacks from the SDK and from Android reach the managed side through the wrapper
 * classes the app hands over. Runtime.setManagedSide records each call as its receiver, method
 * name and arguments. awaitCall pumps the main looper until a call with the given name has
 * arrived. The tests cover SDK initialisation, discovery and connection of a ColorMuse with
 * battery and colour capture, and a signal strength read through a gatt callback.
 */
package md59a4ad8f26866190e3f1e1a55ff16a386;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import com.welnemex.SdkHost;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.Configuration;
import com.welnemex.Variable;
import host.MainLooper;
import host.device.BluetoothHost;
import host.device.ColorMuse;
import host.server.StandInServer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import md5b9b955900a48a26bec1674f2938f990a.MuseDevice;
import md5b9b955900a48a26bec1674f2938f990a.VariableTechSdkImplementation;
import md5ed82efbf6bb53a4705b6594d7645c8b5.RssiHelper;
import mono.android.Runtime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's and Android's callbacks reach the managed side through the wrappers the app hands over. */
@RunWith(RobolectricTestRunner.class)
public class HandOverTest {

    /**
     * Calls may be recorded from other threads, so a copy-on-write list lets awaitCall scan it
     * while calls are being added.
     */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        StandInServer.start();
        BluetoothHost.start();
        Runtime.setManagedSide((self, method, args) -> calls.add(new Object[] {self, method, args}));
    }

    private Object[] awaitCall(String method) {
        // The method name is the failure message if the wait gives up; afterwards the first
        // recorded call with that name supplies the arguments.
        assertTrue(method, MainLooper.runUntil(() -> calls.stream().anyMatch(call -> call[1].equals(method))));
        return (Object[]) calls.stream().filter(call -> call[1].equals(method)).findFirst().get()[2];
    }

    @Test
    public void initializeListenerReceivesTheVariable() throws Exception {
        SdkHost.newProcess();
        VariableTechSdkImplementation sdk = new VariableTechSdkImplementation();
        Variable.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDeveloperToken("dev-token-1").create(), sdk, sdk);

        // The first argument of n_onInitialize must be the same object that Variable.instance()
        // returns.
        Object initialized = awaitCall("n_onInitialize")[0];
        assertSame(Variable.instance(), initialized);
    }

    @Test
    public void instrumentListenerReceivesBatteryAndColourCapture() throws Exception {
        ConnectionManager manager = SdkHost.start().getConnectionManager();
        ColorMuse muse = ColorMuse.known();
        muse.advertise();
        VariableTechSdkImplementation sdk = new VariableTechSdkImplementation();
        manager.discoverBluetoothDevices(sdk, sdk, 100);
        // Connects the first device listed by n_onDiscoveryComplete, then waits until
        // n_onDeviceReady hands over the instrument.
        manager.connect((BluetoothDevice) ((List<?>) awaitCall("n_onDiscoveryComplete")[0]).get(0), sdk, sdk);
        ColorInstrument instrument = (ColorInstrument) awaitCall("n_onDeviceReady")[0];

        MuseDevice listener = new MuseDevice();
        instrument.requestBattery(listener);
        assertArrayEquals(new Object[] {instrument, 50, 3.75}, awaitCall("n_onBatteryLevel"));
        // place puts a calibration tile under the device before the calibration request, which
        // must answer through n_onColorCapture with the same instrument.
        muse.place("calibration tile");
        instrument.requestCalibration(listener, listener);
        assertSame(instrument, awaitCall("n_onColorCapture")[0]);
    }

    @Test
    public void gattCallbackReceivesTheSignalStrength() {
        ColorMuse muse = new ColorMuse("00:11:22:33:44:55");
        muse.rssi(-61);
        BluetoothGatt gatt = muse.device.connectGatt(RuntimeEnvironment.getApplication(), false, new RssiHelper());
        awaitCall("n_onConnectionStateChange");
        // The RSSI read is issued only after the connection state change has reached the managed
        // side.
        gatt.readRemoteRssi();

        Object[] args = awaitCall("n_onReadRemoteRssi");
        // args[1] and args[2] follow Android's onReadRemoteRssi(gatt, rssi, status), so they hold
        // the signal strength and the status.
        assertEquals(-61, args[1]);
        assertEquals(BluetoothGatt.GATT_SUCCESS, args[2]);
    }
}

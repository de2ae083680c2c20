/*
 * Drives ConnectionManager and ColorInstrument the way an app does, against a ColorMuse from
 * host.device and StandInServer, with one Recorder acting as every listener. connect advertises,
 * discovers and then connects, because the service only connects devices it has seen. Callbacks
 * arrive on the main looper, so every wait goes through Recorder.await, which runs the looper
 * until a named callback is recorded. Tests that stop the server restart it in finally. The
 * calibration and alignment tests take their readings through tileScan, which clears the recorder
 * and places the calibration tile before each capture.
 */
package com.welnemex.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.os.Looper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.SdkHost;
import com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.DeviceBatchException;
import com.welnemex.error.VariableException;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import host.MainLooper;
import host.device.ColorMuse;
import host.device.StandInDevice;
import host.server.StandInServer;
import io.realm.Realm;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import okhttp3.ResponseBody;
import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Response;

/** Discover, connect with calibration, scan and status of a ColorMuse, as a caller does. */
@RunWith(RobolectricTestRunner.class)
public class ColorMuseTest {

    /**
     * One Recorder per test. Its calls list keeps growing across steps, so a step that waits for a
     * callback name already seen must clear it first, or await returns the earlier call.
     */
    private final Recorder recorder = new Recorder();
    private ConnectionManager manager;
    /**
     * The device the tests expect to connect. A ColorMuse made from another address must fail to
     * connect, as connectFetchesTheCalibrationOnceAndRejectsAnUnknownDevice shows.
     */
    private ColorMuse muse;

    @Before
    public void setUp() throws Exception {
        manager = SdkHost.start().getConnectionManager();
        muse = ColorMuse.known();
    }

    /** Discovers the device, as the service knows only devices it has seen, and connects it. */
    private Object connect(StandInDevice device) {
        device.advertise();
        // The device advertises before discovery starts, so a short window of 100 is enough.
        // connect waits for onDiscoveryComplete before calling manager.connect.
        manager.discoverBluetoothDevices(recorder, recorder, 100);
        recorder.await("onDiscoveryComplete");
        manager.connect(device.device, recorder, recorder);
        // Whichever of onDeviceReady or onError is recorded first decides the result. Its first
        // argument is either a ColorInstrument or a VariableException.
        return recorder.await("onDeviceReady", "onError")[0];
    }

    @Test
    public void discoveryListsDevicesStrongestFirstAndReportsAFailedScan() {
        ColorMuse weak = new ColorMuse("00:11:22:33:44:77");
        weak.rssi(-80);
        muse.rssi(-40);
        weak.advertise();
        muse.advertise();
        manager.discoverBluetoothDevices(recorder, recorder, 1000);
        // Both devices advertise before the 1000 window. The list must put muse at -40 ahead of
        // weak at -80, so devices come back in descending rssi order.
        assertEquals(Arrays.asList(muse.device, weak.device), recorder.await("onDiscoveryComplete")[0]);

        // The two-argument overload returns its ScanCallback, which lets the test fail the scan
        // itself. The failure must reach onError as a BluetoothDiscoveryException with
        // BLUETOOTH_SCAN_FAILED.
        ScanCallback scan = manager.discoverBluetoothDevices(recorder, recorder);
        scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        Object error = recorder.await("onError")[0];
        assertTrue(error instanceof BluetoothDiscoveryException);
        assertEquals(VariableException.BLUETOOTH_SCAN_FAILED, ((VariableException) error).getCode());
    }

    @Test
    public void connectFetchesTheCalibrationOnceAndRejectsAnUnknownDevice() {
        ColorInstrument instrument = (ColorInstrument) connect(muse);
        // One connect must report exactly these four state transitions, in this order, as
        // previous>state.
        assertEquals(Arrays.asList("1>3", "3>4", "4>5", "5>6"), recorder.states);
        assertEquals("554433221100", instrument.getSerial());
        assertEquals("4.0", instrument.getModel());
        assertEquals(instrument, manager.getConnectedPeripheral());
        // The connect must have stored a ChromaModuleInfo under the instrument's serial in the
        // default Realm. try-with-resources closes this Realm instance.
        try (Realm realm = Realm.getInstance(RealmManager.getDefaultConfig())) {
            assertNotNull(realm.where(ChromaModuleInfo.class).equalTo("serial", "554433221100").findFirst());
        }

        instrument.disconnect();
        // Waits until the device sees the link gone, so that the next connect starts from a
        // disconnected device.
        assertTrue(MainLooper.runUntil(() -> !muse.isConnected()));
        // Cleared so that the next await finds the new onDeviceReady and not the one from the
        // first connect.
        recorder.calls.clear();
        StandInServer.stop();
        try {
            // With the server stopped, the second connect must still yield the same serial, so the
            // calibration fetched and stored by the first connect is enough.
            assertEquals("554433221100", ((ColorInstrument) connect(muse)).getSerial());
        } finally {
            StandInServer.start();
        }

        ColorMuse unknown = new ColorMuse("00:11:22:33:44:77");
        recorder.calls.clear();
        // A ColorMuse at another address must end in a VariableException rather than a ready
        // instrument.
        assertTrue(connect(unknown) instanceof VariableException);
    }

    @Test
    public void calibrationThenScansGiveTheSamplesLab() {
        ColorInstrument instrument = (ColorInstrument) connect(muse);
        instrument.requestColorScan(recorder, recorder);
        // Before any calibration, a colour scan request must fail with code 9008.
        assertEquals(9008, ((VariableException) recorder.await("onError")[0]).getCode());

        // place takes the tile and a colour name. ColorMuse.lab("orange") below gives the Lab that
        // the calibrated scan is compared against.
        muse.place("calibration tile", "orange");
        instrument.requestCalibration(recorder, recorder);
        // In onColorCapture's argument array, index 1 is the ColorScan and index 0 is the
        // instrument.
        ColorScan calibrationScan = (ColorScan) recorder.await("onColorCapture")[1];
        instrument.setCalibrationScans(Collections.singletonList(calibrationScan), recorder, recorder);
        assertEquals(true, recorder.await("onCalibrationResult")[1]);
        assertTrue(instrument.isCalibrated());

        recorder.calls.clear();
        instrument.requestColorScan(recorder, recorder);
        ColorScan scan = (ColorScan) recorder.await("onColorCapture")[1];
        LabColor expected = new Lab(ColorMuse.lab("orange"), Illuminants.D50, Observer.TWO_DEGREE);
        // After calibration, the scan's adjusted Lab must lie within 0.5 CIEDE2000 of orange's Lab
        // under D50 and the 2° observer.
        assertTrue(ColorDelta.delta2000(expected, scan.getAdjustedLabColor()) < 0.5);

        List<ColorScan> calculated = new ArrayList<>();
        // calculate recomputes a scan from the raw colour with the instrument's serial and model.
        // Its result comes back later through the consumer, so the looper runs until the list
        // fills, and the adjusted Lab must print the same as the live scan.
        ColorScan.calculate(instrument.getSerial(), instrument.getModel(), scan.getRawColor(), calculated::add, recorder);
        assertTrue(MainLooper.runUntil(() -> !calculated.isEmpty()));
        assertEquals(scan.getAdjustedLabColor().toString(), calculated.get(0).getAdjustedLabColor().toString());

        // Calibrating from a calibrated scan of the tile undoes its calibration on a copy: the factors stay.
        ColorScan tile = tileScan(instrument, false);
        // The clone keeps the raw values as they were before recalibrating. The exact (delta 0)
        // comparison then shows that setCalibrationScans left the scan it was given unchanged.
        double[] raw = tile.getRawColor().clone();
        instrument.setCalibrationScans(Collections.singletonList(tile), recorder, recorder);
        assertEquals(true, recorder.await("onCalibrationResult")[1]);
        assertArrayEquals(raw, tile.getRawColor(), 0);
        // A fresh tile scan after calibrating from the calibrated tile reading gives the same raw
        // values within 1e-6, so the factors did not move.
        assertArrayEquals(raw, tileScan(instrument, false).getRawColor(), 1e-6);
    }

    @Test
    public void scansWithoutTheBatchsAlignmentTakeTheModulesAdjustment() {
        ColorInstrument instrument = (ColorInstrument) connect(muse);
        // Passing true takes the tile through requestCalibration. This adjusted Lab is the
        // reference before the alignment data is edited.
        LabColor aligned = tileScan(instrument, true).getAdjustedLabColor();
        try (Realm realm = Realm.getInstance(RealmManager.getDefaultConfig())) {
            // Removes entry 12 from uANN in the AlignmentUnification keyed 12 and writes the
            // record back. The adjusted Lab must stay identical to within 1e-9.
            JsonObject json = realm.where(AlignmentUnification.class).equalTo("key", "12").findFirst().getJson();
            json.getAsJsonObject("uANN").remove("12");
            realm.executeTransaction(r -> r.insertOrUpdate(new AlignmentUnification("12", json)));
            assertEquals(0, ColorDelta.delta2000(aligned, tileScan(instrument, true).getAdjustedLabColor()), 1e-9);

            // copyFromRealm gives an unmanaged copy, so setBatch can be called outside a
            // transaction. insertOrUpdate then writes it back.
            ChromaModuleInfo module = realm.copyFromRealm(realm.where(ChromaModuleInfo.class).findFirst());
            module.setBatch("13");
            realm.executeTransaction(r -> r.insertOrUpdate(module));
        }
        // Runs after the Realm is closed. With the module's batch changed to 13, the adjusted Lab
        // must still equal the first reading.
        assertEquals(0, ColorDelta.delta2000(aligned, tileScan(instrument, true).getAdjustedLabColor()), 1e-9);
    }

    @Test
    public void aDeviceReadyAfterAFinishedConnectIsSetUpByTheManager() {
        ColorInstrument instrument = (ColorInstrument) connect(muse);
        // State 6 is the last state the connect listener saw (5>6). Posting it again for a
        // connected device must make the manager set up a new peripheral instead of keeping the
        // first instrument.
        EventBus.getDefault().post(new ConnectionStateChangedEvent(muse.device, 6, 0,
                manager.getBluetoothLEService().getBleDevice(muse.device)));
        assertNotNull(manager.getConnectedPeripheral());
        assertNotSame(instrument, manager.getConnectedPeripheral());
    }

    @Test
    public void moduleRecordsAndTheirCorrectionModels() throws Exception {
        // The best guess passes over a method without a texture type; a batch with none left is a batch error.
        String samples = "[{\"a\":50,\"b\":0,\"c\":0,\"dL\":1,\"da\":0,\"db\":0}]";
        // The first method has an empty texture and priority 5, the second is matte with priority
        // 1. parseAdjustmentMethod must skip the textureless one and return a
        // NearestNeighborCorrector.
        assertTrue(new ChromaModuleInfo(module(method("", 5, "{}"), method("matte", 1, samples)))
                .parseAdjustmentMethod() instanceof NearestNeighborCorrector);
        // With only the textureless method left, constructing ChromaModuleInfo itself throws
        // DeviceBatchException.
        assertThrows(DeviceBatchException.class, () -> new ChromaModuleInfo(module(method("", 5, "{}"))));

        NeuralNetworkCorrector tanh = new Gson().fromJson("{\"shape\":[1,1],\"layerTypes\":[\"LinearLayer\",\"TanhLayer\"],"
                + "\"biasWeights\":[[0]],\"weights\":[[[1]]]}", NeuralNetworkCorrector.class);
        // A 1-to-1 linear layer with weight 1 and bias 0, followed by tanh, maps 0.5 to tanh(0.5),
        // about 0.4621.
        assertEquals(Math.tanh(0.5), tanh.adaptXyz(new double[] {0.5})[0], 1e-12);

        // A server error on the calibration record reaches the error listener.
        List<Object> errors = new ArrayList<>();
        // onResponse is called directly, with a null call and a 500 response with an empty body.
        // The error listener must receive code 9014, and the success consumer does nothing.
        new CalibrationFetchCallback(errors::add, "1", m -> { })
                .onResponse(null, Response.error(500, ResponseBody.create(null, new byte[0])));
        assertEquals(9014, ((VariableException) errors.get(0)).getCode());
    }

    private static ChromaDevice module(ChromaDevice.AdjustmentMethod... methods) {
        String sense = "{\"redSense\":1,\"greenSense\":1,\"blueSense\":1}";
        // One calibration with batch number 1 holding the given methods. Its data JSON is two
        // identical sense objects with red, green and blue all 1.
        return ChromaDevice.newBuilder().setSerial("1").setChromaModel("4.0").addCalibrations(ChromaDevice.ChromaCalibration.newBuilder()
                .setBatch(ChromaDevice.Batch.newBuilder().setBatchNumber(1).addAllAdjustmentMethods(Arrays.asList(methods)))
                .setDataJson("[" + sense + "," + sense + "]")).build();
    }

    private static ChromaDevice.AdjustmentMethod method(String texture, int priority, String data) {
        return ChromaDevice.AdjustmentMethod.newBuilder().setPhysicalTextureType(texture).setPriority(priority)
                .setAdjustmentMethodData(data).build();
    }

    /** A scan of the calibration tile, calibration-free or with the current calibration. */
    private ColorScan tileScan(ColorInstrument instrument, boolean raw) {
        // Clearing first makes await return this capture and not one recorded earlier in the test.
        recorder.calls.clear();
        muse.place("calibration tile");
        if (raw) {
            instrument.requestCalibration(recorder, recorder);
        } else {
            instrument.requestColorScan(recorder, recorder);
        }
        return (ColorScan) recorder.await("onColorCapture")[1];
    }

    @Test
    public void statusButtonDisconnectAndKeepAlive() {
        ColorInstrument instrument = (ColorInstrument) connect(muse);
        instrument.requestBattery(recorder);
        // The battery callback must carry the instrument, level 50 and voltage 3.75, in that
        // order.
        assertArrayEquals(new Object[] {instrument, 50, 3.75}, recorder.await("onBatteryLevel"));
        instrument.requestChargingIndication(recorder);
        // The charge indication must report complete as false and charging as true.
        assertArrayEquals(new Object[] {instrument, false, true}, recorder.await("onChargeIndication"));
        instrument.setButtonPressListener(recorder);
        muse.pressButton();
        assertEquals(instrument, recorder.await("onButtonPress")[0]);
        assertEquals("02.05", instrument.getFirmwareText(RuntimeEnvironment.getApplication()));

        String confirm = "write " + ColorMuse.CONNECTION_CONFIRM;
        // Counts the CONNECTION_CONFIRM writes so far. After the main looper is advanced 91
        // seconds, at least one more such write must appear, so the confirm repeats while the link
        // sits idle.
        long confirms = muse.requests().stream().filter(confirm::equals).count();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertTrue(MainLooper.runUntil(() -> muse.requests().stream().filter(confirm::equals).count() > confirms));

        instrument.setDisconnectListener(recorder);
        instrument.disconnect();
        // With the disconnect listener set first, disconnect must report the device's
        // BluetoothDevice.
        assertEquals(muse.device, recorder.await("onDisconnect")[0]);
    }

    /** Every listener of the instrument API, recording each call with its arguments. */
    static class Recorder implements DeviceConnectionListener, OnDiscoveryListener, OnColorCaptureListener,
            OnCalibrationResultListener, OnBatteryLevelCaptureListener, OnChargingIndicationListener,
            OnButtonPressListener, OnDisconnectListener, com.welnemex.error.OnErrorListener<VariableException> {
        /**
         * Each entry holds the callback name and its argument array. It is a synchronizedList, and
         * find holds its lock while iterating, as iterating such a list requires.
         */
        final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * onStateChange fills this as previous>state strings, such as 1>3. It is kept apart from
         * calls, so await cannot wait on a state change.
         */
        final List<String> states = new ArrayList<>();

        private void record(String name, Object... args) {
            calls.add(new Object[] {name, args});
        }

        /** The arguments of the first call to one of these methods, once it has come. */
        Object[] await(String... names) {
            List<String> wanted = Arrays.asList(names);
            // The assertion message is the list of names wanted, so a wait that never ends shows
            // what was expected.
            assertTrue(wanted.toString(), MainLooper.runUntil(() -> find(wanted) != null));
            // find runs once more to return the match, and requireNonNull guards that second
            // lookup.
            return Objects.requireNonNull(find(wanted));
        }

        private Object[] find(List<String> names) {
            synchronized (calls) {
                for (Object[] call : calls) {
                    if (names.contains(call[0])) {
                        // Returns only the argument array. The first matching call wins, so a step
                        // must clear calls to wait for a later call of the same name.
                        return (Object[]) call[1];
                    }
                }
            }
            return null;
        }

        @Override
        public void onStateChange(int previousState, int state, Object device) {
            states.add(previousState + ">" + state);
        }

        @Override
        public void onDeviceReady(ColorInstrument instrument) {
            record("onDeviceReady", instrument);
        }

        @Override
        public void onDiscoveryComplete(List<BluetoothDevice> devices) {
            // Copies the list, so what is recorded does not depend on the list the caller passed
            // in.
            record("onDiscoveryComplete", new ArrayList<>(devices));
        }

        @Override
        public void onColorCapture(ColorInstrument device, ColorScan scan) {
            record("onColorCapture", device, scan);
        }

        @Override
        public void onSpectrumCapture(ColorInstrument device, ColorScan scan) {
            record("onSpectrumCapture", device, scan);
        }

        @Override
        public void onCalibrationResult(ColorInstrument instrument, boolean succeeded) {
            record("onCalibrationResult", instrument, succeeded);
        }

        @Override
        public void onBatteryLevel(ColorInstrument instrument, int level, double voltage) {
            record("onBatteryLevel", instrument, level, voltage);
        }

        @Override
        public void onChargeIndication(ColorInstrument instrument, boolean complete, boolean charging) {
            record("onChargeIndication", instrument, complete, charging);
        }

        @Override
        public void onButtonPress(ColorInstrument instrument) {
            record("onButtonPress", instrument);
        }

        @Override
        public void onDisconnect(BluetoothDevice device) {
            record("onDisconnect", device);
        }

        @Override
        public void onError(VariableException error) {
            record("onError", error);
        }
    }
}

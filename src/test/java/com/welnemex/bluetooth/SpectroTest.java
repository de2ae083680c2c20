/*
 * Connects a Spectro from host.device through ConnectionManager and checks three things. The model
 * package from StandInServer must make scans come out with the sample's Lab, calibration from a
 * white-tile scan must set or refuse factors, and connects must fail in the expected ways. setUp
 * takes the white spectrum from the package for SERIAL in /server/spectro.json and builds a red
 * reflectance curve. assertMeasures has the device read a scaled copy of that curve and compares
 * the corrected Lab with the curve's own Lab. attempt uses the one result reference for discovery,
 * connection and errors, resetting it before each stage.
 */
package com.welnemex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.SpectroScan;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.VariableException;

import host.MainLooper;
import host.device.Spectro;
import host.server.StandInServer;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.welnemex.SdkHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Spectro through ConnectionManager and ColorInstrument, against the stand-in server and device. */
@RunWith(RobolectricTestRunner.class)
public class SpectroTest {

    private static final String SERIAL = "56341250A000";
    /** The package's graphs predict, for the device's sense values, a white-tile reading of 0.8 × its white spectrum. */
    private static final double WHITE_READING = 0.8;

    /**
     * One reference serves as every listener: discovery lists, ready instruments, errors and
     * calibration results all land here, so each stage sets it to null before it starts.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();
    /**
     * 31 values cover 400 to 700 nm in 10 nm steps, matching the SpectralCurve built in
     * assertMeasures.
     */
    private final double[] reflectance = new double[31];
    private double[] white;
    private Spectro spectro;

    @Before
    public void setUp() throws Exception {
        SdkHost.start();

        JsonObject pkg = new Gson().fromJson(new InputStreamReader(getClass().getResourceAsStream("/server/spectro.json"),
                StandardCharsets.UTF_8), JsonObject.class).getAsJsonObject("packages").getAsJsonObject(SERIAL);
        white = new Gson().fromJson(pkg.getAsJsonObject("info").getAsJsonObject("verification_tile_data")
                .get("white_spectrum"), double[].class);
        spectro = Spectro.known();
        for (int i = 0; i < reflectance.length; i++) {
            // A logistic step centred at 600 nm with width 15. It gives about 0.1 at 400 nm, 0.4
            // at 600 nm and about 0.699 at 700 nm.
            reflectance[i] = 0.1 + 0.6 / (1 + Math.exp(-(400 + 10 * i - 600) / 15.0)); // a red sample
        }
    }

    @Test
    public void connectRunsTheModelPackageAndScansComeBackCorrected() {
        ColorInstrument instrument = connect();
        assertEquals("11.0", instrument.getModel());
        // Both counts are read from the device during connect: 120 lifetime scans and 100 at the
        // last calibration.
        assertEquals(120, instrument.getScanCounts().getLifetimeScanCount());
        assertEquals(100, instrument.getScanCounts().getLastCalibrationScanCount());
        // The package is cached under the cache directory by serial, and its info.json must exist
        // after the first connect.
        File info = new File(RuntimeEnvironment.getApplication().getCacheDir(), "spectro/" + SERIAL + "/info.json");
        assertTrue(info.exists());
        // With no calibration done, a reading at 0.8 × the sample must still give the sample's
        // Lab, so the package's factors must undo WHITE_READING.
        assertMeasures(instrument, WHITE_READING);

        // The package is unchanged (same Last-Modified): the next connect keeps the stored one and its factors.
        assertTrue(info.delete());
        instrument.disconnect();
        assertTrue(MainLooper.runUntil(() -> !spectro.isConnected()));
        ColorInstrument again = connect();
        // info.json was deleted before reconnecting and is still absent, so the second connect
        // wrote nothing. Scans still correct at 0.8 all the same.
        assertFalse(info.exists());
        assertMeasures(again, WHITE_READING);
    }

    @Test
    public void calibrationFromAWhiteTileScanSetsTheFactors() {
        ColorInstrument instrument = connect();
        // A white tile read at 0.9 × its spectrum must give factors under which a sample read at
        // 0.9 comes out right.
        assertEquals(true, calibrate(instrument, 0.9));
        assertMeasures(instrument, 0.9);
        // Factors outside 0.1..2 are refused and the old ones kept.
        assertEquals(false, calibrate(instrument, 0.3));
        // The 0.9 factors must still hold after the refused calibration.
        assertMeasures(instrument, 0.9);
    }

    @Test
    public void aMissingModelPackageFailsTheCalibrationAndNoAnswerTheNetwork() {
        spectro = new Spectro("00:A0:50:77:88:99");
        // The serial is the address bytes reversed: 00:A0:50:77:88:99 gives 99887750A000. With no
        // package for it, connect fails with code 9012 carrying that serial, and the device ends
        // disconnected.
        CalibrationException missing = (CalibrationException) attempt();
        assertEquals(9012, missing.getCode());
        assertEquals("99887750A000", missing.getSerial());
        assertTrue(MainLooper.runUntil(() -> !spectro.isConnected()));

        spectro = Spectro.known();
        StandInServer.stop();
        try {
            // The known device, with the server down, must fail as a NetworkException with code
            // 9014.
            assertEquals(9014, ((NetworkException) attempt()).getCode());
        } finally {
            StandInServer.start();
        }
    }

    /** The link drops once the serial is read, and the scan counts never answer. */
    @Test
    public void aSpectroThatDropsTheLinkBeforeItsScanCountsFailsTheConnection() {
        // Disconnects through the BLE service right after the read whose uuid equals SERIAL.
        // Setting SPECTRO_SCAN_COUNTS to null leaves that characteristic unanswered, and the
        // connect must end with DEVICE_NOT_CONNECTED.
        spectro = new Spectro("00:A0:50:12:34:56") {
            @Override
            protected void afterRead(String uuid) {
                if (SERIAL.equals(uuid)) {
                    Variable.instance().getConnectionManager().getBluetoothLEService().disconnectDevice(device);
                }
            }
        };
        spectro.set(Spectro.SPECTRO_SCAN_COUNTS, null);
        assertEquals(VariableException.DEVICE_NOT_CONNECTED, ((VariableException) attempt()).getCode());
    }

    private ColorInstrument connect() {
        return (ColorInstrument) attempt();
    }

    /** Discovers and connects the Spectro: the ready instrument, or the connection's error. */
    private Object attempt() {
        ConnectionManager manager = Variable.instance().getConnectionManager();
        spectro.advertise();
        result.set(null);
        // The device list and any error both go into result. The contains check below fails the
        // test if the Spectro was not among the devices seen.
        manager.discoverBluetoothDevices(result::set, result::set, 100);
        assertTrue(MainLooper.runUntil(() -> result.get() != null));
        assertTrue(((List<BluetoothDevice>) result.get()).contains(spectro.device));
        BluetoothDevice device = spectro.device;
        result.set(null);
        // Only onDeviceReady sets result here; errors arrive through the third argument. result
        // therefore ends up holding either the ready instrument or the error.
        manager.connect(device, new DeviceConnectionListener() {
            @Override
            public void onDeviceReady(ColorInstrument instrument) {
                result.set(instrument);
            }

            @Override
            public void onStateChange(int previousState, int state, Object source) {
            }
        }, result::set);
        assertTrue(MainLooper.runUntil(() -> result.get() != null));
        return result.get();
    }

    /** The device reads the sample at gain × its reflectance; the corrected scan has the sample's Lab. */
    private void assertMeasures(ColorInstrument instrument, double gain) {
        spectro.sample(times(reflectance, gain));
        ColorScan scan = scan(instrument, false);
        assertTrue(scan instanceof SpectroScan);
        LabColor expected = new SpectralCurve(reflectance, 400, 10).toLab(Illuminants.D50, Observer.TWO_DEGREE);
        // The corrected Lab must lie within 0.01 DeltaE2000 of the curve's Lab under D50 and the
        // 2° observer.
        assertEquals(0, scan.getAdjustedLabColor().compare(ColorDelta.Types.DeltaE2000, expected), 0.01);
    }

    private Object calibrate(ColorInstrument instrument, double gain) {
        spectro.sample(times(white, gain));
        ColorScan tile = scan(instrument, true);
        result.set(null);
        // The success listener stores the boolean and the error listener stores the exception, so
        // calibrate returns whichever arrives first.
        instrument.setCalibrationScans(List.of(tile), (device, succeeded) -> result.set(succeeded), result::set);
        assertTrue(MainLooper.runUntil(() -> result.get() != null));
        return result.get();
    }

    private ColorScan scan(ColorInstrument instrument, boolean calibration) {
        AtomicReference<ColorScan> colour = new AtomicReference<>();
        AtomicReference<ColorScan> spectrum = new AtomicReference<>();
        OnColorCaptureListener listener = new OnColorCaptureListener() {
            @Override
            public void onColorCapture(ColorInstrument device, ColorScan scan) {
                colour.set(scan);
            }

            @Override
            public void onSpectrumCapture(ColorInstrument device, ColorScan scan) {
                spectrum.set(scan);
            }
        };
        if (calibration) {
            instrument.requestCalibration(listener, result::set);
        } else {
            instrument.requestColorScan(listener, result::set);
        }
        assertTrue(MainLooper.runUntil(() -> colour.get() != null));
        // A colour scan must also arrive as the spectrum capture, as the very same object. A
        // calibration scan must deliver no spectrum at all.
        assertEquals(calibration ? null : colour.get(), spectrum.get());
        return colour.get();
    }

    private static float[] times(double[] values, double gain) {
        float[] raw = new float[values.length];
        for (int i = 0; i < raw.length; i++) {
            // Scaled in double precision and then narrowed to float, the type the device is given.
            raw[i] = (float) (values[i] * gain);
        }
        return raw;
    }
}

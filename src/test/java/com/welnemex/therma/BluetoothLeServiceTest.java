/*
 * Exercises BluetoothLeService bound as an Android service under Robolectric, with BluetoothHost
 * and simulated devices answering GATT requests. The test registers itself on the default EventBus
 * and keeps every posted event, so checks filter events by class with of() after idle() has run
 * the main looper. Every test starts with connect(), which scans, lets the device advertise, stops
 * the scan, connects and idles so the connection events are already posted. The device objects
 * record each request they receive, which lets tests check the order in which the service issues
 * operations.
 */
package com.welnemex.therma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.controllers.callbacks.CalibrationSenseValueEvent;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.SignalStrengthReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.OledStatusEvent;
import com.welnemex.therma.events.bluetooth.TemperatureProbeReadingEvent;
import com.welnemex.therma.events.bluetooth.TemperatureReadingEvent;
import com.welnemex.therma.events.bluetooth.TemperatureScaleReadingEvent;
import com.welnemex.therma.events.web.FirmwareReadEvent;

import host.device.BluetoothHost;
import host.device.ColorMuse;
import host.device.Spectro;
import host.device.StandInDevice;
import host.device.Therma;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    /**
     * Every event posted while this instance is registered, in posting order; JUnit makes a new
     * instance, and so a new list, for each test.
     */
    private final List<Object> events = new ArrayList<>();
    private BluetoothLeService service;

    /**
     * A subscriber method taking Object receives events of every type from EventBus.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void bind() {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothHost.start();
        // Bound as the SDK's ConnectionManager binds it.
        app.bindService(new Intent(app, BluetoothLeService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((BluetoothLeService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Registered before idle() so that events posted while the service starts are collected as
        // well.
        EventBus.getDefault().register(this);
        idle();
    }

    @After
    public void unregister() {
        // The default EventBus is shared across tests, so each instance unregisters to stop
        // receiving later tests' events.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void connectedDeviceAnswersReadsWritesSignalStrengthAndRefresh() {
        ColorMuse muse = new ColorMuse("00:11:22:33:44:55");
        muse.battery(3.75f);
        muse.rssi(-42);
        connect(muse);
        assertEquals(List.of(2, 6), of(ConnectionStateChangedEvent.class).stream()
                .map(ConnectionStateChangedEvent::getConnectionState).collect(Collectors.toList()));
        assertEquals(List.of(muse.device), service.getConnectedDevices());

        // Three operations are queued together, and the single idle() lets all of them complete
        // and post their battery, connection confirm and signal strength events.
        service.readCharacteristic(muse.device, Characteristics.BATTERY);
        service.writeCharacteristic(muse.device, Characteristics.CONNECTION_CONFIRM, new byte[]{1});
        service.requestSignalStrength(muse.device);
        idle();
        assertEquals(3.75, of(BatteryVoltageReadEvent.class).get(0).getVoltage(), 0);
        assertEquals(muse.device, of(ConnectionConfirmEvent.class).get(0).getBluetoothDevice());
        assertEquals(-42, of(SignalStrengthReadEvent.class).get(0).getRssi());
        // The confirm write is second to last among the requests because the signal strength
        // request follows it.
        assertEquals("write " + Characteristics.CONNECTION_CONFIRM, muse.requests().get(muse.requests().size() - 2));

        muse.requests().clear();
        // A refresh issues a fixed sequence: battery, charging status, firmware, serial, the
        // confirm write, then the RSSI read.
        service.refreshDevice(muse.device);
        idle();
        assertEquals(List.of("read " + Characteristics.BATTERY, "read " + Characteristics.STATUS_CHARGING,
                "read " + Characteristics.FIRMWARE_VERSION, "read " + Characteristics.SERIAL,
                "write " + Characteristics.CONNECTION_CONFIRM, "rssi"), muse.requests());
    }

    @Test
    public void operationsRunOneAtATimeInOrderPastOnesThatIssueNothing() {
        ColorMuse muse = new ColorMuse("00:11:22:33:44:55");
        connect(muse);
        muse.requests().clear();
        events.clear();

        service.readCharacteristic(muse.device, Characteristics.BATTERY);
        service.readCharacteristic(muse.device, Characteristics.TEMPERATURE); // not on a ColorMuse
        service.readCharacteristic(muse.device, Characteristics.FIRMWARE_VERSION);
        // Before idle() only the first read has gone out, because the service sends one operation
        // and waits for its callback before starting the next.
        assertEquals(List.of("read " + Characteristics.BATTERY), muse.requests());

        idle();
        // The temperature read sends nothing and posts no event on a ColorMuse, yet the queue
        // moves on to the firmware read instead of stalling.
        assertEquals(List.of("read " + Characteristics.BATTERY, "read " + Characteristics.FIRMWARE_VERSION), muse.requests());
        assertEquals(List.of(BatteryVoltageReadEvent.class, FirmwareReadEvent.class),
                events.stream().map(Object::getClass).collect(Collectors.toList()));
    }

    @Test
    public void thermaReadingsScaleAndDisplay() {
        Therma therma = new Therma("00:11:22:33:44:66");
        connect(therma);
        therma.temperature(21.5f);
        therma.probe(63.25f);
        therma.previousReading(98.5f, true);
        // The previous reading arrives as a probe reading event after the probe's own 63.25.
        service.readCharacteristic(therma.device, Characteristics.PREVIOUS_READING);
        idle();
        assertEquals(List.of(21.5f), of(TemperatureReadingEvent.class).stream()
                .map(TemperatureReadingEvent::getTemperature).collect(Collectors.toList()));
        assertEquals(List.of(63.25f, 98.5f), of(TemperatureProbeReadingEvent.class).stream()
                .map(TemperatureProbeReadingEvent::getTemperature).collect(Collectors.toList()));

        // The write of "F" and the read that follows each post a scale event; the same holds for
        // the OLED write of 0 and its read, both of which report off.
        service.writeCharacteristic(therma.device, Characteristics.TEMPERATURE_SCALE, "F");
        service.readCharacteristic(therma.device, Characteristics.TEMPERATURE_SCALE);
        service.writeCharacteristic(therma.device, Characteristics.OLED_CONTROL, new byte[]{0});
        service.readCharacteristic(therma.device, Characteristics.OLED_CONTROL);
        idle();
        assertEquals(List.of("F", "F"), of(TemperatureScaleReadingEvent.class).stream()
                .map(TemperatureScaleReadingEvent::getScale).collect(Collectors.toList()));
        assertEquals(List.of(false, false), of(OledStatusEvent.class).stream()
                .map(OledStatusEvent::isOn).collect(Collectors.toList()));
    }

    @Test
    public void aConnectionThatNeverCompletesIsClosedAfterItsTimeout() {
        ColorMuse muse = new ColorMuse("00:11:22:33:44:55");
        List<BluetoothGatt> gatts = new ArrayList<>();
        // The interceptor collects each BluetoothGatt the service opens, so the test can check
        // later that it was closed; the connection never completes, and no battery characteristic
        // is found.
        shadowOf(muse.device).setGattConnectionInterceptor(gatts::add);
        connect(muse);
        assertFalse(service.getBleDevice(muse.device).has(Characteristics.BATTERY));

        // Advancing the main looper by 2.5 seconds passes the connection timeout. The service then
        // closes the gatt and posts a single state event, 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        assertEquals(List.of(0), of(ConnectionStateChangedEvent.class).stream()
                .map(ConnectionStateChangedEvent::getConnectionState).collect(Collectors.toList()));
    }

    @Test
    public void aFailedCalibrationReadGivesAnEventWithoutSenseValues() {
        Spectro spectro = new Spectro("00:A0:50:12:34:56");
        connect(spectro);
        // Calls the gatt callback directly with GATT_FAILURE and an empty calibration
        // characteristic; the service still posts a calibration event, with an empty sense value
        // array.
        service.getBleDevice(spectro.device).onCharacteristicRead(shadowOf(spectro.device).getBluetoothGatts().get(0),
                new BluetoothGattCharacteristic(UUID.fromString(Characteristics.CALIBRATION_CORRECTION_FACTOR), 0, 0),
                BluetoothGatt.GATT_FAILURE);
        assertEquals(0, of(CalibrationSenseValueEvent.class).get(0).getSenseValues().length);
    }

    /** Finds the device by scanning, as the SDK's scan callback does, and connects it. */
    private void connect(StandInDevice device) {
        // The callback hands each scan result to newBluetoothDevice, so the service knows the
        // device before connectDevice is called.
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                service.newBluetoothDevice(result);
            }
        };
        service.startLeScan(null, callback);
        // The device advertises while the scan is running, so its result reaches the callback
        // before stopLeScan.
        device.advertise();
        service.stopLeScan(callback);
        service.connectDevice(device.device);
        idle();
    }

    /**
     * Events of one type, in posting order.
     */
    private <T> List<T> of(Class<T> type) {
        return events.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /**
     * Runs every task queued on the main looper, so callbacks and events queued there have
     * happened by the time it returns.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

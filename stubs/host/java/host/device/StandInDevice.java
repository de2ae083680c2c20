/*
 * Stand-in for a BLE peripheral of the kinds the SDK drives (ColorMuse, Therma, Spectro), under
 * Robolectric: it advertises its service through the LE scanner shadow, serves one primary GATT
 * service through the GATT shadows, holds the values it is given, keeps what the client writes, and
 * answers every request later on the main looper, as a radio does.
 */
package host.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public abstract class StandInDevice {

    public static final String CONNECTION_CONFIRM = "3a796671-b41b-4b54-a929-00f880c8833b";
    public static final String BATTERY = "4aecb80d-0f0a-45d4-a2da-4796f114b8d3";
    public static final String STATUS_CHARGING = "9e60ce27-9f77-40f8-a916-2c0b5f606a68";
    public static final String FIRMWARE_VERSION = "591eddc9-0ebe-4512-af25-b83ce44d24de";
    public static final String SERIAL = "06bee248-ac7e-439a-aa35-07a6a500750a";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final UUID serviceUuid;
    private final BluetoothGattService service;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<String> requests = new ArrayList<>();
    private final Set<UUID> subscribed = new HashSet<>();
    /**
     * A real device's signal strength varies with distance, but here it stays at -50 dBm until
     * rssi() sets another value.
     */
    private int rssi = -50;
    private BluetoothGatt gatt;
    private Link link;
    private boolean connected;

    protected StandInDevice(String address, String serviceUuid) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.serviceUuid = UUID.fromString(serviceUuid);
        service = new BluetoothGattService(this.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(CONNECTION_CONFIRM, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(BATTERY, BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(STATUS_CHARGING, BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(FIRMWARE_VERSION, BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(SERIAL, BluetoothGattCharacteristic.PROPERTY_READ);
        battery(3.9f);
        charging(false, false);
        firmware(1, 0);
        serial(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Adds a characteristic to the service; one that notifies or indicates gets a CCCD. */
    protected void characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (updates(c)) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
    }

    /** Battery voltage in volts (BatteryVoltageReadEvent's layout). */
    public void battery(float volts) {
        set(BATTERY, ByteBuffer.allocate(4).putFloat(volts).array());
    }

    /** Charging flags (BatteryChargingIndicatorReadEvent's layout). */
    public void charging(boolean charging, boolean complete) {
        set(STATUS_CHARGING, new byte[]{(byte) ((charging ? 1 : 0) | (complete ? 2 : 0))});
    }

    /** Firmware version (FirmwareReadEvent's layout). */
    public void firmware(int major, int minor) {
        set(FIRMWARE_VERSION, new byte[]{(byte) major, (byte) minor});
    }

    /** Serial text, ASCII; the address until set. */
    public void serial(String serial) {
        set(SERIAL, serial.getBytes(StandardCharsets.US_ASCII));
    }

    public void rssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) shadowOf(gatt).setRssi(rssi);
    }

    /** The value a characteristic holds and answers reads with. */
    public void set(String uuid, byte[] value) {
        get(uuid).setValue(value);
    }

    /** What the characteristic holds now: its value, or what the client last wrote to it. */
    public byte[] value(String uuid) {
        return get(uuid).getValue();
    }

    /** Sets the value and, if the client subscribed to it, notifies or indicates it. */
    public void notify(String uuid, byte[] value) {
        BluetoothGattCharacteristic c = get(uuid);
        c.setValue(value);
        if (!connected || !subscribed.contains(c.getUuid())) return;
        final Link l = link;
        final BluetoothGatt g = gatt;
        // The client reads the characteristic's value: each of several queued updates carries its own.
        main.post(() -> {
            c.setValue(value);
            l.client.onCharacteristicChanged(g, c, value);
        });
    }

    /** The client wrote value to the characteristic; a device that acts on a command answers here. */
    protected void written(String uuid, byte[] value) {
    }

    /** Requests the device received, in order: "read <uuid>", "write <uuid>", "subscribe <uuid>", "rssi". */
    public List<String> requests() {
        return requests;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Sends one advertisement: to scans running now and, through the scanner shadow, to later ones. */
    public ScanResult advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return result;
    }

    /** Advertising data: flags and the complete list of 128-bit service UUIDs (one). */
    protected byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(17);
        out.write(0x07);
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits()).array();
        out.write(uuid, 0, 16);
        return out.toByteArray();
    }

    private BluetoothGattCharacteristic get(String uuid) {
        BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(uuid));
        if (c == null) throw new IllegalArgumentException("no characteristic " + uuid);
        return c;
    }

    private static boolean updates(BluetoothGattCharacteristic c) {
        return (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
    }

    /** Called once a read of this characteristic has been answered. */
    protected void afterRead(String uuid) {
    }

    /** A client opened a GATT to this device: serve the service and connect once connectGatt has returned. */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            if (updates(c)) shadow.allowCharacteristicNotification(c);
        }
        shadow.setRssi(rssi);
        link = new Link(shadow.getGattCallback());
        shadow.setGattCallback(link);
        gatt = newGatt;
        subscribed.clear();
        newGatt.connect();
    }

    /** Sits between the GATT shadow and the client's callback: records each request, answers it later. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGattCallback client;

        Link(BluetoothGattCallback client) {
            this.client = client;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            connected = state == BluetoothProfile.STATE_CONNECTED;
            main.post(() -> client.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> client.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            requests.add("read " + c.getUuid());
            // The client reads the characteristic's value: the answer carries the value read now.
            main.post(() -> {
                c.setValue(value);
                client.onCharacteristicRead(g, c, value, status);
                afterRead(c.getUuid().toString());
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            requests.add("write " + c.getUuid());
            main.post(() -> client.onCharacteristicWrite(g, c, status));
            written(c.getUuid().toString(), c.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            UUID uuid = d.getCharacteristic().getUuid();
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) subscribed.remove(uuid);
            else subscribed.add(uuid);
            requests.add("subscribe " + uuid);
            main.post(() -> client.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            requests.add("rssi");
            main.post(() -> client.onReadRemoteRssi(g, value, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> client.onMtuChanged(g, mtu, status));
        }
    }
}

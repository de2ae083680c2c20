/*
 * Android bound service that keeps one BlueGeckoController per Bluetooth LE device in deviceMap
 * and forwards connect, disconnect, read, write and signal strength requests to that controller.
 * Scan results go through newBluetoothDevice, which registers devices advertising one of three
 * GATT service UUIDs, or refreshes signal strength and advertising data for devices already known.
 * putBluetoothDevice can also register a device without a scan. Clients bind and reach the
 * instance through LocalBinder. onCreate caches the adapter used by the scan methods and passes
 * the service to OperationManager. Most per-device requests return silently for devices not in the
 * map.
 */
package com.welnemex.therma.controllers;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.ArrayMap;

import com.welnemex.therma.AdvertisingPacket;
import com.welnemex.therma.events.web.FirmwareDownloadCompleteEvent;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class BluetoothLeService extends Service {

    /**
     * Characteristic UUID strings in standard 36-character form, passed as characteristicUUID to
     * the read and write methods below.
     */
    public interface Characteristics {
        String SERIAL = "06bee248-ac7e-439a-aa35-07a6a500750a";
        String ERROR_NOTIFICATION = "8d6bfa01-c14e-4079-96f5-57a5b136fbdc";
        String FIRMWARE_VERSION = "591eddc9-0ebe-4512-af25-b83ce44d24de";
        String TEMPERATURE = "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7";
        String STATUS_CHARGING = "9e60ce27-9f77-40f8-a916-2c0b5f606a68";
        String SPECTRAL_SCAN = "80db9d9a-6db9-43fa-ac23-c38062ef3c9e";
        String COLOR_SCAN = "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2";
        String EMISSIVE_SPECTRAL_SCAN = "ec4ca502-982a-4fc2-82ec-033e37ab4fe9";
        String BUTTON_THERMA = "48b34b0a-081f-46e7-b973-979908e0f681";
        String BUTTON = "4229bdb5-8b55-4c6f-9216-d71ab06f246a";
        String SPECTRO_SCAN_COUNTS = "baf9126c-68d0-413a-884f-d1da34bee3fc";
        String TEMPERATURE_SCALE = "9e744af0-747a-4539-b65f-e6b9aae53394";
        String CALIBRATION_CORRECTION_FACTOR = "5357adb6-c11c-4c19-8bc0-a7c146003e5a";
        String PREVIOUS_READING = "7f8fbd65-f026-404f-a786-895b630edfb1";
        String BATTERY = "4aecb80d-0f0a-45d4-a2da-4796f114b8d3";
        String OLED_CONTROL = "d48193b1-911e-4b27-90d4-395b28244fdf";
        String STREAM_REQUEST = "d11e1160-6b54-4e92-ae41-d5686dff1514";
        String CONNECTION_CONFIRM = "3a796671-b41b-4b54-a929-00f880c8833b";
        String TEMPERATURE_PROBE = "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6";

        @Deprecated
        String OTA_CONTROL = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
        @Deprecated
        String OTA_DATA = "984227f3-34fc-4045-a5d0-2c581f81a153";
        @Deprecated
        String OTA1 = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
        @Deprecated
        String OTA2 = "a8a52e81-5c93-4f8f-b18f-96bba3387bab";


    }

    /**
     * Service UUIDs matched against a scan record's advertised service UUIDs in newBluetoothDevice
     * to choose the controller type.
     */
    public interface GattServices {
        String THERMA = "0b2785a6-b86f-4ccd-8385-accb93fc6988";
        String COLOR_MUSE = "26db67ab-fc40-420a-b080-2ce709bfb7d0";
        final String SPECTRO = "89504ca4-c879-446f-a10e-f6c2da131d41";
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Same-process binder: getService returns this instance, so bound clients call its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Static, so it works without a running service; false if the LE feature, the manager or the
     * adapter is missing, and it does not check whether Bluetooth is on.
     */
    public static boolean hasBluetoothHardware(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null) return false;

        return bluetoothManager.getAdapter() != null;
    }

    /**
     * Unlike hasBluetoothHardware, it also needs the adapter enabled; it is queried on every call,
     * so it tracks the current state.
     */
    public boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        return bluetoothManager != null &&
                bluetoothManager.getAdapter() != null &&
                bluetoothManager.getAdapter().isEnabled();
    }

    /**
     * Set once in onCreate; the scan methods check it for null before use.
     */
    private BluetoothAdapter mBluetoothAdapter;

    @Override
    public void onCreate() {
        super.onCreate();

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

        this.mBluetoothAdapter = bluetoothManager.getAdapter();

        // Called only after the adapter is cached.
        OperationManager.setService(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return mBinder; }

    /**
     * Entries are added only by putBluetoothDevice and newBluetoothDevice and never removed here,
     * so disconnected devices stay and the methods below filter on isConnected.
     */
    private final ArrayMap<BluetoothDevice, BlueGeckoController> deviceMap = new ArrayMap<>();

    /**
     * Counts entries whose controller reports a connection; with three known devices and one
     * connected, the result is 1.
     */
    public int getConnectedCount() {
        int connected = 0;
        for (BluetoothDevice device : deviceMap.keySet()) {
            connected += (deviceMap.get(device).isConnected() ? 1 : 0);
        }
        return connected;
    }

    /**
     * Copies every key, then drops disconnected ones from the copy; the loop runs over the map's
     * keys, not the list being changed, and the caller gets a new list.
     */
    public @NonNull List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> retList = new ArrayList<>(deviceMap.keySet());
        for (BluetoothDevice device : deviceMap.keySet()) {
            if (!deviceMap.get(device).isConnected()) {
                retList.remove(device);
            }
        }
        return retList;
    }

    /**
     * containsKey comes first, so an unknown device gives false instead of calling isConnected on
     * null.
     */
    public boolean isDeviceConnected(@NonNull BluetoothDevice device) {
        return deviceMap.containsKey(device) && deviceMap.get(device).isConnected();
    }

    /**
     * The device must already be registered by a scan or putBluetoothDevice; the service itself is
     * passed to connect as the context.
     */
    public void connectDevice(@NonNull BluetoothDevice device) {
        if (!deviceMap.containsKey(device)) return;
        deviceMap.get(device).connect(this, device);
    }

    public void disconnectDevice(@NonNull BluetoothDevice device) {
        if (!deviceMap.containsKey(device)) return;
        deviceMap.get(device).disconnect(device);
    }

    /**
     * Every uploadFirmware overload, including the three-argument one, throws a RuntimeException
     * on every call.
     */
    @Deprecated
    public void uploadFirmware(@NonNull BluetoothDevice device, @NonNull FirmwareDownloadCompleteEvent event) {
        throw new RuntimeException("i'm no longer implemented");
    }

    @Deprecated
    public void uploadFirmware(@NonNull BluetoothDevice device, @NonNull byte[] imageFile) {
        throw new RuntimeException("i'm no longer implemented");
    }

    public void uploadFirmware(@NonNull BluetoothDevice device, @NonNull byte[] imageFile, boolean force) {
        throw new RuntimeException("i'm no longer implemented");
    }

    /**
     * Sorts in place, strongest first; every device in the list must be registered, or the
     * comparator throws IllegalArgumentException. With RSSI -40 and -70, compare(-70, -40) is
     * negative, so -40 comes first.
     */
    public void sortBySignalStrength(List<BluetoothDevice> toSort) {
        Collections.sort(toSort, new Comparator<BluetoothDevice>() {
            @Override
            public int compare(BluetoothDevice dev1, BluetoothDevice dev2) {
                BlueGeckoController entry1 = getBleDevice(dev1);
                BlueGeckoController entry2 = getBleDevice(dev2);
                if ((entry1 == null) || (entry2 == null)) {
                    throw new IllegalArgumentException("unknown bluetooth device...");
                }
                // strongest signal first
                return Integer.compare(entry2.getRssiStrength(), entry1.getRssiStrength());
            }
        });
    }

    /**
     * Starts the device at a weak RSSI of -100 until a scan updates it; an existing entry is kept
     * unchanged, including its service UUID.
     */
    public void putBluetoothDevice(@NonNull BluetoothDevice device, @NonNull String gattUUID) {
        if (!deviceMap.containsKey(device)) {
            deviceMap.put(device, new BlueGeckoController(gattUUID, -100));
        }
    }

    /**
     * Returns true if the device was known or has just been added. A missing scan record throws
     * NullPointerException. A record with no service UUIDs returns false before any update, even
     * for a known device.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean newBluetoothDevice(ScanResult scan) {
        ScanRecord scanRecord = Objects.requireNonNull(scan.getScanRecord());
        List<ParcelUuid> serviceUUIDs = scanRecord.getServiceUuids();
        if (serviceUUIDs == null) {
            return false;
        }
        final BluetoothDevice device = scan.getDevice();

        // For a known device, updates RSSI, and when SPECTRO is advertised, replaces its
        // advertising packet with the manufacturer data under ID 0x02FF.
        if (deviceMap.containsKey(device)) {
            if (serviceUUIDs.contains(ParcelUuid.fromString(BluetoothLeService.GattServices.SPECTRO))) {
                byte[] packet = scanRecord.getManufacturerSpecificData(0x02FF);
                deviceMap.get(device).advertisingData = new AdvertisingPacket(packet);
            }
            deviceMap.get(device).setRssiStrength(scan.getRssi());

            return true;

        } else if (serviceUUIDs.contains(ParcelUuid.fromString(GattServices.COLOR_MUSE))) {
            deviceMap.put(device, new BlueGeckoController(GattServices.COLOR_MUSE, scan.getRssi()));

            return true;

        } else if (serviceUUIDs.contains(ParcelUuid.fromString(GattServices.THERMA))) {
            deviceMap.put(device, new BlueGeckoController(GattServices.THERMA, scan.getRssi()));

            return true;

        } else if (serviceUUIDs.contains(ParcelUuid.fromString(GattServices.SPECTRO))) {
            // getManufacturerSpecificData returns null when the record has no data under this ID,
            // and that value goes to AdvertisingPacket as is.
            byte[] packet = scanRecord.getManufacturerSpecificData(0x02FF);
            BlueGeckoController newDevice = new BlueGeckoController(GattServices.SPECTRO, scan.getRssi());
            newDevice.advertisingData = new AdvertisingPacket(packet);

            deviceMap.put(device, newDevice);

            return true;
        }
        // Records with none of the three services leave the map unchanged.
        return false;
    }

    /**
     * Returns without scanning when there is no adapter or Bluetooth is off, so the callback gets
     * no results.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startLeScan(@Nullable List<ScanFilter> scanFilters, ScanSettings settings, ScanCallback callback) {
        if (this.mBluetoothAdapter == null || !this.mBluetoothAdapter.isEnabled()) { return; }

        this.mBluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, settings, callback);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startLeScan(@Nullable List<ScanFilter> scanFilters, ScanCallback callback) {
        if (this.mBluetoothAdapter == null || !this.mBluetoothAdapter.isEnabled()) { return; }

        // Balanced scan mode; on API 23 and up it also asks for few-advertisement, aggressive
        // matching, builder options not available below that level.
        ScanSettings.Builder makeSettings = (new ScanSettings.Builder())
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            makeSettings = makeSettings
                    .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        startLeScan(scanFilters, makeSettings.build(), callback);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopLeScan(ScanCallback callback) {
        // Without an adapter, or while Bluetooth is off (Android returns no LE scanner then),
        // stopping is skipped.
        if (mBluetoothAdapter == null || mBluetoothAdapter.getBluetoothLeScanner() == null) { return; }

        mBluetoothAdapter.getBluetoothLeScanner().stopScan(callback);
    }

    /**
     * Null for any device not registered.
     */
    @Nullable
    public BlueGeckoController getBleDevice(@NonNull BluetoothDevice dev) {
        return deviceMap.get(dev);
    }

    public void requestSignalStrength(@NonNull BluetoothDevice device) {
        BlueGeckoController bleDevice = deviceMap.get(device);
        if (bleDevice == null) return;

        bleDevice.requestRSSI();
    }

    /**
     * Only for devices that are registered and connected: reads battery, charging status, firmware
     * version and serial, then sends the connection confirm and requests RSSI.
     */
    public void refreshDevice(@NonNull BluetoothDevice device) {
        BlueGeckoController bleDevice = deviceMap.get(device);
        if (bleDevice == null) return;

        if (!isDeviceConnected(device)) return;

        bleDevice.read(Characteristics.BATTERY);
        bleDevice.read(Characteristics.STATUS_CHARGING);
        bleDevice.read(Characteristics.FIRMWARE_VERSION);
        bleDevice.read(Characteristics.SERIAL);
        bleDevice.sendConnectionConfirm();
        bleDevice.requestRSSI();

        // device type 2 also reports its scan counts
        if (bleDevice.getDeviceType() == BlueGeckoController.Devices.SPECTRO) {
            bleDevice.read(Characteristics.SPECTRO_SCAN_COUNTS);
        }
    }

    /**
     * Unknown devices are ignored; the UUID string goes to the controller unchanged.
     */
    public void readCharacteristic(@NonNull BluetoothDevice device, @NonNull String characteristicUUID) {
        if (!deviceMap.containsKey(device)) return;

        deviceMap.get(device).read(characteristicUUID);
    }

    /**
     * Encodes the string as ASCII, one byte per character, so "F" becomes the single byte 0x46 and
     * characters outside ASCII become '?'. The whole array is written from offset 0.
     */
    public void writeCharacteristic(@NonNull BluetoothDevice device, @NonNull String characteristicUUID, @NonNull String value) {
        if (!deviceMap.containsKey(device)) return;

        byte[] encodedBytes = value.getBytes(Charset.forName("ASCII"));

        deviceMap.get(device).write(characteristicUUID, encodedBytes, 0, encodedBytes.length);
    }

    /**
     * Writes the whole array from offset 0; unknown devices are ignored.
     */
    public void writeCharacteristic(@NonNull BluetoothDevice device, @NonNull String characteristicUUID, @NonNull byte[] encodedBytes) {
        if (!deviceMap.containsKey(device)) return;

        deviceMap.get(device).write(characteristicUUID, encodedBytes, 0, encodedBytes.length);
    }
}

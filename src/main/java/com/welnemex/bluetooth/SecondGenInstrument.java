/*
 * Drives one spectrophotometer. connect fills deviceRecord through an asynchronous chain.
 * requestScan writes the stream request, and onSpectralScan joins the indicated packets into one
 * SpectroScan. setCalibrationScans derives new correction factors off the calling thread.
 * deviceRecord is the state they share: getModel, isCalibrated, buildScan and adaptCalibration
 * read it and fall back or fail while it is null. A scan has to be requested before its packets
 * arrive, because onSpectralScan drops events while no listener is waiting.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.bluetooth.spectro.SpectroScan;
import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.search.ColorSearchTerm;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;

import io.realm.Realm;

import java.nio.ByteBuffer;
import java.util.Collection;

import java8.util.concurrent.CompletableFuture;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The Spectro (device type 2, model "11.0"). Connecting loads its module record and model package,
 * syncs the scan counts and correction factors with the device, then reports ready. A scan is
 * requested on STREAM_REQUEST and arrives as SPECTRAL_SCAN packets; each value is multiplied by
 * its wavelength's correction factor.
 */
public class SecondGenInstrument extends BaseColorInstrument {

    /** Bits of the adjustment mask SpectroModel.runModel takes. */
    public static final long SKIP_LED_ADJUSTMENT = 1;
    /**
     * Each option is its own bit, so options can be ORed into one mask.
     */
    public static final long LED_ADJUSTMENT = 2;
    public static final long STOP_AFTER_LED_ADJUSTMENT = 4;
    /** The whole model chain, with no LED adjustment. */
    static long modelOptions = 0;

    /**
     * Characteristic that gets the single byte 0x01 to start a spectral scan.
     */
    private static final String STREAM_REQUEST = "d11e1160-6b54-4e92-ae41-d5686dff1514";

    /**
     * Assigned outside this file; while it is null, nothing is incremented and scans report a
     * lifetime count of -1.
     */
    ScanCount scanCount;
    /**
     * Null until the connect chain stores it; while null, getModel falls back, isCalibrated is
     * false and calibration throws.
     */
    private ChromaModuleInfo deviceRecord;
    /**
     * Non-null only while a scan is pending; onSpectralScan ignores packets whenever it is null.
     */
    private OnColorCaptureListener scanListener;
    private boolean calibrationScan;
    /**
     * One slot per packet index of the scan in progress, sized from the first packet's count and
     * reset by requestScan.
     */
    private float[][] packets;

    SecondGenInstrument(@NonNull BluetoothDevice device, @NonNull BluetoothLeService service) {
        super(device, service);
    }

    static void log(String message) {
        Log.d("Variable-SDK", message);
    }

    @Override
    protected int calculateBatteryLevel(double voltage) {
        // Linear between 3.5 V and 4.0 V: 3.75 V gives floor(100 × 0.25 / 0.5) = 50, 4.2 V gives
        // 100 and 3.4 V gives 0.
        return voltage >= 4.0 ? 100 : voltage < 3.5 ? 0 : (int) Math.floor(100 * ((voltage - 3.5) / .5d));
    }

    @AnyThread
    @Override
    ColorInstrument connect(@NonNull String serial, @NonNull DeviceConnectionListener listener, @NonNull OnErrorListener errorListener) {
        // If an earlier stage fails, thenApply is skipped and ConnectionResultHandler receives the
        // exception instead of the record.
        CalibrationLoader.loadCalibrationFuture(service.getApplicationContext(), serial, null)
                .handle(new SpectroInfoFetcher(this))
                .thenApply(this::setDeviceRecord)
                .handle(new ConnectionResultHandler(this, errorListener, listener));
        // Returns before the chain finishes; readiness and errors arrive only through the two
        // listeners.
        return this;
    }

    /**
     * Passes the record on, so ConnectionResultHandler still receives it after it is stored.
     */
    private ChromaModuleInfo setDeviceRecord(ChromaModuleInfo record) {
        deviceRecord = record;
        return record;
    }

    @NonNull
    @Override
    public String getModel() {
        return deviceRecord == null || deviceRecord.getModel() == null ? ColorSearchTerm.SPECTRO : deviceRecord.getModel();
    }

    @Nullable
    @Override
    public ScanCount getScanCounts() {
        return scanCount;
    }

    @Override
    public boolean isCalibrated() {
        return deviceRecord != null && CalibrationUtil.readCorrectionFactors(deviceRecord) != null;
    }

    /** Scans the white tile; the scan reaches onColorCapture with its values uncorrected. */
    @Override
    public void requestCalibration(@NonNull OnColorCaptureListener listener, @Nullable OnErrorListener errorListener) {
        requestScan(listener, true);
    }

    @UiThread
    @Override
    public void requestColorScan(@NonNull OnColorCaptureListener listener, @Nullable OnErrorListener errorListener) {
        // Without correction factors a scan cannot be corrected, so no write is issued and only
        // errorListener hears of it.
        if (!isCalibrated()) {
            if (errorListener != null) {
                errorListener.onError(new VariableException(9008, "Device not calibrated"));
            }
            return;
        }
        requestScan(listener, false);
    }

    private void requestScan(OnColorCaptureListener listener, boolean calibration) {
        // A second request before the first completes replaces the listener and discards any
        // packets already received.
        scanListener = listener;
        calibrationScan = calibration;
        packets = null;
        // Only the request is written here; the values come back later as SpectralScanEvent
        // indications.
        service.writeCharacteristic(getPeripheral(), STREAM_REQUEST, new byte[]{0x01});
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpectralScan(SpectralScanEvent event) {
        // EventBus delivers every device's packets to every subscriber, so events are matched by
        // address.
        if (scanListener == null || !event.getBluetoothDevice().getAddress().equals(getPeripheral().getAddress())) {
            return;
        }
        // The first packet to arrive fixes the array size, whatever its index.
        if (packets == null) {
            packets = new float[event.getPacketCount()][];
        }
        packets[event.getPacketIndex()] = event.getValues();
        // Returns until every index has arrived, so packets may come in any order.
        for (float[] packet : packets) {
            if (packet == null) return;
        }
        // Joins packets in index order: counts of 10, 10 and 11 values give 31 raw values.
        float[] raw = new float[0];
        for (float[] packet : packets) {
            float[] joined = new float[raw.length + packet.length];
            System.arraycopy(raw, 0, joined, 0, raw.length);
            System.arraycopy(packet, 0, joined, raw.length, packet.length);
            raw = joined;
        }
        // Cleared before the callback, so late packets are ignored and the listener may request
        // the next scan from inside onColorCapture.
        OnColorCaptureListener listener = scanListener;
        scanListener = null;
        // A calibration scan gets null factors, which leaves its values as measured.
        SpectroScan scan = buildScan(raw, calibrationScan ? null : CalibrationUtil.readCorrectionFactors(deviceRecord));
        listener.onColorCapture(this, scan);
        // Only corrected scans are reported as spectra.
        if (!calibrationScan) {
            listener.onSpectrumCapture(this, scan);
        }
    }

    private SpectroScan buildScan(float[] raw, @Nullable float[] factors) {
        float[] corrected = new float[raw.length];
        for (int i = 0; i < raw.length; i++) {
            // With factor 1.5, a raw value of 0.6 becomes 0.9.
            corrected[i] = factors == null ? raw[i] : raw[i] * factors[i];
        }
        float[] whiteSpectrum = deviceRecord == null ? null
                : CalibrationUtil.parseWhiteSpectrum(CalibrationUtil.parseInfoJson(deviceRecord), "white_spectrum");
        // Incremented before the scan is built, so the scan carries a count that includes itself.
        if (scanCount != null) {
            scanCount.incrementLifetimeScanCount();
        }
        String batch = deviceRecord == null || deviceRecord.getBatch() == null ? "" : deviceRecord.getBatch();
        // Passes 400, 400 + 10 × n and 10; 31 values give 400, 710 and 10.
        return new SpectroScan(getSerial(), getModel(), batch, -1.0f, raw, factors, whiteSpectrum, corrected,
                400, 400 + 10 * raw.length, 10, scanCount == null ? -1 : scanCount.getLifetimeScanCount());
    }

    /**
     * Takes one white-tile scan: the new correction factors map its values onto the module's white
     * spectrum. Reports false, and keeps the old factors, when a factor falls outside 0.1 to 2.
     */
    @Override
    public <T extends ColorScan> void setCalibrationScans(Collection<T> scans, OnCalibrationResultListener callback,
                                                          OnErrorListener<VariableException> listener) {
        // Runs adaptCalibration on the common pool; its thrown exception or Boolean result reaches
        // CalibrationResultHandler through handle.
        CompletableFuture.supplyAsync(() -> adaptCalibration(scans))
                .handle(new CalibrationResultHandler(this, listener, callback));
    }

    private <T extends ColorScan> Boolean adaptCalibration(Collection<T> scans) {
        JsonObject info = deviceRecord == null ? null : CalibrationUtil.parseInfoJson(deviceRecord);
        float[] white = info == null ? null : CalibrationUtil.parseWhiteSpectrum(info, "white_spectrum");
        // Short-circuiting keeps a null deviceRecord from being dereferenced, since white is then
        // null.
        if (scans.size() != 1 || white == null || deviceRecord.calibrationData() == null) {
            throw new RuntimeException(new VariableException(VariableException.CALIBRATION_FAILURE, "cannot calibrate from these scans"));
        }
        double[] raw = scans.iterator().next().getRawColor();
        // Holds one 4-byte big-endian float per wavelength present in both arrays.
        ByteBuffer factors = ByteBuffer.allocate(Math.min(raw.length, white.length) * Float.BYTES);
        for (int i = 0; i < raw.length && i < white.length; i++) {
            // A white value of 0.9 over a raw value of 0.6 gives 1.5.
            float factor = (float) (white[i] / raw[i]);
            // Negated so that NaN, from 0/0, also fails; nothing has been written to the record at
            // that point.
            if (!(factor >= 0.1f && factor <= 2f)) {
                return false;
            }
            factors.putFloat(factor);
        }
        // Factors overwrite the record's calibration data from byte 136: 31 factors fill bytes 136
        // to 259.
        System.arraycopy(factors.array(), 0, deviceRecord.calibrationData(), 136, factors.capacity());
        // The transaction stores the modified record; try-with-resources closes the Realm
        // afterwards.
        try (Realm realm = Realm.getInstance(RealmManager.getDefaultConfig())) {
            realm.executeTransaction(r -> r.insertOrUpdate(deviceRecord));
        }
        return true;
    }
}

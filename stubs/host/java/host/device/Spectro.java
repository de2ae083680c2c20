/*
 * Stand-in for a Spectro spectrophotometer (service 89504ca4-...): the common characteristics, the
 * error notification, the spectral-scan and button indications, the scan-count and calibration
 * sense-value reads, and the manufacturer data (company 0x02FF) it is given in its advertisement. A
 * scan request (0x01 on STREAM_REQUEST) is answered with spectral-scan indications of the raw values
 * of the sample it is given.
 */
package host.device;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class Spectro extends StandInDevice {

    public static final String SERVICE = "89504ca4-c879-446f-a10e-f6c2da131d41";
    public static final String ERROR_NOTIFICATION = "8d6bfa01-c14e-4079-96f5-57a5b136fbdc";
    public static final String SPECTRAL_SCAN = "80db9d9a-6db9-43fa-ac23-c38062ef3c9e";
    public static final String BUTTON = "4229bdb5-8b55-4c6f-9216-d71ab06f246a";
    public static final String SPECTRO_SCAN_COUNTS = "baf9126c-68d0-413a-884f-d1da34bee3fc";
    public static final String CALIBRATION_CORRECTION_FACTOR = "5357adb6-c11c-4c19-8bc0-a7c146003e5a";
    public static final String STREAM_REQUEST = "d11e1160-6b54-4e92-ae41-d5686dff1514";
    /** Values per spectral-scan packet: 2 + 15 × 4 bytes fit the 68-byte MTU a Spectro link has. */
    private static final int PACKET_VALUES = 15;

    private byte[] manufacturerData;
    private float[] sample = new float[0];

    public Spectro(String address) {
        super(address, SERVICE);
        characteristic(ERROR_NOTIFICATION, PROPERTY_NOTIFY);
        characteristic(SPECTRAL_SCAN, PROPERTY_INDICATE);
        characteristic(BUTTON, PROPERTY_INDICATE);
        characteristic(SPECTRO_SCAN_COUNTS, PROPERTY_READ);
        characteristic(CALIBRATION_CORRECTION_FACTOR, PROPERTY_READ);
        characteristic(STREAM_REQUEST, PROPERTY_WRITE);
        scanCounts(0, 0);
        set(CALIBRATION_CORRECTION_FACTOR, new byte[64]);
    }

    /**
     * The Spectro whose model package the stand-in server holds (serial 56341250A000): its address,
     * scan counts (calibrated since new, so the SDK reads its sense values) and the sense values of
     * the server's data.
     */
    public static Spectro known() {
        JsonObject data = new Gson().fromJson(new InputStreamReader(Spectro.class.getResourceAsStream(
                "/server/spectro.json"), StandardCharsets.UTF_8), JsonObject.class);
        Spectro spectro = new Spectro("00:A0:50:12:34:56");
        spectro.scanCounts(120, 100);
        spectro.senseValues(new Gson().fromJson(
                data.getAsJsonObject("packages").getAsJsonObject("56341250A000").get("sense"), int[].class));
        return spectro;
    }

    /** Lifetime and last-calibration scan counts (SpectroScanCountEvent's layout). */
    public void scanCounts(long lifetime, long lastCalibrated) {
        set(SPECTRO_SCAN_COUNTS, ByteBuffer.allocate(8).putInt((int) lifetime).putInt((int) lastCalibrated).array());
    }

    /** Calibration sense values, raw unsigned 16-bit (CalibrationSenseValueEvent's layout). */
    public void senseValues(int... raw) {
        ByteBuffer bytes = ByteBuffer.allocate(2 * raw.length);
        for (int value : raw) bytes.putChar((char) value);
        set(CALIBRATION_CORRECTION_FACTOR, bytes.array());
    }

    /** The raw values, at 400 nm + 10 nm·i, that the next scans measure. */
    public void sample(float... raw) {
        sample = raw.clone();
    }

    /** Manufacturer-specific data sent in later advertisements; null sends none. */
    public void manufacturerData(byte[] data) {
        manufacturerData = data;
    }

    public void error(byte... code) {
        notify(ERROR_NOTIFICATION, code);
    }

    public void pressButton() {
        notify(BUTTON, new byte[]{1});
    }

    /** A scan request: the sample as SPECTRAL_SCAN packets (SpectralScanEvent's layout). */
    @Override
    protected void written(String uuid, byte[] value) {
        if (!STREAM_REQUEST.equals(uuid) || value == null || value.length == 0 || value[0] != 1) return;
        int count = (sample.length + PACKET_VALUES - 1) / PACKET_VALUES;
        for (int p = 0; p < count; p++) {
            int n = Math.min(PACKET_VALUES, sample.length - p * PACKET_VALUES);
            ByteBuffer packet = ByteBuffer.allocate(2 + 4 * n).put((byte) p).put((byte) count);
            for (int i = 0; i < n; i++) packet.putFloat(sample[p * PACKET_VALUES + i]);
            notify(SPECTRAL_SCAN, packet.array());
        }
    }

    @Override
    protected byte[] advertisement() {
        byte[] base = super.advertisement();
        if (manufacturerData == null) return base;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(base, 0, base.length);
        out.write(3 + manufacturerData.length);
        out.write(0xFF);
        out.write(0xFF);
        out.write(0x02);
        out.write(manufacturerData, 0, manufacturerData.length);
        return out.toByteArray();
    }
}

/*
 * Stand-in for a ColorMuse colorimeter (service 26db67ab-...): the common characteristics, the
 * button indication and the colour-scan read, which answers with the raw counts it is given. known()
 * is the ColorMuse of stubs/host/resources/device/colormuse.json, the module the stand-in server
 * knows: its address, status values and the raw counts of the samples put under it.
 */
package host.device;

import android.bluetooth.BluetoothGattCharacteristic;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public class ColorMuse extends StandInDevice {

    public static final String SERVICE = "26db67ab-fc40-420a-b080-2ce709bfb7d0";
    public static final String BUTTON = "4229bdb5-8b55-4c6f-9216-d71ab06f246a";
    public static final String COLOR_SCAN = "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2";

    private static final JsonObject DATA = new Gson().fromJson(new InputStreamReader(
            ColorMuse.class.getResourceAsStream("/device/colormuse.json"), StandardCharsets.UTF_8), JsonObject.class);

    private final Queue<String> placed = new ArrayDeque<>();

    public ColorMuse(String address) {
        super(address, SERVICE);
        characteristic(BUTTON, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        characteristic(COLOR_SCAN, BluetoothGattCharacteristic.PROPERTY_READ);
        scan(0, 0, 0);
    }

    /** The ColorMuse of the data file, with its serial, battery voltage, charging state and firmware. */
    public static ColorMuse known() {
        ColorMuse muse = new ColorMuse(DATA.get("address").getAsString());
        muse.serial(DATA.get("serial").getAsString());
        muse.battery(DATA.get("battery_volts").getAsFloat());
        muse.charging(DATA.get("charging").getAsBoolean(), DATA.get("charging_complete").getAsBoolean());
        JsonArray firmware = DATA.getAsJsonArray("firmware");
        muse.firmware(firmware.get(0).getAsInt(), firmware.get(1).getAsInt());
        return muse;
    }

    /**
     * Puts samples of the data file ("calibration tile", "orange", ...) under the device one after
     * another, as a person does: each colour-scan read gives the raw counts of the one under it, and
     * then the next is put there; the last stays.
     */
    public void place(String... samples) {
        placed.clear();
        placed.addAll(Arrays.asList(samples));
        afterRead(COLOR_SCAN);
    }

    @Override
    protected void afterRead(String uuid) {
        if (uuid.equals(COLOR_SCAN) && !placed.isEmpty()) {
            JsonArray raw = DATA.getAsJsonObject("samples").getAsJsonObject(placed.poll()).getAsJsonArray("raw");
            scan(raw.get(0).getAsInt(), raw.get(1).getAsInt(), raw.get(2).getAsInt());
        }
    }

    /** A sample's Lab (D50, 2°) as the data file gives it. */
    public static double[] lab(String sample) {
        return new Gson().fromJson(DATA.getAsJsonObject("samples").getAsJsonObject(sample).get("lab_d50"), double[].class);
    }

    /** Raw x, y, z counts that colour-scan reads answer with (ScanEvent's layout). */
    public void scan(int x, int y, int z) {
        set(COLOR_SCAN, ByteBuffer.allocate(6).putShort((short) x).putShort((short) y).putShort((short) z).array());
    }

    public void pressButton() {
        notify(BUTTON, new byte[]{1});
    }
}

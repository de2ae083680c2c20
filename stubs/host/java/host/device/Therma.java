/*
 * Stand-in for a Therma thermometer (service 0b2785a6-...): the common characteristics, the button,
 * temperature and probe indications, the previous reading, the scale and the display switch. It
 * sends the readings it is given in the layout of TemperatureReadingEvent.
 */
package host.device;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class Therma extends StandInDevice {

    public static final String SERVICE = "0b2785a6-b86f-4ccd-8385-accb93fc6988";
    public static final String BUTTON_THERMA = "48b34b0a-081f-46e7-b973-979908e0f681";
    public static final String TEMPERATURE = "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7";
    public static final String TEMPERATURE_PROBE = "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6";
    public static final String TEMPERATURE_SCALE = "9e744af0-747a-4539-b65f-e6b9aae53394";
    public static final String PREVIOUS_READING = "7f8fbd65-f026-404f-a786-895b630edfb1";
    public static final String OLED_CONTROL = "d48193b1-911e-4b27-90d4-395b28244fdf";

    public Therma(String address) {
        super(address, SERVICE);
        characteristic(BUTTON_THERMA, PROPERTY_INDICATE);
        characteristic(TEMPERATURE, PROPERTY_INDICATE | PROPERTY_READ);
        characteristic(TEMPERATURE_PROBE, PROPERTY_INDICATE | PROPERTY_READ);
        characteristic(TEMPERATURE_SCALE, PROPERTY_READ | PROPERTY_WRITE);
        characteristic(PREVIOUS_READING, PROPERTY_READ);
        characteristic(OLED_CONTROL, PROPERTY_READ | PROPERTY_WRITE);
        set(TEMPERATURE, reading(0, 'I'));
        set(TEMPERATURE_PROBE, reading(0, 'P'));
        set(PREVIOUS_READING, reading(0, 'I'));
        set(TEMPERATURE_SCALE, "C".getBytes(StandardCharsets.US_ASCII));
        set(OLED_CONTROL, new byte[]{1});
    }

    /** Indicates a reading of the infrared sensor. */
    public void temperature(float degrees) {
        notify(TEMPERATURE, reading(degrees, 'I'));
    }

    /** Indicates a reading of the probe. */
    public void probe(float degrees) {
        notify(TEMPERATURE_PROBE, reading(degrees, 'P'));
    }

    /** The reading that PREVIOUS_READING answers with. */
    public void previousReading(float degrees, boolean probe) {
        set(PREVIOUS_READING, reading(degrees, probe ? 'P' : 'I'));
    }

    /** A button press: mode 0/1 temperature, 2/3 probe; 1 and 3 carry the reading. */
    public void pressButton(int mode, float degrees) {
        notify(BUTTON_THERMA, reading(degrees, mode));
    }

    private static byte[] reading(float degrees, int type) {
        return ByteBuffer.allocate(5).putFloat(degrees).put((byte) type).array();
    }
}

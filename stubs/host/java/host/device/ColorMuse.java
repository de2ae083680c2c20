/*
 * Stand-in for a ColorMuse colorimeter (service 26db67ab-...): the common characteristics, the
 * button indication and the colour-scan read, which answers with the raw counts it is given.
 */
package host.device;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;

public class ColorMuse extends StandInDevice {

    public static final String SERVICE = "26db67ab-fc40-420a-b080-2ce709bfb7d0";
    public static final String BUTTON = "4229bdb5-8b55-4c6f-9216-d71ab06f246a";
    public static final String COLOR_SCAN = "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2";

    public ColorMuse(String address) {
        super(address, SERVICE);
        characteristic(BUTTON, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        characteristic(COLOR_SCAN, BluetoothGattCharacteristic.PROPERTY_READ);
        scan(0, 0, 0);
    }

    /** Raw x, y, z counts that colour-scan reads answer with (ScanEvent's layout). */
    public void scan(int x, int y, int z) {
        set(COLOR_SCAN, ByteBuffer.allocate(6).putShort((short) x).putShort((short) y).putShort((short) z).array());
    }

    public void pressButton() {
        notify(BUTTON, new byte[]{1});
    }
}

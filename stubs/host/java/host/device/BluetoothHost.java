/*
 * Stand-in for the Android system's Bluetooth part under Robolectric: turns the adapter on with the
 * LE feature, and creates BluetoothLeService and answers bindService for it as the system would.
 */
package host.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welnemex.therma.controllers.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class BluetoothHost {

    private BluetoothHost() {
    }

    /** Returns the service that a bindService(new Intent(context, BluetoothLeService.class), ...) reaches. */
    public static BluetoothLeService start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        Intent intent = new Intent(app, BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
        return service;
    }
}

/*
 * The start, with Robolectric as the Android host: starts the stand-in servers and Bluetooth, launches
 * MainActivity under the Mono runtime stand-in and runs the main thread until the managed side is done;
 * every call that reaches the managed side is printed. Run with (README):
 * mvn -q test-compile exec:exec@start -Ddeveloper.token=dev-token-1
 */
package host;

import md59a4ad8f26866190e3f1e1a55ff16a386.MainActivity;
import host.device.BluetoothHost;
import host.device.ColorMuse;
import host.device.Spectro;
import java.util.Arrays;
import host.server.StandInServer;
import mono.android.Runtime;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        StandInServer.start();
        BluetoothHost.start();
        // The instruments nearby: the server's ColorMuse on its calibration tile, then on a sample; the
        // server's Spectro, whose model package turns its sense values into factors of 1.25, on a grey sample.
        ColorMuse muse = ColorMuse.known();
        muse.place("calibration tile", "foliage");
        muse.advertise();
        Spectro spectro = Spectro.known();
        float[] grey = new float[31];
        Arrays.fill(grey, 0.4f);
        spectro.sample(grey);
        spectro.rssi(-70);
        spectro.advertise();
        ManagedApp app = new ManagedApp();
        Runtime.setManagedSide(app);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            MainLooper.runUntil(app::isDone);
        } finally {
            StandInServer.stop();
        }
    }
}

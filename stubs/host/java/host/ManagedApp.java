/*
 * Stand-in for the app's managed (C#) side under the Mono runtime stand-in. It prints every call that
 * reaches it and does what the app's managed code does with the wrappers: MainActivity.OnCreate makes
 * the base-class call, then initializes the SDK with a VariableTechSdkImplementation (the developer
 * token comes from the setting developer.token), downloads the products if required, searches them,
 * discovers the instruments and connects each in turn; a ColorMuse is calibrated and scans a sample,
 * a Spectro scans one; each scan's colour is searched for.
 */
package host;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.color.ColorScan;
import com.welnemex.product.SearchResult;
import com.welnemex.search.ProductManager;
import com.welnemex.search.ProductSearch;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import md5b9b955900a48a26bec1674f2938f990a.MuseDevice;
import md5b9b955900a48a26bec1674f2938f990a.Spectro1Device;
import md5b9b955900a48a26bec1674f2938f990a.VariableTechSdkImplementation;
import mono.android.Runtime;
import mono.com.variable.search.OnSearchCompleteListenerImplementor;

public class ManagedApp implements Runtime.ManagedSide {

    private final VariableTechSdkImplementation sdk = new VariableTechSdkImplementation();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Queue<BluetoothDevice> devices;
    private volatile boolean done;

    /** Whether the app has gone through its steps (or stopped at an error). */
    public boolean isDone() {
        return done;
    }

    @Override
    public void invoke(Object self, String method, Object[] args) throws Throwable {
        System.out.println("managed: " + self.getClass().getSimpleName() + "." + method + Arrays.deepToString(args));
        switch (method) {
            case "n_onCreate":
                MethodHandles.privateLookupIn(self.getClass(), MethodHandles.lookup())
                        .findSpecial(Activity.class, "onCreate", MethodType.methodType(void.class, Bundle.class),
                                self.getClass())
                        .invoke(self, (Bundle) args[0]);
                initialize((Activity) self);
                break;
            case "n_onInitialize":
                downloadProducts((Variable) args[0]);
                break;
            case "n_onSearchComplete":
                for (Object result : (List<?>) args[1]) {
                    SearchResult found = (SearchResult) result;
                    System.out.println("managed:   found " + found.getProduct().getUUID() + " dE " + found.getDeltaE());
                }
                if (devices == null) {
                    Variable.instance().getConnectionManager().discoverBluetoothDevices(sdk, sdk);
                } else {
                    connectNext();
                }
                break;
            case "n_onDiscoveryComplete":
                devices = new ArrayDeque<>();
                for (Object device : (List<?>) args[0]) {
                    devices.add((BluetoothDevice) device);
                }
                connectNext();
                break;
            case "n_onDeviceReady":
                scan((ColorInstrument) args[0]);
                break;
            case "n_onCalibrationResult":
                // The next scan is the user's next step, after this callback has returned.
                main.post(() -> ((ColorInstrument) args[0]).requestColorScan((MuseDevice) self, (MuseDevice) self));
                break;
            case "n_onColorCapture":
                captured((ColorInstrument) args[0], (ColorScan) args[1], self);
                break;
            case "n_onError":
                done = true;
                break;
            default:
                break;
        }
    }

    private void initialize(Activity activity) {
        String token = System.getProperty("developer.token");
        if (token == null || token.isEmpty()) {
            System.out.println("managed: no developer.token set");
            done = true;
            return;
        }
        Configuration config = new Configuration.Builder(activity).setDeveloperToken(token).create();
        Variable.initialize(config, sdk, sdk);
    }

    private void downloadProducts(Variable variable) {
        if (!variable.getProductManager().isDownloadRequired()) {
            searchProducts();
            return;
        }
        variable.getProductManager().download(new ProductManager.DownloadListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onComplete(boolean progressMade) {
                System.out.println("managed: products downloaded " + progressMade);
                searchProducts();
            }
        }, sdk);
    }

    private void searchProducts() {
        new ProductSearch().setSearchTerm("*red*").execute(new OnSearchCompleteListenerImplementor(), sdk);
    }

    private void connectNext() {
        BluetoothDevice next = devices.poll();
        if (next == null) {
            System.out.println("managed: done");
            done = true;
            return;
        }
        Variable.instance().getConnectionManager().connect(next, sdk, sdk);
    }

    private void scan(ColorInstrument instrument) {
        if (ColorInstrument.isColorMuse(instrument)) {
            MuseDevice muse = new MuseDevice();
            instrument.setButtonPressListener(muse);
            instrument.setDisconnectListener(muse);
            instrument.requestBattery(muse);
            instrument.requestCalibration(muse, muse);
        } else {
            Spectro1Device spectro = new Spectro1Device();
            instrument.requestBattery(spectro);
            instrument.requestColorScan(spectro, spectro);
        }
    }

    private void captured(ColorInstrument instrument, ColorScan scan, Object listener) {
        if (!instrument.isCalibrated()) {
            instrument.setCalibrationScans(Collections.singletonList(scan), (MuseDevice) listener, (MuseDevice) listener);
            return;
        }
        System.out.println("managed:   Lab " + scan.getAdjustedLabColor());
        new ProductSearch().setColorSearchTerm(scan).execute(new OnSearchCompleteListenerImplementor(), sdk);
    }
}

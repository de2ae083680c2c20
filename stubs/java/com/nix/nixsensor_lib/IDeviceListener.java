/* Stand-in for the Nix sensor library's device listener: the methods its implementor has. */
package com.nix.nixsensor_lib;

import java.util.ArrayList;

public interface IDeviceListener {
    void onApiLocked(String message);

    void onBatteryChanged();

    void onBluetoothError(int code, String message);

    void onConnectingStarted();

    void onDeviceDisconnected();

    void onDeviceReady();

    void onScanComplete(ArrayList devices);

    void onScanProgress(int progress, String message);

    void onUsbConnectionChanged();
}

/*
 * Drives one Bluetooth connection attempt through its first states. start reports
 * DEVICE_CONNECTION, asks the service to connect and subscribes to the EventBus. A state event of
 * 6 reports AWAITING_CONFIRMATION and writes the confirmation byte, and the matching
 * ConnectionConfirmEvent creates the instrument, starts its connect flow and queues the first
 * characteristic reads. cancel runs on confirmation, on a -1 state or when the holder calls it; it
 * ends the task, unsubscribes, and disconnects only if confirmation never arrived.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.Log;

import com.welnemex.error.OnErrorListener;
import com.welnemex.error.ServiceDiscoveryException;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.VariableUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

final class ConnectDeviceTask implements CancelableTask {
  @NonNull private final DeviceConnectionListener stateListener;
  @NonNull private final OnErrorListener errorListener;
  @NonNull private final ConnectionManager connectionManager;
  @NonNull private final BluetoothDevice device;

  /**
   * finished stops further state handling, and confirmed decides whether cancel disconnects.
   */
  private boolean finished;
  private boolean confirmed = false;

  ConnectDeviceTask(@NonNull DeviceConnectionListener stateListener, @NonNull OnErrorListener errorListener,
                    @NonNull ConnectionManager connectionManager, @NonNull BluetoothDevice device) {
    this.stateListener = stateListener;
    this.errorListener = errorListener;
    this.connectionManager = connectionManager;
    this.device = device;
  }

  @UiThread
  CancelableTask start() {
    stateListener.onStateChange(DeviceConnectionListener.States.DISCONNECTED, DeviceConnectionListener.States.DEVICE_CONNECTION, null);
    connectionManager.bluetoothLeService.connectDevice(device);
    EventBus.getDefault().register(this);
    return this;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onConnectionConfirmed(ConnectionConfirmEvent event) {
    // Events for other devices are ignored, since each task tracks a single device.
    if (!event.getBluetoothDevice().equals(device)) return;
    stateListener.onStateChange(DeviceConnectionListener.States.AWAITING_CONFIRMATION, DeviceConnectionListener.States.FETCHING_CALIBRATION, null);
    // The instrument is stored on the shared ConnectionManager, so it outlives this task once
    // cancel runs below.
    connectionManager.connectedInstrument = BaseColorInstrument
        .create(device, connectionManager.bluetoothLeService, event.getVariableDeviceType());

    ((BaseColorInstrument) connectionManager.connectedInstrument)
        .connect(VariableUtil.parseString(device), stateListener, errorListener);

    connectionManager.bluetoothLeService.readCharacteristic(event.getBluetoothDevice(), Characteristics.BATTERY);
    connectionManager.bluetoothLeService.readCharacteristic(event.getBluetoothDevice(), Characteristics.FIRMWARE_VERSION);
    connectionManager.bluetoothLeService.readCharacteristic(event.getBluetoothDevice(), Characteristics.SERIAL);

    // Scan counts are read only for spectro devices, whose calibration check in SpectroInfoFetcher
    // depends on them.
    if (event.getVariableDeviceType() == BlueGeckoController.Devices.SPECTRO)
      connectionManager.bluetoothLeService.readCharacteristic(event.getBluetoothDevice(), Characteristics.SPECTRO_SCAN_COUNTS);

    connectionManager.bluetoothLeService.requestSignalStrength(event.getBluetoothDevice());
    // confirmed must be set before cancel, or cancel would disconnect the device that has just
    // connected.
    confirmed = true;
    cancel();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onConnectionStateChanged(ConnectionStateChangedEvent event) {
    if (!device.equals(event.getBluetoothDevice())) return;
    // Ignores state events that arrive after the task has finished.
    if (finished) return;
    switch (event.getConnectionState()) {
      case 6:
        stateListener.onStateChange(DeviceConnectionListener.States.DEVICE_CONNECTION, DeviceConnectionListener.States.AWAITING_CONFIRMATION, null);
        // Writes 0x01 to CONNECTION_CONFIRM; the task then waits in onConnectionConfirmed for the
        // device's confirmation.
        connectionManager.bluetoothLeService.writeCharacteristic(device, Characteristics.CONNECTION_CONFIRM, new byte[] {0x01});
        break;
      case BluetoothProfile.STATE_DISCONNECTED:
        Log.wtf("Variable-SDK", "STATE_DISCONNECTED reason: " + event.getGattStatus() + " addr: " + event.getBluetoothDevice().getAddress());
        // A disconnect reports error 9002 but leaves the task subscribed and unfinished, so a
        // later event for the same device is still handled.
        errorListener.onError(new VariableException(9002));
        break;
      case -1:
        // cancel runs before the error is reported, so the listener sees a finished task and a
        // device that is already disconnected.
        cancel();
        errorListener.onError(new ServiceDiscoveryException(event.getBluetoothDevice()));
        break;
    }
  }

  @Override
  public void cancel() {
    if (!confirmed) connectionManager.bluetoothLeService.disconnectDevice(device);
    finished = true;
    EventBus.getDefault().unregister(this);
  }

  @Override
  public boolean isRunning() {
    return !finished;
  }
}

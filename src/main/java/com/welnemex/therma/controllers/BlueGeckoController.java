/*
 * Drives one Bluetooth LE peripheral on Android and serves as the GATT callback for its
 * connection. Public requests such as connect, read, write and RSSI become operations queued
 * through OperationManager, which later hands each one to perform to run on the GATT object. The
 * GATT callbacks complete the current operation so the queue can move on, and they post connection
 * and signal events on EventBus. A successful connection queues service discovery, and discovery
 * queues notification enables chosen by device type. A main-thread handler runs disconnect and
 * connection timeouts, and an unexpected drop can trigger one reconnect.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.welnemex.therma.AdvertisingPacket;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.controllers.callbacks.GenericBluetoothGattCallbacks;
import com.welnemex.therma.events.SignalStrengthReadEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.util.BleConnectionCompat;
import com.welnemex.therma.util.BlueRadUtil;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

public class BlueGeckoController extends BluetoothGattCallback {

  /**
   * May return null, because advertisingData is never assigned in this class and is only set if
   * other code in the package writes the field.
   */
  @Nullable
  public AdvertisingPacket getAdvertisingData() {
    return advertisingData;
  }

  /**
   * onServicesDiscovered compares these values with getDeviceType to pick which notifications to
   * enable, and onMtuChanged uses them to decide whether the MTU check applies.
   */
  public interface Devices {
    int COLOR_MUSE = 0;
    int THERMA_2 = 1;
    int SPECTRO = 2;
  }

  /**
   * The one GATT service this controller works with, kept as a string and parsed with
   * UUID.fromString each time it is used.
   */
  private final String mServiceUUID;
  private final com.welnemex.therma.controllers.callbacks.BluetoothGattCallback mCallback;
  /**
   * Null until the first ConnectionOperation runs, and null again after teardown; most public
   * methods return early while it is null.
   */
  private BluetoothGatt mBluetoothGatt;
  /**
   * Starts as the constructor's value and is replaced by each successful remote RSSI read.
   */
  private int rssiStrength;
  private boolean isConnected;
  AdvertisingPacket advertisingData;

  /**
   * Runs the disconnect fallback, the connection timeout and the delayed reconnect on the main
   * thread.
   */
  private final Handler mMainHandler = new Handler(Looper.getMainLooper());

  BlueGeckoController(@NonNull String serviceUuid, int signalStrength) {
    mServiceUUID = serviceUuid;
    rssiStrength = signalStrength;
    mCallback = GenericBluetoothGattCallbacks.create(serviceUuid);
  }

  /**
   * Only queues the request; the GATT connection is opened later, when OperationManager passes the
   * ConnectionOperation to perform.
   */
  public void connect(@NonNull Context applicationContext, @NonNull BluetoothDevice device) {
    OperationManager.request(new ConnectionOperation(device, applicationContext));
  }

  /**
   * Does nothing before a GATT exists; the result arrives in onReadRemoteRssi.
   */
  public void requestRSSI() {
    if (mBluetoothGatt == null) return;
    OperationManager.request(new ReadSignalStrengthOperation(mBluetoothGatt.getDevice()));
  }

  /**
   * Set by disconnect so that onConnectionStateChange neither calls gatt.disconnect again nor
   * reconnects; teardown clears it.
   */
  private boolean mUserDisconnect = false;
  /**
   * Set when the stack reports STATE_DISCONNECTED, which makes the two-second fallback in
   * disconnect do nothing.
   */
  private boolean didDisconnect;
  /**
   * Counts unexpected drops since the last successful discovery; onConnectionStateChange allows a
   * reconnect only while the incremented value stays below 2.
   */
  private int connectionRetries = 0;

  /**
   * Does nothing unless this controller is connected and the device is the one its GATT belongs
   * to.
   */
  void disconnect(@NonNull final BluetoothDevice device) {
    if (!isConnected) return;
    if (mBluetoothGatt == null) return;
    if (!device.equals(mBluetoothGatt.getDevice())) return;

    Log.d("com.welnemex.therma", "disconnected" + " isConnected: " + isConnected + " addr: " + mBluetoothGatt.getDevice().getAddress());
    mUserDisconnect = true;
    // With the counter at 4, the increment in onConnectionStateChange gives 5, so no reconnect is
    // allowed even apart from mUserDisconnect.
    connectionRetries = 4;

    didDisconnect = false;
    // If the stack reports no disconnect within two seconds, teardown runs with status 0, so
    // listeners still learn of the disconnect.
    mMainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (didDisconnect) return;
        else if (mBluetoothGatt != null) teardown(device, 0);
      }
    }, TimeUnit.SECONDS.toMillis(2));

    mBluetoothGatt.disconnect();
  }

  /**
   * setConnected(false) must run before mBluetoothGatt is nulled, because it reads the device from
   * mBluetoothGatt.
   */
  private void teardown(@NonNull final BluetoothDevice device, int status) {
    setConnected(false);
    // After close the field is nulled, so the next connect builds a fresh GATT through
    // BleConnectionCompat instead of reusing this one.
    mBluetoothGatt.close();
    mBluetoothGatt = null;
    mUserDisconnect = false;
    ConnectionStateChangedEvent event = new ConnectionStateChangedEvent(device, BluetoothProfile.STATE_DISCONNECTED, status, BlueGeckoController.this);
    EventBus.getDefault().post(event);
  }

  public int getRssiStrength() {
    return rssiStrength;
  }

  public void setRssiStrength(int rssiStrength) {
    this.rssiStrength = rssiStrength;
  }

  /**
   * On a real change of state, it removes pending handler messages keyed by the device's hashCode
   * and resets the shared query semaphore to one permit, so work left over from the old connection
   * cannot hold the queue. It reads mBluetoothGatt, so it must run while that field is set.
   */
  private void setConnected(boolean connected) {
    if (connected != isConnected) {
      OperationManager.mHandler.removeMessages(mBluetoothGatt.getDevice().hashCode());
      OperationManager.getQuerySemaphore().drainPermits();
      if (OperationManager.getQuerySemaphore().availablePermits() == 0) OperationManager.getQuerySemaphore().release();
    }

    isConnected = connected;
  }

  public boolean isConnected() {
    return isConnected;
  }

  public int getDeviceType() {
    return mCallback.getDeviceType();
  }

  /**
   * Returns true while no GATT exists, so every characteristic counts as present before
   * connecting; after that, the discovered service decides.
   */
  public boolean has(@NonNull String characteristic) {
    if (mBluetoothGatt == null) return true;
    final UUID serviceUuid = UUID.fromString(mServiceUUID);
    final UUID characteristicUuid = UUID.fromString(characteristic);
    // Before discovery completes, or on a device without the service, nothing is present.
    final BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
    return service != null && service.getCharacteristic(characteristicUuid) != null;
  }

  public void read(@NonNull String characteristicUUID) {
    if (mBluetoothGatt == null) return;
    OperationManager.request(new ReadOperation(mBluetoothGatt.getDevice(), characteristicUUID));
  }

  /**
   * Copies count bytes from offset so the queued operation keeps its own array; for example, a
   * 10-byte array with offset 2 and count 3 queues bytes 2, 3 and 4. If offset plus count runs
   * past the end, Arrays.copyOfRange pads the copy with zeros.
   */
  public void write(String characteristicUUID, byte[] data, int offset, int count) {
    if (mBluetoothGatt == null) return;
    OperationManager.request(new WriteOperation(mBluetoothGatt.getDevice(), characteristicUUID, Arrays.copyOfRange(data, offset, offset + count)));
  }

  public void sendConnectionConfirm() {
    write(Characteristics.CONNECTION_CONFIRM, new byte[]{1}, 0, 1);
  }

  /**
   * Monitor that get waits on and onCharacteristicRead notifies; it also holds the status of the
   * last read.
   */
  private final AtomicInteger mStatusCode = new AtomicInteger();

  /**
   * Same as the two-argument form, with a fixed 3000 ms timeout.
   */
  @Deprecated
  public byte[] get(@NonNull String characteristicUUID) {
    synchronized (mStatusCode) {
      read(characteristicUUID);
      return waitForTransmission(mServiceUUID, characteristicUUID, 3000);
    }
  }

  public byte[] get(@NonNull String characteristicUUID, @NonNull int timeout) {
    synchronized (mStatusCode) {
      read(characteristicUUID);
      return waitForTransmission(mServiceUUID, characteristicUUID, timeout);
    }
  }

  /**
   * Blocks the calling thread for up to timeout ms until onCharacteristicRead notifies
   * mStatusCode. The get methods hold mStatusCode from the read on, so an answer that comes before
   * the wait starts is not lost. A timeout of 0 waits with no limit. After a timeout, the value
   * returned is whatever the GATT object already held. An interrupt returns null and keeps the
   * thread's interrupt status. The finally block restores the query semaphore to one permit in
   * every case.
   */
  private byte[] waitForTransmission(String serviceUUID, String characteristicUUID, int timeout) {
    synchronized (mStatusCode) {
      try {
        mStatusCode.wait(timeout);
        return BlueRadUtil.getValue(mBluetoothGatt, UUID.fromString(serviceUUID), UUID.fromString(characteristicUUID));
      } catch (InterruptedException e) {
        e.printStackTrace();
        Thread.currentThread().interrupt();
        return null;
      } finally {
        OperationManager.getQuerySemaphore().drainPermits();
        OperationManager.getQuerySemaphore().release();
      }
    }
  }

  /**
   * OperationManager calls this with the current operation; it dispatches on the operation's
   * runtime type and returns whether the GATT call was started. Reads, writes and notification
   * enables all target mServiceUUID. Every branch except the connection branch dereferences
   * mBluetoothGatt without a check, so those operations may run only once a GATT exists.
   */
  boolean perform(final Operation op) {
    if (op instanceof DiscoveryOperation) {
      return mBluetoothGatt.discoverServices();
    } else if (op instanceof ReadOperation) {
      return BlueRadUtil.read(mBluetoothGatt, UUID.fromString(mServiceUUID), ((ReadOperation) op).getCharacteristicUUID());
    } else if (op instanceof WriteOperation) {
      WriteOperation wop = (WriteOperation) op;
      return BlueRadUtil.writeData(mBluetoothGatt, UUID.fromString(mServiceUUID), wop.getCharacteristicUUID(), wop.getBytes());
    } else if (op instanceof EnablesNotificationsOperation) {
      EnablesNotificationsOperation eop = (EnablesNotificationsOperation) op;
      return BlueRadUtil.setCharacteristicIndication(mBluetoothGatt,
        UUID.fromString(mServiceUUID),
        eop.getCharacteristicUUID(),
        eop.isIndicate()
      );
    } else if (op instanceof ReadSignalStrengthOperation) {
      return mBluetoothGatt.readRemoteRssi();
    } else if (op instanceof ConnectionOperation) {
      Log.d("com.welnemex.therma", "[connect]" + " gatt: " + mBluetoothGatt + " isConnected: " + isConnected);
      if (isConnected) {
        Log.w("com.welnemex.therma", "ignore connect" + " already connection in progress");
        return false;
      }
      ConnectionOperation cop = (ConnectionOperation) op;
      // The first attempt creates the GATT with autoConnect false and this object as its callback;
      // later attempts reuse the existing GATT through connect().
      if (mBluetoothGatt == null) mBluetoothGatt = new BleConnectionCompat(cop.getAppContext()).connectGatt(op.getBluetoothDevice(), false, BlueGeckoController.this);
      else mBluetoothGatt.connect();

      // connection timeout
      mMainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // After 2500 ms without a connection, an attempt that is still the current operation is
          // cancelled: its GATT is closed and listeners get state 0. Then the operation is
          // completed, so the queue moves on.
          if (isConnected || !op.equals(OperationManager.getCurrentOperation())) return;
          if (mBluetoothGatt != null) {
            Log.d("com.welnemex.therma", "connection timeout elapsed" + " addr: " + mBluetoothGatt.getDevice().getAddress());
            teardown(mBluetoothGatt.getDevice(), 0);
          }
          OperationManager.operationComplete();
        }
      }, 2500);

      // A true result only means the attempt started; the operation is completed by
      // onConnectionStateChange or by the timeout above.
      return true;
    } else if (op instanceof DisconnectionOperation) {
      return false;
    }

    return false;
  }

  @Override
  public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    super.onReadRemoteRssi(gatt, rssi, status);
    OperationManager.operationComplete();
    Log.w("com.welnemex.therma", "onReadRemoteRssi" + " status: " + status + " addr: " + gatt.getDevice().getAddress());
    if (status != BluetoothGatt.GATT_SUCCESS) return;
    rssiStrength = rssi;
    SignalStrengthReadEvent event = new SignalStrengthReadEvent(gatt.getDevice(), rssi);
    EventBus.getDefault().post(event);

  }

  @Override
  public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
    Log.d("com.welnemex.therma", "onConnectionStateChange" + " status: " + status + "   new_state: " + newState + " addr: " + gatt.getDevice().getAddress());
    // A status of 133 refreshes the device cache before the new state is handled.
    if (status == 133) BlueRadUtil.refreshDeviceCache(gatt);
    if (newState == BluetoothProfile.STATE_CONNECTED) {
      // Completes the ConnectionOperation, marks the controller connected, tells listeners, and
      // then queues discovery, so discovery runs after the connection step has left the queue.
      OperationManager.operationComplete();
      setConnected(true);
      ConnectionStateChangedEvent event = new ConnectionStateChangedEvent(gatt.getDevice(), newState, status, BlueGeckoController.this);
      EventBus.getDefault().post(event);
      OperationManager.request(new DiscoveryOperation(gatt.getDevice()));
    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
      // status 19: connection terminated by the remote device
      boolean reconnect = !mUserDisconnect && ++connectionRetries < 2 && (status != 19);
      if (!mUserDisconnect) gatt.disconnect();
      didDisconnect = true;
      teardown(gatt.getDevice(), status);

      // The reconnect waits 250 ms and goes ahead only if Bluetooth is still enabled, with the
      // service as the context.
      if (reconnect && OperationManager.mService.isBluetoothEnabled()) {
        mMainHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            connect(OperationManager.mService, gatt.getDevice());
          }
        }, 250);
      }
    }
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    super.onServicesDiscovered(gatt, status);
    OperationManager.operationComplete();
    // A failed discovery is reported to listeners as state -1 together with the stack's status.
    if (status != BluetoothGatt.GATT_SUCCESS) {
      Log.wtf("com.welnemex.therma", "invalid use of bluetooth-framework");
      ConnectionStateChangedEvent event = new ConnectionStateChangedEvent(gatt.getDevice(), -1, status, BlueGeckoController.this);
      EventBus.getDefault().post(event);
      return;
    }

    if (gatt.getService(UUID.fromString(mServiceUUID)) != null) {

      // A successful discovery resets the retry budget, so a later unexpected drop may reconnect
      // once more.
      connectionRetries = 0;

      switch (getDeviceType()) {

        case Devices.COLOR_MUSE:
          OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), Characteristics.BUTTON));
          break;

        case Devices.THERMA_2:
          OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), Characteristics.BUTTON_THERMA));
          OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), Characteristics.TEMPERATURE));
          OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), Characteristics.TEMPERATURE_PROBE));
          break;

        case Devices.SPECTRO:

          OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), Characteristics.ERROR_NOTIFICATION, false));
          OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), Characteristics.SPECTRAL_SCAN));
          OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), Characteristics.BUTTON));
          break;

        default:
          break;
      }

    } else {
      // If the expected service is missing, the controller disconnects and listeners get state -1.
      disconnect(gatt.getDevice());
      ConnectionStateChangedEvent event = new ConnectionStateChangedEvent(gatt.getDevice(), -1, status, BlueGeckoController.this);
      EventBus.getDefault().post(event);
      Log.d("com.welnemex.therma", "found no muse service");
    }
  }

  @Override
  public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status) {
    super.onMtuChanged(gatt, mtu, status);
    Log.d("com.welnemex.therma", (String.format("mtu changed: " + mtu + " status: " + status)));

    // For SPECTRO devices, an MTU below 68 is reported as state -1 with status -10; for other
    // device types the change is only logged.
    if (getDeviceType() == Devices.SPECTRO && mtu < 68) {
      ConnectionStateChangedEvent event = new ConnectionStateChangedEvent(gatt.getDevice(), -1, -10, BlueGeckoController.this);
      EventBus.getDefault().post(event);
    }
  }

  @Override
  public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                   int status) {
    try {
      super.onCharacteristicRead(gatt, characteristic, status);
      // Wakes a thread blocked in waitForTransmission before the characteristic is passed to the
      // delegate.
      synchronized (mStatusCode) {
        mStatusCode.set(status);
        mStatusCode.notify();
      }
      mCallback.onCharacteristicRead(gatt, characteristic, status);
    } catch (Exception e) {
      Log.e("com.welnemex.therma", "error in onCharacteristicRead", e);
    } finally {
      // Completing in finally means an exception from the delegate cannot stall the operation
      // queue.
      OperationManager.operationComplete();
    }
  }

  @Override
  public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                int status) {
    super.onDescriptorWrite(gatt, descriptor, status);
    // Completes the notification-enable operation, then hands the result and this controller to
    // the delegate.
    OperationManager.operationComplete();
    mCallback.onDescriptorWrite(this, gatt, descriptor, status);
  }

  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                    final int status) {
    try {
      super.onCharacteristicWrite(gatt, characteristic, status);
      mCallback.onCharacteristicWrite(gatt, characteristic, status);
      // When the write is not permitted, the GATT cache is refreshed; the operation completes in
      // finally either way.
      if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
        BlueRadUtil.refreshDeviceCache(gatt);
      }
    } catch (Exception e) {
      Log.e("com.welnemex.therma", "error in onCharacteristicWrite", e);
    } finally {
      OperationManager.operationComplete();
    }
  }

  @Override
  public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    try {
      mCallback.onCharacteristicChanged(gatt, characteristic);
    } catch (Exception e) {
      Log.e("com.welnemex.therma", "error in onCharacteristicChanged", e);
    }
  }

  /**
   * Returns null while no GATT exists.
   */
  BluetoothDevice getDevice() {
    return mBluetoothGatt == null ? null : mBluetoothGatt.getDevice();
  }

}

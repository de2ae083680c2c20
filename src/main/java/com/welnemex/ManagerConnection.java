/*
 * Receives the result of binding the ConnectionManager service. It stores the returned manager on
 * the Variable that InitializeTask is building, then releases the latch that InitializeTask waits
 * on.
 */
package com.welnemex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welnemex.bluetooth.ConnectionManager;

import java.util.concurrent.CountDownLatch;

class ManagerConnection implements ServiceConnection {

    final Variable.InitializeTask initializer;
    final CountDownLatch connectedLatch;

    ManagerConnection(Variable.InitializeTask initializer, CountDownLatch connectedLatch) {
        this.initializer = initializer;
        this.connectedLatch = connectedLatch;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Any other binder type leaves connectionManager untouched.
        if (service instanceof ConnectionManager.LocalBinder) {
            initializer.v.connectionManager = ((ConnectionManager.LocalBinder) service).getManager();
        }
        // Counted down whether or not the binder matched, so the waiting initialization thread is
        // released in both cases.
        connectedLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}

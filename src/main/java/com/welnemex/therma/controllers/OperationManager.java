/*
 * Serialises GATT requests across all devices on a static queue. request and operationComplete
 * both end in runQueue. The running flag lets only one thread loop at a time, and a call that
 * finds it set returns at once. current marks the operation whose completion is awaited.
 */
package com.welnemex.therma.controllers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Semaphore;

/**
 * One queue of GATT operations for every device, run one at a time: each is handed to its device's
 * controller (perform) and the next starts when the controller reports it complete, or at once when
 * perform issued nothing. Completions may arrive from inside perform or from another thread; the
 * thread that is already running the queue goes on with it.
 */
final class OperationManager {

    static BluetoothLeService mService;
    static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single permit, handed out through getQuerySemaphore.
     */
    private static final Semaphore querySemaphore = new Semaphore(1);

    private static final Queue<Operation> queue = new ArrayDeque<>();
    private static Operation current;
    private static boolean running;

    private OperationManager() {
    }

    /** A new service brings new controllers, so operations queued for the old ones are dropped. */
    static synchronized void setService(BluetoothLeService service) {
        mService = service;
        queue.clear();
        current = null;
    }

    static Semaphore getQuerySemaphore() {
        return querySemaphore;
    }

    static synchronized Operation getCurrentOperation() {
        return current;
    }

    static void request(Operation op) {
        synchronized (OperationManager.class) {
            queue.add(op);
        }
        runQueue();
    }

    static void operationComplete() {
        synchronized (OperationManager.class) {
            current = null;
        }
        runQueue();
    }

    private static void runQueue() {
        synchronized (OperationManager.class) {
            // Another thread, or an outer frame of this thread, is already looping and will pick
            // up the new work.
            if (running) return;
            running = true;
        }
        while (true) {
            final Operation op;
            synchronized (OperationManager.class) {
                if (current != null || queue.isEmpty()) {
                    running = false;
                    return;
                }
                // Set under the lock before perform, so a completion reported from inside perform
                // clears it.
                op = current = queue.poll();
            }
            // perform runs outside the lock, so controller callbacks on other threads can call
            // operationComplete without blocking.
            if (!perform(op)) {
                synchronized (OperationManager.class) {
                    // A false result means nothing will complete the operation, so it is cleared
                    // here and the loop moves on.
                    if (current == op) current = null;
                }
            }
        }
    }

    private static boolean perform(Operation op) {
        final BlueGeckoController controller = mService == null ? null : mService.getBleDevice(op.getBluetoothDevice());
        // With no service, or no controller for this device, the operation is skipped.
        if (controller == null) return false;
        try {
            return controller.perform(op);
        } catch (RuntimeException e) {
            Log.e("com.welnemex.therma", "operation failed: " + op.getClass().getSimpleName(), e);
            return false;
        }
    }
}

/*
 * The Android host's main thread under Robolectric, whose main looper runs only when asked: runs it
 * until a condition holds, as the device's main thread would run by itself.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.function.BooleanSupplier;

public final class MainLooper {

    private MainLooper() {
    }

    /** Runs the main looper until done holds, for 30 seconds at most; false if it never did. */
    public static boolean runUntil(BooleanSupplier done) {
        // Unlike a device's main thread, this loop stops after 30 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}

/*
 * The start, with Robolectric as the Android host: launches MainActivity under the Mono runtime stand-in
 * and prints what the managed side received. Run with: mvn -q test-compile exec:exec@start
 */
package host;

import md59a4ad8f26866190e3f1e1a55ff16a386.MainActivity;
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
        Runtime.setManagedSide(new ManagedApp());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Runtime.received().forEach(line -> System.out.println("runtime: " + line));
        System.out.println("MainActivity resumed: " + !activity.isFinishing());
    }
}

/*
 * Launches MainActivity under Robolectric with ManagedApp as the managed side, then checks three
 * things: the activity's managed type name, that the launch reached the managed n_onCreate, and
 * that the activity ended up resumed.
 */
package md59a4ad8f26866190e3f1e1a55ff16a386;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import host.ManagedApp;
import mono.android.Runtime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchReachesManagedOnCreateAndResumes() {
        // This is set before the activity is built because setup() runs onCreate, and that call
        // has to reach this managed side.
        Runtime.setManagedSide(new ManagedApp());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("AN.Mobile.Chameleon.Droid.MainActivity, AN.Mobile.Chameleon.Android",
                Runtime.managedType(MainActivity.class));
        assertTrue(Runtime.received().contains("MainActivity.n_onCreate[null]"));
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
    }
}

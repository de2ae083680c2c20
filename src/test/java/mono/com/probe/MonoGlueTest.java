package mono.com.probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import mono.android.Runtime;
import mono.com.variable.util.ProgressListenerImplementor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonoGlueTest {

    @Test
    public void wrapperRegistersActivatesAndForwardsItsCallback() {
        List<Object[]> calls = new ArrayList<>();
        // Records the self, method name and first argument of each call that reaches the managed
        // side.
        Runtime.setManagedSide((self, method, args) -> calls.add(new Object[] {self, method, args[0]}));

        ProgressListenerImplementor listener = new ProgressListenerImplementor();
        listener.onProgress(42);

        List<String> received = Runtime.received();
        String type = "Com.Variable.Util.IProgressListenerImplementor, AN.Mobile.Sdk.Variable.Android";
        assertTrue(received.contains("register " + type));
        assertTrue(received.contains("activate " + type));
        // Exactly one call reaches the managed side, and it carries the listener itself and the
        // int 42.
        assertEquals(1, calls.size());
        assertArrayEquals(new Object[] {listener, "n_onProgress", 42}, calls.get(0));
    }

    @Test
    public void nativeMissingFromMdMethodsFailsAsUnderMono() {
        assertThrows(UnsatisfiedLinkError.class, () -> new UnboundPeer().ping(1));
    }

    @Test
    public void entryThatMatchesNoNativeFailsRegistration() {
        // UnboundPeer's only native is n_ping(int), but this entry gives the signature (J)V, which
        // takes a long, so it matches no declared native.
        assertThrows(NoSuchMethodError.class, () -> Runtime.register("Probe.UnboundPeer, Probe",
                UnboundPeer.class, "n_ping:(J)V:GetPingHandler\n"));
    }
}

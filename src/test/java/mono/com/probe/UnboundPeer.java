/*
 * Registers itself on class load with an empty method list, so ping reaches an n_ping native that
 * nothing binds.
 */
package mono.com.probe;

/** A wrapper whose n_ native has no "__md_methods" entry. */
public class UnboundPeer {
    public static final String __md_methods = "";

    static {
        mono.android.Runtime.register("Probe.UnboundPeer, Probe", UnboundPeer.class, __md_methods);
    }

    public void ping(int value) {
        n_ping(value);
    }

    private native void n_ping(int value);
}

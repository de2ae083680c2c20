/* Stand-in for Mono.Android's IGCUserPeer: the interface every Java peer of a managed object implements. */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}

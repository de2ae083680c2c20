/* Stand-in for Mono.Android's TypeManager: activating a Java peer records it with the Runtime stand-in. */
package mono.android;

public final class TypeManager {
    private TypeManager() {
    }

    /**
     * Signature and args go unused here; Mono.Android passes them to native activation of the
     * managed peer.
     */
    public static void Activate(String typeName, String signature, Object instance, Object[] args) {
        Runtime.activated(typeName, instance);
    }
}

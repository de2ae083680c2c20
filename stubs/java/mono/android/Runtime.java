/*
 * Stand-in for the Mono runtime (Mono.Android's mono.android.Runtime). register checks each
 * "__md_methods" entry against the class's n_ method, as Mono's binding does, and records the managed
 * type; dispatch is where a forwarded n_ call arrives (the host routes the natives here) and hands it
 * to the managed side that the host sets.
 */
package mono.android;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Runtime {

    /** The managed side: each forwarded call arrives here. */
    public interface ManagedSide {
        void invoke(Object self, String method, Object[] args) throws Throwable;
    }

    private static final Map<Class<?>, String> managedTypes = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<String>> boundMethods = new ConcurrentHashMap<>();
    private static final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private static volatile ManagedSide managedSide;

    private Runtime() {
    }

    public static void register(String managedType, Class<?> javaClass, String methods) {
        List<String> names = new ArrayList<>();
        for (String entry : methods.split("\n")) {
            if (entry.isEmpty()) {
                continue;
            }
            String[] parts = entry.split(":", 4);
            if (!declares(javaClass, parts[0], parts[1])) {
                throw new NoSuchMethodError("Method '" + parts[0] + parts[1] + "' of " + javaClass.getName()
                        + " name or signature does not match");
            }
            names.add(parts[0]);
        }
        managedTypes.put(javaClass, managedType);
        boundMethods.put(javaClass, names);
        received.add("register " + managedType);
    }

    private static boolean declares(Class<?> javaClass, String name, String descriptor) {
        for (Method method : javaClass.getDeclaredMethods()) {
            if (method.getName().equals(name) && MethodType.methodType(method.getReturnType(),
                    method.getParameterTypes()).toMethodDescriptorString().equals(descriptor)) {
                return true;
            }
        }
        return false;
    }

    static void activated(String typeName, Object instance) {
        received.add("activate " + typeName);
    }

    /** The managed type registered for a class, or null. */
    public static String managedType(Class<?> javaClass) {
        return managedTypes.get(javaClass);
    }

    /** Whether a class registered a binding for this n_ method. */
    public static boolean isBound(Class<?> javaClass, String method) {
        for (Class<?> c = javaClass; c != null; c = c.getSuperclass()) {
            List<String> names = boundMethods.get(c);
            if (names != null && names.contains(method)) {
                return true;
            }
        }
        return false;
    }

    public static void setManagedSide(ManagedSide side) {
        managedSide = side;
    }

    /** What the runtime received so far: registrations, activations and calls, in order. */
    public static List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /**
     * Each call is logged first and reaches managed code only when a managed side was set; with
     * none set it returns having done nothing, unlike Mono, which always passes an n_ call to
     * managed code.
     */
    public static void dispatch(Object self, String method, Object[] args) throws Throwable {
        received.add(self.getClass().getSimpleName() + "." + method + Arrays.deepToString(args));
        ManagedSide side = managedSide;
        if (side != null) {
            side.invoke(self, method, args);
        }
    }
}

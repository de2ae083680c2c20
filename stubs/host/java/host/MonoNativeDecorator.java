/*
 * Part of the Mono runtime stand-in, for the Android host (Robolectric): routes each wrapper's
 * `n_` native, which Robolectric makes a no-op in instrumented packages, to mono.android.Runtime.dispatch.
 * A native with no "__md_methods" entry throws UnsatisfiedLinkError, as it does under Mono.
 */
package host;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import org.robolectric.pluginapi.MethodHandleDecorator;

public class MonoNativeDecorator implements MethodHandleDecorator {

    @Override
    public MethodHandle decorate(Class<?> theClass, String name, MethodType type, boolean isStatic,
            MethodHandle original) {
        if (original != null || isStatic || !name.startsWith("n_") || !hasBindings(theClass)) {
            return original;
        }
        try {
            Class<?> runtime = Class.forName("mono.android.Runtime", false, theClass.getClassLoader());
            if (!(Boolean) runtime.getMethod("isBound", Class.class, String.class).invoke(null, theClass, name)) {
                // One error object is made here and rethrown on every call, so its stack trace
                // shows where the handle was decorated rather than the failing call, unlike the
                // JVM's own UnsatisfiedLinkError.
                MethodHandle thrower = MethodHandles.throwException(type.returnType(), UnsatisfiedLinkError.class)
                        .bindTo(new UnsatisfiedLinkError(theClass.getName() + "." + name + type));
                return MethodHandles.dropArguments(thrower, 0, type.parameterList());
            }
            MethodHandle dispatch = MethodHandles.lookup().findStatic(runtime, "dispatch",
                    MethodType.methodType(void.class, Object.class, String.class, Object[].class));
            return MethodHandles.insertArguments(dispatch, 1, name)
                    .asCollector(Object[].class, type.parameterCount() - 1)
                    .asType(type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean hasBindings(Class<?> theClass) {
        try {
            theClass.getDeclaredField("__md_methods");
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }
}

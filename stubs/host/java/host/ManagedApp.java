/*
 * Stand-in for the app's managed (C#) side under the Mono runtime stand-in: it prints every call that
 * reaches it and, for MainActivity.OnCreate, makes the base-class call that the managed peer makes.
 */
package host;

import android.app.Activity;
import android.os.Bundle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import mono.android.Runtime;

public class ManagedApp implements Runtime.ManagedSide {

    @Override
    public void invoke(Object self, String method, Object[] args) throws Throwable {
        System.out.println("managed: " + self.getClass().getSimpleName() + "." + method + Arrays.deepToString(args));
        if (self instanceof Activity && method.equals("n_onCreate")) {
            MethodHandles.privateLookupIn(self.getClass(), MethodHandles.lookup())
                    .findSpecial(Activity.class, "onCreate", MethodType.methodType(void.class, Bundle.class),
                            self.getClass())
                    .invoke(self, (Bundle) args[0]);
        }
    }
}

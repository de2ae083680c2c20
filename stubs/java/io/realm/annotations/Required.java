// Stand-in for Realm's annotation: marks a field not null (not checked by the stand-in).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface Required {
}

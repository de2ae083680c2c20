// Stand-in for Realm's annotation: an indexed field (the stand-in scans instead).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface Index {
}

// Stand-in for Realm's model base class; the stand-in stores the model objects themselves.
package io.realm;

public abstract class RealmObject implements RealmModel {
}

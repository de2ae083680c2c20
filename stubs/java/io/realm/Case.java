// Stand-in for Realm's string-matching case option.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}

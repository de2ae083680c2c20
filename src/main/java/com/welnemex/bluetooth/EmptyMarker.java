/*
 * Declares a package-private class with no fields or methods.
 */
package com.welnemex.bluetooth;

class EmptyMarker {
}

/*
 * Holds one on/off flag.
 */
package com.welnemex.therma.events.bluetooth;

/**
 * The Therma's display state, read or just written.
 */
public class OledStatusEvent {
    private final boolean on;

    public OledStatusEvent(boolean on) {
        this.on = on;
    }

    public boolean isOn() {
        return on;
    }
}

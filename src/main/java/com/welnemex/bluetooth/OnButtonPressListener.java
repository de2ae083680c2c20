package com.welnemex.bluetooth;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

/**
 * Listener interface notified when a device's button has been
 * pressed.
 */
@Keep
public interface OnButtonPressListener {

    /**
     * Invoked when a hardware button has been pressed.
     * @param colorInstrument the color instrument for which this button press took place
     */
    @UiThread
    void onButtonPress(@NonNull ColorInstrument colorInstrument);
}

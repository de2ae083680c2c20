package com.welnemex.bluetooth;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * BaseColorInstrument clears this listener after the first matching read. Call
 * requestChargingIndication again for each new reading.
 */
@Keep
public interface OnChargingIndicationListener {

    /**
     * Invoked when a charging indication is successfully read over the air
     * @param instrument the relevant instrument
     * @param complete true if charging is complete
     * @param charging true if color instrument is charging
     */
    void onChargeIndication(@NonNull ColorInstrument  instrument, boolean complete, boolean charging);
}

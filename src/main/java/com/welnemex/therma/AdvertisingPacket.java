/*
 * Holds the manufacturer data from one advertisement; this file gives no getter for it.
 */
package com.welnemex.therma;

import android.support.annotation.Nullable;

/**
 * The manufacturer-specific data (company id 0x02FF) a device advertised; null when it sent none.
 * Kept as received.
 */
public class AdvertisingPacket {

    @Nullable
    private final byte[] manufacturerData;

    public AdvertisingPacket(@Nullable byte[] manufacturerData) {
        this.manufacturerData = manufacturerData;
    }
}

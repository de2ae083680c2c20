package com.welnemex.bluetooth;

import android.support.annotation.Keep;

/**
 * This class is responsible for storing the lifetime and last calibration scan counts.
 *
 * In order to get the number of scans performed since the last colorimeter calibration,
 * subtract the number of scans performed at the time of last calibration from the
 * total number of scans.
 */
@Keep
public class ScanCount {

    /**
     * Scans since calibration = lifetime minus last calibration, e.g. 1250 - 1200 = 50.
     */
    private long lifetimeScanCount;
    private long lastCalibrationScanCount;

    public ScanCount(long lifetimeScanCount, long lastCalibrationScanCount) {
        this.lifetimeScanCount = lifetimeScanCount;
        this.lastCalibrationScanCount = lastCalibrationScanCount;
    }

    public long getLastCalibrationScanCount() {
        return lastCalibrationScanCount;
    }

    public long getLifetimeScanCount() {
        return lifetimeScanCount;
    }

    /**
     * Only the lifetime count moves, so scans since calibration grow by one per call.
     */
    public void incrementLifetimeScanCount() {
        lifetimeScanCount ++;
    }

    public void setScanCounts(long lifetimeScanCount, long lastCalibrationScanCount) {
        this.lifetimeScanCount = lifetimeScanCount;
        this.lastCalibrationScanCount = lastCalibrationScanCount;
    }
}

package com.welnemex.bluetooth;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.welnemex.color.ColorScan;

@Keep
public interface OnColorCaptureListener {

    /**
     * Called when a color scan has finished successfully. The object scanned by
     * the color instrument will be passed as a ColorScan object. This code will be invoked
     * on the UI thread.
     *
     * @param device the device that provided the result
     * @param scanResults a ColorScan object bearing the results of the scan
     */
    @UiThread
    void onColorCapture(@NonNull ColorInstrument device, @NonNull ColorScan scanResults);

    /**
     * Called when a spectrum scan has finished successfully. The spectrum of the object scanned
     * by the color instrument will be passed as a ColorScan object.
     *
     * @param device the device that provided the result
     * @param scanResults a ColorScan object containing the scan details of the scan
     */
    void onSpectrumCapture(@NonNull ColorInstrument device, @NonNull ColorScan scanResults);
}

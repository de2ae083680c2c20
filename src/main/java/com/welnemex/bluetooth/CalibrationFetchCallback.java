/*
 * Handles the Retrofit reply to a device calibration fetch for one serial. A successful body is
 * wrapped in ChromaModuleInfo and passed to the download listener, and every failure is reported
 * to the error listener.
 */
package com.welnemex.bluetooth;

import com.welnemex.error.CalibrationException;
import com.welnemex.error.DeviceBatchException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.OnDownloadListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class CalibrationFetchCallback implements Callback<InternalChromaDeviceMessage.ChromaDevice> {
    /**
     * Called without a null check on every failure path, so it must be supplied.
     */
    final OnErrorListener errorListener;
    final String serial;
    final OnDownloadListener downloadListener;

    CalibrationFetchCallback(OnErrorListener errorListener, String serial, OnDownloadListener downloadListener) {
        this.errorListener = errorListener;
        this.serial = serial;
        this.downloadListener = downloadListener;
    }

    @Override
    public void onFailure(Call<InternalChromaDeviceMessage.ChromaDevice> call, Throwable t) {
        // Transport failures such as a lost connection or a timeout are reported with the same
        // code and message as an unexpected HTTP status.
        errorListener.onError(new NetworkException(VariableException.DOWNLOAD_CALIBRATION_FAILED, "Device calibration fetch from web failed"));
    }

    @Override
    public void onResponse(Call<InternalChromaDeviceMessage.ChromaDevice> call, Response<InternalChromaDeviceMessage.ChromaDevice> response) {
        // 404 reports a CalibrationException for this serial. 401 reports code 9004. Any other
        // unsuccessful status reports code 9014, as a transport failure does.
        if (!response.isSuccessful()) {
            if (response.code() == 404) {
                errorListener.onError(new CalibrationException(serial));
            } else if (response.code() == 401) {
                errorListener.onError(new VariableException(9004, "access revoked"));
            } else {
                errorListener.onError(new NetworkException(VariableException.DOWNLOAD_CALIBRATION_FAILED, "Device calibration fetch from web failed"));
            }
            return;
        }
        try {
            // Both building ChromaModuleInfo and the listener call sit inside the try, so a
            // DeviceBatchException or CalibrationException thrown by either goes to the error
            // listener instead of propagating.
            downloadListener.onDownloadSuccess(new ChromaModuleInfo(response.body()));
        } catch (DeviceBatchException | CalibrationException e) {
            errorListener.onError(e);
        }
    }
}

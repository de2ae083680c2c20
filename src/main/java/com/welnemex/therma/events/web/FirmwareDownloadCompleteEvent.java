package com.welnemex.therma.events.web;

/**
 * A downloaded firmware image; only the deprecated BluetoothLeService.uploadFirmware names it.
 */
public class FirmwareDownloadCompleteEvent {
}

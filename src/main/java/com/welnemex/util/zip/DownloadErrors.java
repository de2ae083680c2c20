/*
 * Holds five fixed IOException instances used as download failure markers.
 */
package com.welnemex.util.zip;

import java.io.IOException;

/**
 * Shared download failures; callers tell them apart by identity.
 */
public final class DownloadErrors {
    /**
     * Shared instances, so they are compared with ==; their stack traces come from class loading,
     * not from the failure.
     */
    public static final IOException NO_RESPONSE = new IOException("no response");
    public static final IOException UNSUCCESSFUL = new IOException("unsuccessful response");
    public static final IOException SAVE_ERROR = new IOException("failed saving download");
    public static final IOException EXTRACT_ERROR = new IOException("failed extracting download");
    public static final IOException NOT_FOUND = new IOException("not found");

    private DownloadErrors() {
    }
}

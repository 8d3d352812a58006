/*
 * Two-step contract: performRequest does the work, and onRequestFinished then reports the result.
 */
package com.obleno.sdk.csapi.loader;

/**
 * A request run by CallbackRunner: the work on a background thread, then the result on the main
 * thread.
 */
public interface AdRequestCallback {
    void performRequest();

    void onRequestFinished();
}

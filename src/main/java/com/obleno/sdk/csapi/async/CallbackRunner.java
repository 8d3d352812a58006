package com.obleno.sdk.csapi.async;

import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.csapi.loader.AdRequestCallback;

/**
 * performRequest runs on whichever thread executes this runnable. onRequestFinished is then posted to
 * the main looper.
 */
public class CallbackRunner implements Runnable {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdRequestCallback callback;

    public CallbackRunner(AdRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // If this throws, onRequestFinished is never posted.
        callback.performRequest();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRequestFinished();
            }
        });
    }
}

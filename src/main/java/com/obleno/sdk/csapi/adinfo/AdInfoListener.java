/*
 * Completion callback with one success path and one error path that carries a message.
 */
package com.obleno.sdk.csapi.adinfo;

/**
 * Told when an ad tree has finished loading, or why it failed.
 */
public interface AdInfoListener {
    void onComplete();

    void onError(String message);
}

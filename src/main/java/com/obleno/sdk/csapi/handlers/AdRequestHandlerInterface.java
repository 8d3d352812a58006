/*
 * Single-ad counterpart of the multi-request handler: one AdResponse on success, or an
 * OblenoSDKError.
 */
package com.obleno.sdk.csapi.handlers;

import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.csapi.AdResponse;

/**
 * Receives the first ad of a request, or the error.
 */
public interface AdRequestHandlerInterface {
    void onResponseReady(AdResponse adResponse);

    void onResponseError(OblenoSDKError error);
}

/*
 * Callback with two outcomes: the full list of ads from one request, or an OblenoSDKError.
 */
package com.obleno.sdk.csapi.handlers;

import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.csapi.AdResponse;

import java.util.ArrayList;

/**
 * Receives every ad of a request, or the error.
 */
public interface AdMultiRequestHandlerInterface {
    void onMultiResponseReady(ArrayList<AdResponse> adResponses);

    void onResponseError(OblenoSDKError error);
}

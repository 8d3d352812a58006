// Stand-in for the Quantcast measurement client (a measurement service): keeps the open session and its
// labels.
package com.quantcast.measurement.service;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public class QuantcastClient {
    private static String[] sessionLabels;

    /**
     * Ignores activity, apiKey and userIdentifier and sends nothing; Quantcast's client starts
     * measuring the session.
     */
    public static void activityStart(Activity activity, String apiKey, String userIdentifier, String[] labels) {
        sessionLabels = labels;
        Log.i("QuantcastClient", "session started, labels " + Arrays.toString(labels));
    }

    public static void activityStop() {
        sessionLabels = null;
        Log.i("QuantcastClient", "session stopped");
    }

    /** The labels of the open session, or null when no session is open. */
    public static String[] getSessionLabels() {
        return sessionLabels;
    }
}

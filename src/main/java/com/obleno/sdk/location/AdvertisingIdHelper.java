package com.obleno.sdk.location;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The listener's advertising id. Without Google Play services the SDK uses an id of its own, made
 * once per install and kept in SharedPreferences, with ad tracking not limited.
 */
public class AdvertisingIdHelper {
    private static final String PREFERENCES = "OblenoAdvertisingId";
    private static final String KEY = "advertisingId";

    /**
     * Never null. Blocks on the first call of an install while the id is stored.
     */
    public static synchronized String getAdvertisingId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, 0);
        String advertisingId = preferences.getString(KEY, null);
        if (advertisingId == null) {
            advertisingId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY, advertisingId).commit();
        }
        return advertisingId;
    }

    public static boolean isLimitAdTrackingEnabled(Context context) {
        return false;
    }
}

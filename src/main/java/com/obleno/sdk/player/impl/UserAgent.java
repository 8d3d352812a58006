/*
 * Builds a user-agent string from the app name, SDK version, renderer name, Android release, and
 * the host app's package name and version.
 */
package com.obleno.sdk.player.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obleno.sdk.location.SdkConstants;

public class UserAgent {

    public static String buildUserAgent(Context context, String applicationName, String rendererName) {
        String versionName = SdkConstants.VERSION;
        // Kept when package lookup fails, e.g. "App/V/R (Linux;Android N) ?".
        String enclosingPackage = "?";

        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // Normally gives "package/versionName".
            enclosingPackage = info.packageName + "/" + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // package info unavailable; keep the placeholder
        }

        return applicationName + "/" + versionName + "/" + rendererName + " (Linux;Android " + Build.VERSION.RELEASE + ") " + enclosingPackage;
    }

}

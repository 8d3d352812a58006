/*
 * Opens a map or navigation app on a location given either as a free-text query or as a
 * latitude,longitude pair. execute builds a geo: URI with an optional label, may pin the intent to
 * a chosen app's package, and after a failure retries without the package. Events report started,
 * fallback or error, and every path ends in one completion.
 */
package com.obleno.sdk.interactiveAds.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obleno.sdk.csapi.adinfo.vo.adinteractive.ActionInfo;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public class NavigateAction extends InteractiveAction {

    NavigateAction(ActionInfo actionInfo) {
        super(actionInfo);
    }


    /**
     * Maps a short app key to a package name, ignoring case. A null or unknown key returns null,
     * which leaves the intent open to any handler.
     */
    private String getNavigationPackage(String navApp) {
        String packageName = null;

        if (navApp == null)
            return packageName;

        if (navApp.equalsIgnoreCase("here"))
            packageName = "com.here.app.maps";
        else if (navApp.equalsIgnoreCase("waze"))
            packageName = "com.waze";
        else if (navApp.equalsIgnoreCase("osm"))
            packageName = "net.osmand";
        else if (navApp.equalsIgnoreCase("gmaps"))
            packageName = "com.google.android.apps.maps";
        else if (navApp.equalsIgnoreCase("sygic"))
            packageName = "com.sygic.aura";
        else if (navApp.equalsIgnoreCase("igo"))
            packageName = "com.nng.igo.primong.igoworld";
        else
            packageName = null;

        return packageName;

    }

    @Override
    public void execute(Context ctx) {
        String geoIntentPrefix = "geo:0,0?q=";
        String latitude, longitude, locationString = null;


        // A query alone is enough; otherwise both the latitude and longitude keys must exist.
        if (!actionInfo.getParams().containsKey("query") && (!actionInfo.getParams().containsKey("latitude") || !actionInfo.getParams().containsKey("longitude"))) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "latitude,longitude and/or query missing");
            fail("error");

        } else {

            // A query wins over coordinates when both are given, and it is URI-encoded: the query
            // pizza near me becomes geo:0,0?q=pizza%20near%20me.
            if (actionInfo.getParams().containsKey("query")) {

                locationString = "" + Uri.encode(actionInfo.getParams().get("query"));

            } else {

                latitude = actionInfo.getParams().get("latitude");
                longitude = actionInfo.getParams().get("longitude");

                if (latitude != null && !latitude.isEmpty() && longitude != null && !longitude.isEmpty()) {
                    locationString = latitude + "," + longitude;
                } else {
                    // If the keys are present but null or empty, an error event is sent and no
                    // intent is started, but the action still completes at the end.
                    Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "latitude or longitude are null or empty");
                    notifyEvent("error");
                }

            }

            if(locationString!=null && !locationString.isEmpty()){

                // For latitude 52.5, longitude 13.4 and label Shop, the URI is geo:0,0?q=52.5,13.4
                // (Shop).
                String label = "", location = geoIntentPrefix + locationString;

                if (actionInfo.getParams().containsKey("label")) {

                    label = actionInfo.getParams().get("label");

                    if (label != null && !label.isEmpty()) {
                        location += " (" + Uri.encode(label) + ")";
                    }
                }

                String navApp = actionInfo.getParams().get("navigationApp");
                String navAppPackage = getNavigationPackage(navApp);

                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
                // A null package leaves the intent implicit.
                mapIntent.setPackage(navAppPackage);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    ctx.startActivity(mapIntent);
                    notifyEvent("started");
                } catch (Exception e) {

                    // When no package was set, the retry below starts the same intent again.
                    if (navAppPackage != null) {
                        Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Requested navigation app missing. Fallback to default navigation app");
                        notifyEvent("fallback");
                        mapIntent.setPackage(null);
                    }

                    // A successful retry sends no started event; only the earlier fallback event
                    // marks it.
                    try {
                        ctx.startActivity(mapIntent);
                    } catch (Exception e1) {
                        Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Error starting navigation intent");
                        notifyEvent("error");
                    }
                }
            }

            notifyAction(this);
        }
    }
}

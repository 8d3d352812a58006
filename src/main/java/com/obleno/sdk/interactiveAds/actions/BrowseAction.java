/*
 * Opens the ad's url in whatever app handles ACTION_VIEW for it, reports a started or error event,
 * and then completes the action through notifyAction.
 */
package com.obleno.sdk.interactiveAds.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obleno.sdk.csapi.adinfo.vo.adinteractive.ActionInfo;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public class BrowseAction extends InteractiveAction {

    BrowseAction(ActionInfo actionInfo) {
        super(actionInfo);
    }


    @Override
    public void execute(Context ctx) {
        // Without a url key, fail sends the error event and completes the action in one step.
        if (actionInfo.getParams().containsKey("url")) {
            String url = actionInfo.getParams().get("url");
            Intent browserIntent;

            try {
                browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                // ctx may be a non-Activity context, which cannot start an activity without
                // NEW_TASK.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                ctx.startActivity(browserIntent);
                notifyEvent("started");
            } catch (Exception e) {
                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Browser app missing or scheme missing from url");
                notifyEvent("error");
            }

            // Reached after both success and failure, so this path completes the action once.
            notifyAction(this);
        } else {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "url missing");
            fail("error");
        }
    }

}

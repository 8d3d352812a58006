/*
 * Offers a pass file to an app that can view its MIME type, and falls back to downloading an image
 * through DownloadImageAction when no such app exists. Results go out as presented, fallback or
 * error events, and notifyAction(this) always follows at the end of execute.
 */
package com.obleno.sdk.interactiveAds.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obleno.sdk.csapi.adinfo.vo.adinteractive.ActionInfo;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public class DownloadPassAction extends InteractiveAction {
    /**
     * Shares this action's ActionInfo and listener, so its events and its completion reach the
     * same listener as this action's.
     */
    InteractiveAction fallbackAction;

    DownloadPassAction(ActionInfo actionInfo) {
        super(actionInfo);
    }

    private void startFallback(Context ctx) {
        fallbackAction = new DownloadImageAction(actionInfo);
        fallbackAction.setListener(listener);
        fallbackAction.execute(ctx);
    }

    @Override
    public void execute(Context ctx) {
        String mimeType;
        Uri passFileURL;

        // Both passMimeType and passFileURL are required; if either is missing, the action fails
        // at once.
        if (!actionInfo.getParams().containsKey("passMimeType") || !actionInfo.getParams().containsKey("passFileURL")) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "passMimeType or passFileURL missing");
            fail("error");
        } else {
            mimeType = actionInfo.getParams().get("passMimeType");
            passFileURL = Uri.parse(actionInfo.getParams().get("passFileURL"));

            Intent pullPassIntent = new Intent();
            pullPassIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pullPassIntent.setAction(Intent.ACTION_VIEW);
            pullPassIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            pullPassIntent.setDataAndType(passFileURL, mimeType);

            if (pullPassIntent.resolveActivity(ctx.getPackageManager()) != null) {
                ctx.startActivity(pullPassIntent);

                notifyEvent("presented");

            } else {
                // Uses get != null rather than containsKey, so a key mapped to null counts as
                // absent.
                if (actionInfo.getParams().get("fallbackImageURL") != null) {
                    notifyEvent("fallback");
                    Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "No passfile applications found");
                    startFallback(ctx);
                } else {
                    notifyEvent("error");
                    Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "No passfile applications found & no image fallback set");
                }
            }

            // Runs right after the fallback download is only enqueued, so the listener sees this
            // action complete before the fallback's own completion arrives.
            notifyAction(this);
        }

    }
}

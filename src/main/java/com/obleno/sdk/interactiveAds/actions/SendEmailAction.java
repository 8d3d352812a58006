/*
 * Opens an email composer filled in with the recipient and, when given, the subject and body,
 * reports presented or error, and then completes the action.
 */
package com.obleno.sdk.interactiveAds.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obleno.sdk.csapi.adinfo.vo.adinteractive.ActionInfo;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public class SendEmailAction extends InteractiveAction {

    SendEmailAction(ActionInfo actionInfo) {
        super(actionInfo);
    }

    @Override
    public void execute(Context ctx) {

        try {
            // The early return skips the trailing notifyAction, since fail has already completed
            // the action.
            if (actionInfo.getParams().containsKey("email") == false) {
                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "email missing");
                fail("error");
                return;
            } else {

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // mailto: data with ACTION_SENDTO limits handlers to email apps; the recipient
                // goes in EXTRA_EMAIL, not in the URI.
                intent.setData(Uri.parse("mailto:"));


                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{actionInfo.getParams().get("email")});
                if (actionInfo.getParams().containsKey("subject"))
                    intent.putExtra(Intent.EXTRA_SUBJECT, actionInfo.getParams().get("subject"));
                if (actionInfo.getParams().containsKey("content"))
                    intent.putExtra(Intent.EXTRA_TEXT, actionInfo.getParams().get("content"));

                if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(intent);

                    notifyEvent("presented");
                } else {
                    notifyEvent("error");
                    Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Did not find any applications that handle mailto:");
                }
            }
        } catch (Exception e) {
            // Any exception while building or starting the intent becomes an error event, and the
            // code falls through to complete the action.
            notifyEvent("error");
        }

        notifyAction(this);
    }
}

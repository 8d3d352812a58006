/*
 * Places or dials a phone call for an ad and reports its progress as events. execute uses
 * ACTION_CALL only when the params ask for a direct call, CALL_PHONE is granted and the SIM is
 * ready; otherwise it opens the dialer with ACTION_DIAL. When a direct call is made and the
 * tracking events mention started or stopped, a CallStateListener on the shared telephonyManager
 * field reports started and stopped and completes the action when the call ends. Every other path
 * completes at the end of execute.
 */
package com.obleno.sdk.interactiveAds.actions;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.obleno.sdk.csapi.adinfo.vo.adinteractive.ActionInfo;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.Utils;

import java.util.Map;

public class CallAction extends InteractiveAction {

    /**
     * Set in execute and read by CallStateListener to unregister itself, so execute must run
     * before any state callback arrives.
     */
    private TelephonyManager telephonyManager;


    CallAction(ActionInfo actionInfo) {
        super(actionInfo);
    }

    /**
     * An OFFHOOK state sets callStarted, and only an IDLE that follows it counts as the end of the
     * call; an IDLE seen before any OFFHOOK is ignored.
     */
    class CallStateListener extends PhoneStateListener {
        private boolean callStarted = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                callStarted = true;
                Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "CALL STARTED");
                notifyEvent("started");
            }

            if (state == TelephonyManager.CALL_STATE_IDLE && callStarted) {
                Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "CALL STOPPED");
                // Unregisters first, so a later IDLE cannot report stopped or complete the action
                // a second time.
                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);

                notifyEvent("stopped");
                notifyAction(CallAction.this);

            }
        }
    }

    /**
     * True when any tracking-event map has a started or stopped key; a null list means there is no
     * tracking.
     */
    private Boolean hasStateTracking(ActionInfo actionInfo) {
        if (actionInfo.getTrackingEvents() != null)
            for (Map<String, String> trackers : actionInfo.getTrackingEvents()) {
                if (trackers.containsKey("started") || trackers.containsKey("stopped"))
                    return true;
            }

        return false;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void execute(Context ctx) {
        Intent intent;

        if (actionInfo.getParams().containsKey("number") == false) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "number missing");
            fail("error");
        } else {
            // For number 123 the data becomes tel:123.
            String number = "tel:" + actionInfo.getParams().get("number");

            Boolean callPermission = (ctx.checkCallingOrSelfPermission(CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
            Boolean phoneStatePermission = (ctx.checkCallingOrSelfPermission(READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);

            Boolean trackState = hasStateTracking(actionInfo);
            // Boolean.valueOf gives true only for the text true, ignoring case; any other value or
            // an absent key means the dialer is used.
            Boolean directCall = actionInfo.getParams().containsKey("directCall") ? Boolean.valueOf(actionInfo.getParams().get("directCall")) : false;

            telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

            Boolean simReady = Utils.isSimReady(telephonyManager);

            if (directCall && callPermission != false && simReady != false) {
                intent = new Intent(Intent.ACTION_CALL);

                // Tracking a direct call needs READ_PHONE_STATE for the listener; without it the
                // action fails before any intent is started.
                if (trackState != false) {
                    if (phoneStatePermission == false) {
                        Logger.log(LoggingBehavior.DEVELOPER_ERRORS, "InteractiveAds", "Missing permission: " + READ_PHONE_STATE + " required by PhoneStateListener");
                        fail("error");
                        return;
                    } else
                        telephonyManager.listen(new CallStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
                }
            } else {
                intent = new Intent(Intent.ACTION_DIAL);

                // A requested direct call that could not be made is reported as fallback. A
                // missing permission is also logged, while a SIM that is not ready is not.
                if (directCall) {

                    if (callPermission == false) {
                        Logger.log(LoggingBehavior.DEVELOPER_ERRORS, "InteractiveAds", "Missing permission: " + CALL_PHONE + " required by intent");
                    }

                    notifyEvent("fallback");
                }

            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(number));


            try {
                // With no handler for tel: the action fails and completes here, and the final
                // notifyAction is skipped.
                if (intent.resolveActivity(ctx.getPackageManager()) == null) {
                    Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Did not find any applications that handle tel:");
                    fail("error");
                    return;
                }

                // Without tracking, started is reported before the call begins, since no listener
                // will report it.
                if (trackState == false && intent.getAction().equals(Intent.ACTION_CALL)) {
                    Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "CALL STARTED");
                    notifyEvent("started");
                }

                if(intent.getAction().equals(Intent.ACTION_DIAL)){
                    Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "CALL DIALLED");
                    notifyEvent("dialled");
                }

                ctx.startActivity(intent);

            } catch (SecurityException e) {
                Logger.log(LoggingBehavior.DEVELOPER_ERRORS, "InteractiveAds", "Missing permission: " + CALL_PHONE + " required by intent");
                notifyEvent("error");

            } catch (Exception e) {
                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Error sending call");
                notifyEvent("error");
            }


            // Only a direct call with state tracking completes later, from its CallStateListener.
            if ((trackState == false) ||
                    (trackState != false && !phoneStatePermission) ||
                    (trackState != false && phoneStatePermission && !simReady) ||
                    intent.getAction().equals(Intent.ACTION_DIAL)) notifyAction(this);
        }
    }

}

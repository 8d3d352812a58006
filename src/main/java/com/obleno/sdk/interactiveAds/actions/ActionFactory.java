/*
 * Turns an ActionInfo into the matching InteractiveAction subclass by switching on its action
 * type; callers then set a listener and call execute. A null type, UNKNOWN, or any type without a
 * case yields null after an error log, so callers must check the result before using it. Nothing
 * is executed here; construction only stores the ActionInfo.
 */
package com.obleno.sdk.interactiveAds.actions;

import com.obleno.sdk.csapi.adinfo.vo.adinteractive.ActionInfo;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public class ActionFactory {

    /**
     * Assumes actionInfo itself is non-null; only its action type is null-checked.
     */
    public static InteractiveAction createAction(ActionInfo actionInfo) {

        InteractiveAction interactiveAction = null;

        if (actionInfo.getActionType() == null) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Received NULL action!");
        } else
            switch (actionInfo.getActionType()) {
                case CALL:
                    interactiveAction = new CallAction(actionInfo);
                    break;
                case DOWNLOAD_IMAGE_FILE:
                    interactiveAction = new DownloadImageAction(actionInfo);
                    break;
                case DOWNLOAD_PASS_FILE:
                    interactiveAction = new DownloadPassAction(actionInfo);
                    break;
                case SEND_EMAIL:
                    interactiveAction = new SendEmailAction(actionInfo);
                    break;
                case NAVIGATE:
                    interactiveAction = new NavigateAction(actionInfo);
                    break;
                case BROWSE:
                    interactiveAction = new BrowseAction(actionInfo);
                    break;
                // UNKNOWN only gets its own log message; the result is null, the same as for the
                // default case.
                case UNKNOWN:
                    Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Received unknown action! Do nothing...");
                    break;
                default:
                    Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Interactive Action not defined");
            }

        return interactiveAction;
    }
}

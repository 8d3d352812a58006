/*
 * Parses one action entry of an interactive ad. The base class first reads its params, tracking
 * events and notification, then the "id" string is mapped to an ActionType. A missing id logs an
 * error and leaves the type null.
 */
package com.obleno.sdk.csapi.adinfo.vo.adinteractive;

import com.obleno.sdk.csapi.adinfo.vo.adinteractive.types.ActionType;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import org.json.JSONObject;

public class ActionInfo extends InteractiveInfo {

    private ActionType actionType;

    ActionInfo(JSONObject jObj) {
        super(jObj);

        try {
            String type = jObj.getString("id");
            actionType = ActionType.fromType(type);

        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
        }

    }

    public ActionType getActionType() {return actionType;}

}

/*
 * Pairs the trigger of an interactive ad with the action it starts, each parsed from a JSON object
 * into MethodInfo and ActionInfo. Either part may be null when its key is absent or parsing fails,
 * so callers must check both getters. A static factory builds sample events for testing by
 * assembling the same JSON shape and passing it through the parsing constructor.
 */
package com.obleno.sdk.csapi.adinfo.vo.adinteractive;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import org.json.JSONException;
import org.json.JSONObject;

public class InteractiveEvent {

    private ActionInfo actionInfo;
    private MethodInfo methodInfo;

    public InteractiveEvent(ActionInfo actionInfo, MethodInfo methodInfo) {
        this.actionInfo = actionInfo;
        this.methodInfo = methodInfo;
    }

    public InteractiveEvent(JSONObject jObj) {

        try {
             // The "method" object is parsed before "actionType"; if getJSONObject throws here
             // because the value is not an object, the action is never parsed and stays null.
             if (jObj.has("method")) methodInfo = new MethodInfo(jObj.getJSONObject("method"));
             if (jObj.has("actionType")) actionInfo = new ActionInfo(jObj.getJSONObject("actionType"));

        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
        }

    }

    public ActionInfo getActionInteractiveInfo () {
        return actionInfo;
    }

    public MethodInfo getMethodInteractiveInfo () {
        return methodInfo;
    }

    // For testing //
    public static int staticTestObjCount = 0;
    /**
     * Each call increments a shared static counter and picks a parameter set from it: odd counts,
     * such as the first call with count 1, take the else branch, and even counts take the if
     * branch. Any JSONException is dropped silently.
     */
    public static InteractiveEvent getTestShakeWithDownloadCouponEvent() {
        staticTestObjCount++;
        JSONObject obj = new JSONObject();
        JSONObject methodObj = new JSONObject();
        JSONObject actionObj = new JSONObject();

        try {
            methodObj.put("id", "shake");
            JSONObject paramsMethod = new JSONObject();
            if (staticTestObjCount % 2 == 0){
                paramsMethod.put("passFileURL", "http://203.0.113.10:8600/sampleCoffeeShop.pkpass");
                paramsMethod.put("passMimeType", "application/vnd.apple.pkpass");
                paramsMethod.put("fallbackImageURL", "http://203.0.113.10:8600/radioArtwork/background-Maroon%205.png");
            }else
            {
                paramsMethod.put("passFileURL", "http://203.0.113.10:8600/sampleBurgerShop.pkpass");
                paramsMethod.put("passMimeType", "application/vnd.apple.pkpass");
                paramsMethod.put("fallbackImageURL", "http://203.0.113.10:8600/radioArtwork//media_artwork_sample_burger_shop.png");
            }
            actionObj.put("id", "downloadPassFile");
            actionObj.put("params", paramsMethod);
            obj.put("method", methodObj);
            obj.put("actionType", actionObj);

        } catch  (JSONException e) {}

        return new InteractiveEvent(obj);
    }

}

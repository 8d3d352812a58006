/*
 * Parses one trigger entry of an interactive ad. The base class reads the shared sections first,
 * then the "id" string is mapped to a MethodType. A missing, empty or unmatched id leaves the type
 * null.
 */
package com.obleno.sdk.csapi.adinfo.vo.adinteractive;

import com.obleno.sdk.csapi.adinfo.vo.adinteractive.types.MethodType;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import org.json.JSONObject;

public class MethodInfo extends InteractiveInfo {

    private MethodType methodType;

    MethodInfo(JSONObject jObj) {
        super(jObj);

        try {
            String type = jObj.getString("id");
            methodType = MethodType.fromType(type);

        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
        }
    }

    public MethodType getMethodType() {return methodType;}
}

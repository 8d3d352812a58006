/*
 * Creative subtype that adds click-through, companion info and resource URL getters; each default
 * logs an error and returns null until a subclass overrides it.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.vo.CompanionInfo;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public class CreativeExtras extends Creative {

    private static final String logTag = CreativeExtras.class.getSimpleName();

    public String getClickThrough(){
        Logger.log(LoggingBehavior.ERRORS, logTag,"27 Override");
        return null;
    }

    public CompanionInfo getCompanionInfo(){
        Logger.log(LoggingBehavior.ERRORS, logTag,"33 Override");
        return null;
    }

    public String getResourceUrl(){
        Logger.log(LoggingBehavior.ERRORS, logTag,"39 Override");
        return null;
    }
}

/*
 * Stores the AdMatch passed to its constructor in a private field.
 */
package com.obleno.sdk.csapi.adinfo.match;

import com.obleno.sdk.csapi.adinfo.match.model.AdMatch;

public class AdMatchHolder {

    private AdMatch adMatch;

    public AdMatchHolder(AdMatch match){
        adMatch = match;
    }
}

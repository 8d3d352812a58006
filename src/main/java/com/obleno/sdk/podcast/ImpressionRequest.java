/*
 * Holds one impression URL and the time it was first checked, and decides when that impression has
 * expired; Gson saves both under the keys url and added.
 */
package com.obleno.sdk.podcast;

import com.obleno.sdk.InteractiveSource;
import com.google.gson.annotations.SerializedName;

import java.net.URL;
import java.util.Date;

public class ImpressionRequest {

    @SerializedName("url")
    private URL url;

    @SerializedName("added")
    private Date added;


    public ImpressionRequest(URL _url){
        url = _url;
    }

    public URL getUrl() {
        return url;
    }

    public boolean isExpired(){

        // added is set on the first expiry check, not in the constructor, so age counts from that
        // check and is kept across saves once set.
        if(added == null){
            added = new Date();
        }

        long difference = System.currentTimeMillis() - added.getTime();
        // Integer division truncates: 59 minutes gives 0 hours, so a one-hour expiry is reached
        // only at 60 minutes.
        long hours = difference / (1000 * 60 * 60);

        return hours >= InteractiveSource.getInstance().getImpressionExpiryHours();
    }
}

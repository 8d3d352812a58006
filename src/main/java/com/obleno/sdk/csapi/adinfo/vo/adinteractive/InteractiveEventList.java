/*
 * Builds the list of interactive events from a JSON string holding an "events" array, turning each
 * entry into an InteractiveEvent. The list is assigned even after a parse failure, so getEvents
 * never returns null, and a missing "events" key gives an empty list.
 */
package com.obleno.sdk.csapi.adinfo.vo.adinteractive;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InteractiveEventList {
    List<InteractiveEvent> events;

    public InteractiveEventList (String jsonString) {
        // Init list of events
        List<InteractiveEvent> list = new ArrayList<InteractiveEvent>();

        JSONObject jObj = null;
        try {

            jObj = new JSONObject(jsonString);
            JSONArray eventsArray;

            if (jObj != null && jObj.has("events")) {
                eventsArray = jObj.getJSONArray("events");

                for (int i = 0; i < eventsArray.length(); i++) {
                    // A non-object entry throws ClassCastException, which ends the loop; events
                    // added before it are kept and later ones are dropped.
                    JSONObject entry = (JSONObject) eventsArray.get(i);
                    InteractiveEvent event =  new InteractiveEvent(entry);
                    list.add(event);
                }
            }

        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
        }

        events = list;
    }

    public List<InteractiveEvent> getEvents(){
        return events;
    }
}

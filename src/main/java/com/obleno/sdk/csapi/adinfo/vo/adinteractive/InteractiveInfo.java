/*
 * Base parser shared by MethodInfo and ActionInfo that copies three optional sections of one JSON
 * object into string maps: "params", the "trackingEvents" array of objects, and "notification".
 * Each section runs in its own try block, so a missing or malformed section only logs an error and
 * leaves that field null while the others still parse. Subclasses call this constructor before
 * reading their own "id".
 */
package com.obleno.sdk.csapi.adinfo.vo.adinteractive;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class InteractiveInfo {

    Map<String, String> params;
    ArrayList<Map<String, String>> trackingEvents;
    private Map<String, String> notification;

    InteractiveInfo(JSONObject jObj) {
        // Parse params //
        try {
            JSONObject params_obj = jObj.getJSONObject("params");
            Map<String, String> params_map = new HashMap<>();
            Iterator<?> keys = params_obj.keys();
            while( keys.hasNext() ) {
                String key = (String)keys.next();
                params_map.put(key, params_obj.getString(key));
            }
            // The map is assigned only after every key is read, so a failure on one value discards
            // the whole section instead of keeping a partial map.
            params = params_map;
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
        }

        // Parse tracking events //
        try {
            JSONArray trackingEventsArr = jObj.getJSONArray("trackingEvents");
            ArrayList<Map<String, String>> te_list = new ArrayList<Map<String, String>>();
            // Each array element becomes its own map in array order; for example, two objects give
            // a list of two maps, while one non-object element makes getJSONObject throw and the
            // whole list is discarded.
            for (int i = 0; i < trackingEventsArr.length(); i++) {
                JSONObject te_obj = trackingEventsArr.getJSONObject(i);
                Map<String, String> te_map= new HashMap<String, String>();
                Iterator<?> te_keys = te_obj.keys();
                while (te_keys.hasNext() ) {
                    String key = (String)te_keys.next();
                    te_map.put(key, te_obj.getString(key));
                }
                te_list.add(te_map);
            }
            trackingEvents = te_list;

        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
        }

        // Parse notification //
        try {
            JSONObject notification_obj = jObj.getJSONObject("notification");
            Map<String, String> notification_map = new HashMap<>();
            Iterator<?> keys = notification_obj.keys();
            while( keys.hasNext() ) {
                String key = (String)keys.next();
                notification_map.put(key, notification_obj.getString(key));
            }
            notification = notification_map;
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
        }


    }

    public Map<String, String> getParams() {return params;}

    public ArrayList<Map<String, String>> getTrackingEvents() {return trackingEvents;}

    public Map<String, String> getNotification() {return notification;}

}

/*
 * Holds one resolved ad: its candidate media files, duration, click-through, interactive info,
 * position and context, plus a tracking manager reached through a getter and setter. Callers
 * choose a playable file by passing preferred type strings, in priority order, to the lookup
 * methods.
 */
package com.obleno.sdk.csapi;

import com.obleno.sdk.csapi.adinfo.vo.MediaFile;
import com.obleno.sdk.csapi.tracker.TrackingManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents obleno data: media files and event tracker.
 */
public class AdResponse {

    protected TrackingManager eventTracker;
    public ArrayList<MediaFile> mediaFiles;
    public int duration;
    public String clickThru;
    public com.obleno.sdk.csapi.adinfo.vo.adinteractive.InteractiveEventList interactiveInfo;
    public int position;
    public String context;

    public TrackingManager getEventTracker(){
        return eventTracker;
    }

    public void setEventTracker(TrackingManager eventTracker){
        this.eventTracker = eventTracker;
    }

    /**
     * Returns the Obleno media file of a specific type. If not available, returns null (e.g can request mp3 and aac).
     *
     * @param types           List of types to search for
     * @return the Obleno media file of one of the specified preferred types
     */
    public MediaFile getOblenoMediaFileOfTypes(String types[]) {

        // The outer loop runs over types and the inner one over files, so the order of types sets
        // priority. With {"mp3","aac"}, an mp3 file wins even if an aac file comes earlier in
        // mediaFiles. An empty array returns null at once, and mediaFiles must be non-null or the
        // inner loop throws.
        for (String type : types) {

            for (MediaFile file : mediaFiles) {

                // Matching is a case-insensitive substring test, so "mp3" matches a type of
                // "audio/MP3". A file with a null type throws NullPointerException here.
                if (file.type.toLowerCase().contains(type.toLowerCase())) {

                    return file;
                }
            }
        }

        return null;
    }

    /**
     * Helper method returning the media url of mediafile with one of the specified preferred types
     * returns null if no file matches the supported types
     *
     * @param types           List of types to search for
     * @return the media url
     */
    public String getMediaURLOfTypes(String[] types) {

        // Returns the source of the first match from the type search, or null when no file
        // matches.
        MediaFile file = getOblenoMediaFileOfTypes(types);
        if (file != null) {
            return file.source;
        }
        return null;
    }

}

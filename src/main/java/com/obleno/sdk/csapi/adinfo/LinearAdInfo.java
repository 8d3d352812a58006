/*
 * Read-only accessors over fields that subclasses fill in; the base sets none of them, so its
 * lists start null and its duration 0.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.vo.MediaFile;
import com.obleno.sdk.csapi.tracker.AdTracker;

import java.util.ArrayList;

/**
 * Base of the linear creatives. The lists are parsed and cached by the subclasses; a creative
 * without media files or duration, such as a wrapper's, keeps null and 0.
 */
public class LinearAdInfo extends Creative {

    protected ArrayList<String> clickThroughs;
    protected ArrayList<AdTracker> clickTrackings;
    protected int duration;

    public ArrayList<String> getClickThroughs() {
        return clickThroughs;
    }

    public ArrayList<AdTracker> getClickTrackings() {
        return clickTrackings;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * The base has no media files and always returns null.
     */
    public ArrayList<MediaFile> getMediaFiles() {
        return null;
    }
}

/*
 * Plain attribute record shared by nonlinear and companion creatives; numbers start at 0 and flags
 * at false until the attributes are read.
 */
package com.obleno.sdk.csapi.adinfo.vo;

/**
 * Size and resource attributes of a nonlinear or companion creative. loaded is set once the
 * attributes have been read.
 */
public class CompanionInfo {
    public String creativeType;
    public String apiFramework;
    public String id;
    public int width;
    public int height;
    public int expandedWidth;
    public int expandedHeight;
    /**
     * Seconds.
     */
    public int minSuggestedDuration;
    public boolean maintainAspectRatio;
    public boolean scalable;
    public boolean loaded;
}

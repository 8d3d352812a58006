/*
 * Plain record of one media file's attributes; numbers start at 0 and strings at null.
 */
package com.obleno.sdk.csapi.adinfo.vo;

/**
 * One MediaFile of a linear creative; source is its URL.
 */
public class MediaFile {
    public String source;
    public String type;
    public String delivery;
    public String apiFramework;
    public String id;
    public int width;
    public int height;
    public int bitrate;
    public boolean maintainAspectRatio;
    public boolean scalable;
}

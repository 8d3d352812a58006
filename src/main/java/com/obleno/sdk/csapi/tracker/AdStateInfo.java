/*
 * Snapshot of an ad's playback state carried by tracking events. Duration, display time and
 * linearity are set at construction, while volume, title, percentage shown and the positions are
 * public fields that callers update directly.
 */
package com.obleno.sdk.csapi.tracker;

public class AdStateInfo {

    private boolean linear;
    private int displayTime, duration;
    public int percentageShown, volume;
    public String title;
    private long deltaTime;
    public int startPosition;
    public int endPosition;
    /**
     * Defaults to zero duration, linear and zero display time; no constructor sets deltaTime,
     * volume or the positions, so they start at 0.
     */
    public AdStateInfo() { this(0,true, 0); }
    public AdStateInfo(int duration, boolean linear, int displayTime){
        this.title = "";
        this.percentageShown = 0;
        this.displayTime = displayTime;
        this.duration = duration;
        this.linear = linear;
    }
    public int getDisplayTime() {  return displayTime; }
    public int getDuration() { return duration; }
    public long getDeltaTime() { return deltaTime; }
    @Override
    public String toString(){
        return new StringBuilder("AdStateInfo::[").append("duration=").append(getDuration()).
                append(" percentageShown=").append(percentageShown).append(" displayTime=").append(getDisplayTime()).append(" deltaTime=").
                append(getDeltaTime()).append(" volume=").append(volume).
                append(" percentageShown=").append(percentageShown).append(" " + "]").toString();
    }

}

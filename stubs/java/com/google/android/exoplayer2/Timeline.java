// Stand-in for ExoPlayer 2 (old API, a media renderer): a timeline of one period, or none before prepare.
package com.google.android.exoplayer2;

public class Timeline {
    static final Timeline EMPTY = new Timeline(0);
    static final Timeline SINGLE_PERIOD = new Timeline(1);

    private final int periodCount;

    private Timeline(int periodCount) {
        this.periodCount = periodCount;
    }

    public boolean isEmpty() {
        return periodCount == 0;
    }

    /**
     * Returns the period unfilled, unlike ExoPlayer, which fills it for periodIndex.
     */
    public Period getPeriod(int periodIndex, Period period) {
        return period;
    }

    public static final class Period {
        public long getPositionInWindowMs() {
            return 0;
        }
    }
}

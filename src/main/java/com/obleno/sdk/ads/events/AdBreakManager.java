/*
 * Tracks whether an ad is playing and tells registered listeners when it starts and when it ends.
 * An ad ends through stopAd, through a context update to an empty value, or through a main-looper
 * timeout once its duration has elapsed. startAd clears the pause state, records the duration and
 * schedules timeoutTask. pause and resume add the elapsed segment to playedMillis and reschedule
 * the timeout for the time that remains. updateContext starts a new ad whenever the context
 * changes to a different non-empty value.
 */
package com.obleno.sdk.ads.events;

import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.addata.AdDataImpl;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.ArrayList;
import java.util.List;

public class AdBreakManager {

	/**
	 * Both callbacks run synchronously, in registration order, on the caller's thread, or on the
	 * main looper when the timeout fires.
	 */
	public interface BreakListener {
		public void onAdStarted(AdDataImpl startedAdData);

		/**
		 * stopped is true only when stopAd ended the ad; the timeout and an emptied context pass
		 * false.
		 */
		public void onAdFinished(boolean stopped);
	}

	// -----------------------------------------------------
	// PRIVATE
	// -----------------------------------------------------

	private static final String logTag = AdBreakManager.class.getSimpleName();
	/**
	 * Entries are never removed, and a listener added twice is notified twice.
	 */
	private List<BreakListener> listeners = new ArrayList<BreakListener>();

	/**
	 * Does not cancel timeoutTask itself, so every caller other than the timeout removes it first.
	 */
	private void finishAd(boolean stopped) {
		adPlaying = false;

		if (listeners != null) {
			for (BreakListener breakManagerListener : listeners) {
				breakManagerListener.onAdFinished(stopped);
			}
		}

		Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "adFinished", Logger.Category.AD_BREAK_DETECTION, "AdBreakManager >>>>>> adFinished");
	}

	/**
	 * Public and unguarded, so unlike playAd it accepts ads without a duration; those get no
	 * timeout and end only through stopAd or updateContext.
	 */
	public void startAd(AdDataImpl adData) {
		adPlaying = true;

		if (listeners != null) {
			for (BreakListener breakManagerListener : listeners) {
				breakManagerListener.onAdStarted(adData);
			}
		}

		// Without this, a timer left over from the previous ad could end the new one early.
		handler.removeCallbacks(this.timeoutTask);
		// A pause of the previous ad, or its duration, does not carry over to this one.
		paused = false;
		durationMillis = adData.getDurationMilliseconds();

		if (durationMillis > 0) {
			playedMillis = 0;
			segmentStartTime = System.currentTimeMillis();
			// For example, a 30000 ms ad calls finishAd(false) 30 s later unless it is paused or
			// replaced.
			handler.postDelayed(timeoutTask, durationMillis);
		}

		Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "adStarted", Logger.Category.AD_BREAK_DETECTION, "AdBreakManager >>>>>> adStarted");
	}

	private boolean paused = false;
	private long segmentStartTime;
	private long durationMillis;
	private long playedMillis;

	private void pauseTracking() {
		paused = true;
		handler.removeCallbacks(timeoutTask);
		// Adds the wall-clock length of the segment just played; a segment from 10000 to 25000
		// adds 15000.
		playedMillis += System.currentTimeMillis() - segmentStartTime;

		Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "xxxxxxxxxxxxxxxx <<<<<>>>>> Ad TotalPlayedTime=" + playedMillis);
	}

	private void resumeTracking() {
		// A resume without a prior pause does nothing, so the timeout is not rescheduled. An ad
		// without a duration has no timeout to reschedule.
		if (paused && durationMillis > 0) {
			paused = false;
			segmentStartTime = System.currentTimeMillis();
			handler.removeCallbacks(timeoutTask);
			// Posts only the remaining time; a 30000 ms ad with 15000 played times out 15000 ms
			// after resume.
			handler.postDelayed(timeoutTask, durationMillis - playedMillis);
		}
	}

	// -----------------------------------------------------
	// LISTENER ADDITION
	// -----------------------------------------------------

	public void addListener(BreakListener l) {
		listeners.add(l);
	}

	// -----------------------------------------------------
	// EVENTS
	// -----------------------------------------------------

	public boolean adPlaying = false;

	/**
	 * Acts only while an ad is playing, so onAdFinished(true) fires at most once per ad.
	 */
	public void stopAd() {
		if (adPlaying) {
			handler.removeCallbacks(timeoutTask);
			finishAd(true);
		}
	}

	public void playAd(AdDataImpl adData) {
		if (adData != null
			&& adData.getDurationMilliseconds() > 0) {
			startAd(adData);
		}
	}

	public void pause() {
		// The paused check keeps a repeated pause from adding the same segment twice.
		if (adPlaying && !paused) pauseTracking();
	}

	public void resume() {
		if (adPlaying) resumeTracking();
	}

	private String currentContext = "";

	/**
	 * Contexts are compared case-insensitively, so a repeat of the current context does nothing.
	 * An empty or null context calls finishAd even when no ad is playing, and null adData leaves
	 * currentContext unchanged.
	 */
	public void updateContext(AdDataImpl adData) {

		if (adData != null) {

			if (adData.getOblenoContext() != null
				&& adData.getOblenoContext().length() > 0
				&& !adData.getOblenoContext().equalsIgnoreCase(currentContext)) {
				startAd(adData);
			} else if(adData.getOblenoContext() == null || adData.getOblenoContext().length() == 0) {
				handler.removeCallbacks(timeoutTask);
				finishAd(false);
			}

			// A null context is stored as "" so that later comparisons never see null.
			currentContext = adData.getOblenoContext() != null ? adData.getOblenoContext() : "";
		}
	}

	// -----------------------------------------------------
	// TIMEOUT TASK
	// -----------------------------------------------------

	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Posted to the main-looper handler, so the finish callbacks run on the main thread.
	 */
	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			finishAd(false);
		}
	};
}

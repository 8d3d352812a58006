/*
 * Loads companion banners into weakly held OblenoCompanionView instances. The source is either a
 * VAST companion resource carried by the ad data or a delivery URL built from the server, listener
 * id, zone and ad context. The constructor registers the instance with ActivityLifecycleTracker so
 * that foreground events reach the views. In always-display mode, a java.util.Timer periodically
 * posts refreshViewsTask to the main looper to load fallback-zone URLs. scheduleRefresh and
 * handleStreamState start this refresh after a delay, and requestCompanion and clearCompanions
 * cancel it. Most public entry points do nothing unless a server URL exists and at least one view
 * is registered.
 */
package com.obleno.sdk.ads.events;

import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.InteractiveSource;
import com.obleno.sdk.addata.AdDataImpl;
import com.obleno.sdk.companionView.OblenoCompanionView;
import com.obleno.sdk.companionView.CompanionViewRequestParameters;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.location.ActivityLifecycleTracker;
import com.obleno.sdk.util.Utils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class CompanionAdManager implements ActivityLifecycleTracker.Listener {

	private final String logTag = this.getClass().getSimpleName();

	/**
	 * Static and read once when the class initializes; setCompanionTimeout overwrites it for every
	 * instance.
	 */
	public static int companionTimeout = InteractiveSource.getInstance().getCompanionTimeout();

	public void setCompanionTimeout(int timeoutCompanionRequest) {
		companionTimeout = timeoutCompanionRequest;
	}

	public CompanionAdManager() {
		ActivityLifecycleTracker.getInstance().addListener(this);
	}

	private String getAfrUrl() {

		String afrUrl = null;

		if (OblenoSDK.getOblenoServer() != null && OblenoSDK.getOblenoServer().server != null) {
			String oblenoServer = OblenoSDK.getOblenoServer().server;
			oblenoServer = oblenoServer.trim();

			if (oblenoServer.endsWith("/")) {
				oblenoServer = oblenoServer.substring(0, oblenoServer.length() - 1);
			}

			afrUrl = OblenoSDK.getOblenoServer().getProtocolString() + "://" + oblenoServer + "/www/delivery/afr.php";
		}

		return afrUrl;
	}

	/**
	 * Weak references let views be collected while registered; cleared entries are dropped by
	 * purgeDeadViews.
	 */
	private ArrayList<WeakReference<OblenoCompanionView>> companionViews = new ArrayList<WeakReference<OblenoCompanionView>>();

	/**
	 * Returns null when there is no server URL, no ad data or an empty context. The zone is the
	 * ad's companion zone id, otherwise requestParameters.zoneId. When a context exists but no
	 * zone does, the result is only the base URL with "?", plus the listener id parameter if one
	 * exists.
	 */
	private String buildCompanionUrl(AdDataImpl adData) {

		String companionURLStr = null;

		if (getAfrUrl() != null && adData != null) {
			String comps1StContext = adData.getOblenoContext();
			String zoneIdComps;

			if (adData.getCompanionZoneId() != null && adData.getCompanionZoneId().length() > 0)
				zoneIdComps = adData.getCompanionZoneId();
			else
				zoneIdComps = getZoneId();

			companionURLStr = new StringBuilder().append(getAfrUrl()).append("?").toString();

			if (comps1StContext != null && comps1StContext.length() > 0) {
				if (OblenoSDK.getListenerID() != null && OblenoSDK.getListenerID().length() > 0) {
					companionURLStr += "aw_0_awz.listenerid=" + OblenoSDK.getListenerID() + "&";
				}
				if (zoneIdComps != null && zoneIdComps.length() > 0) {
					companionURLStr += "aw_0_1st.zoneid=" + zoneIdComps + "&aw_0_1st.context=" + comps1StContext;
					// The cb parameter takes the current time in seconds, so repeated requests get
					// different URLs.
					companionURLStr += "&aw_0_1st.cb=" + Utils.currentTimeSeconds();

				} else {
					Logger.log(LoggingBehavior.INFORMATIONAL, "CompanionAdManager", "!!!!! Not OK! Invalid configuration!");
				}
			} else {
				companionURLStr = null;
			}
		} else {
			companionURLStr = null;
		}

		return companionURLStr;
	}

	/**
	 * adData must not be null. The order of preference is: a first VAST companion banner with a
	 * usable resource, loaded directly with the fallback URL, then the context URL for valid ad
	 * data, then the fallback alone. A null view does nothing.
	 */
	private void loadCompanionView(AdDataImpl adData, OblenoCompanionView oblenoCompanionView) {

		boolean isAfrRequest = true;

		if (adData.getCompanionBanners() != null && adData.getCompanionBanners().size() > 0)
			isAfrRequest = false;

		String adUrl = null;

		if (oblenoCompanionView != null) {
			String fallBackUrl = null;
			boolean isAValidVASTCompanionResource = false;

			isAValidVASTCompanionResource = adData.getCompanionBanners() != null && adData.getCompanionBanners().size() > 0;

			if (isAValidVASTCompanionResource) {
				String companionResourceURL = adData.getCompanionBanners().get(0).getResourceUrl();

				isAValidVASTCompanionResource = companionResourceURL != null && companionResourceURL.length() > 0;

				// HTMLResource creatives skip the URL parse, so any non-empty resource of that
				// type is accepted.
				if (isAValidVASTCompanionResource && !adData.getCompanionBanners().get(0).getCreativeType().equals("HTMLResource")) {
					try {
						new URL(companionResourceURL);
						isAValidVASTCompanionResource = true;
					} catch (Exception e) {
						isAValidVASTCompanionResource = false;
					}
				}
			}

			if (isAValidVASTCompanionResource) {
				Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "companion view resource directly loaded: " + adData.getCompanionBanners().get(0).getResourceUrl());
				adUrl = adData.getCompanionBanners().get(0).getResourceUrl();
				fallBackUrl = buildFallbackUrl();
				oblenoCompanionView.load(adData, fallBackUrl);

			} else {

				if (adData.isValid())
					adUrl = buildCompanionUrl(adData);

				fallBackUrl = buildFallbackUrl();
				// When there is no primary URL, the fallback becomes the primary and its own slot
				// is cleared, so the view is not given the same URL twice.
				if (adUrl == null && fallBackUrl != null) {
					adUrl = fallBackUrl;
					fallBackUrl = null;
				}

				oblenoCompanionView.load(adUrl, fallBackUrl);
			}

			final boolean afrRequest = isAfrRequest;
			// Logged at ERRORS level when no URL was produced; isAfrRequest is 1 only when the ad
			// carried no companion banners.
			Logger.log(adUrl != null ? LoggingBehavior.INFORMATIONAL : LoggingBehavior.ERRORS, logTag, "loadCompanionBanner", Logger.Category.FETCHING_ADS, adUrl, new HashMap<String, Object>() {
				{
					put("isAfrRequest", afrRequest ? 1 : 0);
				}
			});
		}
	}

	private Handler handler = new Handler(Looper.getMainLooper());

	private void purgeDeadViews() {
		Iterator<WeakReference<OblenoCompanionView>> iterator = companionViews.iterator();
		while (iterator.hasNext()) {
			WeakReference<OblenoCompanionView> curr = iterator.next();
			if (curr.get() == null) {
				iterator.remove();
			}
		}
	}

	/**
	 * Loads the same ad data into every live view; each view picks its source independently
	 * through loadCompanionView.
	 */
	private void loadAllViews(AdDataImpl adData) {

		purgeDeadViews();

		for (WeakReference<OblenoCompanionView> compView : companionViews) {
			loadCompanionView(adData, compView.get());
		}

	}

	@Override
	public void onBackground() {
	}

	public boolean canLoadCompanions() {
		return getAfrUrl() != null
			&& companionViews.size() > 0;
	}

	private Timer refreshTimer;
	/**
	 * Default of 30000 ms; a new value takes effect the next time startRefreshTimer runs.
	 */
	private int fallbackRefreshMillis = 30000;

	public void setFallbackRefreshMillis(int fallbackRefreshInterval) {
		this.fallbackRefreshMillis = fallbackRefreshInterval;
	}

	@Override
	public void onForeground() {

		// Iterates without purging and checks each reference, so collected views are skipped.
		for (WeakReference<OblenoCompanionView> compView : companionViews) {
			if (compView.get() != null) {
				compView.get().onForeground();
			}
		}
	}

	private CompanionViewRequestParameters requestParameters = new CompanionViewRequestParameters();

	/**
	 * Each live view's notifyDelegate is set to the inverse of alwaysDisplayAds; null parameters
	 * leave the views untouched.
	 */
	public void setRequestParameters(CompanionViewRequestParameters parameters) {
		this.requestParameters = parameters;

		try {
			if (this.requestParameters != null) {
				purgeDeadViews();
				for (int i = 0; i < companionViews.size(); i++) {
					companionViews.get(i).get().notifyDelegate = !this.requestParameters.alwaysDisplayAds;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Applies only in always-display mode. The first refresh runs at once, then every
	 * fallbackRefreshMillis, 30000 ms by default. The Timer thread posts the refreshes to the main
	 * looper, and a new timer replaces a running one.
	 */
	private void startRefreshTimer() {
		if (requestParameters != null
			&& requestParameters.alwaysDisplayAds) {
			if (refreshTimer != null) refreshTimer.cancel();
			refreshTimer = new Timer();
			refreshTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					handler.post(refreshViewsTask);
				}
			}, 0, fallbackRefreshMillis);
		}
	}

	/**
	 * Acts only in always-display mode, and it also removes any queued refreshTask and
	 * refreshViewsTask posts.
	 */
	private void stopRefreshTimer() {
		if (requestParameters != null
			&& requestParameters.alwaysDisplayAds) {
			handler.removeCallbacks(refreshTask);
			handler.removeCallbacks(refreshViewsTask);
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer.purge();
				refreshTimer = null;
			}
		}
	}

	/**
	 * Runs on the main looper through refreshViewsTask, loading the fallback URL, which may be
	 * null, into each view.
	 */
	private void refreshViews() {
		purgeDeadViews();

		for (WeakReference<OblenoCompanionView> compView : companionViews) {
			compView.get().load(buildFallbackUrl(), null);
		}
	}

	/**
	 * Needs a server URL, at least one view and a non-empty fallbackZoneId; otherwise it returns
	 * null.
	 */
	private String buildFallbackUrl() {
		String afrFallbackUrl = null;

		if (getAfrUrl() != null
			&& canServeFallback()) {

			afrFallbackUrl = getAfrUrl() + "?aw_0_awz.listenerid=" + OblenoSDK.getListenerID();
			afrFallbackUrl += "&aw_0_1st.zoneid=" + requestParameters.fallbackZoneId;
			afrFallbackUrl += "&aw_0_1st.cb=" + Utils.currentTimeSeconds();
		}

		return afrFallbackUrl;
	}

	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			startRefreshTimer();
		}
	};

	private Runnable refreshViewsTask = new Runnable() {
		@Override
		public void run() {
			refreshViews();
		}
	};

	private boolean canServeCompanions() {
		return getAfrUrl() != null && getAfrUrl().length() > 0 && companionViews.size() > 0;
	}

	private boolean canServeFallback() {
		return canServeCompanions()
			&& requestParameters != null
			&& requestParameters.fallbackZoneId != null && requestParameters.fallbackZoneId.length() > 0;
	}

	public String getZoneId() {
		return requestParameters != null ? requestParameters.zoneId : null;
	}

	/**
	 * Restarts the refresh cycle: the current timer stops, and 5000 ms later refreshTask calls
	 * startRefreshTimer, which does nothing unless alwaysDisplayAds is set.
	 */
	public void scheduleRefresh() {

		if (canServeCompanions()) {
			stopRefreshTimer();
			handler.postDelayed(refreshTask, 5000);
		}
	}

	/**
	 * Stopping the timer first means no periodic fallback load follows until a refresh is
	 * scheduled again. A null view argument means every registered view.
	 */
	public void requestCompanion(AdDataImpl adData, OblenoCompanionView loadOnlyThisSpecificACV) {

		if (canServeCompanions()) {
			stopRefreshTimer();

			if (loadOnlyThisSpecificACV != null)
				loadCompanionView(adData, loadOnlyThisSpecificACV);
			else
				loadAllViews(adData);

		}
	}

	/**
	 * Outside always-display mode, every view is cleared by loading null. In always-display mode
	 * with a fallback zone, refreshTask is posted after 2000 ms, but only while the stream is not
	 * stopped.
	 */
	public void handleStreamState(boolean isStreamStopped) {

		if (canServeCompanions()) {
			if (!requestParameters.alwaysDisplayAds) {

				purgeDeadViews();

				for (WeakReference<OblenoCompanionView> compView : companionViews) {
					compView.get().load((String)null, null);
					Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCompanionView", "outOfContext view = " + compView.get().toString());
				}
			} else if (canServeFallback()) {
				if (!isStreamStopped) handler.postDelayed(refreshTask, 2000);
			}
		}
	}

	/**
	 * Returns false, without changes, for a view that is already registered, compared by identity.
	 * A new view takes notifyDelegate from the current parameters.
	 */
	public boolean addCompanionView(OblenoCompanionView companionView) {

		purgeDeadViews();

		for (int i = 0; i < companionViews.size(); i++) {
			if (companionViews.get(i).get() == companionView)
				return false;
		}

		if (requestParameters != null) {
			companionView.notifyDelegate = !requestParameters.alwaysDisplayAds;
		}

		companionViews.add(new WeakReference<OblenoCompanionView>(companionView));
		return true;
	}

	public void clearCompanions() {

		if (canServeCompanions()) {
			stopRefreshTimer();

			purgeDeadViews();

			for (WeakReference<OblenoCompanionView> compView : companionViews) {
				compView.get().load((String)null, null);
				Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCompanionView", "outOfContext view = " + compView.get().toString());
			}
		}
	}
}

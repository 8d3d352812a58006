/*
 * Tracks one playback session. It adds SDK, player, advertising, location, sonar and interactive
 * parameters to stream URLs, turns in-stream metadata into ad breaks, and sends periodic metrics
 * pings. The constructor wires AdBreakManager so that ad starts and ends reach the companion
 * manager and are posted to the app's listener on the main thread. loadConfig must run first,
 * because decorateUrl, startSession and the ping path dereference sdkConfig, which is assigned
 * only there. After that, decorateUrl builds the stream URL, and startSession starts a Timer whose
 * ticks run firePing, sendPingWithRetries and sendPing until stopSession. sessionState is shared
 * with the advertising-id executor and with location callbacks.
 */
package com.obleno.sdk.location;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.obleno.sdk.AdData;
import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.OblenoPlaybackSessionConfiguration;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKConfig;
import com.obleno.sdk.OblenoSDKServer;
import com.obleno.sdk.InteractiveSource;
import com.obleno.sdk.MetadataItem;
import com.obleno.sdk.MetricsRequestParameters;
import com.obleno.sdk.addata.AdDataImpl;
import com.obleno.sdk.ads.events.AdBreakManager;
import com.obleno.sdk.ads.events.CompanionAdManager;
import com.obleno.sdk.ads.events.MetadataLongPoller;
import com.obleno.sdk.monitoring.SdkMonitor;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdsLoader;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.interactiveAds.InteractiveAdsHandler;
import com.obleno.sdk.player.OblenoMediaPlayer;
import com.obleno.sdk.player.impl.MediaPlayerImpl;
import com.obleno.sdk.sonar.OblenoSonar;
import com.obleno.sdk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Receives location fixes because initLocation passes this instance to LocationHelper as its
 * LocationAwareListener. Only the two-argument constructor creates sessionState and the managers.
 */
public class PlaybackMetricsSession extends SdkConstants implements LocationAwareListener {

	/**
	 * Holds the listener and device values that decorateUrl copies into query parameters.
	 * locationStatus is set to LOC_NOI when location is off or stopped, LOC_NOE without
	 * permission, and LOC_OK once a fix arrives.
	 */
	public static class SessionState {
		public String locationStatus;
		public String playerId;
		public String pageContext;
		/**
		 * Double.MAX_VALUE marks an unknown coordinate. decorateUrl checks for it.
		 */
		public double latitude = Double.MAX_VALUE, longitude = Double.MAX_VALUE;
		/**
		 * Written by the executor thread in obtainListenerId and read by decorateUrl, hence the
		 * AtomicReference. Starting at "" makes decorateUrl's isEmpty check skip it.
		 */
		public AtomicReference<String> listenerId = new AtomicReference<String>("");
		/**
		 * Holds the negation of the helper's limit-ad-tracking flag, and decorateUrl sends lmt=0
		 * when it is true.
		 */
		public boolean limitAdTracking;

		protected SessionState() {

		}
	}

	protected SessionState sessionState;
	private String logTag = PlaybackMetricsSession.class.getSimpleName();
	/**
	 * True from startSession or startPingTimer until stopSession. The timer task reads it and
	 * cancels its timer once it is false.
	 */
	protected boolean pinging;
	/**
	 * The URL given to startSession. Its query string is copied into the first ping, and its
	 * cookies are removed in stopSession.
	 */
	protected String currentUrl;
	/**
	 * Null until a redirect carries a listeningSessionID; from then on, every ping goes straight
	 * to this URL.
	 */
	protected URL pingUrl;
	protected String listeningSessionId;
	protected MetricsRequestParameters metricsParameters = null;
	protected OblenoAdEvent.AdEventListener adEventListener = null;
	private Context context;
	private Application app;
	private LocationHelper locationUpdater;
	protected OblenoSDKServer server = null;
	protected boolean adsSuspended = false;
	protected boolean adwDataFound;
	protected boolean enabled = true;
	protected Timer pingTimer;
	/**
	 * elapsedRealtime recorded after the last ping batch; 0 means no ping has been sent yet.
	 */
	protected long lastPingTime;
	protected OblenoSDKConfig.LocationParameters locationParameters;
	protected LocationAwareListener locationListener;
	protected int metricsPingInterval;
	protected boolean profileDataDisabled;
	protected AdDataImpl adMetadata;
	protected CompanionAdManager companionAdManager;
	/**
	 * A weak reference, so keeping the last ad here does not keep it reachable.
	 */
	protected WeakReference<AdDataImpl> currentAdData;
	protected AdBreakManager adBreakManager;
	private MetadataLongPoller metadataPoller;
	private OblenoPlaybackSessionConfiguration playbackConfiguration;
	HttpURLConnection connection;
	/**
	 * The cookie jar for pings only, built with the default in-memory store. startSession replaces
	 * it so each session's pings start without cookies.
	 */
	CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	InputStream responseStream = null;
	protected InteractiveSource sdkConfig;
	protected long sessionStartTime;
	protected AdsLoader adsLoader;
	protected InteractiveAdsHandler interactiveAdsManager;

	/**
	 * On the main thread the advertising id lookup runs on the executor, and listenerId stays ""
	 * until it finishes. Until then, decorateUrl leaves out listenerid and lmt.
	 */
	private final void obtainListenerId() {
		if (Looper.myLooper() == Looper.getMainLooper())
			try {
				OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						sessionState.listenerId.set(AdvertisingIdHelper.getAdvertisingId(context));
						sessionState.limitAdTracking = !AdvertisingIdHelper.isLimitAdTrackingEnabled(context);
					}
				});
			} catch (Exception e) {
				Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "obtainListenerId() exception=" + e.toString());
			}
		else {
			// Off the main thread the lookup runs inline, so listenerId and limitAdTracking are
			// already set when this returns.
			sessionState.listenerId.set(AdvertisingIdHelper.getAdvertisingId(context));
			sessionState.limitAdTracking = !AdvertisingIdHelper.isLimitAdTrackingEnabled(context);
		}

	}

	/**
	 * Leaves sessionState and every manager null, so it only suits subclasses that assign them.
	 */
	protected PlaybackMetricsSession() {
	}

	protected PlaybackMetricsSession(Application app, OblenoSDKConfig config) {
		this.app = app;
		this.context = app.getApplicationContext();
		this.sessionState = new SessionState();
		// Stays LOC_NOI until initLocation or a location fix changes it.
		sessionState.locationStatus = "LOC_NOI";
		pinging = false;
		currentUrl = null;
		pingUrl = null;
		listeningSessionId = null;
		pingTimer = null;
		lastPingTime = 0;
		adwDataFound = false;
		// A null config falls back to the defaults from a new OblenoSDKConfig.
		if (config == null) {
			config = new OblenoSDKConfig();
		}
		locationParameters = config.locationParameters;
		metricsPingInterval = config.metricsPingInterval;
		profileDataDisabled = config.profileDataDisable;
		adMetadata = new AdDataImpl();
		companionAdManager = new CompanionAdManager();
		adBreakManager = new AdBreakManager();
		// The listener reads adEventListener when each callback runs, so a listener set later
		// still gets events, and a null one gets none. Events are posted to the main looper so app
		// code receives them on the UI thread.
		adBreakManager.addListener(new AdBreakManager.BreakListener() {

			@Override
			public void onAdStarted(final AdDataImpl data) {
				// Each ad start asks the companion manager for a companion before the app is
				// notified.
				companionAdManager.requestCompanion(data, null);
				if (adEventListener != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							adEventListener.onAdEvent(new OblenoAdEvent() {
								@Override
								public AdEventType getType() {
									return OblenoAdEvent.AdEventType.AD_BREAK_STARTED;
								}

								@Override
								public AdData getAdData() {
									return data;

								}
							});
						}
					});
				}

			}

			@Override
			public void onAdFinished(boolean isStreamStopped) {
				// Passes on whether the stream stopped. The AD_BREAK_ENDED event built below
				// carries no ad data.
				companionAdManager.handleStreamState(isStreamStopped);
				if (adEventListener != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							adEventListener.onAdEvent(new OblenoAdEvent() {
								@Override
								public AdEventType getType() {
									return OblenoAdEvent.AdEventType.AD_BREAK_ENDED;
								}

								@Override
								public AdData getAdData() {
									return null;

								}
							});
						}
					});
				}
			}
		});

		interactiveAdsManager = new InteractiveAdsHandler(context);

	}

	/**
	 * Takes the seconds since the epoch, XORs them with the fixed mask, writes the result as a
	 * decimal string, and Base64-encodes its UTF-8 bytes without line breaks. For example, a XOR
	 * result of 42 gives "42" and then "NDI=". It returns null only if UTF-8 encoding fails.
	 */
	protected static String getBase64XorTimestamp() {
		long seed = System.currentTimeMillis() / 1000;
		long mask = 3461975821L;
		long xored = seed ^ mask;
		String result = null;
		try {
			result = Base64.encodeToString(Long.toString(xored).getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			Logger.log(LoggingBehavior.ERRORS, "getBase64XORTimestamp", "error: " + e);
		}
		return result;
	}

	/**
	 * When sonar is disabled, it logs sonar_enabled=0 and returns without creating sonar.
	 * Otherwise, the dynamic and pooling endpoints count as enabled only for intervals above zero.
	 */
	private final void initSonar() {

		if (isSonarDisabled()) {
			Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "sonar_init", Logger.Category.APP_LIFE_CYCLE, "sonar is disabled",
					new HashMap<String, Object>() {{
						put("sonar_enabled", 0);
					}});
			return;
		}

		final OblenoSonar.SonarConfig sonarConfig = OblenoSonar.sharedManager().new SonarConfig();

		sonarConfig.profileEnabled = sdkConfig.isProfileEnabled();
		sonarConfig.dynamicEnabled = sdkConfig.getDynamicInterval() > 0;
		sonarConfig.poolingEnabled = sdkConfig.getPoolingInterval() > 0;
		sonarConfig.trackingEnabled = sdkConfig.isTrackingEnabled();

		String message = "'/profile' is " + (sonarConfig.profileEnabled ? "enabled" : "disabled ") + ", '/dynamic' is " + (sonarConfig.dynamicEnabled ? "enabled" : "disabled ")
				+ ", '/tracking' is " + (sonarConfig.trackingEnabled ? "enabled" : "disabled ")
				+ ", '/train' is " + (InteractiveSource.getInstance().isTrainingEnabled() ? "enabled" : "disabled ")
				+ ", '/pooling' is " + (InteractiveSource.getInstance().getPoolingInterval() > 0 ? "enabled" : "disabled ");
		Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "sonar_init", Logger.Category.APP_LIFE_CYCLE, message,
				new HashMap<String, Object>() {{
					put("sonar_enabled", 1);
				}});
		OblenoSonar.sharedManager().initialiseSonar(context, adBreakManager, sonarConfig);
	}

	/**
	 * Order is sonar, then location, then monitoring. Monitoring is configured again here, with
	 * the monitoring config as it stands after the config file load that loadConfig started.
	 */
	private final void initSubsystems() {
		initSonar();
		initLocation();
		SdkMonitor.configure(app, sdkConfig.getMonitoringConfig());
	}

	/**
	 * Runs from both the success and the error callbacks of the config load, so setup proceeds
	 * with whatever config InteractiveSource holds. The logged GPS interval is -1 when there are
	 * no location parameters.
	 */
	private final void initialize() {
		final long gpsUpdateIntervalValue = (locationParameters != null) ? locationParameters.getUpdateInterval() : -1;
		Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK",
				"Init called: GpsUpdateInterval=" + gpsUpdateIntervalValue + ", pingInterval=" + metricsPingInterval + ", metricsURL=" + sdkConfig.getMetricsUrl());

		companionAdManager.setCompanionTimeout(sdkConfig.getCompanionTimeout());
		companionAdManager.setFallbackRefreshMillis(sdkConfig.getFallbackRefreshMillis());

		initSubsystems();
	}

	private boolean isSonarDisabled() {
		// Either the local profile-data flag or the remote sonar flag is enough to turn sonar off.
		return profileDataDisabled || (!sdkConfig.isSonarEnabled());
	}

	/**
	 * Without permission, the status becomes LOC_NOE and the coordinates keep their previous
	 * values. With permission but no last known fix, nothing changes.
	 */
	private void updateLastKnownLocation() {
		if (LocationHelper.hasLocationPermission(context)) {
			final Location location = LocationHelper.getLastKnownLocation(context);
			if (location != null) {
				handleLocation(location);
			}
		} else {
			sessionState.locationStatus = "LOC_NOE";
		}
	}

	private boolean isLocationDisabled() {
		// Location is off when there are no parameters, when the update interval is not positive, or
		// when the remote config disables it.
		return (locationParameters == null) || (locationParameters.getUpdateInterval() <= 0) || (!sdkConfig.isLocationEnabled());
	}

	/**
	 * Turns a client-side ad response into a break: it tags the companion zone, starts the break,
	 * passes the ad to the interactive handler when that is enabled, and notifies sonar. It keeps
	 * only a weak reference to the ad.
	 */
	protected AdData handleAdResponse(AdResponse retAd) {
		AdDataImpl adData = AdDataImpl.fromAdResponse(retAd);
		adData.setCompanionZoneId(companionAdManager.getZoneId());

		adBreakManager.startAd(adData);
		if (sdkConfig.isInteractiveEnabled()) {
			interactiveAdsManager.handleAd(adData);
		}

		OblenoSonar.sharedManager().onStart();

		currentAdData = new WeakReference<AdDataImpl>(adData);
		return adData;
	}

	/**
	 * value must be non-null, because it is searched before any other check. For a value of
	 * "title=Song adwData=XYZ", "XYZ" is parsed and started as a break, and the value becomes
	 * "title=Song ". Once adwData has been seen, adwDataFound stays true, so later items skip the
	 * context and metadata branches.
	 */
	protected final MetadataItem processMetadataItem(MetadataItem metadataItem) {

		int adwDataIndex = metadataItem.value.lastIndexOf("adwData=");
		if (adwDataIndex >= 0) {
			adwDataFound = true;
			String adwStringData = metadataItem.value.substring(adwDataIndex + "adwData=".length(), metadataItem.value.length());
			Logger.log(LoggingBehavior.INFORMATIONAL, "adwStringData", adwStringData);
			AdDataImpl adData = AdDataImpl.parseEncodedChunks(adwStringData);
			if (adData != null) adBreakManager.startAd(adData);
			if (sdkConfig.isInteractiveEnabled()) {
				interactiveAdsManager.handleAd(adData);
			}
			metadataItem.value = metadataItem.value.substring(0, adwDataIndex);
		} else if (!adwDataFound && metadataItem.key != null) {
			int oblenoMetadataIndex = metadataItem.value.lastIndexOf("oblenoContext=");
			// A comm item carrying oblenoContext updates the current break's context instead of
			// starting a new break. The marker is searched again in the decoded text because
			// percent-decoding changes the positions.
			if (metadataItem.key.equalsIgnoreCase("comm") && (oblenoMetadataIndex >= 0)) {
				String oblenoMetadata = null;
				try {
					oblenoMetadata = URLDecoder.decode(metadataItem.value,"UTF-8");
					oblenoMetadata = oblenoMetadata.substring(oblenoMetadata.lastIndexOf("oblenoContext=") + "oblenoContext=".length(), oblenoMetadata.length());
				} catch (Exception e) {}
				if (oblenoMetadata != null) {
					final AdDataImpl data = AdDataImpl.fromContextString(oblenoMetadata);
					data.setCompanionZoneId(companionAdManager.getZoneId());
					adBreakManager.updateContext(data);
				}
			} else if (metadataItem.key.equalsIgnoreCase("metadata")) {
				if (oblenoMetadataIndex >= 0) {
					String oblenoMetadata = null;
					try {
						oblenoMetadata = URLDecoder.decode(metadataItem.value,"UTF-8");
						oblenoMetadata = oblenoMetadata.substring(oblenoMetadata.lastIndexOf("oblenoContext=") + "oblenoContext=".length(), oblenoMetadata.length());
						// Only the part up to the first ';' and then the first '&' is kept. For
						// example, "oblenoContext=abc;x=1" gives "abc".
						oblenoMetadata = oblenoMetadata.split(";")[0].split("&")[0];
					} catch (Exception e) {
						Logger.log(LoggingBehavior.ERRORS, "KEY_OBLENO_METADATA_KEY exception = ", "" + e);
					}

					if (oblenoMetadata != null) {
						this.adMetadata.processKeyValue("ctx=" + oblenoMetadata);
					}
				}
			} else if (!metadataItem.key.equalsIgnoreCase("adw_ad")) {
				if (metadataItem.key.equalsIgnoreCase("durationMilliseconds")) {
					this.adMetadata.processKeyValue("duration=" + metadataItem.value);
				} else if (metadataItem.key.equalsIgnoreCase("insertionType")) {
					this.adMetadata.setCompanionZoneId(companionAdManager.getZoneId());
					adBreakManager.startAd(adMetadata);
					this.adMetadata.reset();
				}
			}
		}

		// Returns the same item instance, with its value possibly trimmed at the adwData marker.
		return metadataItem;
	}

	protected final String decorateUrl(String url, final OblenoPlaybackSessionConfiguration configuration) {
		// Stored for startSession and stopSession to read. The one-argument overload passes null,
		// which turns off the poller and cookie cleanup for the next session.
		playbackConfiguration = configuration;

		if (playbackConfiguration != null && playbackConfiguration.listener != null) {
			// With a listener configured, a process-wide CookieManager is installed if none
			// exists, and stopSession later removes currentUrl's cookies from it.
			if (CookieHandler.getDefault() == null) {
				CookieManager cookieManager = new CookieManager();
				CookieHandler.setDefault(cookieManager);
			}
		}
		if (!url.contains("?")) {
			url = (url + "?");
		}
		if (!url.endsWith("?")) {
			url = (url + "&");
		}

		try {
			url=url+ "aw_0_1st.version=" + URLEncoder.encode(OblenoSDK.getInternalVersion(),"UTF-8") + "&";
			url=url+ "repkey=" + URLEncoder.encode(OblenoSDK.getRepKey(),"UTF-8") + "&";
			url=url+ "aw_0_1st.ts=" + URLEncoder.encode(""+ System.currentTimeMillis() / 1000,"UTF-8") + "&";

			if (sessionState.playerId != null && !sessionState.playerId.isEmpty()) {
				url=url+ "aw_0_1st.playerid=" + URLEncoder.encode(sessionState.playerId,"UTF-8") + "&";
			}
			if (sessionState.listenerId != null && !sessionState.listenerId.get().isEmpty()) {
				url=url+ "aw_0_awz.listenerid=" + URLEncoder.encode(sessionState.listenerId.get(),"UTF-8") + "&";
				url=url+ "aw_0_req.lmt=" + (sessionState.limitAdTracking ? "0" : "1") + "&";
			}

			if (!isLocationDisabled()) {
				// Refreshes the coordinates from the last known location first, so the values sent
				// are as recent as the platform allows. They are rounded to the remote config's
				// coordinateDecimals.
				updateLastKnownLocation();

				if (sessionState.latitude != Double.MAX_VALUE && sessionState.longitude != Double.MAX_VALUE) {
					final int coordinateDecimals = InteractiveSource.getInstance().getCoordinateDecimals();
					url=url+ "aw_0_1st.gpslat=" + URLEncoder.encode(Utils.formatDecimal(sessionState.latitude, coordinateDecimals),"UTF-8") + "&";
					url=url+ "aw_0_1st.gpslong=" + URLEncoder.encode(Utils.formatDecimal(sessionState.longitude, coordinateDecimals),"UTF-8") + "&";
				} else {
					Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK","GPS location unknown, skipping parameters");
				}
			}//if loc disabled -> skip
			if (companionAdManager.canLoadCompanions()) {
				url=url+ "companionAds=true&";
			}
			// Becomes SON_NOA when sonar is on but returns no URL, and SON_OK when it returns one.
			// Combined with the location status, a session with a fix and working sonar sends
			// suppstatus=LOC_OK-SON_OK.
			String suppStatus = "SON_NOI";
			if (!isSonarDisabled()) {
				suppStatus = "SON_NOA";

				final String newUrlWithSonar = OblenoSonar.sharedManager().decorateURL(url);
				if (newUrlWithSonar != null) {
					suppStatus = "SON_OK";
					url = newUrlWithSonar;
				}
			}

			if (InteractiveSource.getInstance().isInteractiveEnabled()) {
				final String newUrlWithInteractiveParams = interactiveAdsManager.appendClientParams(url);
				if (newUrlWithInteractiveParams != null) {
					url = newUrlWithInteractiveParams;
				}
			}

			url=url+"aw_0_1st.suppstatus=" + URLEncoder.encode(sessionState.locationStatus,"UTF-8") + "-" + URLEncoder.encode(suppStatus,"UTF-8") + "&";


		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is treated as impossible.
			throw new java.lang.AssertionError("UTF-8 not supported");
		}

		// Removes the '&' left after the last parameter.
		if (url.charAt(url.length() - 1) == '&') {
			url = url.substring(0,url.length()-1);
		}
		if (!isSonarDisabled()) {
			// Training data is uploaded with the finished URL only when sonar and training are
			// both enabled.
			if (sdkConfig.isTrainingEnabled()) {
				OblenoSonar.sharedManager().uploadTrainingDataAndSelfDeclaredURL(url);
			}
		}

		Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "decorateURL: " + url);
		return url;
	}

	/**
	 * items must be non-null. The result has the same size and order, and each element is the
	 * original item, possibly changed in place.
	 */
	protected final List<MetadataItem> processMetadataList(List<MetadataItem> items) {
		List<MetadataItem> processedItems = new ArrayList<MetadataItem>(items.size());
		for (MetadataItem item : items) {
			processedItems.add(processMetadataItem(item));
		}
		return processedItems;
	}

	@Override
	public void onLocationChanged(Location location) {
		handleLocation(location);
	}

	/**
	 * Synchronized so that concurrent fixes from the LocationHelper callbacks, initLocation and
	 * decorateUrl are applied one at a time. A null fix only logs, leaving the previous status and
	 * coordinates. The optional locationListener is called after the state is updated.
	 */
	protected synchronized void handleLocation(Location location) {
		if (location != null) {
			int coordinateDecimals = InteractiveSource.getInstance().getCoordinateDecimals();
			Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "got_location",Logger.Category.APP_LIFE_CYCLE,"PROVIDER = " + location.getProvider() + " LON = " + Utils.formatDecimal(location.getLongitude(), coordinateDecimals)
							+ " LAT = " + Utils.formatDecimal(location.getLatitude(), coordinateDecimals) + " ALT = " + location.getAltitude()
							+ " SPD = " + location.getSpeed() + " BRG = " + location.getBearing() + " ACC = " + location.getAccuracy(), null);
			sessionState.locationStatus = "LOC_OK";

			sessionState.longitude = location.getLongitude();
			sessionState.latitude = location.getLatitude();
			if (locationListener != null) {
				locationListener.onLocationChanged(location);
			}
		} else {
			Logger.log(LoggingBehavior.ERRORS, "OblenoSDK", "location_error", Logger.Category.APP_LIFE_CYCLE, "error getting location");
		}
	}
	protected final String decorateUrl(String url) {
		return decorateUrl(url, null);
	}


	/**
	 * Order matters: the listener-id lookup starts, the singleton is initialised, and monitoring
	 * is configured before the remote config arrives. Then the config file named after pageContext
	 * is loaded; "radio" loads "radio.xml", and a null pageContext loads "null.xml".
	 */
	protected final void loadConfig() {
		obtainListenerId();

		InteractiveSource.getInstance().init(context);
		sdkConfig = InteractiveSource.getInstance();

		SdkMonitor.configure(app, sdkConfig.getMonitoringConfig());

		sdkConfig.loadConfigFile(sessionState.pageContext + ".xml", new InteractiveSource.ConfigListener() {
			@Override
			public void onSuccess() {
				initialize();
			}

			@Override
			public void onError(Exception exception) {
				initialize();
			}
		});
	}

	/**
	 * pinging is cleared first, so a tick already running cancels its timer. Cookies are removed
	 * only for currentUrl's URI, and only when the default handler is a CookieManager. currentUrl
	 * and playbackConfiguration keep their values.
	 */
	protected final void stopSession() {
		pinging = false;
		if (pingTimer != null) {
			pingTimer.cancel();
			pingTimer = null;
		}
		companionAdManager.clearCompanions();
		adBreakManager.stopAd();

		if (metadataPoller != null) {
			metadataPoller.stop();
			metadataPoller = null;
		}

		// Clean cookies
		if (playbackConfiguration != null && playbackConfiguration.listener != null) {
			if(currentUrl != null) {
				if (CookieHandler.getDefault() instanceof CookieManager) {
					CookieStore cookieStore = ((CookieManager)CookieHandler.getDefault()).getCookieStore();
					List<HttpCookie> cookies = cookieStore.get(URI.create(currentUrl));
					for (HttpCookie cookie : cookies) {
						cookieStore.remove(URI.create(currentUrl), cookie);
					}
				}
			}
		}
	}

	/**
	 * The metadata poller starts only if the preceding decorateUrl call got a configuration with a
	 * listener. When metrics are enabled, pingUrl, the session id, lastPingTime and the cookie jar
	 * are reset, so the first ping goes to the metrics URL again. When metrics are disabled,
	 * pinging is still set to true but no timer is started.
	 */
	protected final void startSession(String url) {
		if (playbackConfiguration != null && playbackConfiguration.listener != null) {
			metadataPoller = new MetadataLongPoller();
			metadataPoller.start(url, playbackConfiguration);
		}

		sessionStartTime = System.currentTimeMillis();
		pinging = true;
		currentUrl = url;
		if (sdkConfig.isMetricsEnabled()) {
			pingUrl = null;
			listeningSessionId = null;
			lastPingTime = 0;
			cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
			startPingTimer();
		} else {
			Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "Metrics disabled, pings are not sent.");
		}

		companionAdManager.scheduleRefresh();

		OblenoSonar.sharedManager().onStart();
	}

	protected final void resumePinging() {
		// Restarts pinging only after a redirect has supplied a listening session id, and only
		// while pinging is off.
		if (listeningSessionId != null) {
			if (!pinging) {
				startPingTimer();
			}
		}
	}

	/**
	 * Pauses the break and stops interactive ads when they are enabled. onPlaybackResume does not
	 * restart interactive ads.
	 */
	protected void onPause() {
		adBreakManager.pause();
		if (sdkConfig.isInteractiveEnabled()) {
			interactiveAdsManager.stop();
		}
	}

	protected void onPlaybackResume() {
		adBreakManager.resume();
		OblenoSonar.sharedManager().onStart();
	}

	/**
	 * Synchronized with firePing's self-cancel block. Each call creates a new Timer thread whose
	 * first tick comes after 100 ms and whose later ticks come every metricsPingInterval seconds;
	 * an interval of 30 gives a period of 30000 ms.
	 */
	protected synchronized void startPingTimer() {
		if (pingTimer != null) {
			pingTimer.cancel();
			pingTimer = null;
		}
		pinging = true;
		pingTimer = new Timer();
		pingTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				firePing();
			}
		}, 100, metricsPingInterval * 1000);
	}

	protected void firePing() {
		if (pinging) {
			// A tick sends a ping only when more than metricsPingInterval minus one seconds have
			// passed; with an interval of 30, that means more than 29000 ms. The one-second slack
			// lets slightly early fixed-rate ticks through, while the 100 ms first tick of a timer
			// restarted just after a ping is skipped.
			if (lastPingTime == 0 || (SystemClock.elapsedRealtime() - lastPingTime) > (metricsPingInterval - 1) * 1000) {
				sendPingWithRetries();

				Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "PING REQUEST: " + pingUrl);

				lastPingTime = SystemClock.elapsedRealtime();
			}
		} else synchronized (this) {
			// firePing runs on the Timer thread. When pinging has stopped, the timer cancels
			// itself; pinging is read again under the lock, so a timer started meanwhile stays.
			if (!pinging) {
				if (pingTimer != null) {
					pingTimer.cancel();
				}
				pingTimer = null;
			}
		}
	}
	/**
	 * sendPing returns false after a redirect or for a URL containing spaces, and true otherwise.
	 * A 302 from the metrics URL that carries a listeningSessionID therefore leads to a second
	 * attempt, sent directly to the new pingUrl.
	 */
	protected void sendPingWithRetries() {
		// Try 5 times if sending didn't succeed
		for (int i = 0; i < 5; i++) {
			if (sendPing())
				break;
		}
	}

	protected boolean sendPing() {
		boolean redirected = false;
		if (metricsParameters == null) {
			Logger.log(LoggingBehavior.DEVELOPER_ERRORS,"OblenoSDK", "Call OblenoSDK.setMetricsRequestParameters() in order to use metrics properly.");
		}

		try {
			URL cURL = pingUrl;

			// First ping
			if (pingUrl == null) {
				String urlstr = sdkConfig.getMetricsUrl();
				if (urlstr.contains("?")) {
					urlstr += "&" + currentUrl.substring(currentUrl.indexOf("?") + 1);
				} else {
					urlstr += currentUrl.substring(currentUrl.indexOf("?"));
				}

				if (metricsParameters != null) {

					urlstr += ((urlstr.charAt(urlstr.length() - 1) != '&') ? '&' : "");
					urlstr += "aw_0_1st.contenttype=" + metricsParameters.contentType.getValue() + "&aw_0_1st.downloadtype=" + metricsParameters.downloadType.getValue();
				}

				cURL = new URL(urlstr);
				Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "urlstr: " + urlstr);
			}

			// A URL containing spaces is not sent, and the false result counts as one of the five
			// attempts.
			if (cURL.toString().contains(" ")) {
				Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "Ping URL contains whitespaces, cancelling request");
				return false;
			}

			connection = (HttpURLConnection) (cURL.openConnection());

			// Only cookies from this session's cookieManager are sent, and multiple values for one
			// header are joined with ';'.
			Map<String, List<String>> cookies = cookieManager.get(cURL.toURI(), new TreeMap<String, List<String>>());
			for (Map.Entry<String, List<String>> entry : cookies.entrySet()) {
				// set all cookies
				StringBuilder buffer = new StringBuilder();
				for (String cookie : entry.getValue()) {
					if (buffer.length() > 0)
						buffer.append(';');
					buffer.append(cookie);
				}
				connection.addRequestProperty(entry.getKey(), buffer.toString());
			}

			connection.setRequestProperty("connection", "close");
			connection.addRequestProperty("User-Agent", USER_AGENT);
			connection.setReadTimeout(10000);
			// Redirects are not followed, so the Location header of a 301, 302 or 303 can be read
			// below.
			connection.setInstanceFollowRedirects(false);

			connection.connect();
			// handle cookies

			cookieManager.put(cURL.toURI(), connection.getHeaderFields());

			int status = connection.getResponseCode();
			String newUrl = connection.getHeaderField("Location");
			if (newUrl == null) {
				Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "Null Location header");
			} else {
				Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "Location header is " + newUrl);
			}
			if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER) {
				if (newUrl != null) {
					// When listeningSessionID is present, the redirect target becomes pingUrl.
					// redirected is set either way, which triggers another attempt.
					listeningSessionId = Uri.parse(newUrl).getQueryParameter("listeningSessionID");
					if (listeningSessionId != null) {
						pingUrl = new URL(newUrl);
						Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "New listeningSessionID is " + listeningSessionId);
					} else {
						Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "Null received listeningSessionID");
					}
					redirected = true;
				}
			}

			// The stream is opened only to be closed in the finally block. HttpURLConnection
			// throws an IOException here for error statuses, and the catch above logs it.
			responseStream = connection.getInputStream();
			Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "HTTP connection response: " + status);

		} catch (Exception e) {
			Logger.log(LoggingBehavior.ERRORS, logTag, "Exception type: " + e.getClass().getSimpleName() + " with message: " + e.getMessage());
		} finally {
			// The stream and the connection are released whether or not an exception occurred.
			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (IOException e) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return !redirected;
	}

	protected boolean isTrackingEnabled() {
		return TrackingState.getInstance().isEnabled();
	}


	/**
	 * Sets the status back to LOC_NOI but leaves the stored coordinates in place.
	 */
	protected void stopLocationUpdates() {
		if (locationUpdater != null) {
			locationUpdater.stopLocationUpdates();
			locationUpdater = null;
		}
		sessionState.locationStatus = "LOC_NOI";
	}

	protected void initLocation() {
		// Without permission, the status becomes LOC_NOE but an updater is still created. With
		// permission, a last known fix is used to seed the coordinates.
		if (isLocationDisabled()) {
			sessionState.locationStatus = "LOC_NOI";
			Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "location_status", Logger.Category.APP_LIFE_CYCLE, "loc is disabled", new HashMap<String, Object>() {{
					put("location_enabled", 0);
					}});
		} else {
			Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "location_status", Logger.Category.APP_LIFE_CYCLE, "loc is enabled", new HashMap<String, Object>() {{
					put("location_enabled", 1);
					}});
			if (LocationHelper.hasLocationPermission(context)) {
				final Location location = LocationHelper.getLastKnownLocation(context);
				if (location != null) {
					handleLocation(location);
				}
			} else {
				sessionState.locationStatus = "LOC_NOE";
			}

			if (locationUpdater == null) {
				// Uses the smaller of the configured interval and the remote maximum; for example,
				// 600000 and 300000 give 300000. Only one updater is created, and later calls keep
				// it.
				final long effectiveInterval = Math.min(locationParameters.getUpdateInterval(), InteractiveSource.getInstance().getLocationMaxInterval());
				locationUpdater = new LocationHelper(context, this, effectiveInterval, locationParameters.getCriteria());

			}
		}
	}

	/**
	 * Each call creates a new player bound to the application context.
	 */
	public OblenoMediaPlayer newOblenoMediaPlayerImpl() {
		return new MediaPlayerImpl(this.context);
	}

}

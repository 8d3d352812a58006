/*
 * Fetches ad responses from an HTTP ad server or from a given stream, and times the playback
 * tracking of one ad at a time. Each public requestAd builds a callback and starts a daemon thread
 * from the main looper, and that thread runs requestAdInternal or fetchAds. fetchAds holds
 * fetchLock and rebuilds an AdLoader whose listener fills the shared adResponses field, which is
 * read back once loadRequest returns. startTracking posts five delayed tasks on a main-looper
 * Handler at 0, 1/4, 1/2, 3/4 and the full ad duration. pauseTracking and resumeTracking cancel
 * those tasks and repost them, shifted by the time already played. Each task that fires sends
 * pings through its response's TrackingManager and passes an event to the registered listener.
 */
package com.obleno.sdk.csapi.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.AdData;
import com.obleno.sdk.AdData.AdDeliveryMode;
import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.OblenoSDKServer;
import com.obleno.sdk.InteractiveSource;
import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.csapi.AdRequestParameters.OblenoProtocolType;
import com.obleno.sdk.csapi.UrlAdRequestParameters;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdsLoader;
import com.obleno.sdk.csapi.DFPAdRequestParameters;
import com.obleno.sdk.csapi.SharedState;
import com.obleno.sdk.csapi.ExtendedAdResponse;
import com.obleno.sdk.csapi.adinfo.AdInfoListener;
import com.obleno.sdk.csapi.adinfo.request.AdLoader;
import com.obleno.sdk.csapi.adinfo.match.model.AdMatch;
import com.obleno.sdk.csapi.async.CallbackRunner;
import com.obleno.sdk.csapi.handlers.AdMultiRequestHandlerInterface;
import com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface;
import com.obleno.sdk.csapi.tracker.AdStateInfo;
import com.obleno.sdk.csapi.tracker.TrackingEvent;
import com.obleno.sdk.csapi.tracker.TrackingInfo;
import com.obleno.sdk.csapi.tracker.TrackingManager;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class RequestAdsLoader implements AdsLoader {

    private static final String TAG = RequestAdsLoader.class.getSimpleName();
    private Context context;
    private AdLoader adFetcher;
    private AdMatch adMatch;
    private ArrayList<AdResponse> adResponses;
    /**
     * Set by the constructor to a directory under the app's private files directory, which the
     * constructor creates if it is absent.
     */
    public String cacheDirectory;
    /**
     * requestUrl, duration and dataLength are written by fetchAds and by the
     * DFPAdRequestParameters overload, and read by the finish logs in onRequestFinished, so they
     * hold the values of the most recent fetch.
     */
    private String requestUrl;
    private long duration;
    private int dataLength;
    /**
     * Keys of the maps that the start and finish request logs attach.
     */
    private String durationKey = "duration";
    private String adsReceivedKey = "adsReceived";
    private String dataLengthKey = "dataLength";
    private String requestUrlKey = "requestURL";
    private String errorKey = "error";
    private String emptyValue = "";

    /**
     * Static, so every loader in the process shares it. While it is false, the next
     * resolveSessionId stores a fresh id; each new loader resets it to false.
     */
    private static boolean sessionStarted = false;
    private String sessionId = "";
    private OblenoAdEvent.AdEventListener adEventListener = null;
    /**
     * The ad that startTracking last began. resetState clears it, and onAdClicked passes it to
     * listeners.
     */
    private AdData currentAdData = null;
    /**
     * Bound to the main looper, so every tracking task and the event dispatch it makes run on the
     * main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The tracking tasks of this loader's current ad.
     */
    private ArrayList<DelayedTask> scheduledTasks = new ArrayList<>();
    /**
     * Held for a whole fetch, so concurrent requests do not share the fetcher, matcher and result.
     */
    private final Object fetchLock = new Object();
    private Thread requestThread;
    /**
     * Volatile because pauseTracking and resumeTracking may be called from threads other than the
     * main thread, which runs the tasks.
     */
    private volatile boolean paused = false;
    /**
     * Both are wall-clock milliseconds: playStartTime is when the current play span began, and
     * totalPlayedTime is the sum of the spans ended by pauses.
     */
    private long playStartTime;
    private long totalPlayedTime;

    public RequestAdsLoader(Context context) {
        // Resetting the shared flag makes the first URL-building request of this loader start a
        // new session id instead of reusing the stored one.
        sessionStarted = false;
        this.context = context;
        File podcastVastDir = new File(context.getFilesDir(), "obleno/podcastVast");
        podcastVastDir.mkdirs();
        cacheDirectory = podcastVastDir.getPath();
    }

    /**
     * Returns the session id for a built request URL and also keeps it in sessionId. A candidate
     * id is made from the current milliseconds followed by a random number from 0 to 999; for
     * example, 5000 and 42 give "500042". If no session has started, the candidate is stored
     * together with the current time. Otherwise the stored id is reused and its time refreshed, or
     * the candidate is stored when nothing is stored yet.
     */
    private String resolveSessionId(Context context)
    {
        // manage sesionId
        sessionId = "" + System.currentTimeMillis() + new Random().nextInt(1000);
        SharedPreferences settingsSesId = context.getSharedPreferences("OblenoSessionId", 0);
        SharedPreferences settingsSesTime = context.getSharedPreferences("OblenoTimeId", 0);
        // The stored time, and its difference from now, are only logged and do not affect which id
        // is chosen.
        long _sessionTime = settingsSesTime.getLong("OblenoTimeId", System.currentTimeMillis());
        long diff = (System.currentTimeMillis() - _sessionTime);
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "_sessionTime=" + _sessionTime);
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "diff=" + diff);
        if (sessionStarted == false) {
            Logger.log(LoggingBehavior.INFORMATIONAL, TAG,  "_sessionId generate new value");
            SharedPreferences.Editor editor = settingsSesId.edit();
            editor.remove("OblenoSessionId");
            // commit writes synchronously, and the request thread is the caller here, so the disk
            // writes stay off the main thread.
            editor.commit();
            editor.putString("OblenoSessionId", sessionId);
            editor.commit();
            // update the timer
            SharedPreferences.Editor editorTime = settingsSesTime.edit();
            editorTime.remove("OblenoTimeId");
            editorTime.commit();
            editorTime.putLong("OblenoTimeId", System.currentTimeMillis());
            editorTime.commit();
            // at last we change the init state
            sessionStarted = true;

        } else {
            Logger.log(LoggingBehavior.INFORMATIONAL, TAG,  "_sessionId read last value");
            // if started we get the last session id value
            String _newSessionId = settingsSesId.getString("OblenoSessionId", sessionId);
            if (_newSessionId.equals(sessionId) == false) {
                sessionId = _newSessionId;
                Logger.log(LoggingBehavior.INFORMATIONAL, TAG,  "we use the last sessionId:" + sessionId);
                // update the timer
                long actualTime = System.currentTimeMillis();
                Logger.log(LoggingBehavior.INFORMATIONAL, TAG,  "we update the currentTimeMillis:" + actualTime);
                SharedPreferences.Editor editorTime = settingsSesTime.edit();
                editorTime.remove("OblenoTimeId");
                editorTime.commit();
                editorTime.putLong("OblenoTimeId", actualTime);
                editorTime.commit();
            } else {
                Logger.log(LoggingBehavior.INFORMATIONAL, TAG,  "_sessionId write new value");
                SharedPreferences.Editor editor = settingsSesId.edit();
                editor.remove("OblenoSessionId");
                editor.commit();
                editor.putString("OblenoSessionId", sessionId);
                editor.commit();
                // update the timer
                SharedPreferences.Editor editorTime = settingsSesTime.edit();
                editorTime.remove("OblenoTimeId");
                editorTime.commit();
                editorTime.putLong("OblenoTimeId", System.currentTimeMillis());
                editorTime.commit();
            }
        }


        return sessionId;
    }

    /**
     * Returns the reqtype value for the protocol type, or null for any other type; string
     * concatenation in the URL turns null into the text "null".
     */
    private String getProtocolName(OblenoProtocolType reqType) {
        String protName = null;
        if (reqType == OblenoProtocolType.VAST) {
            protName = "AdsSetup";
        } else if (reqType == OblenoProtocolType.DAAST) {
            protName = "AdRequest";
        }
        return protName;
    }

    private ArrayList<AdResponse> requestAdInternal(AdRequestParameters adRequestObject, Context context) throws UnsupportedEncodingException {

        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "requestAd");

        UrlAdRequestParameters adRequestInternal = null;
        if (adRequestObject instanceof UrlAdRequestParameters) {
            adRequestInternal = (UrlAdRequestParameters) adRequestObject;
        }

        if (adRequestInternal != null && adRequestInternal.requestUrl != null && !adRequestInternal.requestUrl.isEmpty()) {
            return fetchAds(adRequestInternal.requestUrl, adRequestInternal.deliveryMode, adRequestObject.timeout);
        } else if (adRequestObject.referrer != null && (adRequestObject.referrer.indexOf("http://") != -1 || adRequestObject.referrer.indexOf("https://") != -1)) {
            if (adRequestObject.zoneId != null && !adRequestObject.zoneId.isEmpty() || adRequestObject.zone_alias != null && !adRequestObject.zone_alias.isEmpty()) {
                String requestUrl = "";
                OblenoSDKServer oblenoServer = OblenoSDK.getOblenoServer();

                if (oblenoServer.server != null && !oblenoServer.server.isEmpty() && oblenoServer.server.indexOf(".obleno.com") != -1) {
                    requestUrl += oblenoServer.getProtocolString() + "://";

                    OblenoProtocolType protocolType = adRequestObject.oblenoProtocolType;

                    String requestServer = oblenoServer.server;
                    // The base part is scheme, "://", encoded host, protocol path (which ends in
                    // "?"), then reqtype, protocolversion and componentVersion "SDK_" plus the
                    // encoded internal version. It ends without "&", so the next parameter must
                    // add its own separator.
                    requestUrl += URLEncoder.encode(requestServer, "UTF-8") + getProtocolPath(protocolType) + "aw_0_1st.reqtype=" + getProtocolName(protocolType) + "&aw_0_1st.protocolversion=" + adRequestObject.protocolVersion + "&componentVersion=" + "SDK_" + URLEncoder.encode(OblenoSDK.getInternalVersion(), "UTF-8");

                    if (adRequestObject.zoneId != null && !adRequestObject.zoneId.isEmpty()) {
                        requestUrl += "&aw_0_1st.zoneid=" + URLEncoder.encode(adRequestObject.zoneId, "UTF-8") + "&";
                    }

                    if (adRequestObject.zone_alias != null && !adRequestObject.zone_alias.isEmpty()) {
                        // With a zone id, the zoneid parameter already ends in "&". Without one,
                        // this adds the separator. For example, zone id "12" and alias "x" give
                        // "...&aw_0_1st.zoneid=12&aw_0_1st.zonealias=x&".
                        if (adRequestObject.zoneId == null || adRequestObject.zoneId.isEmpty()) {
                            requestUrl += "&";
                        }
                        requestUrl += "aw_0_1st.zonealias=" + URLEncoder.encode(adRequestObject.zone_alias, "UTF-8") + "&";
                    }

                    // companionZones and tagsArray are compared with equals, so they must be
                    // non-null; a null would throw, and performRequest reports that as an error.
                    if (!adRequestObject.companionZones.equals("")) {
                        requestUrl += "aw_0_1st.companionzone=" + URLEncoder.encode(adRequestObject.companionZones, "UTF-8") + "&";
                    }
                    requestUrl += "aw_0_1st.referrer=" + URLEncoder.encode(adRequestObject.referrer, "UTF-8") + "&";

                    if (!adRequestObject.tagsArray.equals("")) {
                        requestUrl += "tagsArray=" + URLEncoder.encode(adRequestObject.tagsArray, "UTF-8") + "&";
                    }

                    if (adRequestObject.additionalCustomParameters != null && !adRequestObject.additionalCustomParameters.equals("")) {
                        // Appended without encoding, so the caller must pass ready-made query text
                        // such as "a=1&b=2".
                        requestUrl += adRequestObject.additionalCustomParameters + "&";
                    }

                    // A duration of 0 leaves the parameter out entirely.
                    if (adRequestObject.durationInMilliseconds != 0) {
                        requestUrl += "aw_0_1st.duration=" + URLEncoder.encode(String.valueOf(adRequestObject.durationInMilliseconds), "UTF-8") + "&";
                    }

                    if (adRequestObject.oblenoProtocolType == OblenoProtocolType.DAAST && adRequestObject.protocolAnswer != null && !adRequestObject.protocolAnswer.isEmpty()) {
                        requestUrl += "&aw_0_1st.protocolanswer=" + URLEncoder.encode(adRequestObject.protocolAnswer, "UTF-8") + "&";
                    }

                    // manage sesionId
                    String _sessionId = this.resolveSessionId(this.context);
                    // The session id is made of digits only, so it is appended without encoding.
                    requestUrl +="aw_0_1st.sessionid="+_sessionId+"&";

                    // Cache-buster: the current milliseconds followed by a random number from 0 to
                    // 99, so repeated requests get distinct URLs.
                    requestUrl += "aw_0_1st.cb=" + System.currentTimeMillis() + new Random().nextInt(100);
                    // The decorated URL is the one logged and the one fetched, and a built URL is
                    // always fetched client-side.
                    requestUrl = OblenoSDK.decorateURL(requestUrl);

                    Logger.log(LoggingBehavior.INFORMATIONAL, TAG, OblenoSDK.getInternalVersion() + " ad Request requestUrl=" + requestUrl);

                    return fetchAds(requestUrl, AdDeliveryMode.CLIENT_SIDE, adRequestObject.timeout);
                }
            }
        }

        return null;
    }

    /**
     * Returns the path segment for the protocol type, ending in "?" so the first query parameter
     * follows it directly; any other type gives null.
     */
    private String getProtocolPath(OblenoProtocolType reqType) {

        String protName = null;
        if (reqType == OblenoProtocolType.VAST) {
            protName = "/www/delivery/swfIndex.php?";
        } else if (reqType == OblenoProtocolType.DAAST) {
            protName = "/daastIndex?";
        }
        return protName;
    }

    /**
     * Holds fetchLock for the whole fetch, so a concurrent request cannot swap adFetcher, adMatch
     * or adResponses partway through. The result is whatever the listener left in adResponses by
     * the time loadRequest returns. That is null after onError or when no ads matched, and
     * otherwise a non-empty list.
     */
    private ArrayList<AdResponse> fetchAds(String adRequestUrl, AdDeliveryMode type, int timeOut) {
        synchronized (fetchLock) {
            Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "request ad url=" + adRequestUrl);

            adResponses = null;

            setupFetcher(timeOut);

            requestUrl = adRequestUrl;
            // The double-brace map is built right here, so it records the URL and type of this
            // request.
            Logger.log(LoggingBehavior.NETWORK_REQUESTS, TAG, "start-ad-req", Logger.Category.FETCHING_ADS, "Started ad request", new HashMap<String, Object>() {{
                put(requestUrlKey, requestUrl);
                put("type", type.toString());
            }});
            adFetcher.loadRequest(adRequestUrl, type);
            // Content length and elapsed milliseconds are kept for the finish log in
            // onRequestFinished.
            dataLength = adFetcher.getContentLength();
            duration = adFetcher.getElapsedMillis();
            return adResponses;
        }
    }

    /**
     * Builds a fresh matcher and fetcher for each fetch. The listener reads the adFetcher and
     * adMatch fields when it is called, so it sees the instances created below. compositeDepth and
     * timeoutMillis are static on AdLoader, so they are reset here for every fetch.
     */
    private void setupFetcher(int timeOut) {
        AdInfoListener listener = new AdInfoListener() {
            @Override
            public void onComplete() {
                // onComplete builds one ExtendedAdResponse per matched ad setting. When there is
                // no ad, no settings, or zero settings, adResponses stays null, so callers never
                // receive an empty list.
                adResponses = null;

                if (adFetcher.getAd() != null && adFetcher.getAd().getAdSettings(adMatch) != null) {
                    int adsLength = adFetcher.getAd().getAdSettings(adMatch).size();
                    if (adsLength > 0) {
                        adResponses = new ArrayList<AdResponse>();

                        for (int i = 0; i < adsLength; i++) {

                            AdResponse responseItem = new ExtendedAdResponse();
                            Logger.log(LoggingBehavior.ERRORS, TAG, "adResponseCompleted() length: " + adsLength);

                            responseItem.mediaFiles = adFetcher.getAd().getAdSettings(adMatch).get(i).linearAd.mediaFiles;

                            responseItem.duration = adFetcher.getAd().getAdSettings(adMatch).get(i).linearAd.duration;
                            // The click-through defaults to an empty string and is taken from the
                            // first click-through with its newlines trimmed when one exists.
                            responseItem.clickThru = "";

                            if (adFetcher.getAd().getAdSettings(adMatch).get(i).linearAd.clickThroughs.size() > 0) {
                                responseItem.clickThru = Utils.trimNewlines(adFetcher.getAd().getAdSettings(adMatch).get(i).linearAd.clickThroughs.get(0));
                            }
                            responseItem.context = adFetcher.getAd().getAdSettings(adMatch).get(i).context;
                            responseItem.position = adFetcher.getAd().getAdSettings(adMatch).get(i).position;
                            responseItem.interactiveInfo = adFetcher.getAd().getAdSettings(adMatch).get(i).interactive;

                            TrackingInfo trackingInfo = new TrackingInfo();
                            trackingInfo.clickThrough = responseItem.clickThru;
                            trackingInfo.clickTrackers = adFetcher.getAd().getAdSettings(adMatch).get(i).linearAd.clickTrackings;
                            trackingInfo.customClicks = adFetcher.getAd().getAdSettings(adMatch).get(i).linearAd.customClicks;
                            // The eTag impression list always starts empty; the other tracking
                            // lists are taken from the matched setting.
                            trackingInfo.eTagImpressionTrackers = new ArrayList<>();
                            trackingInfo.errors = adFetcher.getAd().getAdSettings(adMatch).get(i).errors;
                            trackingInfo.impressions = adFetcher.getAd().getAdSettings(adMatch).get(i).impressions;
                            trackingInfo.trackingEvents = adFetcher.getAd().getAdSettings(adMatch).get(i).linearAd.trackingEvents;

                            // Companion ads are copied only when present, and only the first
                            // companion's tracking events go into trackingInfo.
                            if (adFetcher.getAd().getAdSettings(adMatch).get(i).companionAds.size() > 0) {
                                ((ExtendedAdResponse) responseItem).companionAds = adFetcher.getAd().getAdSettings(adMatch).get(i).companionAds;
                                trackingInfo.companionTrackingEvents = adFetcher.getAd().getAdSettings(adMatch).get(i).companionAds.get(0).getTrackingEvents();
                            }

                            Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "The impression tracking url =" + trackingInfo.impressions);
                            // Each response gets its own TrackingManager over its own
                            // TrackingInfo, and trackEvent later sends every ping through it.
                            TrackingManager et = new TrackingManager(trackingInfo);
                            responseItem.setEventTracker(et);

                            adResponses.add(responseItem);
                        }
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                adResponses = null;
            }
        };
        adMatch = new AdMatch();
        AdLoader.compositeDepth = 0;

        adFetcher = new AdLoader();
        AdLoader.timeoutMillis = timeOut;
        adFetcher.setListener(listener);
    }

    /**
     * Removes every pending callback on the handler, and only this class posts to it. Empties the
     * task list, clears the pause flag and zeroes the played time, so that a later resume cannot
     * repost tasks of a previous ad.
     */
    private void resetState(AdResponse adResponse) {
        this.currentAdData = null;
        paused = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (scheduledTasks != null) {
            scheduledTasks.clear();
        }

        totalPlayedTime = 0;
    }

    /**
     * Does nothing when no listener is set. Otherwise it wraps the ad data and type in an
     * anonymous event and calls the listener on the caller's thread, which is the main thread for
     * tracking tasks.
     */
    private void dispatchAdEvent(AdData adData, OblenoAdEvent.AdEventType adEventType) {
        if (adEventListener != null) {
            final AdData adDataFinal = adData;
            final OblenoAdEvent.AdEventType adEventTypeFinal = adEventType;
            OblenoAdEvent adEvent = new OblenoAdEvent() {
                @Override
                public AdEventType getType() {
                    return adEventTypeFinal;
                }
                @Override
                public AdData getAdData() {
                    return adDataFinal;
                }
            };
            adEventListener.onAdEvent(adEvent);
        }
    }

    /**
     * The callback is run by CallbackRunner on a new daemon thread, which does performRequest and
     * then onRequestFinished. Exactly one of the two handlers is expected to be non-null,
     * depending on which requestAd overload was called.
     */
    private void requestAdAsync(final AdRequestParameters myAdRequestObject, final AdMultiRequestHandlerInterface multiRequestHandler, final AdRequestHandlerInterface requestHandler) {

        AdRequestCallback requestCallback = new AdRequestCallback() {
            private ArrayList<AdResponse> responses;
            private OblenoSDKError error = null;

            @Override
            public void performRequest() {
                // Any Throwable, including an encoding failure while the URL is built, is turned
                // into an OblenoSDKError. Handlers then get an error callback rather than the
                // exception.
                try {
                    responses = requestAdInternal(myAdRequestObject, context);
                } catch (Throwable e) {
                    Logger.log(LoggingBehavior.ERRORS, TAG, "Exception type: " + e.getClass().getSimpleName() + " with message: " + e.getMessage());
                    error = new OblenoSDKError(e.getClass().getSimpleName() + " e=" + e.toString());
                }
            }

            @Override
            public void onRequestFinished() {
                // Success needs both no exception and a non-null list. Because onComplete never
                // yields an empty list, get(0) for the single-response handler always has an
                // element.
                if (error == null && responses != null) {

                    if (requestHandler != null) {
                        requestHandler.onResponseReady(responses.get(0));
                    }
                    if (multiRequestHandler != null) {
                        multiRequestHandler.onMultiResponseReady(responses);
                    }

                    Logger.log(LoggingBehavior.NETWORK_REQUESTS, TAG, "finished-ad-req", Logger.Category.FETCHING_ADS, "Finished ad request", new HashMap<String, Object>() {{
                        put(durationKey, duration);
                        put(adsReceivedKey, responses.size());
                        put(dataLengthKey, dataLength);
                        put(requestUrlKey, requestUrl);
                    }});

                } else {

                    // A null result without an exception covers every non-thrown failure, such as
                    // a request that could not be built, onError, or no matched ads, and it
                    // becomes this generic error.
                    if (error == null) {
                        error = new OblenoSDKError("no response from the ad request: the request timed out or host unreachable, etc");
                    }

                    if (requestHandler != null) {
                        requestHandler.onResponseError(error);
                    }
                    if (multiRequestHandler != null) {
                        multiRequestHandler.onResponseError(error);
                    }

                    Logger.log(LoggingBehavior.NETWORK_REQUESTS, TAG, "finished-ad-req-error", Logger.Category.FETCHING_ADS, "Finished ad request: no ad could be selected", new HashMap<String, Object>() {{
                        put(durationKey, duration);
                        put(errorKey, "no ad could be selected");
                        put(requestUrlKey, requestUrl);
                    }});
                }
            }
        };

        // The request thread is always started from the main thread: directly when already on it,
        // otherwise through a post to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            startRequestThread(requestCallback, true, "RequestWizz");
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    startRequestThread(requestCallback, true, "RequestWizz");
                }
            });
        }
    }

    /**
     * Daemon threads do not keep the process alive. The field keeps only the most recently started
     * thread.
     */
    private void startRequestThread(AdRequestCallback requestCallback, boolean setDaemon, String threadName) {
        this.requestThread = new Thread(new CallbackRunner(requestCallback));
        this.requestThread.setDaemon(setDaemon);
        this.requestThread.setName(threadName);
        this.requestThread.start();
    }

    /**
     * Matches by identity against the Runnable that is running. A task missing from the list leads
     * to remove(null), which changes nothing. Fired tasks remove themselves this way so that
     * resumeTracking does not post them again.
     */
    private void removeScheduledTask(Runnable r) {
        DelayedTask holder = null;
        for (DelayedTask scheduledTask : scheduledTasks) {
            if (scheduledTask.task == r) {
                holder = scheduledTask;
                break;
            }
        }
        scheduledTasks.remove(holder);
    }

    /**
     * These are JVM-wide system properties, so they reach every connection in the process that
     * reads them, not just this loader's.
     */
    private void setProxyProperties(String proxy, String port) {
        System.setProperty("http.proxyHost", proxy);
        System.setProperty("http.proxyPort", port);
    }

    /**
     * Parses an already-opened stream synchronously on the caller's thread under the same lock as
     * fetchAds, and returns null or a non-empty list. Unlike fetchAds, it does not update
     * requestUrl, duration or dataLength.
     */
    public ArrayList<AdResponse> requestAdFromStream(InputStream inputStream, AdDeliveryMode type) {

        synchronized (fetchLock) {
            adResponses = null;
            setupFetcher(0);
            adFetcher.parseResponse(inputStream, type);
            return adResponses;
        }
    }

    /**
     * Removes all pending callbacks and adds the span since playStartTime to the played total. The
     * scheduled task list itself is kept so resumeTracking can repost from it. A second pause
     * before a resume does nothing.
     */
    public void pauseTracking() {
        if (paused) return;
        paused = true;
        // Locks the handler, which resumeTracking also locks, so clearing callbacks and reposting
        // them do not interleave.
        synchronized (handler) {
            handler.removeCallbacksAndMessages(null);
        }
        // Example: an ad started at 1000 ms and paused at 8000 ms adds 7000 to totalPlayedTime.
        totalPlayedTime += System.currentTimeMillis() - playStartTime;
        Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "xxxxxxxxxxxxxxxx <<<<<>>>>> AdTotalPlayedTime=" + totalPlayedTime);
    }

    /**
     * The response duration is in seconds. A zero or negative duration returns early, before
     * resetState, so the tasks of a previous ad stay scheduled. For a 20-second ad, the delays are
     * 0, 5000, 10000, 15000 and 20000 ms.
     */
    public void startTracking(AdData adData) {
        final AdResponse adRequestResponse = adData.getAdResponse();

        final int duration = adRequestResponse.duration * 1000;
        if (duration <= 0) {
            Logger.log(LoggingBehavior.ERRORS, "OblenoCSAPI", "Ad duration should not be zero or negative!");
            return;
        }

        Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "aData.getDurationMiliseconds()=" + adData.getDurationMilliseconds());

        final RequestAdsLoader self = this;
        final AdData adDataFinal = adData;

        // Each task sends its tracking pings first, then removes itself from scheduledTasks, then
        // dispatches its listener events; the impression task sends both AdImpression and
        // AdVideoStart.
        Runnable impressionEvent = new Runnable() {
            @Override
            public void run() {
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Track Event! eventName = AdImpression");
                self.trackEvent(adRequestResponse, "AdImpression");
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Track Event! eventName = AdVideoStart");
                self.trackEvent(adRequestResponse, "AdVideoStart");

                self.removeScheduledTask(this);

                self.dispatchAdEvent(adDataFinal, OblenoAdEvent.AdEventType.IMPRESSION);
                self.dispatchAdEvent(adDataFinal, OblenoAdEvent.AdEventType.STARTED);
            }
        };
        Runnable firstQuartileEvent = new Runnable() {
            @Override
            public void run() {
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Track Event! eventName = AdVideoFirstQuartile");
                self.trackEvent(adRequestResponse, "AdVideoFirstQuartile");

                self.removeScheduledTask(this);

                self.dispatchAdEvent(adDataFinal, OblenoAdEvent.AdEventType.FIRST_QUARTILE);
            }
        };
        Runnable midpointEvent = new Runnable() {
            @Override
            public void run() {
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Track Event! eventName = AdVideoMidpoint");
                self.trackEvent(adRequestResponse, "AdVideoMidpoint");

                self.removeScheduledTask(this);

                self.dispatchAdEvent(adDataFinal, OblenoAdEvent.AdEventType.MIDPOINT);
            }
        };
        Runnable thirdQuartileEvent = new Runnable() {
            @Override
            public void run() {
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Track Event! eventName = AdVideoThirdQuartile");
                self.trackEvent(adRequestResponse, "AdVideoThirdQuartile");

                self.removeScheduledTask(this);

                self.dispatchAdEvent(adDataFinal, OblenoAdEvent.AdEventType.THIRD_QUARTILE);
            }
        };
        Runnable completeEvent = new Runnable() {
            @Override
            public void run() {
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Track Event! eventName = AdVideoComplete");
                self.trackEvent(adRequestResponse, "AdVideoComplete");

                self.removeScheduledTask(this);

                self.dispatchAdEvent(adDataFinal, OblenoAdEvent.AdEventType.COMPLETED);
            }
        };

        // Drops every pending callback on the main-thread handler and clears the task list before
        // the new tasks are added. The pause is cleared and the played-time counter starts again
        // from zero, so pause and resume arithmetic applies only to this ad.
        resetState(null);
        currentAdData = adData;

        // The start of the first play span; pauseTracking subtracts it to find the time played.
        playStartTime = System.currentTimeMillis();

        DelayedTask impressionTask = new DelayedTask(impressionEvent, 0);
        DelayedTask firstQuartileTask = new DelayedTask(firstQuartileEvent, duration / 4);
        DelayedTask midpointTask = new DelayedTask(midpointEvent, duration / 2);
        // Multiplying before dividing keeps the fraction exact for durations in whole seconds:
        // 20000 * 3 / 4 = 15000.
        DelayedTask thirdQuartileTask = new DelayedTask(thirdQuartileEvent, duration * 3 / 4);
        DelayedTask completeTask = new DelayedTask(completeEvent, duration);

        scheduledTasks.add(impressionTask);
        scheduledTasks.add(firstQuartileTask);
        scheduledTasks.add(midpointTask);
        scheduledTasks.add(thirdQuartileTask);
        scheduledTasks.add(completeTask);

        // A delay of 0 still runs asynchronously, after the main thread's current work, not inside
        // this call.
        handler.postDelayed(impressionTask.task, impressionTask.delay);
        handler.postDelayed(firstQuartileTask.task, firstQuartileTask.delay);
        handler.postDelayed(midpointTask.task, midpointTask.delay);
        handler.postDelayed(thirdQuartileTask.task, thirdQuartileTask.delay);
        handler.postDelayed(completeTask.task, completeTask.delay);
    }

    public void setAdEventListener(OblenoAdEvent.AdEventListener listener) {
        this.adEventListener = listener;
    }

    /**
     * The event carries currentAdData, which is null when no ad tracking has started or after
     * resetState.
     */
    public void onAdClicked(AdResponse adRequestResponse) {
        trackEvent(adRequestResponse, "AdClickTracking");
        dispatchAdEvent(currentAdData, OblenoAdEvent.AdEventType.CLICKED);
    }

    /**
     * Matches the name exactly against a fixed set of strings, and a name not in the set sends
     * nothing. AdImpression sends both an impression and a creativeView. The response must carry a
     * TrackingManager; setupFetcher attaches one to every response it builds.
     */
    public void trackEvent(AdResponse adResponseObject, String eventName) {
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "TRACK EVENT eventName=" + eventName);

        TrackingManager _tracker = adResponseObject.getEventTracker();
        if (eventName.equals("AdImpression")) {
            _tracker.trackImpression(new TrackingEvent("AdImpression"));
            _tracker.trackCreativeView(new TrackingEvent("AdImpression"));
        }
        if (eventName.equals("AdClickTracking")) {
            _tracker.trackClick(new TrackingEvent("AdClickTracking", new AdStateInfo(0, true, 0)));
        }

        if (eventName.equals("AdVideoStart")) {
            _tracker.trackVideoStart(new TrackingEvent("AdVideoStart"));
        }
        if (eventName.equals("AdVideoFirstQuartile")) {
            _tracker.trackFirstQuartile(new TrackingEvent("AdVideoFirstQuartile"));
        }
        if (eventName.equals("AdVideoMidpoint")) {
            _tracker.trackMidpoint(new TrackingEvent("AdVideoMidpoint"));
        }
        if (eventName.equals("AdVideoThirdQuartile")) {
            _tracker.trackThirdQuartile(new TrackingEvent("AdVideoThirdQuartile"));
        }
        if (eventName.equals("AdVideoComplete")) {
            _tracker.trackComplete(new TrackingEvent("AdVideoComplete"));
        }

        if (eventName.equals("AdReport")) {
            _tracker.trackReport(new TrackingEvent("AdReport"));
        }

        if (eventName.equals("AdCustomClick")) {
            _tracker.trackCustomClick(new TrackingEvent("AdCustomClick"));
        }
    }

    /**
     * Does nothing unless paused. Reposts each task that has not fired yet, with its original
     * delay minus the time already played. Example: a 20 s ad paused at 7000 ms has lost its
     * quarter task, so midpoint is reposted at 3000, third quartile at 8000 and complete at 13000.
     * A task whose time has passed without running gets 1 ms, so it runs at once.
     */
    public void resumeTracking() {
        if (paused == true) {
            paused = false;
            playStartTime = System.currentTimeMillis();
            synchronized (handler) {
                for (DelayedTask scheduledTask : scheduledTasks) {
                    long delay = scheduledTask.delay - totalPlayedTime;
                    if (delay < 0) {
                        delay = 1;
                        Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Delay cannot be negative!");
                    }
                    handler.postDelayed(scheduledTask.task, delay);
                }
            }
        }
    }

    /**
     * The synchronized modifier covers only starting the thread; the fetches themselves are
     * serialized by fetchLock.
     */
    @Override
    public synchronized void requestAd(AdRequestParameters myAdRequestObject, AdMultiRequestHandlerInterface requestHandler) {
        requestAdAsync(myAdRequestObject, requestHandler, null);
    }

    @Override
    public synchronized void requestAd(AdRequestParameters myAdRequestObject, AdRequestHandlerInterface requestHandler) {
        requestAdAsync(myAdRequestObject, null, requestHandler);
    }

    /**
     * When DFP support is disabled, the handler gets the error synchronously on the caller's
     * thread, so it must be non-null in that case. Otherwise the decorated URL is fetched
     * client-side on a request thread, with the same success and error handling as requestAdAsync.
     */
    @Override
    public synchronized void requestAd(DFPAdRequestParameters myAdRequestObject, AdMultiRequestHandlerInterface requestHandler) {
        if (!InteractiveSource.getInstance().isDfpEnabled()) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "dfp-csi-didFailWithError", Logger.Category.FETCHING_ADS, "DFP not enabled");
            requestHandler.onResponseError(new OblenoSDKError("Could not execute ad request because DFP support is not enabled"));
        } else {
            this.requestUrl = myAdRequestObject.getDecoratedURL();

            AdRequestCallback requestCallback = new AdRequestCallback() {
                private ArrayList<AdResponse> responses;
                private OblenoSDKError error = null;

                @Override
                public void performRequest() {
                    try {
                        responses = fetchAds(requestUrl, AdDeliveryMode.CLIENT_SIDE, myAdRequestObject.timeout);
                    } catch (Throwable e) {
                        Logger.log(LoggingBehavior.ERRORS, TAG, "Exception type: " + e.getClass().getSimpleName() + " with message: " + e.getMessage());
                        error = new OblenoSDKError(e.getClass().getSimpleName() + " e=" + e.toString());
                    }
                }

                @Override
                public void onRequestFinished() {
                    if (error == null && responses != null) {

                        if (requestHandler != null) {
                            requestHandler.onMultiResponseReady(responses);
                        }

                        Logger.log(LoggingBehavior.NETWORK_REQUESTS, TAG, "finished-ad-req", Logger.Category.FETCHING_ADS, "Finished ad request", new HashMap<String, Object>() {{
                            put(durationKey, duration);
                            put(adsReceivedKey, responses.size());
                            put(dataLengthKey, dataLength);
                            put(requestUrlKey, requestUrl);
                        }});

                    } else {

                        if (error == null) {
                            error = new OblenoSDKError("no response from the ad request: the request timed out or host unreachable, etc");
                        }

                        if (requestHandler != null) {
                            requestHandler.onResponseError(error);
                        }

                        Logger.log(LoggingBehavior.NETWORK_REQUESTS, TAG, "finished-ad-req-error", Logger.Category.FETCHING_ADS, "Finished ad request: no ad could be selected", new HashMap<String, Object>() {{
                            put(durationKey, duration);
                            put(errorKey, "no ad could be selected");
                            put(requestUrlKey, requestUrl);
                        }});
                    }
                }
            };

            if (Looper.myLooper() == Looper.getMainLooper()) {
                startRequestThread(requestCallback, true, "RequestWizz");
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        startRequestThread(requestCallback, true, "RequestWizz");
                    }
                });
            }
        }
    }

    /**
     * Stores the proxy in SharedState and also sets the JVM-wide proxy properties, with the port
     * passed as decimal text.
     */
    @Override
    public void setProxy(String proxy, int port) {
        SharedState.proxyHost = proxy;
        SharedState.proxyPort = port;
        setProxyProperties(proxy, Integer.toString(port));
    }
}

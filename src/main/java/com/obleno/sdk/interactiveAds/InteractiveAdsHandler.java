/*
 * Drives interactive ads: for each ad it builds detectors from the ad's interactive events, starts
 * them, and schedules a main-looper task that stops them when the ad's duration ends. Client-side
 * ads carry their response directly. Server-side ads first fetch a response from the URL in the
 * ad's interactive id, then start detectors from the first returned ad. When a detector reports an
 * interaction, the handler plays feedback, retires that detector, fires the "detected" tracking
 * URLs on a pool thread, and creates and runs the matching action, which reports back through
 * notifyAction and onActionEvent. The detectors and actions lists are shared by all these
 * callbacks.
 */
package com.obleno.sdk.interactiveAds;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obleno.sdk.AdData;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.InteractiveSource;
import com.obleno.sdk.addata.AdDataImpl;
import com.obleno.sdk.csapi.UrlAdRequestParameters;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.adinfo.vo.adinteractive.ActionInfo;
import com.obleno.sdk.csapi.adinfo.vo.adinteractive.InteractiveEvent;
import com.obleno.sdk.csapi.adinfo.vo.adinteractive.InteractiveInfo;
import com.obleno.sdk.csapi.handlers.AdMultiRequestHandlerInterface;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.Utils;
import com.obleno.sdk.interactiveAds.actions.ActionFactory;
import com.obleno.sdk.interactiveAds.actions.ActionListener;
import com.obleno.sdk.interactiveAds.actions.InteractiveAction;
import com.obleno.sdk.interactiveAds.detection.InteractiveAd;
import com.obleno.sdk.interactiveAds.detection.InteractiveAdFactory;
import com.obleno.sdk.interactiveAds.detection.InteractiveAdListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InteractiveAdsHandler implements InteractiveAdsManager, ActionListener, InteractiveAdListener {

    /**
     * Static, so one setting is shared by every handler instance; it defaults to both sound and
     * vibration.
     */
    private static NotificationType notificationType = NotificationType.SOUND_AND_VIBRATE;
    private Context context;
    /**
     * Running detectors. One is added when it starts and removed when it fires, fails, or is
     * stopped.
     */
    private List<InteractiveAd> detectors = new ArrayList<InteractiveAd>();
    /**
     * Actions that have been executed and have not yet called back through notifyAction.
     */
    private List<InteractiveAction> actions = new ArrayList<InteractiveAction>();
    /**
     * Replaced on each scheduled stop and kept so that stop() and the next schedule can cancel the
     * pending task.
     */
    private Handler handler;
    /**
     * Stays -1 until setNotificationSmallIcon is called, and is passed unchanged to
     * Utils.showNotification.
     */
    private int notificationSmallIcon = -1;

    public InteractiveAdsHandler(Context context) {
        this.context = context;
    }

    /**
     * Runs on the main looper. A stop still pending from an earlier ad is cancelled, so the stop
     * fires at the end of the latest ad and stops every detector then in the list.
     */
    private void scheduleDetectorStop(long durationInMilliseconds) {
        // A null token removes every pending callback and message on this handler, not only the
        // earlier stop runnable.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopDetectors();
            }
        }, durationInMilliseconds);

    }

    /**
     * Each event goes through InteractiveAdFactory, and a null result is skipped. The stop timer
     * is still scheduled when the event list is non-empty but no detector was created. New
     * detectors are appended to any already running; the server-side path calls stopDetectors
     * first to get a fresh set.
     */
    private void startInteractiveDetectors(AdResponse ad, long adDuration) {
        if (ad.interactiveInfo != null && ad.interactiveInfo.getEvents().size() != 0) {
            for (InteractiveEvent event : ad.interactiveInfo.getEvents()) {
                InteractiveAd detector = InteractiveAdFactory.create(context, event);
                if (detector != null) {
                    detectors.add(detector);
                    // The listener is set before start(), so any callback from the running
                    // detector reaches onInteraction or onInteractionError.
                    detector.setListener(this);
                    detector.start();
                }
            }
            scheduleDetectorStop(adDuration);
        } else {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "No interactiveInfo object!");

        }
    }


    /**
     * The requests run on the AsyncTask pool thread. Each map in the tracking list that holds the
     * event name as a key gives one URL. For example, with maps
     * [{detected:A},{error:B},{detected:C}] and event "detected", A is requested and then C. Only
     * the status code is logged; no response body is read.
     */
    private static void sendTrackingEvents(final String event, final InteractiveInfo adInteractiveInfo) {
        if (adInteractiveInfo != null && adInteractiveInfo.getTrackingEvents() != null && adInteractiveInfo.getTrackingEvents().size() != 0) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Map<String, String>> trackingEvents = adInteractiveInfo.getTrackingEvents();
                    for (int i = 0; i < trackingEvents.size(); i++) {
                        if (trackingEvents.get(i).containsKey(event)) {
                            String urlString = trackingEvents.get(i).get(event);
                            URL url = null;
                            try {
                                // A malformed or null urlString leaves url null, so this entry is
                                // skipped and the loop goes on to the next map.
                                url = new URL(urlString);
                            } catch (MalformedURLException e) {
                                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "MalformedURLException:" + e.getMessage());
                            } catch (Exception e) {
                                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Exception:" + e.getMessage());
                            }
                            HttpURLConnection urlConnection = null;
                            if (url != null) {
                                try {
                                    urlConnection = (HttpURLConnection) url.openConnection();
                                    // Sets a 30-second read timeout and follows redirects within
                                    // the same protocol.
                                    urlConnection.setReadTimeout(30000);
                                    urlConnection.setInstanceFollowRedirects(true);
                                } catch (IOException e) {
                                    Logger.log(LoggingBehavior.NETWORK_REQUESTS, "InteractiveAds", "HttpURLConnection IOException::" + e.getMessage());
                                } catch (Exception e) {
                                    Logger.log(LoggingBehavior.NETWORK_REQUESTS, "InteractiveAds", "HttpURLConnection Exception::" + e.getMessage());
                                }
                            }

                            if (urlConnection != null) {
                                try {
                                    int statusCode = 0;
                                    try {
                                        // getResponseCode sends the default GET request and waits
                                        // for the reply. If it throws, the logged statusCode is
                                        // still 0.
                                        statusCode = urlConnection.getResponseCode();
                                        Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "Response:" + statusCode + " on:" + urlString);
                                    } catch (IOException
                                            e) {
                                        Logger.log(LoggingBehavior.ERRORS,
                                                "InteractiveAds", "IOException::response code=" + statusCode + " url:" + urlString + " error message:" + e.getMessage());
                                    } catch (Exception e) {
                                        Logger.log(LoggingBehavior.ERRORS,
                                                "InteractiveAds", "Exception urlConnection.getResponseCode() ::response code=" + statusCode + " error message:" + e.getMessage());
                                    }
                                } finally {
                                    // Runs whether or not getResponseCode threw, so the connection
                                    // is released for every entry that opened one.
                                    urlConnection.disconnect();
                                }
                            }
                        }
                    }
                }
            });
        } else {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Invalid trackingEvents!");
        }
    }

    /**
     * Takes detectors from the tail until the list is empty, so each one is out of the list before
     * its stop() runs.
     */
    private void stopDetectors() {
        while (detectors.size() > 0) {
            InteractiveAd detector = detectors.remove(detectors.size() - 1);
            detector.stop();
        }
    }


    /**
     * Any exception while building or sending the request is caught and logged, so handleAd does
     * not throw from this path.
     */
    private void requestServerSideAd(final AdDataImpl adData) {
        try {
            if (adData.getInteractiveId().getDecodedId() != null && !adData.getInteractiveId().getDecodedId().isEmpty()) {
                UrlAdRequestParameters requestParameters = new UrlAdRequestParameters();
                requestParameters.requestUrl = adData.getInteractiveId().getDecodedId();
                requestParameters.deliveryMode = adData.getAdType();
                OblenoSDK.getAdsLoader().requestAd(requestParameters, new AdMultiRequestHandlerInterface() {
                    @Override
                    public void onMultiResponseReady(ArrayList<AdResponse> adMultiResponse) {
                        // A new response replaces the previous ad's detectors: all running ones
                        // are stopped before the new set starts.
                        stopDetectors();
                        if (adMultiResponse.size() > 0) {
                            AdResponse ad = adMultiResponse.get(0);
                            // The duration comes from the original adData, not from the fetched
                            // response.
                            startInteractiveDetectors(ad, adData.getDurationMilliseconds());
                        }
                        if (adMultiResponse.size() > 1) {
                            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "We should receive only one ad for Direct Selection");
                        }
                    }

                    @Override
                    public void onResponseError(OblenoSDKError error) {
                        Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "ObleNoServer response error: " + error.toString());
                    }
                });
            } else {
                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "No DirectSelection url for an InteractiveAd !?!?!?!?");
            }
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
        }
    }

    private void playNotificationFeedback() {
        // There is no default branch, so any other enum value gives no feedback.
        switch (notificationType) {
            case SOUND:
                Utils.playDefaultRingtone(context);
                break;
            case VIBRATE:
                // Vibrates for 500 ms.
                Utils.vibrate(context, 500);
                break;
            case SOUND_AND_VIBRATE:
                Utils.playDefaultRingtone(context);
                Utils.vibrate(context, 500);
                break;

        }
    }

    /**
     * Appends capability flags to rawUrl. It first makes sure the URL ends with '&', always adds
     * sdkiad=1, and then adds each flag whose check passes. For example, "h?x=1" on a
     * phone-capable device with the permission and no pkpass viewer becomes
     * "h?x=1&sdkiad=1&call=1&wrt_ext_storage=1&". The result always ends with '&'.
     */
    public String appendClientParams(String rawUrl) {

        String urlWithParams;

        if (!rawUrl.endsWith("&")) {
            rawUrl += "&";
        }

        urlWithParams = rawUrl + "sdkiad=1&";

        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no telephony radio, so call=1 is added only on
        // devices that can place calls.
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            urlWithParams += "call=1&";
        }

        if (context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            urlWithParams += "wrt_ext_storage=1&";
        }

        // Checks whether some installed app can open a pkpass file
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity matches on the URI scheme and MIME type; no activity is started.
        intent.setDataAndType(Uri.parse("http://0.0.0.0/0.pkpass"), "application/vnd.apple.pkpass");
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            urlWithParams += "pkpass=1&";
        }

        return urlWithParams;
    }

    /**
     * Cancels the pending stop timer and then stops all detectors. Actions that are already
     * executing are left alone.
     */
    public void stop() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
        stopDetectors();
    }

    /**
     * Only interactive ads with client-side or server-side delivery are handled; any other
     * delivery mode is ignored without logging.
     */
    public void handleAd(AdDataImpl adData) {
        if (adData != null && adData.isInteractiveAd()) {
            if (adData.getAdType() == AdData.AdDeliveryMode.CLIENT_SIDE) {
                startInteractiveDetectors(adData.getAdResponse(), adData.getDurationMilliseconds());
            } else if (adData.getAdType() == AdData.AdDeliveryMode.SERVER_SIDE) {
                requestServerSideAd(adData);
            }
        } else {
            Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "Not an interactive ad");
        }
    }

    @Override
    public void notifyAction(final InteractiveAction action) {
        final Map<String, String> notificationInfo;
        notificationInfo = action.getActionInfo().getNotification();
        if (notificationInfo != null && !OblenoSDK.isAppOnForeground()) {
            Utils.showNotification(context, notificationInfo.get("text"), notificationInfo.get("title"),
                    notificationInfo.get("bigIconURL"), notificationSmallIcon);
        }
        actions.remove(action);
    }

    @Override
    public void onInteraction(InteractiveAd detector) {
        playNotificationFeedback();
        Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "onDetected: " + detector.getEvent().getMethodInteractiveInfo().getMethodType()
                .getValue());

        // The detector is stopped and removed first, so it cannot report again and the scheduled
        // stop will not reach it.
        detector.stop();
        detectors.remove(detector);
        InteractiveEvent event = detector.getEvent();

        // Tracking here uses the detection method's info, while onActionEvent uses the action's
        // info.
        sendTrackingEvents("detected", detector.getEvent().getMethodInteractiveInfo());

        if (event != null && event.getActionInteractiveInfo() != null) {
            InteractiveAction action = ActionFactory.createAction(event.getActionInteractiveInfo());
            if (action != null) {
                action.setListener(this);
                try {
                    // The action is added before execute, so a notifyAction callback made during
                    // execute finds it and removes it.
                    actions.add(action);
                    action.execute(context);
                } catch (Exception e) {
                    Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Action " + action.getClass().getSimpleName() + " failed to start with reason: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void onInteractionError(InteractiveAd detector, Error error) {
        detector.stop();
        detectors.remove(detector);

        sendTrackingEvents("error", detector.getEvent().getMethodInteractiveInfo());

        switch (detector.getEvent().getMethodInteractiveInfo().getMethodType()) {
            case SHAKE:
                InteractiveAd nativeDetector = InteractiveAdFactory.create(InteractiveSource.DetectorType.NATIVE, context, detector.getEvent());
                if (nativeDetector != null) {
                    detectors.add(nativeDetector);
                    nativeDetector.setListener(this);
                    nativeDetector.start();
                }
                break;
        }
    }

    @Override
    public void onActionEvent(String action, ActionInfo actionInteractiveInfo) {
        Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "Received onActionEvent with eventName: " + actionInteractiveInfo.getActionType().toString() + " action:" + action);
        sendTrackingEvents(action, actionInteractiveInfo);
    }

    @Override
    public NotificationType getNotificationType() {
        return notificationType;
    }

    @Override
    public void setNotificationSmallIcon(int smallIcon) {
        notificationSmallIcon = smallIcon;
    }

    @Override
    public void setNotificationType(NotificationType type) {
        // Being static, this changes feedback for every handler instance.
        notificationType = type;
    }
}

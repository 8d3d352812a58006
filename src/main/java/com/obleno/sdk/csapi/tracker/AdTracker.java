/*
 * Sends ad tracking pings: each tracker holds one tracking URL and an id. trackEvent fills in the
 * URL's macros and issues a blocking HTTP GET on the calling thread. The static sendAsync does the
 * same for any URL on the SDK's max-priority executor. For AdReport and AdCustomClick events,
 * decorateUrl first puts playback values into the URL. Every URL then goes through
 * Utils.replaceMacros. Request failures are caught and logged rather than thrown. The lastUrl
 * field is overwritten by each trackEvent call and is read by the log maps that call builds.
 */
package com.obleno.sdk.csapi.tracker;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.csapi.player.volume.VolumeConfig;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class AdTracker {

    private static final String TAG = AdTracker.class.getSimpleName();
    protected String trackUrl; // the tracking url
    protected String trackId;
    public int attempts = 0;
    /**
     * Each anonymous log map in trackEvent reads this field at the moment the map is built.
     */
    private String lastUrl; // the decorated url of the last tracked event

    /**
     * Creates a tracker for the given url.
     *
     * @param trackUrl
     *            the url
     * @param trackId
     *            a tracker id
     */
    public AdTracker(String trackUrl, String trackId) {
        // Newlines are trimmed once here, so getTrackUrl and every request use the trimmed form.
        this.trackUrl = Utils.trimNewlines(trackUrl);
        this.trackId = trackId;
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "new tracker " + this + ": url=" + this.trackUrl + " id=" + trackId);
    }

    /**
     * The function will take the given url replace all the macros like {volume}
     * with the correct parameters allowing the build of the correct url needed to
     * report ads
     *
     * @param urlString
     *            the url to decorate
     * @return a decorated url
     */
    private static String decorateUrl(String urlString, AdStateInfo adStateData) {

        // Each macro is matched case-insensitively, in either square or curly brackets. Every
        // match is replaced with a decimal value. Macros with no value stay in the URL for
        // Utils.replaceMacros to handle later.
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, urlString + "::" + adStateData);

        // volume is represented by numbers from 0 to 100
        int volume = VolumeConfig.volume * 100;

        String urlToReturn = urlString;
        // When no state data is given, the display time falls back to 0 instead of leaving the
        // macro unresolved.
        int displayTime = 0;

        if (adStateData != null) {
            displayTime = adStateData.getDisplayTime();
        }

        // paused is a boolean
        boolean paused = true;

        // we handle volume here
        urlToReturn = urlToReturn.replaceAll("(?i:\\[volume\\]|\\{volume\\})", volume + "");
        // For example, with a display time of 12, both "t=[DisplayTime]" and "t={displaytime}"
        // become "t=12".
        urlToReturn = urlToReturn.replaceAll("(?i:\\[displayTime\\]|\\{displayTime\\})", displayTime + "");
        // The paused macro is replaced with the literal text true.
        urlToReturn = urlToReturn.replaceAll("(?i:\\[paused\\]|\\{paused\\})", paused + "");

        // A delta time of -1 or less leaves the deltatime macro in the URL untouched.
        if (adStateData != null && adStateData.getDeltaTime() > -1) {
            urlToReturn = urlToReturn.replaceAll("(?i:\\[deltatime\\]|\\{deltatime\\})",
                    adStateData.getDeltaTime() + "");
        }

        if (adStateData != null && adStateData.startPosition > -1) {
            // The clickx macro is filled from startPosition, and only when that value is not
            // negative.
            urlToReturn = urlToReturn.replaceAll("(?i:\\[clickx\\]|\\{clickx\\})", adStateData.startPosition + "");
        }

        if (adStateData != null && adStateData.endPosition > -1) {
            // The clicky macro is filled from endPosition, with the same non-negative guard.
            urlToReturn = urlToReturn.replaceAll("(?i:\\[clicky\\]|\\{clicky\\})", adStateData.endPosition + "");
        }

        return urlToReturn;
    }

    /**
     * Send a track event in a separated background thread.
     * @param urlString the url to call
     */
    public static void sendAsync(final String urlString) {

        // If execute itself throws, the error is logged below and the ping is dropped without
        // retry.
        try {
            OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.log(LoggingBehavior.INFORMATIONAL, TAG, " executing track event:base url=" + urlString);
                    // A blank URL is skipped silently: nothing is sent and nothing is logged after
                    // the first line.
                    if (Utils.isNonBlank(urlString)) {
                        String _trackUrl = urlString; // the decorated url to send
                        // Only the generic macros are replaced here; decorateUrl is never applied
                        // on this path.
                        _trackUrl = Utils.replaceMacros(_trackUrl);
                        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "decorated url=" + _trackUrl);

                        URL url = null;
                        HttpURLConnection urlConnection = null;
                        try {
                            // On a malformed URL the error is logged, url stays null, and the
                            // connection steps are skipped.
                            url = new URL(_trackUrl);
                        } catch (Exception urlException) {
                            Logger.log(LoggingBehavior.ERRORS, TAG,
                                    urlException.getClass().getSimpleName() + "::" + urlException.getMessage());
                        }

                        if (url != null) {
                            try {
                                // Opening the connection does not contact the server yet. The
                                // request is sent by getResponseCode below. Redirects are
                                // followed, and reads wait up to 30000 ms.
                                urlConnection = (HttpURLConnection) url.openConnection();
                                urlConnection.setReadTimeout(30000);
                                urlConnection.setInstanceFollowRedirects(true);
                            } catch (IOException ioException) {
                                Logger.log(LoggingBehavior.ERRORS, TAG,
                                        "HttpURLConnection IOException::" + ioException.getMessage());
                            } catch (Exception exception) {
                                Logger.log(LoggingBehavior.ERRORS, TAG,
                                        "HttpURLConnection Exception::" + exception.getMessage());
                            }
                        }

                        if (urlConnection != null) {
                            // This stays 0 when getResponseCode throws, so the error logs show
                            // response code 0.
                            int response = 0;

                            try {
                                response = urlConnection.getResponseCode();
                                Logger.log(LoggingBehavior.INFORMATIONAL, TAG,
                                        "Response:" + response + " on:" + _trackUrl);

                            } catch (IOException ioException) {
                                Logger.log(LoggingBehavior.ERRORS, TAG,
                                        "IOException::response code=" + response + " url:" + _trackUrl
                                                + " error message:" + ioException.getMessage());

                            } catch (Exception exception) {
                                Logger.log(LoggingBehavior.ERRORS, TAG,
                                        "Exception urlConnection.getResponseCode() ::response code=" + response
                                                + " error message:" + exception.getMessage());
                            } finally {
                                // The connection is released in finally, whether the request
                                // succeeded or failed.
                                urlConnection.disconnect();
                            }
                        }
                    }
                }
            });
        } catch (Exception exception) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "execute exception:" + exception.toString());
        }
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    /**
     * @param trackingEvent the event to execute
     */
    public boolean trackEvent(TrackingEvent trackingEvent, TrackingInfo trackingInfo) {
        // trackingEvent must be non-null, because getType is called before any check.
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, trackingEvent.getType() + " executing track event:base url=" + trackUrl);
        boolean isSuccessful = false;
        // For a blank URL, the else branch logs an error and the method returns false.
        if (Utils.isNonBlank(trackUrl)) {
            // lastUrl is reset to the raw URL on every call, so decorations from earlier events
            // never accumulate.
            lastUrl = trackUrl;
            // Only these two event types get the playback macros from the event's state data.
            if (trackingEvent.getType() == "AdReport" || trackingEvent.getType() == "AdCustomClick") {
                lastUrl = decorateUrl(lastUrl, trackingEvent.getData());
            }

            lastUrl = Utils.replaceMacros(lastUrl);

            Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "decorated url=" + lastUrl);

            URL url = null;
            HttpURLConnection urlConnection = null;
            try {
                // A MalformedURLException is logged with the REPORTING_ADS category and the
                // failing URL; other exceptions get a plain error log. In both cases url stays
                // null.
                url = new URL(lastUrl);
            } catch (final MalformedURLException malformedUrlException) {
                Logger.log(LoggingBehavior.ERRORS, TAG,
                        "trackLoaderLoading", Logger.Category.REPORTING_ADS,
                        "MalformedURLException::" + malformedUrlException.getMessage(), new HashMap<String, Object>() {{
                            put("trackLoaderURL", lastUrl);
                        }});
            } catch (Exception exception) {
                Logger.log(LoggingBehavior.ERRORS, TAG, "Exception::" + exception.getMessage());
            }

            if (url != null) {
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(30000);
                    urlConnection.setInstanceFollowRedirects(true);
                } catch (IOException ioException) {
                    Logger.log(LoggingBehavior.ERRORS, TAG, "HttpURLConnection IOException::" + ioException.getMessage());
                } catch (Exception exception) {
                    Logger.log(LoggingBehavior.ERRORS, TAG, "HttpURLConnection Exception::" + exception.getMessage());
                }
            }

            if (urlConnection != null) {
                int response = 0;
                String reason = "";
                // Timing starts before getResponseCode, so the logged duration covers the whole
                // network round trip.
                final long startTime = System.currentTimeMillis();
                Logger.log(LoggingBehavior.NETWORK_REQUESTS, TAG, "trackLoaderLoading", Logger.Category.REPORTING_ADS,
                        "OblenoTrackLoader -> load URL", new HashMap<String, Object>() {{
                            put("trackLoaderURL", lastUrl);
                        }});

                try {
                    // getResponseCode sends the GET and blocks this thread until the status line
                    // arrives or the read times out.
                    response = urlConnection.getResponseCode();
                    Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "Response:" + response + " on:" + lastUrl);

                    // Only an exact 200 counts as success. For example, a 204 sets reason to
                    // "response code= 204" and is logged as trackLoaderFailed.
                    if (response == 200) {
                        final long finishTime = System.currentTimeMillis();
                        Logger.log(LoggingBehavior.NETWORK_REQUESTS, TAG, "trackLoaderFinished",
                                Logger.Category.REPORTING_ADS, "connectionDidFinishLoading", new HashMap<String, Object>() {{
                                    put("trackLoaderURL", lastUrl);
                                    put("duration", finishTime - startTime);
                                }});
                    } else {
                        reason = "response code= " + response;
                    }
                } catch (IOException ioException) {
                    reason = "IOException::response code= " + response + " url: " + lastUrl + " error message: " + ioException.getMessage();
                    Logger.log(LoggingBehavior.ERRORS, TAG, reason);
                } catch (Exception exception) {
                    reason = "Exception urlConnection.getResponseCode() ::response code= " + response + " error message: " + exception.getMessage();
                    Logger.log(LoggingBehavior.ERRORS, TAG, reason);
                } finally {
                    // This block covers both non-200 codes and exceptions. If getResponseCode
                    // threw before returning, errorCode is logged as 0.
                    if (response != 200) {
                        // These final copies are needed because the anonymous map's initializer
                        // can only capture effectively final locals.
                        final String errorReason = reason;
                        final int errorCode = response;
                        final long finishTime = System.currentTimeMillis();
                        Logger.log(LoggingBehavior.ERRORS, TAG, "trackLoaderFailed", Logger.Category.REPORTING_ADS,
                                errorReason, new HashMap<String, Object>() {{
                                    put("trackLoaderURL", lastUrl);
                                    put("duration", finishTime - startTime);
                                    put("errorCode", errorCode);
                                }});
                    }
                    urlConnection.disconnect();
                }
            }
            // The result is true whenever the URL is non-blank, whatever happened to the request.
            // It is false only for a blank URL.
            isSuccessful = true;
        } else {
            Logger.log(LoggingBehavior.ERRORS, TAG, "trackLoaderLoading", Logger.Category.REPORTING_ADS,
                    "MalformedURLException:: empty url for event: " + trackingEvent.getType());
        }
        return isSuccessful;
    }
}

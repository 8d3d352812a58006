package com.elvoria.gruvr.v11;

import android.app.Application;
import android.util.Log;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKConfig;
import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.OblenoSDKServer;
import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.adinfo.vo.MediaFile;
import com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface;
import com.obleno.sdk.debug.LoggingBehavior;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * React Native module exposed as "OblenoHelper"; it reports results to JS as "OblenoEvent".
 */
public class OblenoHelper extends ReactContextBaseJavaModule {
    private AdResponse _adResponse;
    private String _zoneId;
    private String _oblenoServer;
    private ReactApplicationContext mApplicationContext;


    public OblenoHelper(ReactApplicationContext context) {
        super(context);
        this.mApplicationContext = context;
    }

    @Override
    public String getName() {
        return "OblenoHelper";
    }

    @ReactMethod
    public void oblenoOnClickAd() {
        // Uses the last stored response, which is null until a request has returned one.
        OblenoSDK.onClickAd(this._adResponse);
    }

    @ReactMethod
    public void oblenoPrerollComplete() {
        OblenoSDK.onPauseOrOnStopPlayingAd();
    }

    @ReactMethod
    public void requestOblenoPrerollAd()
    {
        // The zone comes from initializeOblenoSDK; it is null if no ad is requested after init.
        AdRequestParameters adReqParams = new AdRequestParameters();
        adReqParams.zoneId = _zoneId;
        adReqParams.timeout = 30000;
        Log.d("loading up an ad! Is SDK initialized?: ", " : " + OblenoSDK.isInitialized());
        Log.d("adswiz server url (request ad)", " : " + OblenoSDK.getOblenoServer());
        Log.d("loading up an ad for zone Id ", " : " + this._zoneId);

        AdRequestHandlerInterface adReqInterface = new AdRequestHandlerInterface() {
            @Override
            public void onResponseReady(AdResponse adResponse) {
                /* Get AdResponse from our AdResponseHandler */



                _adResponse = adResponse; /* Store ad response for later use */
                // The response is stored before any check, and only the first media file is used.
                MediaFile mediaFile = adResponse.mediaFiles.get(0); /* Get the first media file of the ad for playback */
                String clickThroughUrl = adResponse.clickThru;
                int duration = adResponse.duration;


                // Without a media source JS receives ERROR instead of PLAY.
                if ((mediaFile != null) && (mediaFile.source != null)) {
                    Log.d("Ad Sucess! Here's the url: " + mediaFile.source, "And here's the clickthru: " + clickThroughUrl);
                    WritableMap params = Arguments.createMap();
                    params.putString("clickThroughUrl", clickThroughUrl);
                    params.putString("mediaUrl", mediaFile.source);
                    // JS tells the cases apart by "action"; "key" marks this as the ad URL
                    // payload.
                    params.putString("key", "adUrl");
                    params.putInt("duration", duration);
                    params.putString("action", "PLAY");
                    mApplicationContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("OblenoEvent", params);

                } else {
                    onResponseError(new OblenoSDKError("the ad has no media source"));
                }
            }

            @Override
            public void onResponseError(OblenoSDKError oblenoSDKError) {
                /* Error getting ad response */
                Log.e("GET AD FAIL", "onResponseError " + oblenoSDKError.toString() );

                // Errors use the same event name, with action "ERROR" and the error text.
                WritableMap params = Arguments.createMap();
                params.putString("error", oblenoSDKError.toString() );
                params.putString("action", "ERROR");
                mApplicationContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("OblenoEvent", params);

           }
        };

        /* Finally, call .requestAd() with our ad request parameters and ad response handler */
        try {
            // Exceptions thrown here reach JS as an ERROR event.
            OblenoSDK.getAdsLoader().requestAd(adReqParams, adReqInterface);
        } catch (IllegalArgumentException e) {
            Log.d("TAG", "IllegalArgumentException");
            adReqInterface.onResponseError(new OblenoSDKError(e.toString()));
        } catch (SecurityException e) {
            Log.d("TAG", "SecurityException");
            adReqInterface.onResponseError(new OblenoSDKError(e.toString()));
        }
        catch (Exception e)
        {
            Log.d("TAG", "other exception");
            e.printStackTrace();
            adReqInterface.onResponseError(new OblenoSDKError(e.toString()));
        }

    }

    /**
     * Keeps the zone and server for later requests. The SDK starts on the application, with or
     * without a current activity.
     */
    @ReactMethod
    public void initializeOblenoSDK(final String serverUrl, String installationId, String playerId, String zoneId)
    {
        OblenoSDK.addLoggingBehavior(LoggingBehavior.ERRORS);
        this._zoneId = zoneId;
        this._oblenoServer = serverUrl;

        OblenoSDKConfig params = new OblenoSDKConfig();
        // Builds an HTTP server entry from the given URL.
        OblenoSDKServer server = OblenoSDKServer.createHTTPServer(serverUrl); /* Create a HTTP OblenoSDKServer, this is our Ads API Server */

        Log.d("server info", " : "+ serverUrl);
        Log.d("installation info", " : "+ installationId );
        Log.d("player info", " : " +playerId);
        Log.d("zone info", " : " + zoneId);

        try {
            OblenoSDK.init((Application) mApplicationContext.getApplicationContext(), installationId, playerId, server, params);
        }
        catch (Exception e){
            Log.d("INIT ERROR", " : " + e.toString());
        }

    }

}

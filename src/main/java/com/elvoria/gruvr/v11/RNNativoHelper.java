/*
 * React Native module that asks NativoSDK for a sponsored ad in a section and sends the first
 * available ad to JavaScript as a "NativoAd" event. getNativoAd posts its work to the main looper,
 * lazily keeps the SDK's shared instance in nativoSDK and passes a listener whose success callback
 * builds the event map. The section URL and newsListIndex are copied into the event unchanged, so
 * each event carries the request it answers. Failures are only logged, so JavaScript receives no
 * event when a request fails or no ad content is available.
 */
package com.elvoria.gruvr.v11;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

import net.nativo.sdk.NativoAdData;
import net.nativo.sdk.NativoSDK;

public class RNNativoHelper extends ReactContextBaseJavaModule {
    private ReactApplicationContext mApplicationContext;
    NativoSDK nativoSDK;

    public RNNativoHelper(ReactApplicationContext context) {
        super(context);
        this.mApplicationContext = context;
    }



    @Override
    public String getName() {
        return "RNNativoHelper";
    }

    @ReactMethod public void getNativoAd(final String nativoSectionUrl, final String newsListIndex)
    {
        // The request runs on the main thread, with or without a current activity.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Within this class nativoSDK is read and written only inside runnables posted to
                // the main looper, so the lazy assignment runs on a single thread.
                if (nativoSDK == null)
                {
                    nativoSDK = NativoSDK.sharedInstance(mApplicationContext);
                }
                nativoSDK.sharedInstance(mApplicationContext).adContentForSection(nativoSectionUrl, new NativoSDK.NativoAdListener(){
                    @Override public void nativoAdResponseSuccess(List<NativoAdData> nativoAdDataList) {
                        // Only index 0 is examined. An empty list, or a first entry whose
                        // isAdContentAvailable is false, produces no event even if later entries
                        // hold content.
                        if (nativoAdDataList.size() > 0) //check if there is an add available
                        {
                            NativoAdData nad = nativoAdDataList.get(0);
                            if(nad.isAdContentAvailable)
                            {
                                //Title
                                //Advertiser: Author Name
                                //Image:  Preview Image URL
                                //Link: Sponsored Article URL

                                WritableMap params = Arguments.createMap();
                                params.putString("title", nad.title);
                                params.putString("previewText", nad.previewText);
                                params.putString("image", nad.previewImageURL);
                                params.putString("link", nad.sponsoredArticleURL);
                                params.putString("sectionUrl", nativoSectionUrl);
                                params.putString("newsListIndex", newsListIndex);
                                // Always true in this event; the other fields come straight from
                                // the ad data.
                                params.putBoolean("isNativo", true);
                                params.putString("advertiser", nad.authorName);

                                mApplicationContext
                                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                    .emit("NativoAd", params);

                            }
                        }
                    }

                    @Override public void nativoAdResponseFailure(Exception e) {
                        Log.d("Nativo error" + e, "" + e.getMessage());

                    }
                });
            }
        });
    }

    /**
     * Only obtains NativoSDK.sharedInstance for the application context; none of the four
     * arguments is used.
     */
    @ReactMethod
    public void initializeOblenoSDK(final String serverUrl, String installationId, String playerId, String zoneId)
    {
        NativoSDK.sharedInstance(mApplicationContext);
    }


}

package com.obleno.sdk.interactiveAds.detection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obleno.sdk.csapi.adinfo.vo.adinteractive.InteractiveEvent;

public class WebViewInteractiveAd implements InteractiveAd {
    private Context context;
    private InteractiveEvent event;
    private InteractiveAdListener listener;
    private WebView webView;

    public WebViewInteractiveAd(Context context, InteractiveEvent event, final String javascriptURL) {
        this.context = context;
        this.event = event;
        // WebView must be created and used on the main thread, so setup is posted there. webView
        // stays null until the posted task runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // The page loads here, so detection starts at construction. start() has nothing
                // left to do.
                webView = new WebView(context);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(javascriptURL);
                webView.setWebViewClient(
                        new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                //Nothing to do for now...
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                //The shake Detection JavaScript will call this JS Bridge method to notify us of shake/tap.
                                if (url.startsWith("mraid://shakeDetected")){
                                    // The listener is read when the callback fires, so one set
                                    // after construction is still used.
                                    listener.onInteraction(WebViewInteractiveAd.this);
                                    return true;
                                }
                                return false;
                            }
                        }
                );
            }
        });
    }

    /**
     * Start to monitor the required method of interactive
     */
    @Override
    public void start() {
    }

    /**
     * Set the listener to receive callbacks from the interactive ad instance
     *
     * @param listener A {@link InteractiveAdListener} to listen for callbacks
     */
    @Override
    public void setListener(InteractiveAdListener listener) {
        this.listener = listener;
    }

    /**
     * Stop to monitor the required method for interactive, ie shutdown any background resources
     */
    @Override
    public void stop() {
        // Asks the page script to stop, then destroys the WebView and drops the reference. Before
        // the posted setup has run, or after an earlier stop, there is no WebView.
        if (webView != null) {
            webView.loadUrl("javascript:stopDetecting()");
            webView.destroy();
            webView = null;
        }
    }

    /**
     * The interactive event associated with the interactive ad
     *
     * @return the {@link InteractiveEvent} associated with this {@link InteractiveAd}
     */
    @Override
    public InteractiveEvent getEvent() {
        return event;
    }
}

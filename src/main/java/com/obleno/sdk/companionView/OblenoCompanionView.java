/*
 * Shows a companion ad inside this frame layout. The ad can be a web page, inline HTML markup or a
 * downloaded image, and a fallback URL is tried after a failure. Each request builds a hidden
 * child in loadingView. When that child finishes loading (web progress reaching 100, or a 200
 * image download), it is brought to front and becomes currentView, then the listener is told and
 * an impression is tracked. A 5-second page timeout, a WebView error or a non-200 download reports
 * the error and requests the fallback, clearing it so a further failure is not retried. View work
 * is posted to the main looper, and requests are rejected while the view is inactive or the app is
 * in the background; onForeground repeats a load whose impression was not tracked.
 */
package com.obleno.sdk.companionView;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obleno.sdk.AdViewBase;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.addata.AdDataImpl;
import com.obleno.sdk.ads.events.CompanionAdManager;
import com.obleno.sdk.csapi.adinfo.creative.CompanionAd;
import com.obleno.sdk.csapi.tracker.TrackingEvent;
import com.obleno.sdk.csapi.tracker.TrackingManager;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.ContentDownloadTask;
import com.obleno.sdk.util.DownloadListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A custom view used to load Obleno ads for companion ad slots.
 */
public class OblenoCompanionView extends AdViewBase {

    /**
     * Tag for every log line this view writes; it is the runtime simple class name, so a subclass
     * logs under its own name.
     */
    private String logTag = getClass().getSimpleName();

    /**
     * Child being built for the newest request; it stays hidden until it finishes and is then
     * promoted to currentView, and it is discarded when a newer request starts.
     */
    private View loadingView;
    /**
     * Child on screen now; it is replaced only when a new child has fully loaded, so a failed load
     * by itself leaves the previous ad showing.
     */
    private View currentView;
    /**
     * Main URL of the last request, stored by prepareRequest even when that request is rejected,
     * so onForeground can repeat it; for HTML creatives it holds the resource string passed by
     * load.
     */
    private String afrUrl;
    /**
     * URL to try after a failure; reloadWithFallback requests it with a null fallback, which
     * clears this field and stops a failing fallback from being retried.
     */
    private String fallbackUrl;
    /**
     * Context used to start the click-through activity in openExternalUrl.
     */
    private Context context;
    /**
     * When false, prepareRequest rejects every request and clears the views; changed only through
     * setInactive.
     */
    private boolean active = true;
    /**
     * Raised in initView and after a failure with no fallback left, lowered after each display;
     * while true, listener callbacks fire even if notifyDelegate is false.
     */
    private boolean awaitingDisplay;
    /**
     * Resource download still running; cancelled when load starts another and set to null when its
     * result arrives.
     */
    private ContentDownloadTask pendingLoader;
    /**
     * Weak reference, so this view does not keep the ad data alive; once it is collected or
     * cleared, no impression event is sent and a downloaded creative gets no click listener.
     */
    private WeakReference<AdDataImpl> adDataRef;
    private OblenoCompanionListener listener;
    /**
     * Whether the shown ad has counted its impression; reset by each load and checked by
     * onForeground to decide whether to repeat the request.
     */
    private AtomicBoolean impressionSent = new AtomicBoolean(false);

    /**
     * Public switch that makes every listener callback fire, not only those while awaitingDisplay
     * is true; handleOutOfContext also copies it into awaitingDisplay.
     */
    public boolean notifyDelegate;

    /**
     * Each constructor delegates down to the three-argument one, which runs initView, and then
     * stores the context for opening click-through URLs.
     */
    public OblenoCompanionView(Context context) {
        this(context, null);
        this.context = context;
    }

    public OblenoCompanionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public OblenoCompanionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView(context, attrs);
        this.context = context;
    }

    /***********************************************************************
     * Handle the track imp and show view methods
     ***********************************************************************/


    private void trackImpression() {
        // Sends a creative-view event named AdImpression through the ad response's tracker, using
        // the first companion banner; without ad data no event is sent.
        AdDataImpl ad = this.getAdData();
        if (ad != null) {
            CompanionAd vast2Companion = ad.getCompanionBanners().get(0);
            TrackingManager tracker = ad.getAdResponse().getEventTracker();
            if (vast2Companion != null) {
                tracker.trackCompanionCreativeView(new TrackingEvent("AdImpression"));
            }
        }

        // Set even when no event was sent, so onForeground does not repeat a load whose ad data
        // was dropped, for example after a fallback or a plain URL load.
        this.impressionSent.set(true);
    }

    private void showView(View view) {
        if (view != null) {
            // Visible and on top, so it covers any other child of this frame until that child is
            // discarded.
            view.setVisibility(VISIBLE);
            view.bringToFront();
        }
    }

    /***********************************************************************
     * Create webViews or ImageView
     ***********************************************************************/

    private ImageView createImageView() {
        // Fills the frame and crops to keep the image's aspect ratio; it is added hidden, and the
        // download callback shows it after the bitmap is set.
        ImageView imageView = new ImageView(this.getContext());
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        );
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.addView(imageView);
        imageView.setVisibility(View.GONE);
        return imageView;
    }

    private WebView createWebView(){
        WebView view = new WebView(this.getContext());
        // Scale 1 with overview mode and a wide viewport makes the page zoom out to fit its
        // content width inside the view.
        view.setInitialScale(1);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setLoadWithOverviewMode(true);
        view.getSettings().setUseWideViewPort(true);
        view.getSettings().setAppCacheEnabled(false);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Full progress promotes this WebView once; the check against currentView skips
                // repeated 100 callbacks. Promotion discards the old ad, shows this one, clears
                // loadingView, notifies the listener and tracks the impression.
                if (newProgress == 100) {
                    if (currentView != view){
                        OblenoCompanionView.this.discardView(OblenoCompanionView.this.currentView);
                        OblenoCompanionView.this.currentView = view;
                        OblenoCompanionView.this.showView(OblenoCompanionView.this.currentView);
                        OblenoCompanionView.this.loadingView = null;
                        OblenoCompanionView.this.notifyDidDisplay(OblenoCompanionView.this.afrUrl);
                        OblenoCompanionView.this.trackImpression();
                    }
                }
            }
        });

        view.setWebViewClient(new WebViewClient() {
            // Per-WebView flag that is true between page start and page finish; the timeout task
            // and shouldOverrideUrlLoading read it.
            private boolean loading = true;

            @Override
            public void onPageFinished(WebView view, String url) {
                loading = false;
            }

            @Override
            public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
                loading = true;
                // Arms a 5000 ms timeout on the main looper for each page start. If the page has
                // not finished by then, loading is stopped, an error is reported and the fallback
                // is requested. The task is not removed on finish; it just finds loading false.
                boolean success = new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (loading) {
                            view.stopLoading();
                            String reason = "The request timed out! timeout= 5000 ms. ";
                            OblenoCompanionView.this.notifyDisplayError(reason, url);
                            OblenoCompanionView.this.reloadWithFallback();
                        }
                    }
                }, 5000L);

                // postDelayed returns false when the task could not be queued, for example while
                // the main looper is quitting; then no timeout guards this load.
                if (!success) {
                    Logger.log(LoggingBehavior.ERRORS, OblenoCompanionView.this.logTag, "Error creating the timeout!!!");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                // A load error takes the same path as the timeout: report the failure, then
                // request the fallback.
                OblenoCompanionView.this.notifyDisplayError(description, failingUrl);
                OblenoCompanionView.this.reloadWithFallback();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // javascript: URLs, and redirects while the page loads, run inside the WebView.
                // Every other navigation is treated as a click-through, and returning true keeps
                // the ad page in place.
                if (url.startsWith("javascript:") || loading){
                    return false;
                }

                OblenoCompanionView.this.handleClickThrough(url);
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Sub-resource requests whose path is /favicon.ico get an empty image/png response
                // built locally, so no network call is made for the icon; returning null lets
                // every other request load normally.
                if (!request.isForMainFrame()) {
                    if (request.getUrl().getPath().equalsIgnoreCase("/favicon.ico")) {
                        try {
                            return new WebResourceResponse("image/png", null, null);
                        } catch (Exception e) {
                            Logger.log(LoggingBehavior.ERRORS, OblenoCompanionView.this.logTag, "Exception type: " + e.getClass().getSimpleName() + " with message: " + e.getMessage());
                        }
                    }
                }
                return null;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Same favicon shortcut for the older String overload; here the text is matched
                // anywhere in the lowercased URL, with no main-frame check.
                if (url.toLowerCase().contains("/favicon.ico")) {
                    try {
                        return new WebResourceResponse("image/png", null, null);
                    } catch (Exception e) {
                        Logger.log(LoggingBehavior.ERRORS, OblenoCompanionView.this.logTag, "Exception type: " + e.getClass().getSimpleName() + " with message: " + e.getMessage());
                    }
                }
                return null;
            }
        });
        // Added hidden so the page loads off screen; the progress callback shows it once progress
        // reaches 100.
        view.setLayoutParams(new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.addView(view);
        view.setVisibility(View.GONE);
        return view;
    }

    private void notifyWillLoad(String url) {
        Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "onPageStarted with url = " + url );

        // The listener hears of the load only when awaitingDisplay or notifyDelegate is set;
        // awaitingDisplay is left unchanged here until the load displays or fails.
        boolean shouldNotify = awaitingDisplay || notifyDelegate;
        if (shouldNotify && listener != null){
            listener.onCompanionViewWillLoadAd(this);
        }
    }

    private void notifyDidDisplay(String url) {
        Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "onPageFinished with url = " + url );
        boolean shouldNotify = awaitingDisplay || notifyDelegate;
        if (shouldNotify && listener != null) {
            Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "oblenoCompanionViewDidDisplayAd with url = " + url);
            listener.onCompanionViewDidDisplayAd(this);
        }
        // Lowered after each display, so later reloads stay silent unless notifyDelegate is set or
        // a failure with no fallback raises it again.
        awaitingDisplay = false;
    }

    /***********************************************************************
     * Loading methods
     ***********************************************************************/

    private void startRequest(final String afrURL, final String fallbackURL) {
        // With both URLs null there is nothing to show; the fields are cleared and
        // handleOutOfContext runs on the main thread, removing the ad and possibly telling the
        // listener.
        if (afrURL == null && fallbackURL == null) {
            afrUrl = afrURL;
            fallbackUrl = fallbackURL;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    OblenoCompanionView.this.handleOutOfContext();
                }
            });
        } else if (OblenoCompanionView.this.prepareRequest(afrURL, fallbackURL)) {
            // WebView work is posted to the main looper, where Android requires it; any WebView
            // still loading from an earlier request is discarded first.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    OblenoCompanionView.this.discardView(OblenoCompanionView.this.loadingView);
                    OblenoCompanionView.this.loadingView = OblenoCompanionView.this.createWebView();
                    ((WebView) OblenoCompanionView.this.loadingView).loadUrl(afrURL);
                    OblenoCompanionView.this.notifyWillLoad(afrURL);
                }
            });
        }
    }

    private void reloadWithFallback(){
        // Example: load(a, b) fails on a, so this requests b with a null fallback, and
        // prepareRequest sets fallbackUrl to null. If b fails too, this branch is skipped and only
        // the log line is written.
        if (this.fallbackUrl != null){
            // Dropping the ad data means a display of the fallback sends no tracking event.
            this.adDataRef = null;
            this.startRequest(this.fallbackUrl, null);
            Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "reloading Companion View with the fallback URL");
        }else{
            Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "reload Companion View failed. No fallback URL");
        }
    }

    private void loadHtml(final String data, String fallbackURL) {
        // Same out-of-context path as startRequest when there is neither markup nor a fallback.
        if (data== null && fallbackURL == null) {
            this.afrUrl = null;
            this.fallbackUrl = null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    OblenoCompanionView.this.handleOutOfContext();
                }
            });
        } else {
            // The markup goes into a fresh hidden WebView with a null base URL, which the WebView
            // treats as about:blank; display again comes from the progress callback.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    OblenoCompanionView.this.discardView(OblenoCompanionView.this.loadingView);
                    OblenoCompanionView.this.loadingView = OblenoCompanionView.this.createWebView();
                    ((WebView) OblenoCompanionView.this.loadingView).loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
                    OblenoCompanionView.this.notifyWillLoad(null);
                }
            });
        }
    }



    /**
     * Stores both URLs before any check, so a rejected request can be repeated later. Returns
     * false and clears the views when the view is inactive or the app is not in the foreground. A
     * null or empty main URL is only logged, not rejected.
     */
    private boolean prepareRequest(String afrURL, String fallbackURL) {
        boolean ok = true;
        this.afrUrl = afrURL;
        this.fallbackUrl = fallbackURL;

        if (afrURL == null || afrURL.isEmpty()) {
            Logger.log(LoggingBehavior.ERRORS, logTag, "companion_request", Logger.Category.CB_ADS, "bad url request");
        }

        if (!this.active || !OblenoSDK.isAppOnForeground()) {
            this.clearViews();
            if (!OblenoSDK.isAppOnForeground()){
                Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "companion view request is ignored because the app is in background");
            }
            ok = false;
        }

        return ok;
    }

    /****************************************************************************
     * Clear the views
     *****************************************************************************/
    private void discardView(final View view) {

        // A WebView is stopped before it is hidden and destroyed only after removeView, since it
        // must be detached before destroy; any throwable is logged so teardown never breaks the
        // caller.
        if (view != null) {
            try {
                if (view instanceof WebView) {
                    ((WebView)view).stopLoading();
                }
                view.setVisibility(View.GONE);
                OblenoCompanionView.this.removeView(view);
                if (view instanceof WebView) {
                    ((WebView)view).destroy();
                }
            } catch (Throwable th) {
                Logger.log(LoggingBehavior.ERRORS, OblenoCompanionView.this.logTag, "Exception type: " + th.getClass().getSimpleName() + " with message: " + th.getMessage() + "");
            }
        }
    }

    private void notifyDisplayError(String reason, String url){
        Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "onReceivedError error =" + reason  + "failingUrl = " + url);
        // Example: with a fallback still set, awaitingDisplay becomes false, so only a
        // notifyDelegate view hears of this first failure. Once the fallback is used up, it
        // becomes true and the listener is told even without notifyDelegate.
        this.awaitingDisplay = fallbackUrl == null;

        boolean shouldNotify = awaitingDisplay || notifyDelegate;
        if (shouldNotify && listener != null) {
            listener.onCompanionViewDidFailToDisplay(this, reason, url);
        }
    }

    private void clearViews(){
        // Posted to the main thread; removes the click listener and both child views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OblenoCompanionView.this.setOnClickListener(null);
                OblenoCompanionView.this.discardView(OblenoCompanionView.this.currentView);
                OblenoCompanionView.this.discardView(OblenoCompanionView.this.loadingView);
            }
        });
    }

    private void handleOutOfContext() {
        this.clearViews();
        Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "outOfContext view = " + this.toString());

        if (this.notifyDelegate && this.listener != null) {
            listener.onCompanionViewOutOfContext(this);
        }
        // Afterwards awaitingDisplay copies notifyDelegate, so a view without notifyDelegate stays
        // silent on its next display.
        this.awaitingDisplay = notifyDelegate;
    }


    /*************************************************************************************
     * Launching the browser helpers
     ************************************************************************************/
    private void openExternalUrl(String url) {
        // A null or empty URL is only logged; no intent is sent.
        if (url == null || url.isEmpty()) {
            Logger.log(LoggingBehavior.ERRORS, logTag, "Could not start native intent. Invalid URL!!!");
            return;
        }

        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the activity start from a Context that is not an Activity; a missing
        // handler app or any other failure is logged instead of thrown.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.context.startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            Logger.log(LoggingBehavior.ERRORS, this.logTag, "ActivityNotFoundException! Could not start native intent with url = " + url);
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, this.logTag, "Could not start native intent with url = " + url + " with exception: " + e.toString());
        }
    }

    private AdDataImpl getAdData() {
        // Null when no ad data was given, when it was cleared for a URL or fallback load, or when
        // it was garbage collected.
        return adDataRef != null ? adDataRef.get() : null;
    }

    private void handleClickThrough(String url){
        // The listener can take the click by returning true; otherwise, or with no listener, the
        // URL opens in an external app.
        if (listener == null || !listener.shouldOverrideCompanionClickThroughUrl(this, url)) {
            this.openExternalUrl(url);
        }
    }

    /**
     * Registers the view for the companions of the SDK's ads.
     */
    @Override
    protected void initView(Context context, AttributeSet attrs) {
        // Skipped in layout-editor previews, where isInEditMode is true. Otherwise awaitingDisplay
        // starts true, so the first result reaches the listener even without notifyDelegate, and
        // the view registers with the SDK.
        if (!isInEditMode()) {
            this.awaitingDisplay = true;
            super.initView(context, attrs);
            OblenoSDK.addCompanionView(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Returns the listener currently set to receive the companion view's callbacks.
     *
     * @return currently set listener
     */
    public OblenoCompanionListener getCompanionListener() {
        return this.listener;
    }

    /**
     * Defines whether the current view is active in the current context.
     * The view is not supposed to load any ads if it's declared as inactive.
     *
     * @return true if active
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Starts a new request of a companion ad.
     *
     * @param companionData the companion ad object to be displayed
     * @param fallbackURL optional fallback url to be requested if an error occurs during loading.
     */

    public void load(AdDataImpl companionData, String fallbackURL) {
        // Clearing the flag lets onForeground repeat this load until its impression is tracked.
        this.impressionSent.set(false);
        this.adDataRef = new WeakReference<AdDataImpl>(companionData);

        // Only the first companion banner is used; its resource is passed to prepareRequest as the
        // main URL, which also stores the fallback and checks the active and foreground state.
        CompanionAd vast2Companion = companionData.getCompanionBanners().get(0);
        if (OblenoCompanionView.this.prepareRequest(vast2Companion.getResourceUrl(), fallbackURL)) {
            // For HTMLResource creatives, the resource string is loaded as markup, and loadHtml
            // tells the listener. Other types are downloaded, replacing a download still running,
            // and resourceCallback handles the result.
            if (vast2Companion.getCreativeType().equals("HTMLResource")){
                loadHtml(vast2Companion.getResourceUrl(), fallbackURL);
            } else {
                if (this.pendingLoader != null) this.pendingLoader.cancel(true);
                // The download type comes from the companion resource's creativeType, and it
                // fetches afrUrl, which prepareRequest has just set to the resource.
                this.pendingLoader = ContentDownloadTask.download(vast2Companion.getCompanionResource().creativeType, resourceCallback, this.afrUrl);
                notifyWillLoad(this.afrUrl);
            }
        }
    }

    /**
     * Starts a new request of a resource url with fallback url.
     *
     * @param afrURL requested url
     * @param fallbackURL optional fallback url to be requested if an error occurs during loading.
     */
    public void load(String afrURL, String fallbackURL) {
        this.impressionSent.set(false);
        // Without ad data this load sends no tracking event, though the impression flag still
        // becomes true on display.
        this.adDataRef = null;
        this.startRequest(afrURL, fallbackURL);
    }

    public void onForeground(){
        // Retries only if the last load never reached display; with both stored URLs null, the
        // retry takes the out-of-context path.
        if (!this.impressionSent.get()) {
            // Ad data that was collected meanwhile leaves only the last URL to retry.
            AdDataImpl data = this.getAdData();
            if (data != null) {
                this.load(data, this.fallbackUrl);
            } else {
                this.load(afrUrl, fallbackUrl);
            }
        }
    }

    /**
     * Sets a listener for the companion view's lifecycle and click-through callbacks.
     *
     * @param companionListener the listener to be notified
     */
    public void setCompanionListener(OblenoCompanionListener companionListener) {
        this.listener = companionListener;
    }

    /**
     * Defines view's active state.
     *
     * @param inactive true if current view is inactive
     */
    public void setInactive(boolean inactive) {
        // Inverted: passing true makes the view inactive, so prepareRequest rejects later
        // requests.
        this.active = !inactive;
    }

    /**
     * Package-visible download callback; it clears pendingLoader, copies the result's fields, then
     * handles them on the main thread.
     */
    DownloadListener resourceCallback = new DownloadListener() {
        @Override
        public void onResult(ContentDownloadTask.DownloadResult result) {
            OblenoCompanionView.this.pendingLoader = null;
            final int statusCode = result.getResponseCode();
            final String mimeType = result.getMimeType();
            final Object data = result.getContent();
            final String encoding = result.getEncoding();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    switch(statusCode) {
                        case 200:
                            // A 200 result whose MIME type mentions image carries a Bitmap and is
                            // shown at once. Any other 200 result is text loaded into a hidden
                            // WebView and shown later by the progress callback.
                            if (mimeType != null && mimeType.toLowerCase().contains("image")) {
                                // The new image view is shown and brought to front before the old
                                // ad is discarded; it is then promoted, reported to the listener
                                // and tracked.
                                OblenoCompanionView.this.discardView(OblenoCompanionView.this.loadingView);
                                OblenoCompanionView.this.loadingView = OblenoCompanionView.this.createImageView();
                                ((ImageView)OblenoCompanionView.this.loadingView).setImageBitmap((Bitmap)data);
                                OblenoCompanionView.this.showView(OblenoCompanionView.this.loadingView);

                                OblenoCompanionView.this.discardView(OblenoCompanionView.this.currentView);
                                OblenoCompanionView.this.currentView = OblenoCompanionView.this.loadingView;
                                OblenoCompanionView.this.loadingView = null;
                                OblenoCompanionView.this.notifyDidDisplay(OblenoCompanionView.this.afrUrl);
                                OblenoCompanionView.this.trackImpression();
                            } else {
                                // afrUrl is used as the base URL, so relative links in the
                                // downloaded markup resolve against the address it came from.
                                OblenoCompanionView.this.discardView(OblenoCompanionView.this.loadingView);
                                OblenoCompanionView.this.loadingView = OblenoCompanionView.this.createWebView();
                                ((WebView)OblenoCompanionView.this.loadingView).loadDataWithBaseURL(OblenoCompanionView.this.afrUrl, (String)data, mimeType, encoding, null);
                            }

                            // While ad data is still held, a tap anywhere on this view opens the
                            // first companion's click-through URL; without it, any earlier click
                            // listener is removed.
                            AdDataImpl ad = OblenoCompanionView.this.getAdData();
                            if (ad != null) {
                                CompanionAd vast2Companion = ad.getCompanionBanners().get(0);
                                if (vast2Companion != null) {
                                    OblenoCompanionView.this.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            OblenoCompanionView.this.handleClickThrough(vast2Companion.getClickThrough());
                                        }
                                    });
                                }
                            } else {
                                OblenoCompanionView.this.setOnClickListener(null);
                            }
                            break;
                        default:
                            // Every non-200 status is a failure: the click listener is removed,
                            // the error is reported and the fallback is requested.
                            OblenoCompanionView.this.setOnClickListener(null);
                            String reason = "General Error";
                            // A status of -2 is reported as a timeout that names the configured
                            // companion timeout; any other code gives a general error.
                            if (statusCode == -2) {
                                reason = "The request timed out! timeout= " + CompanionAdManager.companionTimeout + " ms. ";
                            }

                            OblenoCompanionView.this.notifyDisplayError(reason, OblenoCompanionView.this.afrUrl);
                            OblenoCompanionView.this.reloadWithFallback();
                    }

                }
            });
        }
    };
}

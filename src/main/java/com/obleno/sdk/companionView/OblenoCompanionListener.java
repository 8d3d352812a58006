package com.obleno.sdk.companionView;

/**
 * Receives lifecycle events of an Obleno CompanionView instance.
 *
 */
public class OblenoCompanionListener
{
    /**
     * Called when a new ad is going to be loaded into a view.
     *
     * @param view the {@link OblenoCompanionView} instance that is about to load the ad.
     */
    public void onCompanionViewWillLoadAd(OblenoCompanionView view)
    {

    }

    /**
     * Called when an ad has been successfully loaded into a view.
     *
     * @param view the {@link OblenoCompanionView} instance that has loaded an ad.
     */
    public void onCompanionViewDidDisplayAd(OblenoCompanionView view){

    }

    /**
     * Called when a requested ad could not be displayed into the view
     *
     * @param view the {@link OblenoCompanionView} for which the ad failed to load
     * @param errorDescription a description of the load failure
     */
    public void onCompanionViewDidFailToDisplay(OblenoCompanionView view, String errorDescription, String failingUrl){

    }

    /**
     * Called when a load is requested with neither an ad nor a fallback. The view clears its
     * content first. This is only delivered while the view's notifyDelegate flag is set.
     */
    public void onCompanionViewOutOfContext(OblenoCompanionView view) {

    }

    /**
     * Called when the view detects a clickthrough action. The application can return true in this method
     * if it intends to handle this click itself.
     *
     * @param view the {@link OblenoCompanionView} containing the ad
     * @param redirectURL the URL being loaded by the view
     * @return {@code true} if the application did handle the redirect URL otherwise {@code false}
     */
    public boolean shouldOverrideCompanionClickThroughUrl(OblenoCompanionView view, String redirectURL)
    {
        // The default of false makes the view open the URL itself through an external ACTION_VIEW
        // intent.
        return false;
    }
}

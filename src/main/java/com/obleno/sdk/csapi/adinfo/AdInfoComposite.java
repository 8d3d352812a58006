/*
 * Groups child ad objects and, for a wrapper, holds the wrapper's VastAd, which supplies the tag
 * URI loaded through an AdLoader. For a wrapper, load sends that request, and the loader calls
 * onComplete back. onComplete adds the loaded ad as a child, computes the merged settings and
 * tells the parent listener. Without a request, load starts each child composite's request with
 * this object as its listener, and onComplete notifies the parent once every child composite has
 * completed. getAdSettings flattens the children's settings, folds the wrapper's trackers and
 * creatives into each when a wrapper source is set, and caches the result. setAdSource must run
 * before load for the wrapper path, and setListener before completion is expected.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.AdData;
import com.obleno.sdk.csapi.adinfo.match.model.AdMatch;
import com.obleno.sdk.csapi.adinfo.request.AdLoader;
import com.obleno.sdk.csapi.adinfo.vo.MediaFileList;
import com.obleno.sdk.csapi.adinfo.vo.NonLinearAdInfo;
import com.obleno.sdk.csapi.tracker.AdTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdInfoComposite extends AdInfo implements AdInfoListener{
    private static final String logTag = AdInfoComposite.class.getSimpleName();

    /**
     * Filled on the first getAdSettings call; later calls return it unchanged, ignoring their
     * AdMatch and any child added afterwards.
     */
    private ArrayList cachedAdSettings;
    /**
     * The wrapper's ad tag URI, handed to AdLoader.loadRequest by load.
     */
    public String wrapperUrl;

    public String adId;

    /**
     * Holds only non-null entries, because addChild drops null.
     */
    protected ArrayList<AdInfo> children = new ArrayList<>();
    protected VastAd adSource;
    /**
     * Non-null only after setAdSource. Whether it is set decides which branch load and onComplete
     * take.
     */
    public AdLoader adRequest;

    private int index = 0;

    /**
     * Parent to notify on completion or error; stays null until setListener is called.
     */
    private AdInfoListener listener;

    public AdInfoComposite() {
        super();
        adType = "composite";
    }

    /**
     * Wrapper impressions come before the child's, and the child's ad systems come before the
     * wrapper's. The child's linear ad, nonlinear list and error tracker list are modified
     * in place, and so are the attempts of the wrapper's trackers.
     */
    private com.obleno.sdk.csapi.adinfo.vo.AdSettings mergeChildSettings(com.obleno.sdk.csapi.adinfo.vo.AdSettings childAdSettings, AdMatch m){
        // The result is a new object, but it shares the child's errors, linear ad and nonlinear
        // lists by reference rather than copying them.
        com.obleno.sdk.csapi.adinfo.vo.AdSettings adSettings = new com.obleno.sdk.csapi.adinfo.vo.AdSettings();
        //Merge impressions
        adSettings.impressions = Utils.mergeLists(adSource.getImpressions(), childAdSettings.impressions);
        //Merge external impressions
        adSettings.externalImpressions = Utils.mergeLists(adSource.getExternalImpressions(), childAdSettings.externalImpressions);
        //Merge Ad systems
        ArrayList<com.obleno.sdk.csapi.adinfo.vo.UrlVersion> adSystems = new ArrayList<>();
        adSystems.add(adSource.getAdSystem());

        adSettings.adSystems = Utils.mergeLists(childAdSettings.adSystems, adSystems);

        //Merge Ad manager extensions
        if(adSource.getExtensionNodes()!=null){
            // Extensions become the child's extension string followed by the toString of the
            // wrapper's extension nodes.
            adSettings.extensions = childAdSettings.extensions + adSource.getExtensionNodes().toString();
        }else{
            adSettings.extensions = childAdSettings.extensions;
        }

        //Merge error trackers
        if(adSource.getErrorTrackers()!=null) {
            for(int i=0;i<adSource.getErrorTrackers().size();i++) {
                // Each wrapper error tracker's attempts grow by the child's first tracker's
                // attempts, or by one when the child is empty or has none. For example, 1 plus a
                // child value of 2 gives 3.
                if (!childAdSettings.adType.equalsIgnoreCase("empty") && childAdSettings.errors.size()>0 ) {
                    adSource.getErrorTrackers().get(i).attempts += childAdSettings.errors.get(0).attempts;
                } else {
                    adSource.getErrorTrackers().get(i).attempts++;
                }
            }

            // Because this is the same list as the child's, the addAll below also puts the
            // wrapper's trackers, after the child's own, into the returned settings. adSource's
            // trackers are shared, so every merged child raises their attempts again; with two
            // empty children, a tracker starting at 0 ends at 2.
            adSettings.errors = childAdSettings.errors;
            childAdSettings.errors.addAll(adSource.getErrorTrackers());

        }else{
            adSettings.errors = childAdSettings.errors;
        }

        //Merge linear creatives
        MediaFileList adLinearCreativeInfo = adSource.toLinearAdInfo(m);
        // Linear data is merged only when both child and wrapper have a linear ad. Wrapper media
        // files are added only if it has any, and click trackings and custom clicks go after the
        // child's.
        if(childAdSettings.linearAd!=null && adLinearCreativeInfo!=null) {
            if (adLinearCreativeInfo.hasMediaFiles) {
                childAdSettings.linearAd.mediaFiles.addAll(adLinearCreativeInfo.mediaFiles);
            }
            childAdSettings.linearAd.clickTrackings.addAll(adLinearCreativeInfo.clickTrackings);
            childAdSettings.linearAd.customClicks.addAll(adLinearCreativeInfo.customClicks);
            // The wrapper's events come first in each shared event's tracker list.
            childAdSettings.linearAd.trackingEvents = mergeTrackingEvents(adLinearCreativeInfo.trackingEvents, childAdSettings.linearAd.trackingEvents);
        }

        //Merge non-linear creatives
        ArrayList<NonLinearAdInfo> adNonLinearCreativeInfos = adSource.toNonLinearAdInfos(m);
        if(adNonLinearCreativeInfos!=null) {
            for (NonLinearAdInfo nonLinearCreativeInfo : adNonLinearCreativeInfos) {
                // A wrapper nonlinear without a URL only adds its trackers to every child
                // nonlinear. One with a URL is appended as an extra nonlinear, and the list is
                // created if the child had none.
                if (nonLinearCreativeInfo.nonLinearUrl == null) {
                //Now if nonlinear Url is null check if the trackings were sent at non linear level
                    if(childAdSettings.nonLinearAds!=null) {
                        for (NonLinearAdInfo extras : childAdSettings.nonLinearAds) {
                            extras.trackingEvents = mergeTrackingEvents(nonLinearCreativeInfo.trackingEvents, extras.trackingEvents);
                        }
                    }
                } else {
                    if (childAdSettings.nonLinearAds == null) childAdSettings.nonLinearAds = new ArrayList<>();
                    childAdSettings.nonLinearAds.add(nonLinearCreativeInfo);
                }
            }
        }

        adSettings.linearAd = childAdSettings.linearAd;
        adSettings.nonLinearAds = childAdSettings.nonLinearAds;
        adSettings.adTitle = childAdSettings.adTitle;

        // A positive child duration wins; for example, child 0 and wrapper 15 gives 15.
        if(childAdSettings.maxNonLinearDuration>0){
            adSettings.maxNonLinearDuration = childAdSettings.maxNonLinearDuration;
        }else{
            adSettings.maxNonLinearDuration = adSource.getMaxNonLinearDuration();
        }

        adSettings.adType = childAdSettings.adType;
        adSettings.adId = childAdSettings.adId;
        adSettings.context = childAdSettings.context;
        adSettings.position = childAdSettings.position;
        adSettings.interactive = childAdSettings.interactive;

        adSettings.companionAds = childAdSettings.companionAds;
        return adSettings;
    }

    /**
     * Builds the union of both event maps. For a shared event, the wrapper's list gets the child's
     * trackers appended in place and becomes the merged entry. Example: wrapper {start:[a]} and
     * child {start:[b], complete:[c]} give {start:[a,b], complete:[c]}, and the wrapper's own
     * start list is now [a,b]. Both maps must be non-null, and their values must be
     * ArrayList<AdTracker>.
     */
    private HashMap<String,Object> mergeTrackingEvents(HashMap<String,Object> adTrackingEvents,HashMap<String,Object> adSettingsTrackingEvents){
        HashMap<String,Object> mergedTrackingEvents = new HashMap<>();

        Iterator<Map.Entry<String, Object>> iter = adTrackingEvents.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry<String, Object> mEntry = iter.next();
            if(adSettingsTrackingEvents.get(mEntry.getKey())!=null){
                ((ArrayList<AdTracker>) mEntry.getValue()).addAll((ArrayList<AdTracker>)adSettingsTrackingEvents.get(mEntry.getKey()));
                mergedTrackingEvents.put(mEntry.getKey(),mEntry.getValue());
            }else{
                mergedTrackingEvents.put(mEntry.getKey(),adTrackingEvents.get(mEntry.getKey()));
            }

        }
        iter = adSettingsTrackingEvents.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry<String, Object> mEntry = iter.next();
            // Adds only the events the first pass did not already place.
            if(mergedTrackingEvents.get(mEntry.getKey())==null){
                mergedTrackingEvents.put(mEntry.getKey(),adSettingsTrackingEvents.get(mEntry.getKey()));
            }
        }
        return mergedTrackingEvents;
    }

    @Override
    public ArrayList<com.obleno.sdk.csapi.adinfo.vo.AdSettings> getAdSettings(AdMatch adMatch){

        if(cachedAdSettings == null) {
            cachedAdSettings = new ArrayList<>();
            for (AdInfo child : children) {

                for (com.obleno.sdk.csapi.adinfo.vo.AdSettings adSettings : child.getAdSettings(adMatch)){
                    // With a wrapper source, each child setting is merged with the wrapper.
                    // Without one, as for the multi-ad composite from parseAd, settings pass
                    // through unchanged.
                    if (adSource != null) {
                        cachedAdSettings.add(mergeChildSettings(adSettings, adMatch));
                    } else {
                        cachedAdSettings.add(adSettings);
                    }

                }

            }
        }
        return cachedAdSettings;
    }

    @Override
    public void onComplete(){
        Logger.log(com.obleno.sdk.debug.LoggingBehavior.INFORMATIONAL, logTag, "adRequestCompleted");
        if(adRequest==null) {
            Logger.log(com.obleno.sdk.debug.LoggingBehavior.INFORMATIONAL, logTag, "adrequest null");
            // Only child composites are checked, since other children need no loading. Each child
            // calls this method when it finishes, so the last one to finish completes this object.
            boolean notYetComplete = false;
            AdInfoComposite comp;
            for(int i=0;i<children.size();i++){
                if(children.get(i) instanceof AdInfoComposite){
                    comp = (AdInfoComposite)children.get(i);
                    if(!comp.completed){
                        notYetComplete = true;
                        break;
                    }
                }
            }
            if(!notYetComplete){
                completed = true;
                // This branch calls the listener without a null check, so a listener must be set
                // before it runs.
                listener.onComplete();
            }
        }else{
            Logger.log(com.obleno.sdk.debug.LoggingBehavior.INFORMATIONAL, logTag, "adRequest exists");
            // The loaded ad is added as a child (dropped if null), and the settings cache is
            // filled straight away using a default AdMatch.
            addChild(adRequest.getAd());
            getAdSettings(new AdMatch());
            completed = true;
            if(listener!=null) {
                listener.onComplete();
            }
        }
    }

    public void load(AdData.AdDeliveryMode type){
        Logger.log(com.obleno.sdk.debug.LoggingBehavior.INFORMATIONAL, logTag, "AdInfoComposite load");
        if(adRequest != null){
            Logger.log(com.obleno.sdk.debug.LoggingBehavior.INFORMATIONAL, logTag, "have adRequest wrapperUrl="+wrapperUrl);
            // Completion arrives through onComplete, because setAdSource registered this object as
            // the loader's listener.
            adRequest.loadRequest(wrapperUrl,type);
        }else{
            Logger.log(com.obleno.sdk.debug.LoggingBehavior.INFORMATIONAL, logTag, "before multiple");
            Logger.log(com.obleno.sdk.debug.LoggingBehavior.INFORMATIONAL, logTag, "multiple children length="+children.size());
            AdInfoComposite aic;
            for(int i = 0; i < children.size(); i++){
                if(children.get(i) instanceof AdInfoComposite){
                    Logger.log(com.obleno.sdk.debug.LoggingBehavior.INFORMATIONAL, logTag, "AdInfoComposite");
                    aic = (AdInfoComposite)children.get(i);
                    // Each child composite must already have an adRequest. It reports back here,
                    // so this object can count its completion.
                    aic.setListener(this);

                    aic.adRequest.loadRequest(aic.wrapperUrl,type);
                }
            }
            // Checks completion at once. If there are no child composites, or all have finished,
            // the parent is told now; otherwise the last child to finish triggers it.
            onComplete();
        }
    }

    /**
     * Called by subclasses to attach the wrapper: it stores the source, takes its tag URI and
     * click-through, and creates a loader that calls back to this object.
     */
    protected void setAdSource(VastAd ad){
        adSource = ad;
        wrapperUrl = ad.getAdTagUri();
        adId = ad.getClickThrough();
        adRequest = new AdLoader();
        adRequest.setListener(this);
    }

    public void addChild(AdInfo adInfo){
        if(adInfo!=null) {
            children.add(adInfo);
        }
    }

    @Override
    public void setListener(AdInfoListener listener){
        this.listener = listener;
    }

    @Override
    public void onError(String e){
        if(listener!=null) {
            listener.onError(e);
        }
    }
}

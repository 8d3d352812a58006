/*
 * Chooses which InteractiveAd implementation handles an event, based on the event's method type
 * and a detector type. The one-argument-shorter overload takes the detector type from the
 * InteractiveSource singleton. The result is null whenever no implementation applies, so callers
 * must handle null.
 */
package com.obleno.sdk.interactiveAds.detection;

import android.content.Context;

import com.obleno.sdk.InteractiveSource;
import com.obleno.sdk.csapi.adinfo.vo.adinteractive.InteractiveEvent;
import com.obleno.sdk.sonar.sensor.SensorCollector;

public class InteractiveAdFactory {
    public static InteractiveAd create(Context context, InteractiveEvent event) {
        return create(InteractiveSource.getInstance().getDetectorType(), context, event);
    }

    public static InteractiveAd create(InteractiveSource.DetectorType detectorType, Context context, InteractiveEvent event){
        // An event with no method type falls through to the final return and yields null.
        if (event.getMethodInteractiveInfo().getMethodType() != null) {
            switch (event.getMethodInteractiveInfo().getMethodType()) {
                case TAP:
                case SHAKE:
                    // TAP and SHAKE share one mapping. JAVASCRIPT gives a WebView detector, NATIVE
                    // a local sensor detector, and GR_SERVICE a WebSocket detector. A detector
                    // type not listed here falls into default and returns null.
                    switch (detectorType){
                        case JAVASCRIPT:
                            return new WebViewInteractiveAd(context, event, InteractiveSource.getInstance().getJavascriptUrl());
                        case NATIVE:
                            return new SensorInteractiveAd(SensorCollector.create(context), event);
                        case GR_SERVICE:
                            return new WebSocketInteractiveAd(context, SensorCollector.create(context), event, InteractiveSource.getInstance().getGrServiceUrl(), InteractiveSource.getInstance().getUploadIntervalMs());
                    }
                default:
                    break;
            }
        }

        return null;
    }
}

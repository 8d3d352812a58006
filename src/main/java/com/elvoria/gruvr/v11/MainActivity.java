/*
 * Hosts the React Native JavaScript component registered under the returned name and reports each
 * activity start and stop to QuantcastClient, labelling each start with a label built from the
 * stationID string resource. onNewIntent makes the newest intent the current one, which
 * PushTagsHelper.getInitialURL later reads.
 */
package com.elvoria.gruvr.v11;

import android.content.Intent;

import com.facebook.react.ReactActivity;
import com.quantcast.measurement.service.QuantcastClient;

public class MainActivity extends ReactActivity {

    UrbanAirshipServiceReceiver urbanAirshipServiceReceiver;

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "ElvoRia";
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent (intent);
        // Without setIntent, getIntent keeps returning the launch intent and newer link data is
        // lost.
        setIntent (intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        String quantID = "<QUANTCAST_API_KEY>";

        // A stationID resource of "42" yields the label "ExampleMobile-42".
        String stationID = "ExampleMobile-" + getResources().getString(R.string.stationID);
        String[] labels = {stationID};


        // Paired with activityStop in onStop.
        QuantcastClient.activityStart(this, quantID, null, labels);
    }

    @Override
    public void onStop() {
        super.onStop();
        QuantcastClient.activityStop();
    }

}

// Stand-in for AWS Mobile Analytics' SessionClient (an analytics service): sessions are not reported.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class SessionClient {
    /**
     * Both are no-ops in this stub, unlike the real client.
     */
    public void pauseSession() {
    }

    public void resumeSession() {
    }
}

/*
 * Base for the Robolectric tests. Each test gets a fresh StandInServer, the JVM's HTTP proxy
 * properties pointed at it, MainActivity and that activity's React context, and the server is
 * stopped afterwards. Helpers start the SDK, request one ad and fetch modules. pass and waitUntil
 * advance both real time and the main looper's clock, while requests and events read back what the
 * server received and what was emitted to JS.
 */
package com.elvoria.gruvr.v11;

import android.os.Looper;

import com.elvoria.gruvr.v11.host.StandInServer;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKConfig;
import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.OblenoSDKServer;
import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the host does: the stand-in server behind the JVM's proxy settings, and
 * MainActivity created through its lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GruvrTest {
    protected static final String AD_SERVER = "demo.deliveryengine.obleno.com";
    protected StandInServer server;
    protected ActivityController<MainActivity> controller;
    protected ReactApplicationContext reactContext;

    @Before
    public void startApp() throws IOException {
        // Port 0 lets the server choose its port, which is read back below, and AD_SERVER is the
        // one host name it is given.
        server = new StandInServer(0, new HashSet<>(Collections.singletonList(AD_SERVER)));
        // The proxy properties are set before the activity starts, so HTTP made during setup
        // already goes to the server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        reactContext = controller.get().getReactApplicationContext();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the SDK as the app does, for the stand-in ad server. */
    protected void initSdk() {
        OblenoSDK.init(controller.get().getApplication(), "install-1", "player-1", OblenoSDKServer.createHTTPServer(AD_SERVER), new OblenoSDKConfig());
    }

    /** Requests an ad of the zone from the stand-in and waits for it. */
    protected AdResponse requestAd(AdRequestParameters parameters) {
        // A one-element array lets the anonymous handler store the response, since a captured
        // local cannot be reassigned.
        final AdResponse[] response = new AdResponse[1];
        OblenoSDK.getAdsLoader().requestAd(parameters, new AdRequestHandlerInterface() {
            @Override
            public void onResponseReady(AdResponse adResponse) {
                response[0] = adResponse;
            }

            @Override
            public void onResponseError(OblenoSDKError error) {
                // An error fails the test with the SDK's error text, on whichever thread delivers
                // it.
                throw new AssertionError(error.toString());
            }
        });
        waitUntil("the ad response", () -> response[0] != null);
        return response[0];
    }

    @SuppressWarnings("unchecked")
    protected <T> T module(String name) {
        // The unchecked cast is only checked at the caller's assignment, so asking for the wrong
        // type fails there with a ClassCastException.
        return (T) reactContext.getNativeModule(name);
    }

    /** Lets time pass on the main looper's clock and in real time. */
    protected void pass(long millis) {
        // The loop takes 10 ms steps, so pass(25) takes three steps totalling 30 ms and pass(0)
        // takes none. The real sleep gives background threads such as network calls time, while
        // idleFor runs main-looper tasks that fall due.
        for (long passed = 0; passed < millis; passed += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // A final idle runs whatever is due now, so pass(0) only flushes the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass until the condition holds; fails after 10 s. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        // The condition is checked before each step, for at most 1000 steps of pass(10), about 10
        // s, and the assertion checks it once more.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            pass(10);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The requests the stand-in received whose URL contains the text. */
    protected List<String> requests(String text) {
        List<String> found = new ArrayList<>();
        // Matching is by substring over each logged request line, so a short text can match
        // several requests.
        for (String request : server.getRequests()) {
            if (request.contains(text)) {
                found.add(request);
            }
        }
        return found;
    }

    /** The data of the events emitted to JS under the name. */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> events(String name) {
        List<Map<String, Object>> found = new ArrayList<>();
        // The copy is made while holding the list's own monitor, so writers that synchronize on it
        // cannot change it mid-iteration; each entry holds the name at index 0 and the data map at
        // index 1.
        synchronized (reactContext.getEmittedEvents()) {
            for (Object[] event : reactContext.getEmittedEvents()) {
                if (event[0].equals(name)) {
                    found.add((Map<String, Object>) event[1]);
                }
            }
        }
        return found;
    }
}

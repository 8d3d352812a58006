/*
 * Drives the app's React Native modules through the activity that GruvrTest has set up. Each test
 * fetches a module by name and calls it as JS would. It then checks what reached JS through
 * emitted events, promises and callbacks, along with side effects: Robolectric shadows, analytics
 * session labels, Firebase topics and the requests StandInServer logged. Ad work runs off the main
 * thread, so those tests poll with waitUntil, and main-looper work is flushed with pass(0). Static
 * state such as PushJobService.payload is restored inside the test that sets it.
 */
package com.elvoria.gruvr.v11;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obleno.sdk.OblenoSDK;
import com.quantcast.measurement.service.QuantcastClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppModulesTest extends GruvrTest {

    @Test
    public void launchMeasuresTheStationUntilStop() {
        // The labels are already set because GruvrTest's @Before has taken MainActivity through
        // setup, and stopping the activity must clear them to null, not to an empty array.
        assertArrayEquals(new String[]{"ExampleMobile-GRUVR"}, QuantcastClient.getSessionLabels());
        controller.pause().stop();
        assertNull(QuantcastClient.getSessionLabels());
    }

    @Test
    public void prerollAdOfTheZoneIsPlayedAndItsClickTracked() {
        OblenoHelper oblenoHelper = module("OblenoHelper");
        // The arguments are the ad server host, installation ID, player ID and zone, and zone 1001
        // must appear in the delivery request and in every URL of the ad returned.
        oblenoHelper.initializeOblenoSDK(AD_SERVER, "install-1", "player-1", "1001");
        oblenoHelper.requestOblenoPrerollAd();
        // The ad arrives asynchronously, so the test polls for the first OblenoEvent rather than
        // asserting right after the call.
        waitUntil("the ad", () -> !events("OblenoEvent").isEmpty());

        Map<String, Object> play = events("OblenoEvent").get(0);
        assertEquals("PLAY", play.get("action"));
        assertEquals("adUrl", play.get("key"));
        assertEquals("http://cdn.obleno.com/media/zone-1001.mp3?seconds=15", play.get("mediaUrl"));
        assertEquals("http://www.obleno.com/landing?zone=1001", play.get("clickThroughUrl"));
        assertEquals(15, play.get("duration"));
        // Exactly one delivery request is expected for one preroll call.
        assertEquals(1, requests("swfIndex.php?").size());
        assertTrue(requests("swfIndex.php?").get(0).contains("aw_0_1st.zoneid=1001&"));

        // The click reaches the server as the zone's click tracker, which is sent asynchronously
        // and so is waited for.
        oblenoHelper.oblenoOnClickAd();
        waitUntil("the click tracker", () -> !requests("/t/click?zone=1001").isEmpty());
    }

    @Test
    public void prerollRequestErrorsReachJs() {
        OblenoHelper oblenoHelper = module("OblenoHelper");
        // An empty zone fails before any request is made, which the empty swfIndex.php list below
        // confirms.
        oblenoHelper.initializeOblenoSDK(AD_SERVER, "install-1", "player-1", "");
        oblenoHelper.requestOblenoPrerollAd();
        waitUntil("the empty zone's error", () -> events("OblenoEvent").size() == 1);
        assertTrue(requests("swfIndex.php").isEmpty());

        // Re-initializing with another host sends exactly one delivery request to that host, which
        // the server still records, and that request must end in the second error event.
        oblenoHelper.initializeOblenoSDK("offline.deliveryengine.obleno.com", "install-1", "player-1", "1001");
        oblenoHelper.requestOblenoPrerollAd();
        waitUntil("the unreachable server's error", () -> events("OblenoEvent").size() == 2);
        assertEquals(1, requests("offline.deliveryengine.obleno.com/www/delivery/swfIndex.php").size());

        // Both events, from the empty zone and from the other host, must carry the ERROR action
        // and an error text with the SDK's error prefix.
        for (Map<String, Object> event : events("OblenoEvent")) {
            assertEquals("ERROR", event.get("action"));
            assertTrue(((String) event.get("error")).startsWith("OblenoSDKError :"));
        }
    }

    @Test
    public void pushTagsAreTopicsAndTheTokenIsTheDevices() {
        PushTagsHelper pushTagsHelper = module("PushTagsHelper");
        // Tags become Firebase topics with the colon turned into an underscore, so news:local
        // becomes news_local, and unsubscribing removes only that topic.
        pushTagsHelper.subscribeToPushTag("news:local");
        pushTagsHelper.subscribeToPushTag("sports:national");
        pushTagsHelper.unsubscribeFromTag("news:local");
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("sports_national"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("news_local"));

        List<Object> resolved = new ArrayList<>();
        // One list serves as the promise for both calls, so resolved holds the token at index 0
        // and the tag list at index 1, in call order.
        Promise promise = resolved::add;
        pushTagsHelper.getDeviceToken(promise);
        pushTagsHelper.getAllTags(promise);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), resolved.get(0));
        // getAllTags resolves an empty list even though one topic is still subscribed.
        assertEquals(Collections.emptyList(), resolved.get(1));
    }

    @Test
    public void jsListenersTurnTheEmitterOnUntilNoneIsLeft() {
        PushTagsHelper pushTagsHelper = module("PushTagsHelper");
        // Each added listener raises the count that keeps the shared EventEmitter enabled,
        // whatever the event name.
        pushTagsHelper.addAndroidListener("OblenoEvent");
        pushTagsHelper.addAndroidListener("NativoAd");
        assertTrue(EventEmitter.shared().isEnabled());
        pushTagsHelper.removeAndroidListeners(1);
        assertTrue(EventEmitter.shared().isEnabled());
        // Two listeners minus 1 leaves 1 and the emitter on; removing 3 more takes the count past
        // zero, and the emitter must end up off.
        pushTagsHelper.removeAndroidListeners(3);
        assertFalse(EventEmitter.shared().isEnabled());
    }

    @Test
    public void initialUrlPayloadAndSettingsOfTheApp() {
        PushTagsHelper pushTagsHelper = module("PushTagsHelper");
        List<Object> resolved = new ArrayList<>();
        // Before any intent carries a URL the promise resolves null, and after the VIEW intent it
        // resolves that intent's URI string.
        pushTagsHelper.getInitialURL(resolved::add);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gruvr://news/42")));
        pushTagsHelper.getInitialURL(resolved::add);
        assertEquals(java.util.Arrays.asList(null, "gruvr://news/42"), resolved);

        // getPayload passes the static PushJobService.payload as the callback's only argument, and
        // the field is reset afterwards so later tests start without a payload.
        PushJobService.payload = "story-7";
        List<Object> invoked = new ArrayList<>();
        pushTagsHelper.getPayload((Callback) args -> invoked.addAll(java.util.Arrays.asList(args)));
        assertEquals(Collections.singletonList("story-7"), invoked);
        PushJobService.payload = null;

        pushTagsHelper.openSettings();
        // openSettings must start the app-details screen for this package, read back through the
        // application's shadow, with FLAG_ACTIVITY_NEW_TASK set.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.elvoria.gruvr.v11", settings.getDataString());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void nativoAdOfTheSectionIsSentToJsButABlankSectionIsNot() {
        RNNativoHelper nativoHelper = module("RNNativoHelper");
        nativoHelper.getNativoAd("http://www.gruvr.example/news", "3");
        // A blank section URL must emit nothing, so exactly one NativoAd event is expected, and
        // pass(0) first runs what the module posted to the main looper.
        nativoHelper.getNativoAd("", "4");
        pass(0);

        assertEquals(1, events("NativoAd").size());
        Map<String, Object> ad = events("NativoAd").get(0);
        assertEquals("http://www.gruvr.example/news", ad.get("sectionUrl"));
        assertEquals("3", ad.get("newsListIndex"));
        assertEquals(true, ad.get("isNativo"));
        assertEquals("http://www.gruvr.example/news/sponsored", ad.get("link"));
    }

    @Test
    public void modulesWorkWithoutACurrentActivity() {
        // A bare context built on the application has no current activity, so both modules must
        // still work and record into that context's own event list.
        ReactApplicationContext background = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        new RNNativoHelper(background).getNativoAd("http://www.gruvr.example/news", "3");
        new OblenoHelper(background).initializeOblenoSDK(AD_SERVER, "install-background", "player-1", "1001");
        pass(0);
        assertEquals("NativoAd", background.getEmittedEvents().get(0)[0]);
        assertEquals("install-background", OblenoSDK.getInstallationID());
    }

    @Test
    public void pushJobsEndAtOnceAndTheNotificationOpensTheApp() {
        PushJobService service = org.robolectric.Robolectric.buildService(PushJobService.class).create().get();
        // Both job callbacks return false, so no job is left running.
        assertFalse(service.onStartJob(null));
        assertFalse(service.onStopJob(null));

        service.generateNotification(RuntimeEnvironment.getApplication(), "Breaking news");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under ID 0, and its tap intent must open MainActivity.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Breaking news", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}

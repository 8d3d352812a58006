/*
 * React Native module that lets JavaScript manage Firebase Cloud Messaging topic subscriptions. It
 * also reads the device token, the current intent's URL and the stored push payload, and opens the
 * app's settings page. listenerCount is its only state: addAndroidListener raises it by one and
 * enables EventEmitter. removeAndroidListeners lowers it and disables EventEmitter once it reaches
 * zero.
 */
package com.elvoria.gruvr.v11;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import javax.annotation.Nullable;

public class PushTagsHelper extends ReactContextBaseJavaModule {

    public static final String TAG = "v11";
    private ReactApplicationContext mApplicationContext;
    private long listenerCount;

    public PushTagsHelper(ReactApplicationContext context) {
        super(context);
        this.mApplicationContext = context;
    }


    @Override
    public String getName() {
        return "PushTagsHelper";
    }

    @ReactMethod
    public void subscribeToPushTag(String tag)
    {
        // Topic names allow only letters, digits and -_.~%, so colons become underscores: tag
        // "news:local" maps to topic "news_local". unsubscribeFromTag applies the same mapping so
        // both reach one topic.
        String topic = tag.replace(':','_');
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    @ReactMethod
    public void getDeviceToken(final Promise promise)
    {
        // getToken gives null while no token has been issued yet, and that null is resolved to
        // JavaScript unchanged.
        String token = FirebaseInstanceId.getInstance().getToken();
        promise.resolve(token);
    }
    @ReactMethod
    public void getInitialURL(final Promise promise)
    {
        // The data of the activity's current intent, which MainActivity.onNewIntent replaces;
        // null without an activity or data.
        Activity activity = getCurrentActivity();
        Uri data = activity != null ? activity.getIntent().getData() : null;
        promise.resolve(data != null ? data.toString() : null);
    }

    @ReactMethod
    public void getPayload(final Callback callback)
    {
        // Hands over whatever the static field holds at call time, possibly null.
        callback.invoke(PushJobService.payload);
    }

    @ReactMethod
    public void getAllTags(final Promise promise)
    {
        WritableArray array = Arguments.createArray();
        promise.resolve(array);
    }

    @ReactMethod
    public void unsubscribeFromTag(final String tag)
    {
        String topic = tag.replace(':','_');
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    @ReactMethod
    public void enablePushNotifications()
    {
    }

    @ReactMethod
    public void openSettings(){
        Intent i = new Intent();
        i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI selects this app's own details page. FLAG_ACTIVITY_NEW_TASK is
        // required because startActivity runs on an application context, not an activity.
        i.setData(Uri.parse("package:" + mApplicationContext.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        mApplicationContext.startActivity(i);
    }

    @ReactMethod
    public void enableLocationServices()
    {
    }

    private void sendEvent(String eventName,
                           @Nullable WritableMap params) {
        mApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void addAndroidListener(String eventName) {
        Log.i(TAG, "Listener - Event listener added: "+eventName);
        listenerCount += 1;
        // Enabled on every add, so the first listener turns the emitter on.
        EventEmitter.shared().setEnabled(getReactApplicationContext(), true);
    }

    @ReactMethod
    public void removeAndroidListeners(int count) {
        Log.i(TAG, "Listener - Event listeners removed: "+count);
        listenerCount -= count;
        // Clamping keeps removals beyond the adds from leaving a negative count: one add then
        // removeAndroidListeners(3) gives -2, clamped to 0, so the emitter is disabled and the
        // next add brings the count back to 1.
        if (listenerCount < 0) listenerCount = 0;
        if (listenerCount == 0) {
            EventEmitter.shared().setEnabled(getReactApplicationContext(), false);
        }
    }


}

// Stand-in for the device and the React Native JS runtime that host the app: under Robolectric it starts
// the stand-in server, launches the app's launcher activity through its lifecycle, then plays a bundle of
// JS calls, one a line: "Module.method arg ..." calls a native module's @ReactMethod (or a method of the
// running activity or of a manifest service, as the system would), "wait ms" lets time pass, "#" starts a
// comment. It prints what each promise and callback receives, every event emitted to JS, each activity
// started and each notification posted. The bundle is -Dbundle=<file>; the SDK's config file, served by
// the stand-in server, is -Dconfig=<file>.
package com.elvoria.gruvr.v11.host;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GruvrLauncher {
    private ReactApplicationContext reactContext;
    private ActivityController<? extends Activity> controller;
    private int printedEvents;
    private final List<Notification> printedNotifications = new java.util.ArrayList<>();

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(Integer.getInteger("http.proxyPort"),
                new HashSet<>(Collections.singletonList("demo.deliveryengine.obleno.com")));
        try {
            Application app = RuntimeEnvironment.getApplication();
            server.serve("/sdk/" + app.getPackageName() + ".xml", "text/xml",
                    new String(Files.readAllBytes(Paths.get(System.getProperty("config", "stubs/host/config.xml"))), "UTF-8"));
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("== launch " + launch.getComponent().getClassName());
            controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
            reactContext = ((ReactActivity) controller.get()).getReactApplicationContext();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("bundle", "stubs/host/bundle.txt")))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println(">> " + line);
                List<String> words = Arrays.asList(line.split("\\s+"));
                if (words.get(0).equals("wait")) {
                    pass(Long.parseLong(words.get(1)));
                } else {
                    call(words.get(0), words.subList(1, words.size()));
                    pass(0);
                }
            }
            System.out.println("== stop " + controller.get().getClass().getName());
            controller.pause().stop().destroy();
            pass(0);
        } finally {
            server.stop();
        }
    }

    /** Lets the given time pass on the main looper's clock and in real time, printing what happened. */
    private void pass(long millis) throws InterruptedException {
        long step = Math.min(millis, 10);
        for (long passed = 0; passed < millis; passed += step) {
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            report();
        }
        shadowOf(Looper.getMainLooper()).idle();
        report();
    }

    private void report() {
        List<Object[]> events = reactContext.getEmittedEvents();
        synchronized (events) {
            for (; printedEvents < events.size(); printedEvents++) {
                System.out.println("<< event " + events.get(printedEvents)[0] + " " + events.get(printedEvents)[1]);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("<< activity started " + started + " data=" + started.getData());
        }
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (printedNotifications.contains(n)) {
                continue;
            }
            printedNotifications.add(n);
            System.out.println("<< notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " opens " + shadowOf(n.contentIntent).getSavedIntent());
        }
    }

    private void call(String target, List<String> args) throws Exception {
        String[] parts = target.split("\\.");
        Object component = component(parts[0]);
        for (Method method : component.getClass().getMethods()) {
            if (method.getName().equals(parts[1]) && method.getParameterTypes().length == args.size() + callbacks(method)
                    && (!(component instanceof NativeModule) || method.isAnnotationPresent(ReactMethod.class))) {
                Object result = method.invoke(component, arguments(target, method, args));
                if (method.getReturnType() != void.class) {
                    System.out.println("<< returned " + result);
                }
                return;
            }
        }
        throw new IllegalArgumentException("No method " + target + " taking " + args.size() + " arguments");
    }

    /** A native module by name, the running activity, or a service the manifest declares. */
    private Object component(String name) throws Exception {
        NativeModule module = reactContext.getNativeModule(name);
        if (module != null) {
            return module;
        }
        if (controller.get().getClass().getSimpleName().equals(name)) {
            return controller.get();
        }
        Application app = RuntimeEnvironment.getApplication();
        for (ServiceInfo service : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_SERVICES).services) {
            if (service.name.endsWith("." + name)) {
                // Each call builds and creates a new instance of the service, unlike Android,
                // which keeps one running instance of a service and calls onCreate only when it
                // first starts it.
                return Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class)).create().get();
            }
        }
        throw new IllegalArgumentException("No module, activity or service " + name);
    }

    /** Promises, callbacks, the context and other interfaces (given as null) are supplied by the host. */
    private static boolean supplied(Class<?> type) {
        return type.isInterface() || type == Context.class;
    }

    private static int callbacks(Method method) {
        int count = 0;
        for (Class<?> type : method.getParameterTypes()) {
            if (supplied(type)) {
                count++;
            }
        }
        return count;
    }

    private Object[] arguments(final String target, Method method, List<String> args) {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                values[i] = (Promise) value -> System.out.println("<< promise " + target + " resolved " + value);
            } else if (types[i] == Callback.class) {
                // This callback can be invoked any number of times and only prints, unlike React
                // Native, whose callbacks given to native modules throw when invoked a second
                // time.
                values[i] = (Callback) callbackArgs -> System.out.println("<< callback " + target + " invoked " + Arrays.toString(callbackArgs));
            } else if (types[i] == Context.class) {
                values[i] = RuntimeEnvironment.getApplication();
            } else if (!supplied(types[i])) {
                values[i] = convert(types[i], args.get(next++));
            }
        }
        return values;
    }

    /** "''" is the empty string, "null" is null. */
    private static Object convert(Class<?> type, String arg) {
        String text = arg.equals("''") ? "" : arg.equals("null") ? null : arg;
        if (type == int.class) {
            return Integer.parseInt(text);
        } else if (type == long.class) {
            return Long.parseLong(text);
        } else if (type == double.class) {
            return Double.parseDouble(text);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(text);
        } else if (type == Intent.class) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(text));
        }
        return text;
    }
}

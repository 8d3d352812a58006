package com.obleno.sdk.sonar.device;

import android.content.Context;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.InteractiveSource;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.addata.AdDataImpl;
import com.obleno.sdk.ads.events.AdBreakManager;
import com.obleno.sdk.sensor.SensorInfo;
import com.obleno.sdk.sensor.SensorType;
import com.obleno.sdk.sonar.OblenoSonar;
import com.obleno.sdk.sonar.sensor.SensorCollector;
import com.obleno.sdk.sonar.sensor.SensorListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Runs three timers: m starts a collection round every getDynamicInterval() ms, o uploads the
 * collected sensor batch every c_3 ms during a round, and n uploads polling data every
 * getPoolingInterval() or getAdPoolingInterval() ms while polling
 * is active.
 */
public class c implements SensorListener {

    private final String d = c.class.getSimpleName();

    private Context e;

    // keep track when collection started
    private long i;

    // sensor data containers (values are JSON serializable lists)
    private HashMap<String, ArrayList<Object>> j;
    /**
     * Guards j; a_4 counts the events currently held in j.
     */
    private final Semaphore g = new Semaphore(1);
    private final Semaphore h = new Semaphore(1);
    // other container elements
    private ConcurrentHashMap<String, ArrayList<Object>> k = null;
    private AtomicBoolean l = new AtomicBoolean(true);

    private Handler p;

    private SensorCollector f;

    // collection and upload timers
    private Timer m;
    private Timer o;

    /**
     * Set once polling is started by a(); the ad break callbacks do nothing while it is false.
     */
    private AtomicBoolean q = new AtomicBoolean(false);
    private AtomicBoolean r = new AtomicBoolean(false);
    // polling timer
    private Timer n;

    private AudioManager s;

    /**
     * Number of sensor events held in j since the last upload; events are dropped above 3000, and
     * uploads are skipped below 100.
     */
    AtomicInteger a_4 = new AtomicInteger();

    /**
     * True while a stop check is pending, so h() never schedules more than one at a time.
     */
    AtomicBoolean b_3 = new AtomicBoolean(false);
    /**
     * Delay in ms before h() checks again whether music is playing.
     */
    private int t = 10000;

    /**
     * Upload interval, read once at construction; later config changes do not affect it.
     */
    final long c_3 = InteractiveSource.getInstance().getSonarUploadInterval();

    public c(Context context) {
        this.e = context;
        this.i = 0;
        this.j = new HashMap<>();
        k = new ConcurrentHashMap<>();
        k.put("jackInfos", new ArrayList<>());
        k.put("bluetoothInfos", new ArrayList<>());
        k.put("powerInfos", new ArrayList<>());
        k.put("lightInfos", new ArrayList<>());

        this.s = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    // (re)starts the polling timer with the given interval
    private void a(final long interval) {

        // Cancel the previous polling timer so intervals never stack when the rate switches.
        j();

        n = new Timer();
        n.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                h();
                // Fixed-rate timers run missed executions in a burst; any run more than half an
                // interval late skips the upload. With interval 60000, a run 40000 ms late does
                // not upload.
                if (System.currentTimeMillis() - this.scheduledExecutionTime() < (interval / 2)) {
                    b(null);
                }
            }
        }, interval, interval);
    }

    // uploads the polling data, with the ad information if given
    private void b(final HashMap<String, Object> adInfo) {

        r.set(true);

        OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> pollingData = DeviceInfo.getPollingData(c.this.e);
                    // Ad info goes under "adInfos" only when an ad break triggered this upload.
                    if (adInfo != null) {
                        pollingData.put("adInfos", adInfo);
                    }
                    JSONObject bson = new JSONObject(pollingData);

                    OblenoSonar.uploadSonarJSON(InteractiveSource.getInstance().getSonarUrl() + "/polling", bson);

                } catch (Exception e) {
                    // Failures are only logged; this polling sample is lost.
                    Logger.log(LoggingBehavior.INFORMATIONAL, d, "startCollectingPollingSonarData() " + "exception=" + e.toString());
                }
            }
        });
    }

    // uploads the collected sensor data and empties the container
    private void e() {

        try {
            OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // Below 100 events nothing is sent and j is kept, so the data is
                                // carried into the next upload.
                                if ( a_4.get() < 100 ) {
                                    Logger.log(LoggingBehavior.ERRORS, d, "SensorDataContainer size under minimum limit. Container: " + a_4.get() + " Limit: 100");
                                    return;
                                }


                                // Swap the container under the lock so new events go into an empty
                                // map while the copy is uploaded.
                                g.acquire();
                                HashMap<String, Object> containerClone = (HashMap<String, Object>) j.clone();
                                j.clear();
                                a_4.set(0);
                                g.release();

                                // The upload runs outside the lock, so sensor callbacks are not
                                // blocked by it.
                                a(containerClone);

                            } catch (InterruptedException ie) {
                                Logger.log(LoggingBehavior.ERRORS, d,
                                        "Exception type: " + ie.getClass().getSimpleName() +" with message: " + ie.getMessage());
                            }
                        }
                    });
        } catch (Exception e) {
            Logger.log(LoggingBehavior.INFORMATIONAL, d, "uploadData() " + "exception=" + e.toString());
        }

    }

    // (re)starts the upload timer
    private void f() {

        i();

        o = new Timer();
        o.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                h();
                // The same late-run skip as polling, with half of c_3 as the limit.
                if (System.currentTimeMillis() - this.scheduledExecutionTime() < (c_3 / 2)) {
                    e();
                }
            }
        }, c_3, c_3);
    }


    // starts one collection round and stops it after a delay
    private final void g() {
        // One round: start the upload timer, register for the sensors, then stop and upload the
        // rest after getDynamicDuration() ms.
        final List<SensorInfo> sensorList = InteractiveSource.getInstance().getSonarSensors();

        f();

        if (f != null) {
            f.startCollecting(sensorList, c.this);
        }

        // p is created only in c(), and g() is only reached from the timer that c() starts.
        p.postDelayed(new Runnable() {
            @Override
            public void run() {
                // stop collection
                f.stopCollecting(sensorList);
                f.removeListener(c.this);
                i();
                e();
            }
        }, InteractiveSource.getInstance().getDynamicDuration());


    }

    // stops sonar after a delay if no music is playing
    private void h() {
        // When music is not playing, check again after t ms and stop sonar only if it is still
        // silent then.
        if ( !s.isMusicActive() && !b_3.get() ) {
            b_3.set(true);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!s.isMusicActive()) OblenoSonar.sharedManager().onStop();
                    b_3.set(false);
                }
            }, t);
        }
    }

    private void i() {
        if (o != null) {
            o.cancel();
            o.purge();
            o = null;
        }
    }

    private void j() {
        if (n != null) {
            n.cancel();
            n.purge();
            n = null;
        }
    }

    /**
     * Marks polling as active, which enables the ad callbacks, and starts polling at the
     * getPoolingInterval() interval.
     */
    public void a() {

        q.set(true);

        a(InteractiveSource.getInstance().getPoolingInterval());
    }

    /**
     * Must be set before d() is called, because d() uses f without a null check.
     */
    public void a(SensorCollector collector) {
        this.f = collector;
    }

    @Override
    public void onAccuracyChanged(SensorType sensorName, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorType sensor, SensorEvent event) {

        // Once the count passes 3000, events are dropped until e() resets it.
        if ( a_4.get() > 3000) {
            Logger.log(LoggingBehavior.ERRORS, d, "SensorDataContainerCounter limit has been reached: 3000");
            return;
        }
        a_4.getAndIncrement();

        // The container is read and filled under the lock, so an upload's swap never shares a
        // list that is still being filled.
        try {
            g.acquire();

            // Time of the first event since the container was emptied; it is sent as
            // firstEntryEpoch.
            if (j.isEmpty()) {
                i = System.currentTimeMillis();
            }

            // start recording sensor data
            ArrayList<Object> dataArray = j.get(sensor.getSensorName());

            // get the data array of the sensor and create if it doesn't exist
            if (dataArray == null) {
                // Sized for 1000 events per sensor before the list has to grow.
                dataArray = new ArrayList<Object>(1000);
            }

            // Add the new event to the data array of the sensor type
            dataArray.add(SensorCollector.toMap(event));
            // update the data array with the new item
            j.put(sensor.getSensorName(), dataArray);
        } catch (InterruptedException ie) {
            Logger.log(LoggingBehavior.ERRORS, d,
                    "Exception type: " + ie.getClass().getSimpleName() +" with message: " + ie.getMessage());
        } finally {
            g.release();
        }
    }

    /**
     * When an ad starts, upload polling data with the ad info and switch to the ad polling interval.
     * When the stream stops, go back to the polling interval. Both only happen while q is set.
     */
    public void a(AdBreakManager adBreakManager) {
        if (adBreakManager != null) {
            adBreakManager.addListener(new AdBreakManager.BreakListener() {
                @Override
                public void onAdStarted(final AdDataImpl data) {
                    HashMap<String, Object> adInfo = new HashMap<String, Object>() {{
                        put("adDuration", data.getDurationMilliseconds());
                        put("adEpoch", System.currentTimeMillis());
                        put("adID", data.getAdID());
                    }};

                    if (c.this.q.get()) {
                        c.this.b(adInfo);
                        c.this.a(InteractiveSource.getInstance().getAdPoolingInterval());
                    }
                }

                @Override
                public void onAdFinished(boolean isStreamStopped) {
                    if (c.this.q.get()) {
                        c.this.a(InteractiveSource.getInstance().getPoolingInterval());
                    }
                }


            });
        }
    }

    /**
     * Adds its fields to the caller's map in place before uploading it.
     */
    public void a(final HashMap<String, Object> data) {
        HashMap<String, Object> uploadData = data;
        uploadData.put("idfa", OblenoSDK.getListenerID());
        uploadData.put("firstEntryEpoch", i);
        uploadData.put("clientVersion", OblenoSDK.getInternalVersion());
        OblenoSonar.sharedManager().addLocationInformation(uploadData);
        if (this.l.get()) {
            JSONObject json = new JSONObject(uploadData);
            OblenoSonar.uploadSonarJSON(InteractiveSource.getInstance().getSonarUrl() + "/dynamic", json);
        } else {
            JSONObject json = new JSONObject(uploadData);
            OblenoSonar.uploadSonarJSON(InteractiveSource.getInstance().getSonarUrl() + "/dynamic", json);
        }
    }

    /**
     * Stops polling only; q stays set, so the next ad break callback restarts it.
     */
    public void b() {
        j();
    }

    /**
     * Restarts the collection timer; the first round starts at once, since the delay is 0.
     */
    public void c() {

        if (p == null) {
            p = new Handler(Looper.getMainLooper());
        }

        if (m != null) {
            m.cancel();
            m.purge();
            m = null;
        }

        m = new Timer();
        m.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The same late-run skip as the other timers, with half of the round period as the limit.
                if (System.currentTimeMillis() - this.scheduledExecutionTime() < (InteractiveSource.getInstance().getDynamicInterval() / 2)) {
                    g();
                }
            }
        }, 0, InteractiveSource.getInstance().getDynamicInterval());
    }

    /**
     * Stops collection and uploads what is left, which is still subject to the 100-event minimum.
     * A stop already posted by g() will still run.
     */
    public void d() {

        if (m != null) {
            m.cancel();
            m.purge();
            m = null;
        }

        f.stopCollecting(InteractiveSource.getInstance().getSonarSensors());
        f.removeListener(c.this);
        i();
        e();

    }
}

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
 * Runs three timers: collectionTimer starts a collection round every getDynamicInterval() ms,
 * uploadTimer uploads the collected sensor batch every uploadIntervalMs ms during a round, and
 * pollingTimer uploads polling data every getPoolingInterval() or getAdPoolingInterval() ms while
 * polling is active.
 */
public class SonarWorker implements SensorListener {

    private final String logTag = SonarWorker.class.getSimpleName();

    private Context context;

    // keep track when collection started
    private long firstEntryEpoch;

    // sensor data containers (values are JSON serializable lists)
    private HashMap<String, ArrayList<Object>> sensorData;
    /**
     * Guards sensorData; sensorEventCount counts the events currently held in sensorData.
     */
    private final Semaphore sensorDataLock = new Semaphore(1);
    private final Semaphore h = new Semaphore(1);
    // other container elements
    private ConcurrentHashMap<String, ArrayList<Object>> pollingInfos = null;
    private AtomicBoolean l = new AtomicBoolean(true);

    private Handler handler;

    private SensorCollector collector;

    // collection and upload timers
    private Timer collectionTimer;
    private Timer uploadTimer;

    /**
     * Set once polling is started by startPolling(); the ad break callbacks do nothing while it is
     * false.
     */
    private AtomicBoolean pollingActive = new AtomicBoolean(false);
    private AtomicBoolean pollingDataSent = new AtomicBoolean(false);
    // polling timer
    private Timer pollingTimer;

    private AudioManager audioManager;

    /**
     * Number of sensor events held in sensorData since the last upload; events are dropped above
     * 3000, and uploads are skipped below 100.
     */
    AtomicInteger sensorEventCount = new AtomicInteger();

    /**
     * True while a stop check is pending, so stopWhenSilent() never schedules more than one at a
     * time.
     */
    AtomicBoolean stopCheckPending = new AtomicBoolean(false);
    /**
     * Delay in ms before stopWhenSilent() checks again whether music is playing.
     */
    private int stopCheckDelayMs = 10000;

    /**
     * Upload interval, read once at construction; later config changes do not affect it.
     */
    final long uploadIntervalMs = InteractiveSource.getInstance().getSonarUploadInterval();

    public SonarWorker(Context context) {
        this.context = context;
        this.firstEntryEpoch = 0;
        this.sensorData = new HashMap<>();
        pollingInfos = new ConcurrentHashMap<>();
        pollingInfos.put("jackInfos", new ArrayList<>());
        pollingInfos.put("bluetoothInfos", new ArrayList<>());
        pollingInfos.put("powerInfos", new ArrayList<>());
        pollingInfos.put("lightInfos", new ArrayList<>());

        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    // (re)starts the polling timer with the given interval
    private void startPollingTimer(final long interval) {

        // Cancel the previous polling timer so intervals never stack when the rate switches.
        cancelPollingTimer();

        pollingTimer = new Timer();
        pollingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                stopWhenSilent();
                // Fixed-rate timers run missed executions in a burst; any run more than half an
                // interval late skips the upload. With interval 60000, a run 40000 ms late does
                // not upload.
                if (System.currentTimeMillis() - this.scheduledExecutionTime() < (interval / 2)) {
                    uploadPollingData(null);
                }
            }
        }, interval, interval);
    }

    // uploads the polling data, with the ad information if given
    private void uploadPollingData(final HashMap<String, Object> adInfo) {

        pollingDataSent.set(true);

        OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> pollingData = DeviceInfo.getPollingData(SonarWorker.this.context);
                    // Ad info goes under "adInfos" only when an ad break triggered this upload.
                    if (adInfo != null) {
                        pollingData.put("adInfos", adInfo);
                    }
                    JSONObject json = new JSONObject(pollingData);

                    OblenoSonar.uploadSonarJSON(InteractiveSource.getInstance().getSonarUrl() + "/polling", json);

                } catch (Exception e) {
                    // Failures are only logged; this polling sample is lost.
                    Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "startCollectingPollingSonarData() " + "exception=" + e.toString());
                }
            }
        });
    }

    // uploads the collected sensor data and empties the container
    private void uploadSensorData() {

        try {
            OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // Below 100 events nothing is sent and sensorData is kept, so the
                                // data is carried into the next upload.
                                if ( sensorEventCount.get() < 100 ) {
                                    Logger.log(LoggingBehavior.ERRORS, logTag, "SensorDataContainer size under minimum limit. Container: " + sensorEventCount.get() + " Limit: 100");
                                    return;
                                }


                                // Swap the container under the lock so new events go into an empty
                                // map while the copy is uploaded.
                                sensorDataLock.acquire();
                                HashMap<String, Object> containerClone = (HashMap<String, Object>) sensorData.clone();
                                sensorData.clear();
                                sensorEventCount.set(0);
                                sensorDataLock.release();

                                // The upload runs outside the lock, so sensor callbacks are not
                                // blocked by it.
                                uploadDynamicData(containerClone);

                            } catch (InterruptedException ie) {
                                Logger.log(LoggingBehavior.ERRORS, logTag,
                                        "Exception type: " + ie.getClass().getSimpleName() +" with message: " + ie.getMessage());
                            }
                        }
                    });
        } catch (Exception e) {
            Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "uploadData() " + "exception=" + e.toString());
        }

    }

    // (re)starts the upload timer
    private void startUploadTimer() {

        cancelUploadTimer();

        uploadTimer = new Timer();
        uploadTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                stopWhenSilent();
                // The same late-run skip as polling, with half of uploadIntervalMs as the limit.
                if (System.currentTimeMillis() - this.scheduledExecutionTime() < (uploadIntervalMs / 2)) {
                    uploadSensorData();
                }
            }
        }, uploadIntervalMs, uploadIntervalMs);
    }


    // starts one collection round and stops it after a delay
    private final void startCollectionRound() {
        // One round: start the upload timer, register for the sensors, then stop and upload the
        // rest after getDynamicDuration() ms.
        final List<SensorInfo> sensorList = InteractiveSource.getInstance().getSonarSensors();

        startUploadTimer();

        if (collector != null) {
            collector.startCollecting(sensorList, SonarWorker.this);
        }

        // handler is created only in startCollection(), and startCollectionRound() is only reached
        // from the timer that startCollection() starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // stop collection
                collector.stopCollecting(sensorList);
                collector.removeListener(SonarWorker.this);
                cancelUploadTimer();
                uploadSensorData();
            }
        }, InteractiveSource.getInstance().getDynamicDuration());


    }

    // stops sonar after a delay if no music is playing
    private void stopWhenSilent() {
        // When music is not playing, check again after stopCheckDelayMs ms and stop sonar only if
        // it is still silent then.
        if ( !audioManager.isMusicActive() && !stopCheckPending.get() ) {
            stopCheckPending.set(true);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!audioManager.isMusicActive()) OblenoSonar.sharedManager().onStop();
                    stopCheckPending.set(false);
                }
            }, stopCheckDelayMs);
        }
    }

    private void cancelUploadTimer() {
        if (uploadTimer != null) {
            uploadTimer.cancel();
            uploadTimer.purge();
            uploadTimer = null;
        }
    }

    private void cancelPollingTimer() {
        if (pollingTimer != null) {
            pollingTimer.cancel();
            pollingTimer.purge();
            pollingTimer = null;
        }
    }

    /**
     * Marks polling as active, which enables the ad callbacks, and starts polling at the
     * getPoolingInterval() interval.
     */
    public void startPolling() {

        pollingActive.set(true);

        startPollingTimer(InteractiveSource.getInstance().getPoolingInterval());
    }

    /**
     * Must be set before stopCollection() is called, because stopCollection() uses collector
     * without a null check.
     */
    public void setCollector(SensorCollector collector) {
        this.collector = collector;
    }

    @Override
    public void onAccuracyChanged(SensorType sensorType, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorType sensor, SensorEvent event) {

        // Once the count passes 3000, events are dropped until uploadSensorData() resets it.
        if ( sensorEventCount.get() > 3000) {
            Logger.log(LoggingBehavior.ERRORS, logTag, "SensorDataContainerCounter limit has been reached: 3000");
            return;
        }
        sensorEventCount.getAndIncrement();

        // The container is read and filled under the lock, so an upload's swap never shares a
        // list that is still being filled.
        try {
            sensorDataLock.acquire();

            // Time of the first event since the container was emptied; it is sent as
            // firstEntryEpoch.
            if (sensorData.isEmpty()) {
                firstEntryEpoch = System.currentTimeMillis();
            }

            // start recording sensor data
            ArrayList<Object> dataArray = sensorData.get(sensor.getSensorName());

            // get the data array of the sensor and create if it doesn't exist
            if (dataArray == null) {
                // Sized for 1000 events per sensor before the list has to grow.
                dataArray = new ArrayList<Object>(1000);
            }

            // Add the new event to the data array of the sensor type
            dataArray.add(SensorCollector.toMap(event));
            // update the data array with the new item
            sensorData.put(sensor.getSensorName(), dataArray);
        } catch (InterruptedException ie) {
            Logger.log(LoggingBehavior.ERRORS, logTag,
                    "Exception type: " + ie.getClass().getSimpleName() +" with message: " + ie.getMessage());
        } finally {
            sensorDataLock.release();
        }
    }

    /**
     * When an ad starts, upload polling data with the ad info and switch to the ad polling interval.
     * When the stream stops, go back to the polling interval. Both only happen while pollingActive
     * is set.
     */
    public void listenToAdBreaks(AdBreakManager adBreakManager) {
        if (adBreakManager != null) {
            adBreakManager.addListener(new AdBreakManager.BreakListener() {
                @Override
                public void onAdStarted(final AdDataImpl data) {
                    HashMap<String, Object> adInfo = new HashMap<String, Object>() {{
                        put("adDuration", data.getDurationMilliseconds());
                        put("adEpoch", System.currentTimeMillis());
                        put("adID", data.getAdID());
                    }};

                    if (SonarWorker.this.pollingActive.get()) {
                        SonarWorker.this.uploadPollingData(adInfo);
                        SonarWorker.this.startPollingTimer(InteractiveSource.getInstance().getAdPoolingInterval());
                    }
                }

                @Override
                public void onAdFinished(boolean isStreamStopped) {
                    if (SonarWorker.this.pollingActive.get()) {
                        SonarWorker.this.startPollingTimer(InteractiveSource.getInstance().getPoolingInterval());
                    }
                }


            });
        }
    }

    /**
     * Adds its fields to the caller's map in place before uploading it.
     */
    public void uploadDynamicData(final HashMap<String, Object> data) {
        data.put("idfa", OblenoSDK.getListenerID());
        data.put("firstEntryEpoch", firstEntryEpoch);
        data.put("clientVersion", OblenoSDK.getInternalVersion());
        OblenoSonar.sharedManager().addLocationInformation(data);
        if (this.l.get()) {
            JSONObject json = new JSONObject(data);
            OblenoSonar.uploadSonarJSON(InteractiveSource.getInstance().getSonarUrl() + "/dynamic", json);
        } else {
            JSONObject json = new JSONObject(data);
            OblenoSonar.uploadSonarJSON(InteractiveSource.getInstance().getSonarUrl() + "/dynamic", json);
        }
    }

    /**
     * Stops polling only; pollingActive stays set, so the next ad break callback restarts it.
     */
    public void stopPolling() {
        cancelPollingTimer();
    }

    /**
     * Restarts the collection timer; the first round starts at once, since the delay is 0.
     */
    public void startCollection() {

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        if (collectionTimer != null) {
            collectionTimer.cancel();
            collectionTimer.purge();
            collectionTimer = null;
        }

        collectionTimer = new Timer();
        collectionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The same late-run skip as the other timers, with half of the round period as the limit.
                if (System.currentTimeMillis() - this.scheduledExecutionTime() < (InteractiveSource.getInstance().getDynamicInterval() / 2)) {
                    startCollectionRound();
                }
            }
        }, 0, InteractiveSource.getInstance().getDynamicInterval());
    }

    /**
     * Stops collection and uploads what is left, which is still subject to the 100-event minimum.
     * A stop already posted by startCollectionRound() will still run.
     */
    public void stopCollection() {

        if (collectionTimer != null) {
            collectionTimer.cancel();
            collectionTimer.purge();
            collectionTimer = null;
        }

        collector.stopCollecting(InteractiveSource.getInstance().getSonarSensors());
        collector.removeListener(SonarWorker.this);
        cancelUploadTimer();
        uploadSensorData();

    }
}

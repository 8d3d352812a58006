/*
 * Streams raw sensor readings to a remote service over a WebSocket and lets that service decide
 * when the interaction happened. The constructor opens the socket, and its onOpen sends a device
 * init message and sets initSent. start() launches a fixed-rate timer and sensor collection.
 * Sensor callbacks append readings to a shared batch builder under dataLock, and each timer tick
 * hands uploadData to the SDK executor, which builds, clears and sends the batch. A server reply
 * of true or ShakeDetected fires onInteraction; stop() tears down sensors, timer and socket in
 * that order.
 */
package com.obleno.sdk.interactiveAds.detection;

import android.content.Context;
import android.hardware.SensorEvent;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.csapi.adinfo.vo.adinteractive.InteractiveEvent;
import com.obleno.sdk.csapi.adinfo.vo.adinteractive.MethodInfo;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.InteractiveSource;
import com.obleno.sdk.sensor.InteractionDetection;
import com.obleno.sdk.sensor.SensorType;
import com.obleno.sdk.sonar.device.DeviceInfo;
import com.obleno.sdk.sonar.sensor.SensorCollector;
import com.obleno.sdk.sonar.sensor.SensorListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketInteractiveAd implements InteractiveAd, SensorListener {
    private static final String logTag = WebSocketInteractiveAd.class.getSimpleName();

    private Context context;
    private SensorCollector collector;
    private InteractiveEvent event;
    private InteractiveAdListener listener;

    /**
     * Stays null when the service URL is empty or fails to parse, and stop() sets it back to null.
     */
    WebSocketClient socket;
    /**
     * Set once the connection's init message is sent; sensor batches go only after it.
     */
    private volatile boolean initSent;
    /**
     * Holds every reading collected since the last flush; both onSensorChanged and the upload task
     * reach it only while holding dataLock.
     */
    private SonarMessages.SensorBatch.Builder dataBuilder;
    private final boolean enabled = true;

    /**
     * A one-permit semaphore used as a mutex between the sensor callback thread and the executor
     * thread that builds and clears the batch.
     */
    private final Semaphore dataLock = new Semaphore(1);
    private Timer timer;
    private HashMap<String, ArrayList<Object>> dataMap;

    /**
     * Used as both the initial delay and the period of the upload timer.
     */
    private int uploadIntervalMs;

    public WebSocketInteractiveAd(Context context, SensorCollector collector, InteractiveEvent event,
                                   String grServiceURL, int uploadInMs) {
        this.context = context;
        this.collector = collector;
        this.event = event;
        this.dataMap = new HashMap<>();
        this.uploadIntervalMs = uploadInMs;
        this.dataBuilder = SonarMessages.SensorBatch.newBuilder();

        // If parsing fails, uri stays null, no socket is created, and start() later reports
        // "WebSocket is null" through the listener.
        URI uri = null;
        try {
            uri = new URI(grServiceURL);
        } catch (URISyntaxException e) {
            Logger.log(LoggingBehavior.ERRORS, logTag, "Exception type: " + e.getClass().getSimpleName() + " with message: " + e.getMessage());
        } catch (Exception e) {
        }

        if (uri != null && !grServiceURL.isEmpty() ) {
            Map<String, String> httpHeaders = new HashMap<>();
            httpHeaders.put("Origin", "http://origin.example");

            // Per the Java-WebSocket client constructor, the last argument is the connect timeout
            // in milliseconds (10 seconds here).
            socket = new WebSocketClient(uri, new Draft_17(), httpHeaders, 10000) {

                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "WebSocket Opened");
                    try {
                        // initSent is set only after the init message has been sent without an
                        // exception; if building or sending it throws, initSent stays false and
                        // sendData drops every batch on this connection.
                        SonarMessages.InitMessage initMessage = DeviceInfo.createInitMessage(context, event);
                        byte[] initData = initMessage.toByteArray();
                        Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "WebSocket initMessage data.length=" + initData.length);
                        socket.send(initData);
                        initSent = true;
                    } catch (Exception e) {
                        Logger.log(LoggingBehavior.ERRORS, logTag, "Exception type: " + e.getClass().getSimpleName() + " with message: " + e.getMessage());

                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "WebSocket Closed " + reason);
                }

                @Override
                public void onError(Exception e) {
                    Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "WebSocket Error " + e.getMessage());
                    // The listener is called directly here, so it must be set by the time the
                    // connection can fail.
                    listener.onInteractionError(WebSocketInteractiveAd.this,new Error(e));
                }

                @Override
                public void onMessage(String message) {
                    Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "WebSocket receivedMessage=" + message);
                    // Boolean.parseBoolean is true only for "true" in any letter case, so "true",
                    // "TRUE" and "shakedetected" all trigger onInteraction, while any other text
                    // is only logged.
                    if( Boolean.parseBoolean(message) || message.equalsIgnoreCase("ShakeDetected")){
                        listener.onInteraction(WebSocketInteractiveAd.this);
                    }
                }
            };
            // connect() returns without waiting for the handshake; onOpen runs later on the
            // client's own thread.
            socket.connect();
        }
    }


    private void sendData(byte[] data){
        // Data is sent only while the socket is OPEN and its init message has gone. A batch flushed
        // before that or after the socket closes is cleared and not sent. The socket is read once,
        // as stop() may clear it meanwhile.
        WebSocketClient openSocket = socket;
        if (openSocket != null && initSent && openSocket.getReadyState() == WebSocket.READYSTATE.OPEN) {
            try {
                // A send failure is only logged; the caller has already cleared the builder, so
                // that batch's readings are gone.
                openSocket.send(data);
            } catch (Exception ex) {
                Logger.log(LoggingBehavior.ERRORS, logTag, "WebSocket ex=" + ex.toString());
            }
        }
    }

    /**
     * Runs on the shared executor rather than the timer thread. The lock is held through build,
     * clear and send, so sensor callbacks block until the send returns.
     */
    private void uploadData() {
        try {
            OblenoSDK.OBLENO_SONAR_POOL_EXECUTOR.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        //lock
                        dataLock.acquireUninterruptibly();
                        SonarMessages.SensorBatch data = dataBuilder.build();
                        // Clearing only after the build means readings that arrive meanwhile wait
                        // on the lock and land in the next batch rather than being lost between
                        // the two steps.
                        dataBuilder.clear();
                        sendData(data.toByteArray());
                    } catch (RuntimeException e) {
                        Logger.log(LoggingBehavior.ERRORS, logTag ,"uploadData() exception=" + e.toString() );
                    }
                    finally
                    {
                        dataLock.release();
                    }
                }
            });
        } catch (Exception e) {
            // If the executor rejects the task, no flush happens on this tick and the readings
            // stay in the builder for the next one.
            Logger.log(LoggingBehavior.INFORMATIONAL, logTag ,"uploadData() exception=" + e.toString() );
        }
    }

    /**
     * The null check keeps repeated start() calls from creating a second timer. With an interval
     * of 500, flushes run at 500, 1000, 1500 ms and so on; fixed-rate scheduling runs late ticks
     * in quick succession. Timer rejects a period of zero or less, so the interval must be
     * positive.
     */
    private void startUploadTimer() {
        if (this.timer == null) {
            this.timer = new Timer();
            this.timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    uploadData();
                }
            }, uploadIntervalMs, uploadIntervalMs);
        }
    }

    /**
     * If values has fewer than three entries, the indexing exception is swallowed and the reading
     * keeps only the fields set before it. For example, a one-value event yields a reading with X
     * set and every other field at its default.
     */
    public static SonarMessages.SensorBatch.SensorReading buildSensorData(SensorEvent event) {

        SonarMessages.SensorBatch.SensorReading.Builder sensorData = SonarMessages.SensorBatch.SensorReading.newBuilder();
        try {
            sensorData.setX(event.values[0]);
            sensorData.setY(event.values[1]);
            sensorData.setZ(event.values[2]);
            sensorData.setAccuracy(event.accuracy);
            sensorData.setTimestamp(event.timestamp);
            // Records whether the app is in the background at the moment the reading is built, not
            // when the sensor fired.
            sensorData.setInBackground(OblenoSDK.isAppOnForeground() == false);
        } catch (Exception e) {
        }
        return sensorData.build();
    }

    /**
     * Start to monitor the required method of interactive
     */
    @Override
    public void start() {
        // start timer
        startUploadTimer();

        MethodInfo methodInfo = this.event.getMethodInteractiveInfo();
        InteractionDetection interaction = InteractiveSource.getInstance().getDetection(methodInfo.getMethodType());

        // Sensors start only when both the collector and the socket exist. Otherwise the upload
        // timer is already running, and the error names the collector first when both are missing.
        if (collector != null && socket != null) {
            collector.startCollecting(interaction.getSensors(), this);
        }
        else
        {
            // The listener must be set before start() on this path, since it is called directly.
            listener.onInteractionError(WebSocketInteractiveAd.this,
                    new Error(collector ==null?"Collector is null":"WebSocket is null"));
        }
    }

    @Override
    public void onAccuracyChanged(SensorType sensorType, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorType sensorType, SensorEvent event) {

        // Every sensor type delivered by the collector is appended; the semaphore is released in
        // finally so that a failed build cannot leave the lock held.
        try {
            //lock
            this.dataLock.acquireUninterruptibly();

            this.dataBuilder.addReading( buildSensorData(event));

        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, logTag, "Exception type: " + e.getClass().getSimpleName() + " with message: " + e.getMessage());
        }
        finally
        {
            this.dataLock.release();
        }

    }

    /**
     * Set the listener to receive callbacks from the interactive ad instance
     *
     * @param listener A {@link InteractiveAdListener} to listen for callbacks
     */
    @Override
    public void setListener(InteractiveAdListener listener) {
        this.listener = listener;
    }

    /**
     * Stop to monitor the required method for interactive, ie shutdown any background resources
     */
    @Override
    public void stop() {
        MethodInfo methodInfo = this.event.getMethodInteractiveInfo();
        InteractionDetection interactionDetection = InteractiveSource.getInstance().getDetection(methodInfo.getMethodType());

        if( collector != null ) {
            // Sensors stop first so that no new readings arrive. Readings still buffered are not
            // flushed.
            collector.stopCollecting(interactionDetection.getSensors());
            collector.removeListener(this);
        }

        if( timer != null ) {
            // cancel() stops future ticks, but a task already handed to the executor can still
            // run. It then finds the socket closed or null and sends nothing.
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if(socket!=null) {
            // sendData reads this field once, so a concurrent flush sees either the closing
            // socket, whose state is no longer OPEN, or null.
            socket.close();
            socket = null;
        }
    }

    /**
     * The interactive event associated with the interactive ad
     *
     * @return the {@link InteractiveEvent} associated with this {@link InteractiveAd}
     */
    @Override
    public InteractiveEvent getEvent() {
        return event;
    }

}

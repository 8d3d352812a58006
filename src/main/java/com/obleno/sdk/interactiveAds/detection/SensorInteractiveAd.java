package com.obleno.sdk.interactiveAds.detection;

import android.hardware.SensorEvent;

import com.obleno.sdk.InteractiveSource;
import com.obleno.sdk.csapi.adinfo.vo.adinteractive.InteractiveEvent;
import com.obleno.sdk.csapi.adinfo.vo.adinteractive.MethodInfo;
import com.obleno.sdk.sensor.InteractionDetection;
import com.obleno.sdk.sensor.SensorType;
import com.obleno.sdk.sonar.sensor.SensorCollector;
import com.obleno.sdk.sonar.sensor.SensorListener;

/**
 * Detects a shake on the device from accelerometer samples kept in a sliding window of about half
 * a second.
 */
public class SensorInteractiveAd implements InteractiveAd, SensorListener {
    private InteractiveAdListener listener;
    private InteractiveEvent event;
    // Compared against the squared magnitude of the acceleration vector
    private int shakeThreshold = 15;
    SensorCollector collector;
    private final ShakeWindow window = new ShakeWindow();

    public SensorInteractiveAd(SensorCollector collector, InteractiveEvent event) {
        this.collector = collector;
        this.event = event;
    }

    private boolean exceedsThreshold(SensorEvent event) {
        float ax = event.values[0];
        float ay = event.values[1];
        float az = event.values[2];

        double magnitude = ax * ax + ay * ay + az * az;
        // Comparing squares avoids a square root: 15 * 15 = 225. A device at rest reads about 9.8
        // under gravity, which squares to about 96, below the threshold.
        return magnitude > shakeThreshold * shakeThreshold;
    }

    // Structs for tracking detected acceleration
    static class SamplePool{
        private Sample head;

        Sample acquire(){
            Sample acquired = this.head;
            if (acquired == null)
                acquired = new Sample();
            else {
                this.head = acquired.next;
            }

            return acquired;
        }

        void release(Sample sample){
            sample.next = this.head;
            this.head = sample;
        }
    }

    static class Sample {
        long timestamp;
        boolean accelerating;
        /**
         * The same link serves the window list and the pool's free list. A sample is in only one
         * of them at a time.
         */
        Sample next;
    }

    static class ShakeWindow {
        private final SamplePool pool = new SamplePool();

        private Sample head, tail;
        private int count;

        // Number of samples currently in the window which are "accelerating"
        private int acceleratingCount;

        // Clears all samples
        void clear() {
            // Returns every sample to the pool so it can be reused.
            while (head != null) {
                Sample oldHead = head;
                head = oldHead.next;
                pool.release(oldHead);
            }

            tail = null;
            count = acceleratingCount = 0;
        }

        // Removes old samples
        void evictBefore(long eventTime) {
            // Do not evict below 4 samples.
            while (count >= 4 && head != null && eventTime - head.timestamp > 0) {
                Sample oldHead = head;
                if (oldHead.accelerating) {
                    acceleratingCount--;
                }

                count--;
                head = oldHead.next;
                // This implies count == 0
                if (head == null) {
                    tail = null;
                }

                pool.release(oldHead);
            }
        }
        // Adds a new event to the window. Removes expired samples
        void add(long eventTime, boolean accelerating) {
            // Samples older than half a second are dropped; an event at 2.0 s evicts those before
            // 1.5 s.
            evictBefore(eventTime - NS_PER_SECOND / 2);

            // New tail
            Sample sample = pool.acquire();
            sample.timestamp = eventTime;
            sample.accelerating = accelerating;
            sample.next = null;
            if (tail != null) {
                tail.next = sample;
            }

            tail = sample;
            // If the head was null, it isn't anymore
            if (head == null) {
                head = sample;
            }

            count++;
            if (accelerating) {
                acceleratingCount++;
            }
        }

        boolean isShaking() {
            // Window must last at least 1/4 second
            return tail != null
                    && head != null
                    && tail.timestamp - head.timestamp >= NS_PER_SECOND/4
                    && acceleratingCount >= (count >> 1) + (count >> 2);
        }
    }

    // Number of nanoseconds in a second
    private static final long NS_PER_SECOND = 1000000000L;


    /**
     * Start to monitor the required method of interactive
     */
    @Override
    public void start() {
        MethodInfo methodInfo = this.event.getMethodInteractiveInfo();
        InteractionDetection interactionDetection = InteractiveSource.getInstance().getDetection(methodInfo.getMethodType());
        if( collector != null ) {
            collector.startCollecting(interactionDetection.getSensors(), this);
        }
    }

    @Override
    public void onAccuracyChanged(SensorType sensorType, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorType sensorType, SensorEvent event) {
        // Readings from any other sensor type are ignored.
        if (sensorType == SensorType.ACCELEROMETER) {
            final boolean accelerating = exceedsThreshold(event);
            window.add(event.timestamp, accelerating);
            if (window.isShaking()) {
                // The window is emptied after a detection, so the next shake must build up a fresh
                // window.
                window.clear();
                if (listener != null)
                    listener.onInteraction(SensorInteractiveAd.this);
            }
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
        if (collector != null) {
            collector.stopCollecting(interactionDetection.getSensors());
            collector.removeListener(this);
        }
        // The listener is nulled so a reading delivered after stop triggers no callback.
        listener = null;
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

/*
 * Lists the sensor kinds that sensor XML can name, each with a lowercase name. It maps them to and
 * from the integer type constants of android.hardware.Sensor. fromName matches a name
 * case-insensitively after trimming newlines. fromType looks the integer up in the static typeMap.
 * getType searches that map in reverse and caches what it finds. The four gesture entries have no
 * map entry. MICROPHONE is mapped to the key -1000000.
 */
package com.obleno.sdk.sensor;

import android.hardware.Sensor;

import com.obleno.sdk.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum SensorType {
    ACCELEROMETER("accelerometer"),
    MAGNETIC_FIELD("magnetic_field"),
    ORIENTATION("orientation"),
    GYROSCOPE("gyroscope"),

    LIGHT("light"),
    PRESSURE("pressure"),
    TEMPERATURE("temperature"),
    PROXIMITY("proximity"),
    GRAVITY("gravity"),
    ROTATION_VECTOR("rotation_vector"),
    RELATIVE_HUMIDITY("relative_humidity"),
    AMBIENT_TEMPERATURE("ambient_temperature"),
    MAGNETIC_FIELD_UNCALIBRATED("magnetic_field_uncalibrated"),
    GAME_ROTATION_VECTOR("game_rotation_vector"),
    GYROSCOPE_UNCALIBRATED("gyroscope_uncalibrated"),
    SIGNIFICANT_MOTION("significant_motion"),
    STEP_DETECTOR("step_detector"),
    STEP_COUNTER("step_counter"),
    GEOMAGNETIC_ROTATION_VECTOR("geomagnetic_rotation_vector"),
    HEART_RATE("heart_rate"),

    /**
     * The following gesture types have no mapping to a sensor type id.
     */
    TILT_DETECTOR("tilt_detector"),
    WAKE_GESTURE("wake_gesture"),
    GLANCE_GESTURE("glance_gesture"),
    PICK_UP_GESTURE("pick_up_gesture"),

    /**
     * Microphone is not an Android sensor; it is mapped to a custom type id.
     */
    MICROPHONE("microphone");

    /**
     * The map is wrapped as unmodifiable once built, so every lookup sees only the entries put in
     * the static block.
     */
    private static final Map<Integer, SensorType> typeMap;
    static {
        HashMap<Integer, SensorType> map = new HashMap<>();
        map.put(Sensor.TYPE_ACCELEROMETER,                 ACCELEROMETER);
        map.put(Sensor.TYPE_MAGNETIC_FIELD,                MAGNETIC_FIELD);
        map.put(Sensor.TYPE_ORIENTATION,                   ORIENTATION);
        map.put(Sensor.TYPE_GYROSCOPE,                     GYROSCOPE);
        map.put(Sensor.TYPE_LIGHT,                         LIGHT);
        map.put(Sensor.TYPE_PRESSURE,                      PRESSURE);
        map.put(Sensor.TYPE_TEMPERATURE,                   TEMPERATURE);
        map.put(Sensor.TYPE_PROXIMITY,                     PROXIMITY);
        map.put(Sensor.TYPE_GRAVITY,                       GRAVITY);
        map.put(Sensor.TYPE_ROTATION_VECTOR,               ROTATION_VECTOR);
        map.put(Sensor.TYPE_RELATIVE_HUMIDITY,             RELATIVE_HUMIDITY);
        map.put(Sensor.TYPE_AMBIENT_TEMPERATURE,           AMBIENT_TEMPERATURE);
        map.put(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED,   MAGNETIC_FIELD_UNCALIBRATED);
        map.put(Sensor.TYPE_GAME_ROTATION_VECTOR,          GAME_ROTATION_VECTOR);
        map.put(Sensor.TYPE_GYROSCOPE_UNCALIBRATED,        GYROSCOPE_UNCALIBRATED);
        map.put(Sensor.TYPE_SIGNIFICANT_MOTION,            SIGNIFICANT_MOTION);
        map.put(Sensor.TYPE_STEP_DETECTOR,                 STEP_DETECTOR);
        map.put(Sensor.TYPE_STEP_COUNTER,                  STEP_COUNTER);
        map.put(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR,   GEOMAGNETIC_ROTATION_VECTOR);
        map.put(Sensor.TYPE_HEART_RATE,                    HEART_RATE);
        // The custom key is negative, which keeps it apart from the positive Sensor constants.
        map.put(-1000000,                                  MICROPHONE);

        typeMap = Collections.unmodifiableMap(map);
    }

    private String sensorName;
    /**
     * A value of -1 means the type has not been looked up yet.
     */
    private int cachedType = -1;
    SensorType(String sensorName){
        this.sensorName = sensorName;
    }

    public static SensorType fromType(int sensorType){
        // Returns null for any integer without an entry, including the gesture types.
        return typeMap.get(sensorType);
    }

    public static SensorType fromName(String sensorName) {
        final String sensorNameTrimmed = Utils.trimNewlines(sensorName);
        if (sensorNameTrimmed != null && !sensorNameTrimmed.isEmpty()) {
            for (SensorType sensorType : values()) {
                // The loop scans values() in declaration order and returns the first name that
                // matches, ignoring case. For example, "Gyroscope" gives GYROSCOPE.
                if (sensorNameTrimmed.equalsIgnoreCase(sensorType.sensorName)) {
                    return sensorType;
                }
            }
        }
        return null;
    }

    public String getSensorName() {
        return sensorName;
    }

    /**
     * @return The integer representation of the type, that was assigned by the {@link Sensor}.
     * The return value is -2 if no mapping has been found
     */
    public int getType() {
        // A negative value is never treated as cached. MICROPHONE's key of -1000000 is therefore
        // found again by a full search on every call, but the result is still -1000000.
        if (cachedType < 0) {
            for (Map.Entry<Integer, SensorType> entry : typeMap.entrySet()) {
                if (this == entry.getValue()) {
                    cachedType = entry.getKey();
                    return cachedType;
                }
            }
        }
        else {
            return cachedType;
        }
        // Only enum entries with no map entry reach this point, such as TILT_DETECTOR. They get -2
        // on every call.
        return -2;
    }
}

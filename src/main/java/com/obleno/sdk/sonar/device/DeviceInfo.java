package com.obleno.sdk.sonar.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import com.obleno.sdk.csapi.adinfo.vo.adinteractive.InteractiveEvent;
import com.obleno.sdk.interactiveAds.detection.SonarMessages;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Describes the device to the SDK's services.
 */
public class DeviceInfo {

    /**
     * The first message a detection service receives: the device and the interaction asked for.
     */
    public static SonarMessages.InitMessage createInitMessage(Context context, InteractiveEvent event) {
        SonarMessages.InitMessage.Builder builder = SonarMessages.InitMessage.newBuilder()
                .setDeviceModel(Build.MANUFACTURER + " " + Build.MODEL)
                .setOsVersion(Build.VERSION.RELEASE)
                .setAppPackage(context.getPackageName());
        if (event.getMethodInteractiveInfo() != null && event.getMethodInteractiveInfo().getMethodType() != null) {
            builder.setMethod(event.getMethodInteractiveInfo().getMethodType().getValue());
        }
        if (event.getActionInteractiveInfo() != null && event.getActionInteractiveInfo().getActionType() != null) {
            builder.setAction(event.getActionInteractiveInfo().getActionType().name());
        }
        return builder.build();
    }

    /**
     * A snapshot of the device's audio outputs, power and screen, each under its "...Infos" key as
     * a list of readings.
     */
    public static HashMap<String, Object> getPollingData(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        HashMap<String, Object> jack = new HashMap<>();
        jack.put("plugged", audioManager.isWiredHeadsetOn());
        HashMap<String, Object> bluetooth = new HashMap<>();
        bluetooth.put("connected", audioManager.isBluetoothA2dpOn());
        HashMap<String, Object> power = new HashMap<>();
        if (battery != null) {
            power.put("level", battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
            power.put("scale", battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
            power.put("plugged", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
        }
        HashMap<String, Object> light = new HashMap<>();
        light.put("screenOn", powerManager.isInteractive());

        HashMap<String, Object> data = new HashMap<>();
        data.put("jackInfos", listOf(jack));
        data.put("bluetoothInfos", listOf(bluetooth));
        data.put("powerInfos", listOf(power));
        data.put("lightInfos", listOf(light));
        data.put("timestamp", System.currentTimeMillis());
        return data;
    }

    private static ArrayList<Object> listOf(Object reading) {
        ArrayList<Object> list = new ArrayList<>();
        list.add(reading);
        return list;
    }
}

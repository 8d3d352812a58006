/*
 * Pairs a SensorType with its SensorSettings and parses such pairs from DOM sensor elements.
 * parseList collects every sensor element under the first node of the given list. parse reads each
 * element's name child and drops elements that have none. The package-private constructor maps the
 * name to a SensorType and reads the settings from the same element.
 */
package com.obleno.sdk.sensor;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SensorInfo {
    private SensorType sensorType;
    private SensorSettings settings;

    public SensorInfo(SensorType sensorType, SensorSettings settings) {
        this.sensorType = sensorType;
        this.settings = settings;
    }

    SensorInfo(Node n, String sensorName) {
        // fromName returns null for an unknown name, so sensorType can be null while the settings
        // are still parsed.
        this.sensorType = SensorType.fromName(sensorName);
        this.settings = new SensorSettings(n);
    }

    /**
     * Parses the given sensor node containing the sensor name and its settings.
     * Returning null for a sensor node without a name element
     */
    public static SensorInfo parse(Node nSensor) {
        String sensorName = readSensorName(nSensor);
        if (sensorName == null) {
            return null;
        }

        return new SensorInfo(nSensor, sensorName);
    }

    public static List<SensorInfo> parseList(NodeList nodeSensorParent) {
        List<SensorInfo> sensorInfoList = new ArrayList<>();
        // getElementsByTagName finds sensor elements at any depth under the first node, not just
        // direct children.
        NodeList nSensors = ((Element)nodeSensorParent.item(0)).getElementsByTagName("sensor");
        for(int j = 0; j < nSensors.getLength(); j++){
            Node nSensor = nSensors.item(j);
            if(nSensor.getNodeType() == Element.ELEMENT_NODE) {
                SensorInfo sensorInfo = SensorInfo.parse(nSensor);
                if (sensorInfo != null) {
                    sensorInfoList.add(sensorInfo);
                }
            }
        }
        return sensorInfoList;
    }

    private static String readSensorName(Node nSensor) {
        NodeList children = nSensor.getChildNodes();
        String sensorName = null;
        for (int i = 0; i < children.getLength(); i++) {
            Node item = children.item(i);
            // Only the first name child counts. An empty name element has no child, so item(0) is
            // null and the next line throws.
            if (item.getNodeType() == Element.ELEMENT_NODE && item.getNodeName().equals("name")) {
                Node nType = item.getChildNodes().item(0);
                sensorName = nType.getTextContent();
                break;
            }
        }
        return sensorName;
    }

    public static List<SensorInfo> defaultSensors() {
        return new ArrayList<SensorInfo>() {{
            // The single default is an accelerometer with a sampling period of 45 and a report
            // latency of 0.
            add(new SensorInfo(SensorType.ACCELEROMETER, new SensorSettings(45, 0)));
        }};
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    public SensorSettings getSettings() {
        return settings;
    }
}

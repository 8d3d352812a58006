/*
 * Holds a sensor's sampling period and report latency. The values are either given directly or
 * read from the frequency and latency child elements of a sensor node. Any child that is missing
 * leaves its value at the default of 0.
 */
package com.obleno.sdk.sensor;

import com.obleno.sdk.util.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A wrapper around the different settings that are available
 */
public class SensorSettings {
    /**
     * The sampling period for the sensor readings
     */
    public int samplingPeriod = 0;
    /**
     * The report latency of the sensor events
     */
    public int reportLatency = 0;

    public SensorSettings(){

    }

    public SensorSettings(int samplingPeriod, int latency) {
        this.samplingPeriod = samplingPeriod;
        this.reportLatency = latency;
    }

    public SensorSettings(Node nSensor) {
        NodeList children = nSensor.getChildNodes();
        // The locals start from the field defaults of 0. If a child tag repeats, the last one read
        // wins.
        int samplingPeriod = this.samplingPeriod;
        int reportLatency = this.reportLatency;
        for (int i = 0; i < children.getLength(); i++) {
            Node item = children.item(i);
            if (item.getNodeType() == Element.ELEMENT_NODE && item.getNodeName().equals("frequency")) {
                Node nSampleFreq = item.getChildNodes().item(0);
                // The frequency text is passed through Utils.clamp with bounds 0 and 1000000.
                // Integer.valueOf throws a NumberFormatException on non-integer text, including
                // text with surrounding spaces or newlines.
                samplingPeriod = Utils.clamp(Integer.valueOf(nSampleFreq.getTextContent()), 0, 1000000);
            }
            else if (item.getNodeType() == Element.ELEMENT_NODE && item.getNodeName().equals("latency")) {
                Node nLatency = item.getChildNodes().item(0);
                // The latency uses the same parsing, with bounds 0 and Integer.MAX_VALUE.
                reportLatency = Utils.clamp(Integer.valueOf(nLatency.getTextContent()), 0, Integer.MAX_VALUE);
            }
        }

        this.samplingPeriod = samplingPeriod;
        this.reportLatency = reportLatency;
    }
}

/*
 * Describes one interaction method, such as shake, tap or voice command, with a confidence level
 * and the sensors it needs. A detection is built either directly or from an XML DOM element.
 * parseInteractions walks the children of the first node in its list and builds a detection from
 * each element child. The Node constructor asks SensorInfo.parseList for that element's sensors.
 * Only detections with a type and at least one sensor are kept. defaultInteractions returns a
 * fixed set of three detections.
 */
package com.obleno.sdk.sensor;

import com.obleno.sdk.csapi.adinfo.vo.adinteractive.types.MethodType;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InteractionDetection {
    private MethodType type;
    /**
     * The 0.5 default survives only when the node name lacks the sdk-ad-interaction- prefix.
     */
    private double confidence = 0.5;
    private List<SensorInfo> sensors;
    public InteractionDetection(MethodType type, double confidencyLevel, List<SensorInfo> sensors) {
        this.type = type;
        this.confidence = confidencyLevel;
        this.sensors = sensors;
    }

    /**
     * Parses the given node from the request sdk-ad-interaction containing the interaction method type
     * and the required sensors.
     * The type is left unset for a node whose name does not start with sdk-ad-interaction-.
     */
     public InteractionDetection(Node nInteraction) {
        String methodName = nInteraction.getNodeName();
        if (methodName.startsWith("sdk-ad-interaction-")) {
            // For example, "sdk-ad-interaction-shake" leaves "shake" to pass to
            // MethodType.fromType.
            methodName = methodName.substring("sdk-ad-interaction-".length());
            Element element = (Element)nInteraction;
            NodeList confNode = element.getElementsByTagName("confidencyLevel");
                // This reads the text of the first confidencyLevel element's first child. A
                // missing or empty element makes item(0) null and throws a NullPointerException.
                // Non-numeric text throws a NumberFormatException from Double.valueOf.
                String confidencyString = confNode.item(0).getChildNodes().item(0).getTextContent();
                double parsedConfidency = Double.valueOf(confidencyString);
            this.type = MethodType.fromType(methodName);
            this.confidence = parsedConfidency;
        }

        // Sensors are parsed even when the prefix did not match. getElementsByTagName searches all
        // descendants and needs at least one sensors element.
        this.sensors = SensorInfo.parseList(((Element)nInteraction).getElementsByTagName("sensors"));
    }

    public static List<InteractionDetection> parseInteractions(NodeList interactionNodes) {
        List<InteractionDetection> detectionInfoList = new ArrayList<>();
        // Only the first node of the list is used. An empty list gives null here, and the loop
        // then throws.
        Node interactions = interactionNodes.item(0);
        for(int i = 0; i < interactions.getChildNodes().getLength(); i++){

            Node node = interactions.getChildNodes().item(i);
            // Text and whitespace children between elements are skipped.
            if(node.getNodeType() == Element.ELEMENT_NODE) {
                InteractionDetection interaction = new InteractionDetection(node);
                if(interaction.type != null && interaction.sensors.size() != 0){
                    detectionInfoList.add(interaction);
                }
            }
        }
        return detectionInfoList;
    }

    public static List<InteractionDetection> defaultInteractions() {
        return new ArrayList<InteractionDetection>() {{
            // All three defaults use confidence 0.30. Each SensorSettings takes a sampling period
            // and a report latency of 0.
            add(new InteractionDetection(MethodType.SHAKE, 0.30,
                    new ArrayList<SensorInfo>() {{
                        add(new SensorInfo(SensorType.ACCELEROMETER, new SensorSettings(60, 0)));
                    }}
            ));
            add(new InteractionDetection(MethodType.TAP, 0.30,
                    new ArrayList<SensorInfo>() {{
                        add(new SensorInfo(SensorType.ACCELEROMETER, new SensorSettings(60, 0)));
                        add(new SensorInfo(SensorType.GYROSCOPE, new SensorSettings(30, 0)));
                    }}
            ));
            add(new InteractionDetection(MethodType.VOICE_COMMAND, 0.30,
                    new ArrayList<SensorInfo>() {{
                        add(new SensorInfo(SensorType.MICROPHONE, new SensorSettings(3, 0)));
                    }}
            ));
        }};
    }
    public MethodType getType() {
        return type;
    }

    public List<SensorInfo> getSensors() {
        return sensors;
    }
}

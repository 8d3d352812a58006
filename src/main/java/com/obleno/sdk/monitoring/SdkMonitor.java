/*
 * Reads monitoring settings from an XML configuration, builds event senders from them, and
 * forwards reported attribute maps to every sender when the level and category allow. All state is
 * static and shared. configure must succeed before report sends anything. Any parse failure,
 * unknown level, missing sender or empty category list calls reset, which returns to the disabled
 * state. Once monitoring is enabled, later configure calls are ignored.
 */
package com.obleno.sdk.monitoring;

import android.app.Application;

import com.obleno.sdk.monitoring.sender.EventSender;
import com.obleno.sdk.monitoring.sender.SenderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SdkMonitor {

    /**
     * Levels are ordered by value. A report passes when the configured level is at least the
     * report's level, so a Verbose(3) setting passes Error, Debug and Verbose reports.
     */
    public enum MonitoringLevel {
        Unknown(-1),
        None(0),
        Error(1),
        Debug(2),
        Verbose(3);

        private final int value;

        MonitoringLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static final String logTag = SdkMonitor.class.getSimpleName();

    private static List<EventSender> senders;
    private static List<String> categories;
    /**
     * Starts at None, so isEnabled is false until configure succeeds.
     */
    private static int monitoringLevel = MonitoringLevel.None.getValue();

    public static void configure(Application application, NodeList nodeList) {
        try {
            // Only the first node of the list is read.
            if (null != nodeList && nodeList.getLength() > 0 && !isEnabled()) {
                // Integer.valueOf throws on non-numeric text, and a missing tag makes item(0)
                // null; both are caught below and reset.
                monitoringLevel = Integer.valueOf(((Element) nodeList.item(0)).getElementsByTagName("sdk-monitoring-level").item(0).getTextContent());
                if (monitoringLevel <= MonitoringLevel.None.getValue()) {
                    reset();
                } else {
                    senders = SenderFactory.createSenders(application, ((Element) nodeList.item(0)).getElementsByTagName("sdk-monitoring-services"));

                    if (null != senders && senders.size() != 0) {
                        categories = new ArrayList<>();
                        // Only element children count, so whitespace text between the category
                        // tags is skipped.
                        NodeList categoriesNodeList = ((Element) nodeList.item(0)).getElementsByTagName("sdk-monitoring-categories").item(0).getChildNodes();
                        for (int i = 0; i < categoriesNodeList.getLength(); i++) {
                            Node categoryNode = categoriesNodeList.item(i);
                            if (categoryNode.getNodeType() == Element.ELEMENT_NODE) {
                                categories.add(categoryNode.getTextContent());
                            }
                        }

                        // isEnabled needs at least one category, so an empty list disables
                        // monitoring.
                        if (categories.size() <= 0) {
                            reset();
                        }
                    } else {
                        reset();
                    }
                }
            }
        } catch (Exception e) {
            reset();
        }
    }
    public static void report(MonitoringLevel level, Map<String, Object> attributesMap) {
        try {
            // Example: with level Debug(2) and categories ["network"], report(Error, {category:
            // "network"}) is dispatched, while report(Verbose, ...) or category "ui" is dropped.
            // Exceptions from any sender are swallowed here.
            if (isEnabled() && monitoringLevel >= level.getValue() && (null == categories || categories.contains(attributesMap.get("category")))) {
                dispatch(attributesMap);
            }
        } catch (Exception e) { }
    }

    private static void dispatch(Map<String, Object> attributesMap) {
        // senders is non-null here, because every path that leaves it null or empty also clears
        // categories, which keeps isEnabled false.
        for (EventSender sender : senders) {
            sender.send(attributesMap);
        }
    }

    public static boolean isEnabled() {
        return monitoringLevel > MonitoringLevel.None.getValue() && null != categories && categories.size() > 0;
    }

    private static void reset() {
        senders = null;
        categories = null;
        monitoringLevel = MonitoringLevel.None.getValue();
    }
}

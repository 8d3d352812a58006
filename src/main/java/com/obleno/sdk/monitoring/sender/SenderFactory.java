/*
 * Builds the event senders from the sdk-monitoring-services configuration. It reads the
 * sdk-monitoring-service elements under the first node and creates a sender for each one whose
 * name attribute it recognises. Only "Amazon-Mobile-Analytics" is handled; other names, and
 * senders whose creation returned null, are skipped. The list may come back empty, which
 * SdkMonitor treats as disabled.
 */
package com.obleno.sdk.monitoring.sender;

import android.app.Application;

import com.obleno.sdk.monitoring.amazon.AmazonAnalyticsSender.AmazonSenderFactory;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SenderFactory {
    public static List<EventSender> createSenders(Application application, NodeList nodeList) {
        List<EventSender> senders = new ArrayList<>();
        // If the services element is absent, item(0) is null and this throws, which
        // SdkMonitor.configure catches and resets.
        NodeList services = ((Element)nodeList.item(0)).getElementsByTagName("sdk-monitoring-service");
        for (int i = 0; i < services.getLength(); i++) {
            Element node = (Element) services.item(i);
            switch (node.getAttribute("name")) {
                case "Amazon-Mobile-Analytics":
                    EventSender sender = AmazonSenderFactory.create(application, services.item(i));
                    if (null != sender) {
                        senders.add(sender);
                    }

                    break;
            }
        }

        return senders;
    }
}

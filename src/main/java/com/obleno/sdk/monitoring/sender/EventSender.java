/*
 * Destination for monitoring events; SdkMonitor hands each accepted attribute map to every
 * configured implementation.
 */
package com.obleno.sdk.monitoring.sender;

import java.util.Map;

public interface EventSender {
    void send(Map<String, Object> attributesMap);
}

/*
 * Lists the logging channels Logger can enable; toString returns each channel's label, which
 * Logger reports as "behavior".
 */
package com.obleno.sdk.debug;

public enum LoggingBehavior {
    DEVELOPER_ERRORS("developer_errors"),   // Log potential developer errors.
    INFORMATIONAL("informational"),
    ERRORS("obleno_sdk_errors"),
    NETWORK_REQUESTS("network_requests");

    private String description;

    LoggingBehavior(String desc) {
        description = desc;
    }

    @Override
    public String toString() { return description; }
}

/*
 * Maps action identifiers from interactive ad JSON to constants, matching case-insensitively.
 */
package com.obleno.sdk.csapi.adinfo.vo.adinteractive.types;

/**
 * This enum is the list of available actions for interactive ads
 */

public enum ActionType {
    UNKNOWN("unknown"),
    DOWNLOAD_PASS_FILE("downloadPassFile"),
    DOWNLOAD_IMAGE_FILE("downloadImageFile"),
    CALL("call"),
    SEND_EMAIL("sendEmail"),
    NAVIGATE("navigate"),
    BROWSE("browse");

    String value;
    ActionType(String val) {
        value = val;
    }

    /**
     * Null or empty input gives null, and a match gives its constant; for example, "SendEmail"
     * gives SEND_EMAIL. Any other text falls back to UNKNOWN.
     */
    public static ActionType fromType(String type) {
        if (type == null || type.isEmpty()) {
            return null;
        }

        ActionType[] allTypes = ActionType.values();
        for (ActionType t: allTypes) {
            if (type.equalsIgnoreCase(t.value)) {
                return t;
            }
        }
        return ActionType.UNKNOWN;
    }

}

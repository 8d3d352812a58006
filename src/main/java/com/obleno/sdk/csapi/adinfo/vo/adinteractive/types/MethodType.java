/*
 * Maps trigger identifiers from interactive ad JSON to constants, ignoring case.
 */
package com.obleno.sdk.csapi.adinfo.vo.adinteractive.types;

/**
 * This enum is the list of available method types for interactive ads
 */
public enum MethodType {
    SHAKE("shake"),
    TAP("tap"),
    VOICE_COMMAND("voice-command");

    String value;
    MethodType(String val) {
        value = val;
    }

    /**
     * Unlike ActionType there is no fallback constant: null, empty or unmatched text all return
     * null, while "Voice-Command" gives VOICE_COMMAND.
     */
    public static MethodType fromType(String methodType) {
        if (methodType == null || methodType.isEmpty()) {
            return null;
        }

        MethodType[] arr = MethodType.values();
        for (MethodType t: arr) {
            if (methodType.equalsIgnoreCase(t.value)) {
                return t;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

}

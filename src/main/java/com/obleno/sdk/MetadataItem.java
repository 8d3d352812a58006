/*
 * Plain mutable holder whose one constructor sets all three public fields; OblenoSDK.onMetadata
 * accepts one item or a list of them.
 */
package com.obleno.sdk;

/**
 * One metadata entry of a stream: a key (null when the source has none), its text and the playback
 * position in milliseconds it belongs to.
 */
public class MetadataItem {
    public String key;
    public String value;
    public long position;

    public MetadataItem(String key, String value, long position) {
        this.key = key;
        this.value = value;
        this.position = position;
    }
}

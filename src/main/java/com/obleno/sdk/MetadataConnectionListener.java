/*
 * Callback an app implements to receive a stream's metadata as it arrives: item batches through
 * onMetadata, and the stream's detail map through onReceivedDetailsInfo.
 */
package com.obleno.sdk;

import java.util.List;
import java.util.Map;

/**
 * Receives the metadata long-polled from a stream, on the main thread. Setting it in the playback
 * configuration turns the long-poll on; the SDK holds it weakly.
 */
public interface MetadataConnectionListener {
    void onMetadata(List<MetadataItem> metadataItems);

    /**
     * The stream's details, sent with its first metadata answer.
     */
    void onReceivedDetailsInfo(Map<String, String> detailsInfo);
}

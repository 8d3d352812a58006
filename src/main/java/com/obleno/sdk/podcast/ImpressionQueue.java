/*
 * Keeps a persistent, size-capped queue of impression URLs in one static instance shared by the
 * whole process. setContext fixes the storage location and loads any previously saved list.
 * enqueue appends requests, trims the oldest until the total fits InteractiveSource's byte limit,
 * and saves. The iterator walks from newest to oldest, and removing through it updates the total
 * and saves. Every change rewrites the whole file.
 */
package com.obleno.sdk.podcast;

import android.content.Context;
import android.util.Log;

import com.obleno.sdk.InteractiveSource;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Impressions are kept oldest first and saved as JSON under files/obleno. setContext must come
 * before enqueue or removal, because save throws without it.
 */
public final class ImpressionQueue
{
    /**
     * Created eagerly; every static method works on this one instance.
     */
    private static final ImpressionQueue instance = new ImpressionQueue();
    private static Context context;
    private static File queueDir;
    private static File queueFile;
    private static final Charset charset = Charset.forName("UTF-8");

    private RequestStore store;
    /**
     * Running sum of URL string lengths, counted in characters rather than encoded bytes; it is
     * not saved and is rebuilt by load.
     */
    private long queuedBytes;

    private ImpressionQueue()
    {
        store = new RequestStore();
        queuedBytes = 0;
    }

    public static int size()
    {
        // Works before setContext, returning the size of the empty initial store.
        return instance.store.requests.size();
    }

    public static void setContext(Context ctx)
    {
        context = ctx;
        queueDir = new File(context.getFilesDir(), "obleno");
        queueFile = new File(queueDir, "impressionQueue.json");
        // When the file can't be read, the failure is logged and the current in-memory store is
        // kept.
        load();
    }

    public static void enqueue(Collection<ImpressionRequest> reqList)
    {
        instance.store.requests.addAll(reqList);
        for (ImpressionRequest req : reqList) {
            // Example: adding URLs of 40 and 60 characters raises the total by 100.
            instance.queuedBytes += req.getUrl().toString().length();
        }

        // Drop the oldest requests while the queue is over its size limit, keeping at least one
        while (instance.queuedBytes > InteractiveSource.getInstance().getMaxImpressionQueueBytes() && instance.store.requests.size() > 1) {
            // Example: with a limit of 150, a queue of [80, 50] plus a new 60 totals 190, so the
            // 80 is dropped, leaving 110. A single 200-character request stays even though it
            // exceeds the limit.
            instance.queuedBytes -= instance.store.requests.get(0).getUrl().toString().length();

            instance.store.requests.remove(0);
        }
        save();
    }

    /**
     * The iterator has already taken the request out of the list; this only corrects the total and
     * saves.
     */
    private static void releaseRequest(ImpressionRequest req)
    {
        instance.queuedBytes -= req.getUrl().toString().length();
        save();
    }

    public static Iterator<ImpressionRequest> iterator() {
        // Iterates the live list, so adding to the queue during iteration makes the next iterator
        // call fail with ConcurrentModificationException.
        return new ReverseIterator(instance.store.requests);
    }

    private static Gson createGson()
    {
        final GsonBuilder builder = new GsonBuilder();
        // Dates such as a request's added time are written and read with this pattern.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return builder.create();
    }

    private static void save()
    {
        if (queueDir == null || queueFile == null) {
            throw new IllegalStateException("setContext not called before save");
        }

        Gson gson = createGson();
        String jsonString = gson.toJson(instance.store);
        // Creates the obleno folder on the first save; the result is not checked.
        queueDir.mkdirs();

        // Write to a temporary file first, then move it over the queue file
        File tempFile = new File(queueDir, "impressionQueue.json.tmp");
        FileOutputStream stream = null;

        try {
            stream = new FileOutputStream(tempFile);
            stream.write(jsonString.getBytes(charset));
        } catch (FileNotFoundException e) {
            Log.e("SafeReporting", String.format("Could not save request queue: %s", e.getMessage()));
            return;
        } catch (IOException e) {
            Log.e("SafeReporting", String.format("Could not save request queue: %s", e.getMessage()));
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) { }
            }
        }
        // If the rename fails, the old queue file stays and the temp file is left behind; the
        // in-memory queue is unaffected.
        if (!tempFile.renameTo(queueFile)) {
            Log.e("SafeReporting", String.format("Could not write %s", queueFile.getAbsolutePath()));
        }
    }

    private static void load() {
        if (queueFile == null) {
            throw new IllegalStateException("setContext not called before save");
        }

        Gson gson = createGson();
        // On first run the file doesn't exist, so FileNotFoundException is logged and the empty
        // store is kept.
        try (FileReader reader = new FileReader(queueFile)) {
            instance.store = gson.fromJson(reader, RequestStore.class);
        } catch (IOException e) {
            Log.e("SafeReporting", String.format("Could not read request queue: %s", e.getMessage()));
            return;
        } catch (JsonIOException e) {
            Log.e("SafeReporting", String.format("Could not read request queue: %s", e.getMessage()));
            return;
        } catch (JsonSyntaxException e) {
            Log.e("SafeReporting", String.format("Could not read request queue: %s", e.getMessage()));
            return;
        }

        // Recomputed because only the request list is persisted.
        instance.queuedBytes = 0;
        for (ImpressionRequest req : instance.store.requests) {
            instance.queuedBytes += req.getUrl().toString().length();
        }
    }

    /**
     * Serialised as {"requests": [...]}.
     */
    private static final class RequestStore {
        @SerializedName("requests")
        private final ArrayList<ImpressionRequest> requests = new ArrayList<>();
    }

    // Walks the queue from the newest request to the oldest
    private static final class ReverseIterator implements Iterator {
        @Override
        public boolean hasNext() {
            return listIterator.hasPrevious();
        }

        @Override
        public Object next() {
            // Goes through previous so that current is set for a later remove.
            return previous();
        }

        public ImpressionRequest previous() {
            current = listIterator.previous();
            return current;
        }

        @Override
        public void remove() {
            // The list removal happens first; calling remove before next makes ListIterator throw
            // IllegalStateException before the total is touched.
            listIterator.remove();
            ImpressionQueue.releaseRequest(current);
        }

        public ReverseIterator(List<ImpressionRequest> list) {
            // Starts after the last element, so the first previous returns the newest request.
            listIterator = list.listIterator(list.size());
        }
        private final ListIterator<ImpressionRequest> listIterator;
        private ImpressionRequest current = null;
    }
}

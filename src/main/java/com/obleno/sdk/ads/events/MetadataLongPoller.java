/*
 * Long-polls a metadata endpoint on a background thread and delivers metadata items to a listener
 * at their timed positions. start checks the URL and the AISSessionId cookie in the default
 * CookieManager, then builds the endpoint from the URL's scheme and host and loops. Each request
 * sends the last ETag as If-None-Match, and the first request also asks for details. The detail
 * fields go to the listener once, on the main looper, and metadata-list entries are queued in
 * pendingItems. With a player, deliveryTask releases each item when playback reaches its start and
 * notifies OblenoSDK and the listener; without a player, the listener receives the whole queue in
 * one call. Non-OK responses other than 512 double the backoff and count as failures, and after 10
 * in a row the poller stops itself.
 */
package com.obleno.sdk.ads.events;

import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.OblenoPlaybackSessionConfiguration;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.MetadataConnectionListener;
import com.obleno.sdk.MetadataItem;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.player.OblenoSimpleMediaPlayer;
import com.obleno.sdk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataLongPoller {
	private static final String logTag = MetadataLongPoller.class.getSimpleName();
	private Thread pollThread;
	private String etag = null;
	private boolean stopRequested;
	private WeakReference<MetadataConnectionListener> listenerRef;
	private HttpURLConnection connection;
	private		InputStream inputStream;
	private OblenoSimpleMediaPlayer player;
	/**
	 * Together with lastPositionSent, marks the newest item already queued, where the next scan of
	 * a response stops.
	 */
	private String lastMetadataText = "";
	private final long initialBackoffMillis = 1000;
	/**
	 * Reset to 1000 on a 200 response and doubled on failures while below maxBackoffMillis, giving
	 * 1000, 2000, …, 64000 and then 128000, after which it stops growing.
	 */
	private long backoffMillis = initialBackoffMillis;
	private long maxBackoffMillis = 120000;
	private int failureCount = 0;
	private int maxFailures = 10;
	private boolean firstRequest = true;
	private boolean notifySdk = true;

	/**
	 * Scans items in order and queues each one until it meets the last recorded text and position.
	 * Both start and metadata are read as JSON strings.
	 */
	private void parseMetadataList(JSONArray metadataList) throws JSONException {
		String metadataReceived = "";

		for(int i = 0; i <= metadataList.length()-1 ;i++) { // start == position
			JSONObject metadataItem = (JSONObject)metadataList.get(i);

			long position = Long.parseLong((String)metadataItem.get("start"));
			// Single-argument URLDecoder.decode uses the platform default charset.
			String metadata=URLDecoder.decode((String)metadataItem.get("metadata"));

			if (metadata.equals(lastMetadataText) && position == lastPositionSent) break;

			// maxPositionSeen keeps the largest start across all responses; on a tie, the later
			// item's text becomes metadataReceived.
			if (position >= maxPositionSeen) {
				maxPositionSeen = position;
				metadataReceived = metadata;
			}

			pendingItems.add(new MetadataItem(null, metadata, position));
		}

		if (pendingItems.isEmpty()) {
			return;
		} else if (player != null) {
			// Only the pending delivery is replaced; the details posted just before stay queued.
			handler.removeCallbacks(deliveryTask);
			// The delay is the first pending start minus the player position; with a start of
			// 45000 and a position of 42000, delivery runs in 3000 ms, and a negative delay runs
			// at once.
			handler.postDelayed(deliveryTask, pendingItems.get(0).position - player.getCurrentPosition());
		} else if (listenerRef.get() != null) {
			// Without a player, the queue is delivered as a snapshot, and only the snapshot items
			// are removed, so items the poll thread adds in the meantime stay queued.
			handler.post(new Runnable() {
				public void run() {
					if (listenerRef.get() != null) {
						List<MetadataItem> items = new ArrayList<MetadataItem>(pendingItems);
						listenerRef.get().onMetadata(items);
						pendingItems.removeAll(items);
					}
				}
			});
		}

		if (!metadataReceived.isEmpty()) {
			lastPositionSent = maxPositionSeen;
			lastMetadataText = metadataReceived;
		}
	}

	/**
	 * Runs on the main looper and delivers at most the head item per run. A due item is sent and
	 * the task is reposted for the next item's remaining time. An item that is not yet due is
	 * checked again after its remaining time, but no sooner than 100 ms.
	 */
	private Runnable deliveryTask = new Runnable() {
		@Override
		public void run() {

			if (pendingItems.size() > 0) {
				MetadataItem item = pendingItems.get(0);

				int delay = 100;

				if (item.position <= player.getCurrentPosition()) {

					if (notifySdk) {
						OblenoSDK.onMetadata(item);
					}

					if (listenerRef.get() != null) {
						listenerRef.get().onMetadata(new ArrayList<MetadataItem>() {{
							add(item);
						}});
					}

					pendingItems.remove(0);

					delay = 0;

					if (pendingItems.size() > 0) {
						MetadataItem nextItem = pendingItems.get(0);
						handler.postDelayed(this, Math.max(nextItem.position - player.getCurrentPosition(), delay));
					}
				} else {
					handler.postDelayed(this, Math.max(item.position - player.getCurrentPosition(), delay));
				}
			}
		}
	};

	/**
	 * Only the first parsed response counts; it sends every key except metadata-list as a string,
	 * and clearing firstRequest drops details=1 from later requests.
	 */
	private void parseDetails(JSONObject responseObject) throws JSONException {
		if (firstRequest) {
			firstRequest = false;

			final Map<String, String> detailsInfo = new HashMap<String, String>();

			Iterator<String> i = responseObject.keys();

			while (i.hasNext()) {
				String key = i.next();
				if (!key.equalsIgnoreCase("metadata-list")) {
					detailsInfo.put(key, String.valueOf(responseObject.get(key)));
				}
			}

			if (detailsInfo.size() > 0) {
				handler.post(new Runnable() {
					public void run() {
						if (listenerRef.get() != null) {
							listenerRef.get().onReceivedDetailsInfo(detailsInfo);
						}
					}
				});
			}
		}
	}

	private void closeConnection() {
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}

			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * The loop checks stopRequested at the top of each iteration. removeCallbacksAndMessages(null)
	 * drops every pending delivery and details post, and any undelivered items stay in
	 * pendingItems.
	 */
	public void stop() {
		stopRequested = true;
		closeConnection();
		handler.removeCallbacksAndMessages(null);
		Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "stop", Logger.Category.AUDIO_STREAM_ACCESS);
	}

	private long lastPositionSent = -1;
	private long maxPositionSeen = -1;
	private Handler handler;
	private List<MetadataItem> pendingItems;

	public MetadataLongPoller() {
		handler = new Handler(Looper.getMainLooper());
		lastPositionSent = -1;
		maxPositionSeen = -1;
		// The poll thread adds items while the main looper reads and removes them; copy-on-write
		// iteration gives each pass a snapshot.
		pendingItems = new CopyOnWriteArrayList<>();
	}

	/**
	 * configuration must be non-null. Nothing is started when the URL is empty, when the default
	 * cookie handler is not a CookieManager, or when no non-empty AISSessionId cookie exists for
	 * the URL.
	 */
	public void start(String urlString, final OblenoPlaybackSessionConfiguration configuration) {

		if (urlString == null || urlString.isEmpty()) {
			Logger.log(LoggingBehavior.DEVELOPER_ERRORS, logTag, logTag + ": url can not be null or empty ");
			return;
		}

		if (!(CookieHandler.getDefault() instanceof CookieManager)) {
			Logger.log(LoggingBehavior.DEVELOPER_ERRORS, logTag, logTag + ": default Cookie Handler is not set ");
			return;
		}

		CookieStore cookieStore = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
		List<HttpCookie> cookieList = cookieStore.get(URI.create(urlString));
		boolean sessionIDFound = false;

		for (HttpCookie cookie : cookieList) {
			if ("AISSessionId".equals(cookie.getName()) && cookie.getValue() != null && !cookie.getValue().isEmpty()) {
				sessionIDFound = true;
				break;
			}
		}

		if (!sessionIDFound) {
			Logger.log(LoggingBehavior.DEVELOPER_ERRORS, logTag, logTag + ": AISSessionId can not be null or empty ");
			return;
		}

		this.stopRequested = false;
		this.player = configuration.player;
		this.listenerRef = new WeakReference<MetadataConnectionListener>(configuration.listener);

		String[] urlSplit = urlString.split("/");

		if (urlSplit.length < 3) {
			Logger.log(LoggingBehavior.DEVELOPER_ERRORS, logTag, logTag + ": urlString has invalid format");
			return;
		}

		final String urlProcesed = urlSplit[0] + "//"+urlSplit[2]+"/metadata?type=json&aw_0_1st.cb=" + Utils.currentTimeSeconds() + "&longPolling=true";

		pollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					if (stopRequested) {
						break;
					}
					try {
						URL url;
						long startTime = System.currentTimeMillis();

						if (firstRequest) {
							url = new URL(urlProcesed + "&details=1");
							Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "init", Logger.Category.AUDIO_STREAM_ACCESS, url.toString());
						} else {
							url = new URL(urlProcesed);
						}

						connection = (HttpURLConnection) url.openConnection();

						connection.setRequestProperty("Cache-Control", "no-cache");
						// The 120000 ms timeouts let the server hold a long-poll request open for
						// up to two minutes.
						connection.setReadTimeout(120000);
						connection.setConnectTimeout(120000);

						if (etag != null && !etag.isEmpty()) {
							connection.setRequestProperty("If-None-Match", etag);
						}

						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							backoffMillis = initialBackoffMillis;
							failureCount = 0;

							final InputStream inputStream = connection.getInputStream();
							String responseString = Utils.readStream(inputStream, 1024, "UTF-8");

							if (responseString != null && !responseString.isEmpty()) {
								JSONObject responseObject = new JSONObject(responseString);

								if (listenerRef != null) {
									try {
										parseDetails(responseObject);
										if (responseObject.has("metadata-list")) {
											parseMetadataList(responseObject.getJSONArray("metadata-list"));
										}
									} catch (JSONException e) {
									}
								}
							}
						} else if (connection.getResponseCode() != 512) {
							// A 512 response neither grows the backoff nor counts as a failure,
							// and it also does not reset them.
							if (backoffMillis < maxBackoffMillis) backoffMillis *= 2;
							failureCount++;

							if (failureCount >= maxFailures) {
								stop();
								return;
							}

							// error
							if (connection != null && connection.getErrorStream() != null) {
								Utils.readStream(connection.getErrorStream(), 1024, "UTF-8");
							}
						}

						// Stored from every response that reaches this point; a missing header
						// gives null, and no If-None-Match is sent next time.
						etag = connection.getHeaderField("ETag");

						closeConnection();

						// Pads each cycle to at least backoffMillis: with a backoff of 4000 and a
						// request of 1500, it sleeps 2500, and a long poll that lasted longer does
						// not sleep at all.
						long connectionDuration = System.currentTimeMillis() - startTime;
						if (backoffMillis > connectionDuration)
							Thread.sleep(backoffMillis - connectionDuration);
					}
					catch(IOException e){
						// An IOException retries at once, with no sleep, backoff growth or failure
						// count.
						closeConnection();
					}
					catch (Throwable e) {
						// Any other throwable, including a response body that is not a JSON
						// object, ends polling.
						stopRequested = true;
						closeConnection();
						Logger.log(LoggingBehavior.ERRORS, logTag,"error", Logger.Category.AUDIO_STREAM_ACCESS, e.getMessage());
					}
				}
			}
		});

		pollThread.setPriority(Thread.MAX_PRIORITY);
		pollThread.setName("com.obleno.MetadataLongPolling");
		pollThread.start();
	}
}

/*
 * Downloads one URL on an executor and hands the listener a DownloadResult with the HTTP status
 * and either a decoded bitmap or UTF-8 text. The factory methods set the expected MIME type and
 * listener before starting the task, since fetch reads both on the worker thread. Every outcome
 * goes through deliverResult, and the finally block always releases the connection through
 * disconnect.
 */
package com.obleno.sdk.util;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.ads.events.CompanionAdManager;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Fetches one URL in the background and reports exactly one DownloadResult on success, timeout or
 * general failure, unless it is cancelled first. The listener is called from doInBackground, so
 * it runs on the worker thread, not the UI thread.
 */
public class ContentDownloadTask extends AsyncTask<String, Void, Void> {

	private static final String TAG = ContentDownloadTask.class.getSimpleName();

	/**
	 * Picks the decoding: a value containing "image" in any case, such as "image/png", decodes a
	 * bitmap; null or anything else is read as text.
	 */
	private String expectedMimeType;
	private DownloadListener listener;
	/**
	 * Kept as a field so that disconnect, which is synchronized and public, can close it from
	 * another thread; it is reset to null once closed.
	 */
	private HttpURLConnection connection;

	public static ContentDownloadTask download(String mimeType, DownloadListener listener, final String url) {
		return downloadOnExecutor(mimeType, listener, OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR, url);
	}

	public static ContentDownloadTask downloadOnExecutor(String mimeType, DownloadListener listener,
	                                                     Executor executor, final String url) {

		final ContentDownloadTask companionFetchTask = new ContentDownloadTask();

		// Both setters must run before executeOnExecutor so that the worker thread sees the
		// values.
		companionFetchTask.setExpectedMimeType(mimeType);
		companionFetchTask.setListener(listener);
		companionFetchTask.executeOnExecutor(executor, url);

		return companionFetchTask;
	}

	private void deliverResult(DownloadResult downloadResult) {
		// A cancelled task, replaced by a newer download, delivers nothing.
		if (listener != null && !isCancelled()) {
			listener.onResult(downloadResult);
		}
	}

	protected Void fetch(String... params) {
		try {
			URL url = new URL(params[0]);

			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(CompanionAdManager.companionTimeout);
			connection.setConnectTimeout(CompanionAdManager.companionTimeout);

			// Each value is read before getInputStream, which throws on error statuses and sends
			// control to the generic catch.
			int responseCode = connection.getResponseCode();
			String mimeType = connection.getContentType();
			String encoding = connection.getContentEncoding();
			InputStream is = connection.getInputStream();
			Object content;

			if (this.expectedMimeType != null && expectedMimeType.toLowerCase().contains("image")) {
				// Binary response
				content = BitmapFactory.decodeStream(is);

				// A mismatch with the response Content-Type is only logged; the decoded content is
				// still delivered.
				if (!this.expectedMimeType.equalsIgnoreCase(mimeType)) {
					Logger.log(LoggingBehavior.ERRORS, TAG, "MIME Types does not match. Excepted = " + this.expectedMimeType + " HttpResponse ContentType = " + mimeType);
				}
			} else {
				// Text response
				content = Utils.readStream(is, 1024, "UTF-8");
			}

			deliverResult(new DownloadResult(responseCode, content, mimeType, encoding));

		} catch (SocketTimeoutException e) {
			Logger.log(LoggingBehavior.ERRORS, TAG, TAG + " TimeoutException = " + CompanionAdManager.companionTimeout);
			// -2 marks a connect or read timeout, each limited to companionTimeout; the content is
			// an empty string rather than null.
			deliverResult(new DownloadResult(-2, "", "", ""));
		} catch (MalformedURLException e) {
			Logger.log(LoggingBehavior.ERRORS, TAG, "companion_ad_fetcher", Logger.Category.FETCHING_ADS, "bad url request");
			// -100 is shared with the generic failure below, so callers cannot tell a bad URL from
			// other errors by code alone.
			deliverResult(new DownloadResult(-100, "", "", ""));
		} catch (Throwable t) {
			//Handle Exception in error stream to improve debuggability
			try {
				// The error body is only logged; if connection is null or has no error stream, the
				// inner catch swallows the failure.
				String tryErrorStream = Utils.readStream(connection.getErrorStream(), 1024, "UTF-8");
				Logger.log(LoggingBehavior.ERRORS, TAG, " ErrorStream = " + tryErrorStream);
			} catch (Exception e) {
				//Doesn't matter if we fail
			}
			Logger.log(LoggingBehavior.ERRORS, TAG, "Exception type: " + t.getClass().getSimpleName() + " with message: " + t.getMessage());
			deliverResult(new DownloadResult(-100, "", "", ""));
		} finally {
			disconnect();
		}
		return null;
	}

	public synchronized void disconnect() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	public void setListener(DownloadListener downloadTaskListener) {
		this.listener = downloadTaskListener;
	}

	public void setExpectedMimeType(String mimeType) {
		this.expectedMimeType = mimeType;
	}

	@Override
	protected Void doInBackground(String... args) {
		return fetch(args);
	}

	/**
	 * Inner, non-static class, so each instance keeps a reference to the task that created it.
	 */
	public class DownloadResult {

		private int responseCode;
		private Object content;
		private String encoding;
		private String mimeType;

		DownloadResult(int responseCode, Object content, String mimeType, String encoding) {
			this.responseCode = responseCode;
			this.content = content;
			this.mimeType = mimeType;
			this.encoding = encoding;
		}

		public int getResponseCode() {
			return this.responseCode;
		}

		public Object getContent() {
			return this.content;
		}

		public String getEncoding() {
			return this.encoding;
		}

		public String getMimeType() {
			return this.mimeType;
		}
	}
}

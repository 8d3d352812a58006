package com.obleno.sdk.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.zip.GZIPInputStream;

/**
 * Helper class that implements several utility functions
 */

public class Utils {
	
	/**
	 * Clamp a value between min and max.
	 * @param val The value to threshold.
	 * @param min The lower bound.
	 * @param max The upper bound.
	 * @return The value, clamped.
	 */
	public static float clamp(float val, float min, float max ) {
		// If min is greater than max, the result is always min.
		return Math.max( min, Math.min( max, val ) );
	}

	/**
	 * Clamp a value between min and max.
	 *
	 * @param val The value to threshold.
	 * @param min The lower bound.
	 * @param max The upper bound.
	 * @return The value, clamped.
	 */
	public static int clamp(int val, int min, int max ) {
		return Math.max( min, Math.min( max, val ) );
	}

	/**
	 * Clamp a value between numbers.
	 *
	 * @param val The value to threshold.
	 * @param min The lower bound.
	 * @param max The upper bound.
	 * @return The value, clamped.
	 */
	public static long clamp(long val, long min, long max) {
		return Math.max(min, Math.min(max, val));
	}
	
	/**
	 * Format a double value and return given amount of decimals.
	 * If decimals is negative it will be replaced with 0.
	 * @param value double value
	 * @param decimals Number of decimals
	 * @return Given double value formatted as String with {@code decimals} values or empty string if an error occurs. 
	 */
	public static String formatDecimal(double value, int decimals) {
	    // A negative count would build an invalid format such as "%.-1f".
	    if (decimals < 0) {
	        decimals = 0;
        }
		
		String val = null;
		try {
			// Locale.US keeps '.' as the separator on any device. For example, 3.14159 with 2
			// decimals gives "3.14".
			val = String.format(Locale.US, "%." + decimals + "f", value);
		} catch (Exception e) {
		}
		
		if (val == null) {
			val = "";
		}
		return val;
	}
	
	/**
     * Returns the name/label of the application
     * 
     * @param context
     *            Context
     * @param packageManager
     *            Package Manager
     * @return Application name
     */
    public static String getAppName(Context context, PackageManager packageManager) {
        ApplicationInfo applicationInfo = null;
        
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Package name not found: " + e.getMessage());
        }
        
        // Falls back to "Unknown" when the package lookup fails.
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
    }

	/**
	 * parses the standard time format hh:mm:ss or hh:mm:ss.xxx
	 * @param standardTimeFormat
	 * @return the time in seconds or -1 if the standard time format was malformed
	 */
	public static int parseTimeToSeconds(String standardTimeFormat) {
		// A null input gives 0, not -1.
		if (standardTimeFormat != null) {
			String[] splittedString = standardTimeFormat.split(":");

			if (splittedString.length == 3) {
				// The fraction after '.' is dropped, not rounded, so "00:00:03.900" gives 3.
				int idxOfMs = splittedString[2].indexOf(".");
				boolean hasMs = idxOfMs != -1;

				splittedString[2] = hasMs ? splittedString[2].substring(0, idxOfMs) : splittedString[2];
				for (String str : splittedString) {
					int len = str.trim().length();
					// Each part must be exactly two chars after trimming, so "1:02:03" gives -1.
					if (len != 2) {
						return -1;
					}
				}
			} else {
				return -1;
			}

			// Hours up to 24 are accepted, while minutes and seconds stop at 59.
			if (XmlUtils.parseIntSafe(splittedString[1]) > 59 ||
					XmlUtils.parseIntSafe(splittedString[2]) > 59 ||
					XmlUtils.parseIntSafe(splittedString[0]) > 24) {
				return -1;
			}

			// For example, "01:02:03" gives 3600 + 120 + 3 = 3723.
			return XmlUtils.parseIntSafe(splittedString[0]) * 3600 +
					XmlUtils.parseIntSafe(splittedString[1]) * 60 +
					XmlUtils.parseIntSafe(splittedString[2]);
		} else {
			return 0;
		}
	}

	/**
	 * Returns the current time in seconds plus a number between 0 and 999
	 */
	public static long currentTimeSeconds() {
		long currentTime = System.currentTimeMillis() / 1000;
		// The random 0..999 second offset means results are neither the exact time nor increasing
		// between calls.
		int extra = new Random().nextInt(1000);
		return currentTime + extra;
	}

    /**
     * Read stream using the choosen encoding 
     * @param inputStream Input Stream
     * @param chunkSize Buffer Size
     * @param encoding Encoding name 
     * @return Stream in given encoding
     * @throws IOException Cannot read the stream/bad input stream
     */
    public static String readStream(InputStream inputStream, int chunkSize, String encoding) throws IOException {
        
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // chunkSize must be positive, since a zero-length buffer never reaches end of stream.
        byte[] byteBuffer = new byte[chunkSize];
        
        int length;
        
        while ((length = inputStream.read(byteBuffer)) != -1) {
            byteArrayOutputStream.write(byteBuffer, 0, length);
        }
        
        String readStream = byteArrayOutputStream.toString(encoding);
        byteArrayOutputStream.close();
        // This method closes the caller's input stream after a successful read.
        inputStream.close();
        
        return readStream;
    }
	
	/**
	 * GUNZIP
	 * @param gzip gzip compressed content 
	 * @return Uncompressed String content 
	 * @throws IOException Cannot read the stream/bad input stream
	 */
	public static String gunzip(byte[] gzip) throws IOException {
		
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(gzip);
		// Input and output both use 32-byte buffers.
		GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream, 32);
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] byteBuffer = new byte[32]; 
		
        int length;
        
        // The text is decoded once, from all the bytes, so no character is split between buffers.
        while ((length = gzipInputStream.read(byteBuffer)) != -1) {
            byteArrayOutputStream.write(byteBuffer, 0, length);
        }
        
        gzipInputStream.close();
        byteArrayInputStream.close();
        
        return byteArrayOutputStream.toString("UTF-8");
	}
	
	/**
	 * Merges 2 array lists of the same type if both of them have items and returns the result.
	 * Returns the filled array list if only one of them has items.
	 * Otherwise returns array2.
	 * @param array1
	 * @param array2
	 * @return
	 */
	public static ArrayList mergeLists(ArrayList array1, ArrayList array2){
		ArrayList result;
		
		// A new list is built only when both inputs have items. Otherwise one input is returned as
		// is, so later changes to the result also change that input.
		if (isNotEmpty(array1) && isNotEmpty(array2)){
			result = new ArrayList();
			result.addAll(array1);
			result.addAll(array2);
		}
		else if (isNotEmpty(array1)){
			result = array1;
		}
		else {
			//result can be empty or null if both are empty
			result = array2;
		}
		
		return result;
	}
	
	/**
	 * Plays the default notification sound.
	 * @param Context - calling activity
	 */
	public static void playDefaultRingtone(Context context){
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			r.play();
		} catch (Exception e){
			Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Exception type: " + e.getClass().getSimpleName() + " with message: " + e.getMessage());
		}
	}
	
	/**
	 * Vibrates the phone for a number of miliseconds.
	 * * @param Context - the calling activity, needed to access the vibrator service
	 * @param durationMiliseconds - how long the vibration will be; non-positive values use the default
	 */
	public static void vibrate(Context context, int durationMiliseconds){
		final int defaultVibration = 500; //default number of miliseconds for the vibration
		int usedDuration;
		
		// Zero or negative durations fall back to 500 ms.
		if (durationMiliseconds > 0){
			usedDuration = durationMiliseconds;
		}
		else {
			usedDuration = defaultVibration;
		}
		
		try {
		    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		    v.vibrate(usedDuration);
		} catch (Exception e){
			Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Exception type: " + e.getClass().getSimpleName() + " with message: " + e.getMessage());
		}
	}
	
	/**
	 * Shows a notification with a specific icon, text and title.
	 * If smallIcon is not greater than 0, the method will attempt to use the app's icon as small icon.
	 * @param context
	 * @param text
	 * @param title
	 * @param icon
	 * @param smallIcon
	 */
	public static void showNotification(final Context context, final String text, final String title, final String icon, final int smallIcon) {
		/*
		 * Must create the notification on a different thread than the UI, such that the icon can be downloaded
		 */
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			//will be kept as null if the icon cannot be found!
			Bitmap iconBitmap = null;
			//title of the notification
			String resolvedTitle = null;
			//package manager
			PackageManager appPackageManager = context.getPackageManager();
			//android system service for generating local notifications
			NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

			@Override
			public void run() {
				// The icon is downloaded synchronously on the pool thread. If that fails, the
				// notification is shown without a large icon.
				if (icon != null && !icon.isEmpty()){
					try {
						URL url = new URL(icon);
						InputStream iconStream = url.openConnection().getInputStream();
						iconBitmap = BitmapFactory.decodeStream(iconStream);
						iconStream.close();
					} catch (Exception e){
						Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Error getting notification bitmap: " + e.getMessage());
					}
				}

				if (title != null && !title.isEmpty()){
					resolvedTitle = title;
				}
				else {
					// A null or empty title falls back to the app label.
					resolvedTitle = Utils.getAppName(context, appPackageManager);
				}

				NotificationCompat.Builder notification = new NotificationCompat.Builder(context);

				if (text != null && !text.isEmpty()){
					notification.setContentText(text);
				}

				notification.setContentTitle(resolvedTitle);

				//set the large icon if it was downloaded
				if (iconBitmap != null){
					notification.setLargeIcon(iconBitmap);
				}

				if (smallIcon > 0){
					notification.setSmallIcon(smallIcon);
				}
				else {
					//use the icon from the app's manifest file
					try {
						notification.setSmallIcon(appPackageManager.getApplicationInfo(
								context.getApplicationContext().getPackageName(),
								PackageManager.GET_META_DATA
						).icon);
					} catch (Exception e){
						Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Error setting notification icon: " + e.getMessage());
					}
				}

				// Truncating the millis to int yields the notification id and the PendingIntent
				// request code, so each call gets its own notification unless two calls fall in
				// the same millisecond.
				int requestID = (int) System.currentTimeMillis();
				//launch the default app
				Intent resultIntent = appPackageManager.getLaunchIntentForPackage(context.getPackageName());
				// An already running activity is brought to the front and reused rather than
				// stacked again.
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestID, resultIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				notification.setContentIntent(resultPendingIntent);
				// Tapping the notification dismisses it.
				notification.setAutoCancel(true);

				// Send the notification
				try {
					notificationManager.notify(requestID, notification.build());
				} catch (Exception e){
					Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Error showing notification: " + e.getMessage());
				}
			}
		});
	}

	public static boolean isSimReady(TelephonyManager mTelephonyManager) {
	    int simState = mTelephonyManager.getSimState();
	    return (simState == TelephonyManager.SIM_STATE_READY);
	}

	/**
	 * A null list counts as empty.
	 */
	public static boolean isNotEmpty(ArrayList array){
		return array != null && array.size() > 0;
	}

	/**
	 * Round half up a double value and return the given amount of decimals.
	 * @param value double value
	 * @param decimals Number of decimals
	 * @return Given double value round halfup with {@code decimals} values
	 */
	public static double roundHalfUp(double value, int decimals) {

        // A negative scale would keep digits beyond the point instead of rounding.
        if (decimals < 0) {
            decimals = 0;
        }

        // BigDecimal(double) keeps the exact binary value, so 2.675 rounds to 2.67 at 2 decimals,
        // because the stored value is slightly below 2.675.
        BigDecimal bd = new BigDecimal(value);

        return bd.setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	public static boolean isNonBlank(String text) {
		// True only if at least one non-whitespace char exists, so "" and " \n" both give false.
		return text != null &&
				!text.equals("") &&
				!text.replaceAll("\\s", "").isEmpty();
	}

	/**
	 * Function used to replace macros from tracking URLs
	 * @param url 	Tracking url from which macros needs to be replaced
	 * @return 		Url with macros already replaced
	 */
    public static String replaceMacros(String url) {
        // Matching ignores case and accepts both [TIMESTAMP] and {TIMESTAMP}. All occurrences in
        // one URL get the same epoch-millis value.
        String urlToReturn = url.replaceAll("(?i:\\[TIMESTAMP\\]|\\{TIMESTAMP\\})", "" + (new Date().getTime()));
		// All RANDOM macros in one URL share a single value in 0..99999.
		urlToReturn = urlToReturn.replaceAll("(?i:\\[RANDOM\\]|\\{RANDOM\\})", "" + (new Random().nextInt(100000)));

        return urlToReturn;
    }

    public static String decodeBase64(String encodedString) {

        String decodedString = "";

        try {
            // The "gzip_" prefix marks gzip data that was Base64-encoded twice, so it is decoded
            // twice and then gunzipped. Any failure, including null input, is logged and gives "".
            if (encodedString.startsWith("gzip_")) {
                encodedString = encodedString.substring("gzip_".length());
                byte[] valueDecoded = Base64.decode(encodedString, Base64.DEFAULT);
                valueDecoded = Base64.decode(valueDecoded, Base64.DEFAULT);
                decodedString = gunzip(valueDecoded);
            } else {
                byte[] valueDecoded = Base64.decode(encodedString, Base64.DEFAULT);
                // Decoded bytes become text with the platform default charset.
                decodedString = new String(valueDecoded);
            }
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
        }

        return decodedString;
    }

	public static String trimNewlines(String string) {
		// Removes every CR and LF, including inner ones, so "a\nb" becomes "ab".
		return string == null ? null : string.trim().replaceAll("(\\r|\\n)", "");
	}
}

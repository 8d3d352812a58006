/*
 * Firebase JobDispatcher service whose jobs end at once, plus a helper that posts a local
 * notification. onStartJob returns false to tell the dispatcher no work is still running.
 * onStopJob returns false so a stopped job is not retried. The static payload field is shared
 * state: PushTagsHelper.getPayload hands its value to JavaScript, and it starts as null.
 */
package com.elvoria.gruvr.v11;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class PushJobService extends JobService
{
    private static final String TAG = "FirebaseJobService";
    public static String payload = null;
    private NotificationManager notificationManager;


    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "Performing long running task in scheduled job");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

    /**
     * Shows the payload as the notification text; tapping it opens MainActivity. Any failure is
     * logged.
     */
    public void generateNotification(Context context, String payload) {
        try {
            String title = "Gruvr V11";

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("usedfor", "");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets the tap fire this pending intent only once;
            // FLAG_ACTIVITY_CLEAR_TOP brings a running MainActivity to the top instead of stacking
            // another.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(payload)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // With the fixed id 0, each new notification replaces the one shown before rather than
            // adding a second.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        } catch (Exception e) {
            Log.e(TAG, "Could not post the notification", e);
        }
    }
}

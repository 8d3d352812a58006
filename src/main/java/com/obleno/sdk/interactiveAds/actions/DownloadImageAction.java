/*
 * Downloads an image through the system DownloadManager into the public Downloads directory and
 * opens it in an image viewer when done. execute picks the URL, registers downloadReceiver for
 * download-complete broadcasts, enqueues the request and stores its id in downloadId. The receiver
 * compares each broadcast's id with that field, reads the final status, unregisters itself and
 * completes the action. DownloadPassAction uses this class as its image fallback, which is why
 * fallbackImageURL is preferred whenever passFileURL is present.
 */
package com.obleno.sdk.interactiveAds.actions;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.obleno.sdk.csapi.adinfo.vo.adinteractive.ActionInfo;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public class DownloadImageAction extends InteractiveAction {

    /**
     * Only a broadcast whose id matches downloadId is handled; any other broadcast leaves the
     * receiver registered.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            long downloadID = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (downloadId == downloadID) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadID);
                Cursor cursor = downloadManager.query(query);
                // The query is filtered by a single id, so the first row is this download's row.
                cursor.moveToFirst();

                int status = cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
                // A content URI, which the viewer is allowed to read; a file URI would be refused.
                Uri savedFileUri = downloadManager.getUriForDownloadedFile(downloadID);
                int reason = cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_REASON));
                cursor.close();

                // Only success and failure send events. Paused, pending or running states still
                // fall through to unregistering and completing, so the action ends on any matching
                // broadcast.
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Intent openImageIntent = new Intent();
                        openImageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        openImageIntent.setAction(android.content.Intent.ACTION_VIEW);
                        openImageIntent.setDataAndType(savedFileUri, "image/*");
                        ctxt.startActivity(openImageIntent);

                        notifyEvent("downloaded");
                        break;

                    case DownloadManager.STATUS_FAILED:
                        notifyEvent("failed");
                        Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Image download failed with reason: " + reason);
                        break;

                    case DownloadManager.STATUS_PAUSED:
                        break;

                    case DownloadManager.STATUS_PENDING:
                        break;

                    case DownloadManager.STATUS_RUNNING:
                        break;
                }

                // Unregistering before completing means a repeated broadcast cannot complete the
                // action twice.
                ctxt.unregisterReceiver(this);
                notifyAction(DownloadImageAction.this);
            }
        }
    };
    /**
     * Set by execute before the download is enqueued, and read by the receiver when the broadcast
     * arrives.
     */
    DownloadManager downloadManager;

    long downloadId;


    DownloadImageAction(ActionInfo actionInfo) {
        super(actionInfo);
    }

    @Override
    public void execute(Context ctx) {
        String actionURL;

        // Valid params are either passFileURL with fallbackImageURL, or imageURL without
        // passFileURL. For example, passFileURL without fallbackImageURL fails even when imageURL
        // is also given.
        if ((actionInfo.getParams().containsKey("passFileURL") && !actionInfo.getParams().containsKey("fallbackImageURL"))
                || (!actionInfo.getParams().containsKey("passFileURL") && !actionInfo.getParams().containsKey("imageURL"))) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "imageURL missing");
            fail("error");
        }else {

            //check if passFileURL was provided and image downloaded is just a fallback
            if(actionInfo.getParams().containsKey("passFileURL")){
                actionURL = actionInfo.getParams().get("fallbackImageURL");
            }else{
                actionURL = actionInfo.getParams().get("imageURL");
            }

            Uri downloadUri = Uri.parse(actionURL);
            downloadManager = (DownloadManager) ctx.getSystemService(ctx.DOWNLOAD_SERVICE);

            try {
                // The receiver is registered before enqueue, so a fast completion broadcast is not
                // missed.
                ctx.registerReceiver(downloadReceiver, new IntentFilter(
                        DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file name and the default title come from the URL's last path segment; for
                // example, a URL ending in /img/sale.jpg is saved as sale.jpg in Downloads.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadUri.getLastPathSegment());

                if (actionInfo.getParams().containsKey("imageTitle"))
                    request.setTitle(actionInfo.getParams().get("imageTitle"));
                else
                    request.setTitle(downloadUri.getLastPathSegment());

                if (actionInfo.getParams().containsKey("imageDescription"))
                    request.setDescription(actionInfo.getParams().get("imageDescription"));

                // Completion is not reported here; it comes later from downloadReceiver.
                downloadId = downloadManager.enqueue(request);

                notifyEvent("started");
            } catch (Exception e) {
                Logger.log(LoggingBehavior.DEVELOPER_ERRORS, "InteractiveAds", "Missing permission: " + WRITE_EXTERNAL_STORAGE);
                // The receiver may or may not be registered, depending on where the exception
                // arose, so an IllegalArgumentException from unregistering is ignored.
                try {
                    ctx.unregisterReceiver(downloadReceiver);
                } catch (IllegalArgumentException notRegistered) {
                }
                fail("error");
            }
        }
    }

}

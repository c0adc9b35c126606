/*
 * Collects the files under external storage, skipping directory trees marked with a .nomedia file,
 * and asks the media scanner to scan them while a notification shows progress. onCreate prepares
 * the wake lock and notification builder that onHandleIntent and updateProgress share.
 * onHandleIntent acquires the lock, walks storage with scanDirectory into the sorted path set and
 * passes the whole set to MediaScannerConnection.scanFile. Each completion callback raises the
 * count, and updateProgress turns it into a percentage, releasing the lock and removing the
 * notification at 100.
 */
package com.vellatec.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;

import mp3.downloader.musicmobile.R;

public class MediaScannerService extends IntentService {


    private final String logTag = this.getClass().getSimpleName();
    /**
     * Counts scan callbacks; reset for each intent.
     */
    private int scannedCount = 0;
    private Context context;
    private PowerManager.WakeLock wakeLock;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private int notificationId = 406;
    /**
     * A TreeSet of canonical paths keeps them sorted and drops duplicates, such as one file
     * reached through two paths; as a field it keeps paths from earlier intents.
     */
    private TreeSet<String> pendingFiles = new TreeSet<String>();

    public MediaScannerService() {
        super("MediaScannerService");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(logTag, "onCreate...................");
        context = getApplicationContext();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle("Scanning in progress").setSmallIcon(R.drawable.ic_launcher);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "onDestroy...................");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(logTag, "onHandleIntent...................");
        // Released in updateProgress once the percentage reaches 100, or below when there is
        // nothing to scan.
        wakeLock.acquire();
        scannedCount = 0;
        File f = Environment.getExternalStorageDirectory();
        System.out.println(f.isFile());
        scanDirectory(f);
        System.err.println("pendingFiles " + pendingFiles.size());
        // No file means no scan callback, so updateProgress would never release the lock.
        if (pendingFiles.isEmpty()) {
            wakeLock.release();
        }
        MediaScannerConnection.scanFile(context,
                pendingFiles.toArray(new String[pendingFiles.size()]), null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        scannedCount++;
                        Log.i("scanFile", scannedCount + " path:" + path + " uri:" + uri);
                        updateProgress(scannedCount);
                    }
                });
        Log.i(logTag, "onHandleIntent end...................");
    }

    private void updateProgress(int progress) {
        // Integer division over the number of paths sent to scanFile: with 3 paths, the callbacks
        // give 33, 66 and 100, and only the last releases the lock and cancels the notification.
        int percentage = (progress * 100) / pendingFiles.size();
        notificationBuilder.setProgress(100, percentage, false).setContentText(percentage + "%");
        if (percentage == 100) {
            wakeLock.release();
            notificationManager.cancel(notificationId);
        } else {
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

    }

    // Recursively collects files, skipping directories marked with .nomedia
    private void scanDirectory(File file) {
        // The .nomedia test also runs on plain files, where it finds nothing; for a directory
        // holding .nomedia the whole subtree is skipped, not just its own files.
        boolean isDirectory = file.isDirectory();
        boolean nomedia = new File(file, ".nomedia").exists();
        if (isDirectory && !nomedia) {
            File[] entries = file.listFiles();
            // listFiles returns null for a directory that cannot be read, which is then passed
            // over.
            if (entries != null) {
                for (File f : entries) {
                    scanDirectory(f);
                }
            }
        }
        try {
            // Directories reach this check too but are not added; add returns false for a path
            // already in the set, so each path is logged once.
            if (file.isFile() && pendingFiles.add(file.getCanonicalPath())) {
                Log.e(logTag, file.getCanonicalPath());
            }
        } catch (IOException e) {
            // A file whose canonical path cannot be resolved is left out of the scan.
            e.printStackTrace();
        }
    }
}

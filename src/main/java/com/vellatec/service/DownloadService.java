/*
 * Queues track download requests that arrive through start intents and downloads them one at a
 * time in the background. onStartCommand adds the parcelled track to a shared set. When no
 * download is active, startNextDownload takes one track, asks MusicUtils for its stream data,
 * keeps the full-length MP3 URLs and hands them to a DownloadTask. The task streams the first URL
 * into the track's song file while updating a progress notification, then on the main thread
 * inserts the track into the database and passes it to saveTrackXml, or removes the partial file
 * and shows a failure. Both the task's end and a failed fetch clear the busy flag and start the
 * next queued request, and the service stops itself once the set is empty.
 */
package com.vellatec.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.vellatec.database.MusicDatabase;
import com.vellatec.media.MusicUtils;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.SoundCloudObj;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mp3.downloader.musicmobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {

    /**
     * LocalBinder declares no members, so binding gives a client nothing to call; work arrives
     * only through onStartCommand.
     */
    private final IBinder binder = new LocalBinder();
    private final String logTag = this.getClass().getSimpleName();
    private MusicUtils fetcher = new MusicUtils();
    /**
     * A HashSet keeps no order, so requests are taken in whatever order its iterator gives, not
     * necessarily the order they arrived.
     */
    private Set<SoundCloudObj> pendingRequests = new HashSet<SoundCloudObj>();
    /**
     * Set when a request is taken, cleared in finishDownload or after a failed fetch.
     */
    private boolean busy = false;
    /**
     * 256 KiB, that is 262144 bytes per read; progress is published once per read, so this also
     * sets how often the notification updates.
     */
    private int bufferSize = 1024 * 256;
    /**
     * Holds the task of the latest download; it is replaced on each start and not read anywhere in
     * this class.
     */
    private DownloadTask currentTask;

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    public class LocalBinder extends Binder {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "Download Service onStartCommand");
        // A sticky restart after the process was killed brings no intent, and the queue died with
        // the process: nothing is left to download.
        if (intent == null) {
            stopSelf(startId);
            return START_STICKY;
        }
        Bundle bundle = intent.getExtras();
        // Every extra is logged with its value and class; only the parcelable under "_id" is used,
        // as the track to download.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            Log.d(logTag, String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
        }

        // While a fetch or download is under way the request is only queued, and the running chain
        // picks it up from finishDownload or onFailure; otherwise it is queued and started at
        // once, so both branches go through the same set.
        if (busy) {
            SoundCloudObj track = bundle.getParcelable("_id");
            pendingRequests.add(track);
            Log.e(logTag, pendingRequests.size() + " exit from calling");

        } else {
            SoundCloudObj track = bundle.getParcelable("_id");
            pendingRequests.add(track);
            startNextDownload();
        }
        return START_STICKY;
    }

    /**
     * Takes one request and removes it before the fetch, so a later call cannot start the same one
     * again. Requests that come during the fetch are queued behind it.
     */
    private void startNextDownload() {
        Iterator<SoundCloudObj> iterator = pendingRequests.iterator();
        if (iterator.hasNext()) {
            final SoundCloudObj obj = iterator.next();
            iterator.remove();
            busy = true;
            Log.i(logTag, "Nexttask.......... fetch  " + pendingRequests.size());
            // The track id is sent as a string; the listener either turns the result into a
            // DownloadTask or reports a failure, and either way the queue keeps moving from there.
            fetcher.fetchSoundCloudTrack(this, String.valueOf(obj.getId()), new MusicUtils.ResultListener() {
                @Override
                public void onSuccess(Object trackList) {
                    try {
                        JSONObject json = new JSONObject(String.valueOf(trackList));
                        Iterator<String> keys = json.keys();
                        ArrayList<URL> urls = new ArrayList<URL>();
                        // Collect full-length MP3 stream URLs, skipping previews
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // The filter works on key names: a key "a_http_mp3" is kept, while
                            // "preview_http_mp3" and "a_http_aac" are dropped.
                            if (!key.contains("preview") && key.contains("http_mp3")) {
                                try {
                                    urls.add(new URL(json.getString(key)));
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // No task starts when no usable URL was found: that fails like a failed fetch.
                        if (urls.size() > 0) {
                            currentTask = new DownloadTask(DownloadService.this);
                            // execute is given a real DownloadRequest[] array, which is what lets
                            // doInBackground cast its Object... parameter back to
                            // DownloadRequest[].
                            currentTask.execute(new DownloadRequest[]{new DownloadRequest(urls, obj)});
                        } else {
                            onFailure(new MalformedURLException("no mp3 URL for " + obj.getId()));
                        }
                    } catch (JSONException e) {
                        // A result whose text is not a JSON object lands here and takes the same
                        // failure path as an empty URL list.
                        onFailure(e);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    // No task ran, so the failure is notified here, and the queue moves on as after
                    // a failed download.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this);
                    builder.setContentTitle(obj.getTitle()).setContentText("Failed").setSmallIcon(R.drawable.ic_launcher);
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(405, builder.build());
                    busy = false;
                    // Checking the set here keeps requests that were queued during the fetch from
                    // being dropped when this one fails.
                    if (pendingRequests.isEmpty()) {
                        stopSelf();
                    } else {
                        startNextDownload();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(logTag, "Download Service Create");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "Download Service Destroy");
    }


    /**
     * Pairs the candidate URLs with the track whose path, title and size the task reads and
     * updates.
     */
    private class DownloadRequest {
        public List<URL> urls;
        public SoundCloudObj track;

        public DownloadRequest(List<URL> urls, SoundCloudObj track) {
            this.urls = urls;
            this.track = track;
        }
    }

    /**
     * Params are DownloadRequest arrays passed as Object, progress values are running byte counts,
     * and the result is the finished track or null.
     */
    private class DownloadTask extends AsyncTask<Object, Long, Object> {
        private Context context;
        private boolean cancelled = false;
        private PowerManager.WakeLock wakeLock;
        private int totalBytes = 0;
        private NotificationCompat.Builder notificationBuilder;
        private NotificationManager notificationManager;
        private int notificationId = 405;
        private StorageHelper storageHelper;
        private MusicDatabase database;

        public DownloadTask(Context c) {
            context = c;
            storageHelper = new StorageHelper(c);
            database = new MusicDatabase(c);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A partial wake lock keeps the CPU running while the screen may be off;
            // finishDownload releases it.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setContentTitle("Download in progress").setSmallIcon(R.drawable.ic_launcher);
            // startNextDownload has already set this; setting it again keeps it true for the whole
            // run.
            busy = true;
        }

        protected SoundCloudObj downloadTrack(DownloadRequest... requests) {
            Log.d(logTag, "--------------------Download start ------------------");
            SoundCloudObj downloaded = null;
            // cancelled is set only in onCancelled; when it is true nothing is fetched, so the
            // result stays null and the cleanup below runs.
            if (!cancelled) {
                try {
                    List<URL> urls = requests[0].urls;
                    // Only the first URL is downloaded
                    for (URL url : urls) {
                        // startNextDownload creates a task only when there is at least one URL, so
                        // the loop body runs once and the break ends it after the first copy.
                        URLConnection connection = url.openConnection();
                        connection.connect();

                        // getContentLength gives -1 when the server sends no length, which
                        // updateProgress treats as unknown.
                        totalBytes = connection.getContentLength();
                        String media = url.toString();
                        System.out.println("media :- " + media);
                        System.out.println("length :- " + totalBytes);

                        // The same path lookup is repeated in the cleanup below, so a failed copy
                        // removes exactly this file.
                        File f = storageHelper.getSongFile(requests[0].track.getPath());
                        notificationBuilder.setContentTitle(requests[0].track.getTitle());
                        // openStream opens a second connection. The first one only supplies the
                        // length. Both streams are closed also when a read or write throws.
                        try (InputStream input = new BufferedInputStream(url.openStream());
                             OutputStream output = new FileOutputStream(f)) {
                            System.out.println("final length :- " + totalBytes);
                            byte data[] = new byte[bufferSize];
                            long total = 0;
                            int count;
                            while ((count = input.read(data)) != -1) {
                                total += count;
                                // total is cumulative: reads of 262144, 262144 and 100000 bytes
                                // publish 262144, 524288 and 624288.
                                publishProgress(total);
                                output.write(data, 0, count);
                            }

                            output.flush();
                            // The recorded size is the bytes written, also when no length was
                            // reported.
                            requests[0].track.setSize((int) total);
                        }

                        break;
                    }
                    // Reached only when no exception was thrown, so any failure leaves downloaded null.
                    downloaded = requests[0].track;
                    Log.d(logTag, "--------------------Download stop ------------------");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // downloaded is null after any exception or when the task started already cancelled.
            if (downloaded == null) {
                File f = storageHelper.getSongFile(requests[0].track.getPath());
                if (f.exists() && f.isFile()) {
                    // The partial file is removed now, so no truncated track stays.
                    f.delete();
                }
            }
            return downloaded;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return downloadTrack((DownloadRequest[]) params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancelled = true;
        }

        @Override
        protected void onPostExecute(Object o) {
            // onPostExecute runs on the main thread, which finishDownload needs for the toast and
            // for touching the queue.
            finishDownload((SoundCloudObj) o);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            updateProgress(values);
        }

        protected void updateProgress(Long... values) {
            super.onProgressUpdate(values);
            // Computed in long, for example 131072 * 100 / 524288 = 25 percent. A length of -1
            // (not reported) or 0 shows an indeterminate bar without a percentage.
            boolean known = totalBytes > 0;
            int percentage = known ? (int) ((values[0] * 100) / totalBytes) : 0;
            notificationBuilder.setProgress(100, percentage, !known).setContentText(known ? percentage + "%" : null);
            notificationManager.notify(notificationId, notificationBuilder.build());
            Log.i(logTag + "-download", values[0] + " % = " + String.valueOf(percentage));
        }

        protected void finishDownload(SoundCloudObj result) {
            super.onPostExecute(result);
            System.out.println("done");
            // Released before the success or failure branch, so it is freed in both.
            wakeLock.release();
            if (result == null) {
                notificationBuilder.setContentText("Failed").setProgress(0, 0, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            } else {
                // Only a non-null track, with its size already set from the bytes written, is
                // stored and passed to saveTrackXml.
                database.insertSong(result, 1);
                fetcher.saveTrackXml(context, result);
                Toast.makeText(DownloadService.this, "Download complete\n" + result.getTitle(), Toast.LENGTH_SHORT).show();
                notificationManager.cancel(notificationId);
            }
            // Cleared after a failure too; startNextDownload sets it again.
            busy = false;
            // On a failure with requests still queued, the notice below reuses the same id, so the
            // "Failed" text is soon replaced by the pending message.
            if (!pendingRequests.isEmpty()) {
                // Runs on the main thread, so the next queued track is fetched at once rather than
                // after a wait that would freeze the app.
                notificationBuilder.setContentText("Next Download pending please wait").setProgress(0, 0, true);
                notificationManager.notify(notificationId, notificationBuilder.build());
                Log.i(logTag, "fetch next " + pendingRequests.size());
                startNextDownload();
            } else {
                // With an empty queue the service stops; a later start intent creates it again.
                stopSelf();
            }
        }
    }
}

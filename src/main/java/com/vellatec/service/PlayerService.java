/*
 * Runs audio playback in a background service that owns one MediaPlayer and a song queue, and
 * keeps an ongoing notification with playback buttons. Start intents carry a "Key" extra that
 * loads a playlist, appends to the queue or stops the service, while notification buttons send
 * broadcasts that ControlReceiver maps from integer flags to toggle, next, previous, stop and
 * seek. playSong turns a SongsObj into songUri, title, artist and cover, then togglePlayPause sets
 * the data source and prepares asynchronously. onPrepared starts playback, builds the foreground
 * notification and starts a 250 ms progress loop. State changes are reported as package-restricted
 * status broadcasts whose integer flag tells receivers which extras to read.
 */
package com.vellatec.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.vellatec.PlayerActivity;
import com.vellatec.database.MusicDatabase;
import com.vellatec.media.MediaStoreHelper;
import com.vellatec.media.MusicUtils;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.LocalSongsObj;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mp3.downloader.musicmobile.R;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registered as the player's completion, error, prepared, buffering and info listener in onCreate,
 * so player events arrive at the callback methods below on the thread whose looper created the
 * player.
 */
public class PlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener, 
													MediaPlayer.OnCompletionListener, 
													MediaPlayer.OnErrorListener, 
													MediaPlayer.OnInfoListener, 
													MediaPlayer.OnPreparedListener{
	
	private final String logTag = getClass().getSimpleName();
	  
	private NotificationCompat.Builder notificationBuilder;
	private RemoteViews notificationView;
	private RemoteViews bigNotificationView;
	private Notification notification;
	/**
	 * A single fixed id, so each startForeground call replaces the same notification instead of
	 * adding another.
	 */
	private final int notificationId = 404;

	private StorageHelper storageHelper;
	private MusicDatabase songLoader;

	private PlayerPrefs prefs;

	/**
	 * Created with the service instance, so it posts to the main thread; it runs the progress loop
	 * and the delayed skip after a failed data source.
	 */
	private Handler handler = new Handler();

	private MediaPlayer mediaPlayer;
	private Runnable progressUpdater;
	private Intent statusIntent;

	/**
	 * True once a data source has been tried for songUri; togglePlayPause uses it to choose
	 * between preparing a new source and pausing or resuming the current one.
	 */
	private boolean isSourceSet = false;
	/**
	 * Set in onPrepared, and also after a failed setDataSource so playNext can advance; next,
	 * previous, seek and pause or resume do nothing while it is false.
	 */
	private boolean isPlayInProgress = false;
	/**
	 * Copied from each start intent and echoed unchanged in progress broadcasts.
	 */
	private boolean isProgressable = true;

	private String songTitle;
	private String songArtist;
	/**
	 * Holds a String artwork URL for SoundCloudObj songs or a Long album id for LocalSongsObj
	 * songs; buildNotification picks its image loader by this runtime type.
	 */
	private Object songCover;
	private Uri songUri;

	private List<SongsObj> playlist = new ArrayList<SongsObj>();
	private SongsObj currentSong = null;
	/**
	 * -1 until a song is chosen; otherwise an index into playlist that next and previous step
	 * from.
	 */
	private int currentIndex = -1;

	private MusicUtils mediaHelper = new MusicUtils();

	private final IBinder binder = new LocalBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(logTag, "Player Service created");

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnInfoListener(this);
		// Resetting before setting the stream type leaves the fresh player idle, the state in
		// which a data source can be set.
		mediaPlayer.reset();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		prefs = new PlayerPrefs(this);
		storageHelper = new StorageHelper(this);
		songLoader = new MusicDatabase(this);
		progressUpdater = new ProgressRunnable();

		controlReceiver = new ControlReceiver();
		// The action matches the PendingIntents built in buildNotification, so notification taps
		// reach ControlReceiver.
		IntentFilter filter = new IntentFilter("musicmusiccutter_action_for_my_player_service");
		registerReceiver(controlReceiver, filter);
		currentSong = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(logTag, "Player Service Destroy");
		unregisterReceiver(controlReceiver);

		// stopPlayback calls reset on the player, so it has to run before release; after release
		// the player cannot be used.
		stopPlayback();

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
		}

		// Clears the stored playing status and sends flag 3 so listeners know the service is gone.
		prefs.setBoolean(prefs.statusKey, false);

		statusIntent = new Intent("musicmusiccutter_action_for_service_activity");
		statusIntent.putExtra("musicmusiccutter_my_play_service_flag", 3);
		sendStatusBroadcast(statusIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(logTag, "Player Service startcommend");

		if (intent != null) {
			Bundle bundle = intent.getExtras();
			// Defaults to true when the start intent carries no such extra.
			isProgressable = bundle.getBoolean("isProgressable", true);

			SongsObj songLink = null;
			boolean songsChange = true;
			switch (bundle.getString("Key")) {
			case "stopservice":
				Log.e(logTag, "Player receive stop command ........");
				stopSelf();
				break;

			case "playsong":
				// Replaces the queue with the playlist whose id is stored as a string under
				// recentIdKey, so songs added earlier through add_to_queue are dropped here.
				playlist = songLoader.getPlaylistSongs(Long.parseLong(prefs.getString(prefs.recentIdKey)));

				// With performActions while a song is already prepared, the current song keeps
				// playing if it is in the reloaded list; locateCurrentSong moves currentIndex to
				// its new position and songLink stays null, so nothing restarts.
				if (isPlayInProgress && bundle.containsKey("performActions")) {
					songsChange = false;
					if(!locateCurrentSong(playlist)){
						// current song is no longer in the queue, so play the requested one
						songsChange = true;
					}
				}
				if(songsChange){
					// The requested index picks the song before any shuffle happens.
					currentIndex = bundle.getInt("index");
					try{
						songLink = playlist.get(currentIndex);
					}catch(IndexOutOfBoundsException e){
						Log.e(logTag, e.getLocalizedMessage());
						// An index past the end is clamped to the last song, for example index 7
						// in a five-song list plays index 4.
						currentIndex = playlist.size()-1;
						songLink = playlist.get(currentIndex);
					}
					
					// The shuffle flag is stored as the string "true". songLink was picked before
					// shuffling, so it becomes currentSong and currentIndex is then re-derived by
					// looking up its id in the new order.
					if(Boolean.parseBoolean(prefs.getString(prefs.shuffleModeKey))){
						//shuffle playlist
						Collections.shuffle(playlist);
						currentSong = songLink;
						locateCurrentSong(playlist);	
					}
					songsChange = true;
				}
				
				break;

			case "add_to_queue":
				// Appends one song or a list to the live queue without starting playback, since
				// songLink stays null.
				Parcelable item = bundle.getParcelable("songLink");

				if (item instanceof ArrayList) {
					playlist.addAll((List<SongsObj>) bundle.getParcelable("songLink"));
				} else {
					playlist.add((SongsObj) bundle.getParcelable("songLink"));
				}

				break;

			default:
				break;

			}

			// Only a resolved song with songsChange set restarts playback: flag 12 goes out first,
			// then the old source is stopped and the new one prepared.
			if (songLink != null && songsChange) {
				statusIntent = new Intent("musicmusiccutter_action_for_service_activity");
				statusIntent.putExtra("musicmusiccutter_my_play_service_flag", 12);
				sendStatusBroadcast(statusIntent);

				stopPlayback();
				System.out.println("played "+ songLink);
				playSong(songLink);

			}

			super.onStartCommand(intent, flags, startId);

			// If the process is killed, the system redelivers this last intent, replaying the same
			// command.
			return Service.START_REDELIVER_INTENT;
		}

		// A null intent means the system restarted the service; START_STICKY lets it be restarted
		// again the same way.
		return Service.START_STICKY;
	}

	/**
	 * Sets currentIndex to the position of currentSong in the given list and returns true; it
	 * returns false and leaves currentIndex unchanged when currentSong is null or not in the list.
	 */
	private boolean locateCurrentSong(List<SongsObj> locallist) {
		// locate currently playing song if request has different playlist
		boolean found = false;
		if (currentSong != null) {
			for (int index = 0; index < locallist.size(); index++) {
				System.err.println(locallist.get(index).getId() +"=="+ currentSong.getId());
				// Ids are compared through their string forms, so the match does not depend on the
				// boxed type getId returns.
				if (String.valueOf(locallist.get(index).getId()).equalsIgnoreCase(String.valueOf(currentSong.getId()))) {
					currentIndex = index;
					found = true;
					break;
				}
			}
		}
		return found;
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		Log.d(logTag, "media player preparing.......");
		isPlayInProgress = true;

		statusIntent = new Intent("musicmusiccutter_action_for_service_activity");
		statusIntent.putExtra("musicmusiccutter_my_play_service_flag", 2);
		sendStatusBroadcast(statusIntent);

		statusIntent = new Intent("musicmusiccutter_action_for_service_activity");
		statusIntent.putExtra("musicmusiccutter_my_play_service_flag", 4);
		statusIntent.putExtra("musicmusiccutter_position_progress", 0);
		statusIntent.putExtra("musicmusiccutter_seekbar_progress_changeable", isProgressable);
		statusIntent.putExtra("musicmusiccutter_current", "");
		statusIntent.putExtra("musicmusiccutter_total", "");
		sendStatusBroadcast(statusIntent);

		statusIntent = new Intent("musicmusiccutter_action_for_service_activity");
		statusIntent.putExtra("musicmusiccutter_my_play_service_flag", 5);
		statusIntent.putExtra("musicmusiccutter_title", "----");
		statusIntent.putExtra("musicmusiccutter_artist", "----");
		sendStatusBroadcast(statusIntent);

		statusIntent = new Intent("musicmusiccutter_action_for_service_activity");
		statusIntent.putExtra("musicmusiccutter_my_play_service_flag", 6);
		statusIntent.putExtra("musicmusiccutter_enable", true);
		sendStatusBroadcast(statusIntent);

		// The notification views must exist before showPauseButton, which edits them and reposts
		// the notification.
		buildNotification();
		showPauseButton();

		mediaPlayer.start();
		// The progress loop starts only after start(), so its first tick reads a running player.
		scheduleProgressUpdate();
	}

	@Override
	public boolean onInfo(MediaPlayer arg0, int arg1, int arg2) {

		// Returning false tells MediaPlayer the info event was not handled.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		Toast.makeText(this, "There was an error, check your Internet connection and try again", Toast.LENGTH_SHORT).show();
		stopPlayback();
		// Returning false tells MediaPlayer the error was not handled here.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		Log.e(logTag, "inside------ the setOnSeekCompleteListener");

		// With one song or none the player just stops, so repeat modes in playNext take effect
		// only for queues of two or more.
		if (playlist.size() > 1) {
			playNext();
		} else {
			stopPlayback();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(logTag, "percent: " + percent);

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	/**
	 * Returned from onBind so clients can bind, but it exposes no methods.
	 */
	public class LocalBinder extends Binder {

	}

	/**
	 * Without a source set, this prepares songUri and playback begins later in onPrepared; with a
	 * source set and preparation finished, it pauses or resumes and swaps the notification icon to
	 * match.
	 */
	private void togglePlayPause() {
		if (!isSourceSet) {
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			try {
				mediaPlayer.setDataSource(this, songUri);
			} catch (IOException e1) {
				Toast.makeText(this, "Unable to play " + songTitle, Toast.LENGTH_SHORT).show();
				// Both flags are set on failure so the delayed playNext passes its
				// isPlayInProgress check and skips to the next song one second later.
				isSourceSet = true;
				isPlayInProgress = true;
				System.err.println("---------isPrepared--with some error-------------");
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						playNext();
					}
				}, 1000);
				return;
			}
			// Returns at once; playback starts in onPrepared, not here.
			mediaPlayer.prepareAsync();
			isSourceSet = true;
			System.err.println("---------isPrepared---------------");
		} else {
			Log.e(logTag, "!isPlayInProgress == "+ isPlayInProgress +" ...mp.isPlaying()==" + mediaPlayer.isPlaying());

			// While preparation is still running, isPlayInProgress is false, so taps on play or
			// pause are ignored.
			if (isPlayInProgress) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();

					statusIntent = new Intent("musicmusiccutter_action_for_service_activity");
					// Flag 1 is the same flag stopPlayback sends, and flag 2 the one onPrepared
					// sends on start.
					statusIntent.putExtra("musicmusiccutter_my_play_service_flag", 1);
					showPlayButton();
					sendStatusBroadcast(statusIntent);
				} else {
					mediaPlayer.start();

					statusIntent = new Intent("musicmusiccutter_action_for_service_activity");
					statusIntent.putExtra("musicmusiccutter_my_play_service_flag", 2);
					showPauseButton();
					sendStatusBroadcast(statusIntent);
				}
			}
		}
	}

	/**
	 * Fills songUri, songCover, songTitle and songArtist from the song's type, records title,
	 * artist and a playing status in prefs, and then prepares it.
	 */
	private void playSong(SongsObj songLink) {
		if (songLink instanceof SoundCloudObj) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("client_id", getString(R.string.soundcloud_client_id)));
			nameValuePairs.add(new BasicNameValuePair("app_version", getString(R.string.soundcloud_version)));

			SoundCloudObj song = (SoundCloudObj) songLink;
			// Any downloaded value other than 2 is played from local storage; TRIM items are found
			// by title and others by path.
			if (song.getDownloaded() != 2) {
				
				if (song.getDataType().equalsIgnoreCase("TRIM")) {
					songUri = Uri.fromFile(storageHelper.getTrimFile(songLink.getTitle()));
				} else { 
					songUri = Uri.fromFile(storageHelper.getSongFile(songLink.getPath()));
				}
			}else {
				// Streaming sources get client_id and app_version appended as a UTF-8 form-encoded
				// query after a "?", so getPath() is expected to carry no query of its own.
				String streamUrl = song.getPath() + "?" + URLEncodedUtils.format(nameValuePairs, "utf-8");
				songUri = Uri.parse(streamUrl);
			}

			songCover = song.getArtworkUrl();
			songTitle = song.getTitle();
			songArtist = song.getArtist();
		} else if (songLink instanceof LocalSongsObj) {
			LocalSongsObj song = (LocalSongsObj) songLink;
			// Local songs keep their path as a URI string, and their album id becomes the cover.
			songUri = Uri.parse(song.getPath());
			songCover = song.getAlbumId();
			songTitle = song.getTitle();
			songArtist = song.getArtist();
		}

		prefs.setString(prefs.songNameKey, songTitle);
		prefs.setString(prefs.artistNameKey, songArtist);
		prefs.setBoolean(prefs.statusKey, true);

		// Set before preparing so locateCurrentSong and the progress broadcasts refer to the new
		// song.
		currentSong = songLink;
		System.out.println("currentSongObj "+ currentSong);
		System.out.println("currentSong "+ songUri.toString());
		// Callers run stopPlayback first, which clears isSourceSet, so this takes the prepare
		// branch.
		togglePlayPause();
	}

	/**
	 * Ignored unless a song has been prepared. repeat_once replays the same index; otherwise the
	 * index advances, and past the end repeat_all wraps to 0, a null mode stops the service, and
	 * any other mode leaves playback stopped.
	 */
	private void playNext() {
		if (!isPlayInProgress) {
			Log.e(logTag, "isPlayInProgress ____"+ isPlayInProgress);
		} else {
			stopPlayback();
			String playMode = prefs.getString(prefs.playModeKey);
			Log.e(logTag, "songs playing mode ____"+ playMode);
			if (playMode != null && playMode.equalsIgnoreCase("repeat_once")) {
				SongsObj songLink = playlist.get(currentIndex);
				playSong(songLink);
			} else{
				// For example, in a three-song queue index 2 becomes 3, which is past the end, so
				// the wrap-or-stop branch decides.
				currentIndex++;
				Log.e(logTag, "next song index "+ currentIndex +" < "+ playlist.size());
				if (currentIndex < playlist.size()) {
					SongsObj songLink = playlist.get(currentIndex);
					playSong(songLink);
				} else{
					if (playMode != null && playMode.equalsIgnoreCase("repeat_all") && currentIndex >= playlist.size()) {
						currentIndex = 0;

						SongsObj songLink = playlist.get(currentIndex);
						playSong(songLink);
					} else if(playMode == null){
						Toast.makeText(this, "Player stopped !!!", Toast.LENGTH_SHORT).show();
						stopSelf();
					}
				}
			}
			Log.e(logTag, "on next no songs play");
		}
	}

	/**
	 * Mirrors playNext in the other direction: stepping back from index 0 gives -1, which under
	 * repeat_all wraps to the last song.
	 */
	private void playPrevious() {
		if(isPlayInProgress){
			stopPlayback();
			String playMode = prefs.getString(prefs.playModeKey);
			Log.e(logTag, "songs playing mode ++++" + playMode);
			if(playMode != null && playMode.equalsIgnoreCase("repeat_once")){
				SongsObj songLink = playlist.get(currentIndex);
				playSong(songLink);
			} else{
				currentIndex--;
				Log.e(logTag, "previous song index "+ currentIndex +" > 0 ");
				if(currentIndex >= 0){
					SongsObj songLink = playlist.get(currentIndex);
					playSong(songLink);
				}else{
					if(playMode != null && playMode.equalsIgnoreCase("repeat_all") && currentIndex <= 0){
						currentIndex = playlist.size()-1;
						SongsObj songLink = playlist.get(currentIndex);
						playSong(songLink);
					}else if(playMode == null){
						Toast.makeText(this, "Player stopped !!!", Toast.LENGTH_SHORT).show();
						stopSelf();
					}
				}
			}
			Log.e(logTag, "on previous no songs play");
		}
	}

	/**
	 * Converts the percentage to milliseconds of the prepared song's duration; ignored before
	 * preparation because the duration is not known yet.
	 */
	private void seekToPercent(int percentage) {
		if (isPlayInProgress) {
			Log.e(logTag, percentage +"% ...........");
			int currentPosition = MusicUtils.percentToMilliseconds(percentage,mediaPlayer.getDuration());

			mediaPlayer.seekTo(currentPosition);
		}

	}

	/**
	 * Suppressed because bigContentView is set only behind the JELLY_BEAN check below.
	 */
	@SuppressLint("NewApi")
	private void buildNotification() {
		Intent playerIntent = new Intent(this, PlayerActivity.class);
		playerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_UPDATE_CURRENT makes the existing PendingIntent reuse this intent's data instead of
		// a new PendingIntent being created.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notificationView = new RemoteViews(getPackageName(), R.layout.notification_view);

		Intent closeIntent = new Intent("musicmusiccutter_action_for_my_player_service");
		// Each button's PendingIntent uses its view id as request code, because intents that
		// differ only in extras would otherwise resolve to one shared PendingIntent carrying the
		// same flag.
		closeIntent.setPackage(getPackageName());
		closeIntent.putExtra("musicmusiccutter_my_play_service_flag", 10);
		PendingIntent piCloseIntent = PendingIntent.getBroadcast(this, R.id.close, closeIntent, 0);
		notificationView.setOnClickPendingIntent(R.id.close, piCloseIntent);

		Intent forwardIntent = new Intent("musicmusiccutter_action_for_my_player_service");
		forwardIntent.setPackage(getPackageName());
		forwardIntent.putExtra("musicmusiccutter_my_play_service_flag", 9);
		PendingIntent piForwardIntent = PendingIntent.getBroadcast(this, R.id.next, forwardIntent, 0);
		notificationView.setOnClickPendingIntent(R.id.next, piForwardIntent);

		Intent playPauseIntent = new Intent("musicmusiccutter_action_for_my_player_service");
		playPauseIntent.setPackage(getPackageName());
		playPauseIntent.putExtra("musicmusiccutter_my_play_service_flag", 7);
		PendingIntent piPlayPauseIntent = PendingIntent.getBroadcast(this, R.id.pause, playPauseIntent, 0);
		notificationView.setOnClickPendingIntent(R.id.pause, piPlayPauseIntent);

		notificationView.setTextViewText(R.id.tv_title, songTitle);
		notificationView.setTextViewText(R.id.tv_content, songArtist);

		// The default thumbnail shows until a cover loads; if none loads it stays.
		notificationView.setImageViewResource(R.id.img_cover, R.drawable.default_album_thumbnail);
		
		if (songCover instanceof String) {
			// A cover that arrives after a skip or a stop belongs to no shown notification.
			final RemoteViews views = notificationView;
			mediaHelper.loadImageAsync(getBaseContext(), 65, String.valueOf(songCover), new MusicUtils.ImageListener() {
				@Override
				public void onImageError(Exception exception) {
					exception.printStackTrace();
				}

				@Override
				public void onImageLoaded(Bitmap bitmap) {
					Log.e(logTag, String.valueOf(bitmap));
					if (bitmap != null && views == notificationView && isPlayInProgress) {
						notificationView.setImageViewBitmap(R.id.img_cover, bitmap);
						startForeground(notificationId, notification);
					}
				}
			});
		} else if (songCover instanceof Long) {
			// Local album art loads after 50 ms on a handler for the current thread, reading the
			// album id from currentSong when it runs.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					LocalSongsObj song = (LocalSongsObj) currentSong;
					Bitmap bitmap = localArtLoader.getAlbumArt(getBaseContext(), song.getAlbumId(), 65, 65);
					if (bitmap != null) {
						notificationView.setImageViewBitmap(R.id.img_cover, bitmap);
						startForeground(notificationId, notification);
					}

				}
			}, 50);
		}

		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		notificationBuilder.setContentIntent(resultPendingIntent);
		notificationBuilder.setContent(notificationView);

		// An ongoing notification with FLAG_NO_CLEAR below cannot be swiped or cleared away while
		// the service runs.
		notificationBuilder.setOngoing(true);
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

		notification = notificationBuilder.build();
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// Assigned directly so the custom layout is used as the collapsed view.
		notification.contentView = notificationView;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			bigNotificationView = new RemoteViews(getPackageName(), R.layout.notification_view_big);

			Intent backwardIntent = new Intent("musicmusiccutter_action_for_my_player_service");
			backwardIntent.setPackage(getPackageName());
			backwardIntent.putExtra("musicmusiccutter_my_play_service_flag", 8);
			PendingIntent piBackwardIntent = PendingIntent.getBroadcast(this, R.id.bg_prev, backwardIntent, 0);
			bigNotificationView.setOnClickPendingIntent(R.id.bg_prev, piBackwardIntent);
			// The expanded layout reuses the compact layout's PendingIntents, so both send the
			// same flags to ControlReceiver.
			bigNotificationView.setOnClickPendingIntent(R.id.bg_next, piForwardIntent);
			bigNotificationView.setOnClickPendingIntent(R.id.bg_pause, piPlayPauseIntent);
			bigNotificationView.setOnClickPendingIntent(R.id.bg_close, piCloseIntent);

			bigNotificationView.setTextViewText(R.id.bg_tv_title, songTitle);
			bigNotificationView.setTextViewText(R.id.bg_tv_content, songArtist);

			bigNotificationView.setImageViewResource(R.id.bg_img_cover, R.drawable.default_album_thumbnail);
			
			if (songCover instanceof String) {
				final RemoteViews bigViews = bigNotificationView;
				mediaHelper.loadImageAsync(getBaseContext(), 130, String.valueOf(songCover), new MusicUtils.ImageListener() {
					@Override
					public void onImageError(Exception exception) {
						exception.printStackTrace();
					}

					@Override
					public void onImageLoaded(Bitmap bitmap) {
						Log.e(logTag, String.valueOf(bitmap));
						if (bitmap != null && bigViews == bigNotificationView && isPlayInProgress) {
							bigNotificationView.setImageViewBitmap(R.id.bg_img_cover, bitmap);
							startForeground(notificationId, notification);
						}
					}
				});
			} else if (songCover instanceof Long) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						LocalSongsObj song = (LocalSongsObj) currentSong;
						Bitmap bitmap = localArtLoader.getAlbumArt(getBaseContext(), song.getAlbumId(), 130, 130);
						if (bitmap != null) {
							bigNotificationView.setImageViewBitmap(R.id.bg_img_cover, bitmap);
							startForeground(notificationId, notification);
						}

					}
				}, 50);
			}
			notification.bigContentView = bigNotificationView;
		}

		Log.e(logTag, "set new song's name and artists name....");
		statusIntent = new Intent("musicmusiccutter_action_for_service_activity");
		statusIntent.putExtra("musicmusiccutter_my_play_service_flag", 5);
		statusIntent.putExtra("musicmusiccutter_title", songTitle);
		statusIntent.putExtra("musicmusiccutter_artist", songArtist);
		sendStatusBroadcast(statusIntent);
		// Publishes the notification and makes this a foreground service; later startForeground
		// calls with the same id repost the edited views.
		startForeground(notificationId, notification);
	}

	/**
	 * Limiting the broadcast to this package keeps status updates inside the app.
	 */
	private void sendStatusBroadcast(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Tells listeners playback stopped, resets the player to idle, clears the source and progress
	 * flags, stops the progress loop, zeroes progress, disables controls and removes the
	 * notification.
	 */
	private void stopPlayback() {
		if (mediaPlayer != null) {
			statusIntent = new Intent("musicmusiccutter_action_for_service_activity");
			statusIntent.putExtra("musicmusiccutter_my_play_service_flag", 1);
			sendStatusBroadcast(statusIntent);

			mediaPlayer.reset();

			statusIntent = new Intent("musicmusiccutter_action_for_service_activity");
			statusIntent.putExtra("musicmusiccutter_my_play_service_flag", 5);
			statusIntent.putExtra("musicmusiccutter_title", "----");
			statusIntent.putExtra("musicmusiccutter_artist", "----");
			sendStatusBroadcast(statusIntent);

			isSourceSet = false;
			isPlayInProgress = false;

			// Removed before the zeroed progress broadcast so a pending tick cannot overwrite it
			// with stale values.
			handler.removeCallbacks(progressUpdater);

			statusIntent = new Intent("musicmusiccutter_action_for_service_activity");
			statusIntent.putExtra("musicmusiccutter_my_play_service_flag", 4);
			statusIntent.putExtra("musicmusiccutter_position_progress", 0);
			statusIntent.putExtra("musicmusiccutter_seekbar_progress_changeable", isProgressable);
			statusIntent.putExtra("musicmusiccutter_current", "");
			statusIntent.putExtra("musicmusiccutter_total", "");
			sendStatusBroadcast(statusIntent);

			statusIntent = new Intent("musicmusiccutter_action_for_service_activity");
			statusIntent.putExtra("musicmusiccutter_my_play_service_flag", 6);
			statusIntent.putExtra("musicmusiccutter_enable", false);
			sendStatusBroadcast(statusIntent);

			removeForeground();
		}
	}

	private void removeForeground() {
		// Passing true also removes the notification posted by startForeground.
		stopForeground(true);
	}

	// Broadcast receiver to receive special commands
	private ControlReceiver controlReceiver;

	/**
	 * Handles notification button broadcasts: 7 toggles play or pause, 9 and 8 skip forward and
	 * back, 10 stops the service, 11 seeks; other flags are ignored, including a missing flag,
	 * which reads as 0.
	 */
	private class ControlReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			int flag = extras.getInt("musicmusiccutter_my_play_service_flag");
			Log.i(logTag, "recieve tags "+ flag);

			switch (flag) {
			case 7:
				togglePlayPause();

				break;

			case 9:
				playNext();
				break;

			case 8:
				playPrevious();
				break;

			case 10:
				stopSelf();
				break;
				
			case 11:
				// The target is read from an extra as a percentage and passed on to seekToPercent.
				seekToPercent(intent.getExtras().getInt("musicmusiccutter_position_change"));
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Reads duration and position, turns them into a progress percent and formatted times,
	 * broadcasts them under flag 4 with the current song, and reposts itself every 250 ms until
	 * stopPlayback removes it.
	 */
	private class ProgressRunnable implements Runnable {
		@Override
		public void run() {
			long totalDuration = mediaPlayer.getDuration(); // song's duration
			long currentDuration = mediaPlayer.getCurrentPosition(); //current playing song duration

			int progress = MusicUtils.progressPercent(currentDuration, totalDuration);

			statusIntent = new Intent("musicmusiccutter_action_for_service_activity");
			statusIntent.putExtra("musicmusiccutter_my_play_service_flag", 4);
			statusIntent.putExtra("musicmusiccutter_current", MusicUtils.formatTime(currentDuration));
			statusIntent.putExtra("musicmusiccutter_total", MusicUtils.formatTime(totalDuration));
			statusIntent.putExtra("musicmusiccutter_position_progress", progress);
			statusIntent.putExtra("musicmusiccutter_current_song_object", currentSong);
			statusIntent.putExtra("musicmusiccutter_seekbar_progress_changeable", isProgressable);
			sendStatusBroadcast(statusIntent);

			handler.postDelayed(this, 250);
		}
	}

	private void scheduleProgressUpdate() {
		// The first tick comes 100 ms after playback starts; later ticks repost from the runnable
		// itself.
		handler.postDelayed(progressUpdater, 100);
	}

	private MediaStoreHelper localArtLoader = new MediaStoreHelper();

	/**
	 * Shows the play icon on both layouts; bigNotificationView exists only on JELLY_BEAN and
	 * later, matching buildNotification.
	 */
	private void showPlayButton() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			bigNotificationView.setImageViewResource(R.id.bg_pause, R.drawable.ic_stat_play_notification);
		}

		notificationView.setImageViewResource(R.id.pause, R.drawable.ic_stat_play_notification);

		// Changes to RemoteViews reach the shown notification only when it is reposted, so
		// startForeground runs again.
		startForeground(notificationId, notification);
	}

	/**
	 * Shows the pause icon while audio plays and reposts the notification for the same reason as
	 * showPlayButton.
	 */
	private void showPauseButton() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			bigNotificationView.setImageViewResource(R.id.bg_pause, R.drawable.ic_stat_pause_notification);
		}

		notificationView.setImageViewResource(R.id.pause, R.drawable.ic_stat_pause_notification);

		startForeground(notificationId, notification);
	}
}

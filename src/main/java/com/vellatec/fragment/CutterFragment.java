/*
 * Shows a bottom bar that trims a song and saves the selected part as a new track. A broadcast
 * with flag 14 hands over the song. loadSong then opens it in an AudioEditor on a worker thread
 * while a progress dialog runs, and the range seek bar picks start and end. The play button drives
 * togglePlayback, then onPrepared, then PlaybackTicker, which previews only the selection. The
 * save button opens createSaveDialog, whose worker thread cuts the file and posts the database and
 * XML records back through handler. currentSong, audioEditor, progressDialog and loadingActive are
 * shared between the UI and the worker threads. The receiver and player exist only between
 * onResume and onPause.
 */
package com.vellatec.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellatec.audio.AudioEditor;
import com.vellatec.database.MusicDatabase;
import com.vellatec.media.MusicUtils;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.LocalSongsObj;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;
import com.vellatec.view.RangeSeekBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

import mp3.downloader.musicmobile.R;

public class CutterFragment extends Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, View.OnClickListener {
	private final String logTag = getClass().getSimpleName();

	private MediaPlayer player;
	/**
	 * Set true as soon as prepareAsync is issued, not when onPrepared fires; while false, the next
	 * play press rebuilds the data source, and resetPlayer clears it again.
	 */
	private boolean prepared = false;
	/**
	 * Start of the selection in milliseconds, or -1 when none was picked; onPrepared seeks here
	 * before starting, so a selection made before the first play press decides where preview
	 * begins.
	 */
	private int seekPosition = -1;

	private TextView songNameView, timeElapsedView, timeEndView;
	private ImageButton playPauseButton, saveButton, cancelButton;
	private RelativeLayout footerView;
	private RangeSeekBar<Number> rangeSeekBar;

	/**
	 * Same action the cancel button broadcasts, so the fragment receives its own close message
	 * through CutterReceiver.
	 */
	private IntentFilter receiverFilter = new IntentFilter("musicmusiccutter_action_for_cutter");
	private SongsObj currentSong = null;
	private CutterReceiver receiver = new CutterReceiver();
	/**
	 * Carries UI work posted from the loading and saving threads and schedules PlaybackTicker.
	 */
	private Handler handler = new Handler();

	/**
	 * Holds the player-service open/close preference between opening and closing the cutter; see
	 * toggleServicePlayback.
	 */
	private boolean wasMusicPlaying;
	private Runnable playbackTicker;
	private StorageHelper storage;
	private MusicDatabase songDatabase;
	private PlayerPrefs prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		storage = new StorageHelper(getActivity());
		songDatabase = new MusicDatabase(getActivity());
		prefs = new PlayerPrefs(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.bottom_cutter_player, container, false);

		footerView = (RelativeLayout) rootView.findViewById(R.id.footerCutterView);
		songNameView = (TextView) rootView.findViewById(R.id.songNametextView);
		timeElapsedView = (TextView) rootView.findViewById(R.id.timeElapsed);
		timeEndView = (TextView) rootView.findViewById(R.id.timeEnd);
		rangeSeekBar = (RangeSeekBar<Number>) rootView.findViewById(R.id.progressBar1);
		// Reads currentSong's duration, so it must only fire after flag 14 has set a song; each
		// move converts both thumbs with percentToMilliseconds and shows the two times.
		rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Number>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<Number> bar, Number minValue, Number maxValue) {
				Log.e(logTag, "minValue :" + minValue + "   maxValue :" + maxValue);

				int startPosition = MusicUtils.percentToMilliseconds(minValue.intValue(), currentSong.getDuration()
						.intValue());

				Log.e(logTag, "ValuesChanged  !!!!!" + minValue.intValue());
				Log.e(logTag, "ValuesChanged  !!!!!"
						+ MusicUtils.percentToMilliseconds(minValue.intValue(), currentSong.getDuration().intValue()));
				Log.e(logTag, "ValuesChanged  !!!!!" + maxValue.intValue());
				Log.e(logTag, "ValuesChanged  !!!!!"
						+ MusicUtils.percentToMilliseconds(maxValue.intValue(), currentSong.getDuration().intValue()));

				timeElapsedView.setText(MusicUtils.formatTime(MusicUtils.percentToMilliseconds(minValue.intValue(),
						currentSong.getDuration().intValue())));
				timeEndView.setText(MusicUtils.formatTime(MusicUtils.percentToMilliseconds(maxValue.intValue(),
						currentSong.getDuration().intValue())));

				// Only the start thumb updates seekPosition; the end thumb is read straight from
				// the bar by PlaybackTicker and the save dialog.
				if (seekPosition != startPosition) {
					seekPosition = startPosition;
					Log.e(logTag, "start values : " + String.valueOf(startPosition));

				}
			}
		});

		// Buttons setup
		cancelButton = (ImageButton) rootView.findViewById(R.id.cancel_icon_imageView);
		cancelButton.setOnClickListener(this);

		playPauseButton = (ImageButton) rootView.findViewById(R.id.playpauseimageView);
		playPauseButton.setOnClickListener(this);

		saveButton = (ImageButton) rootView.findViewById(R.id.save_icon_imageView);
		saveButton.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancel_icon_imageView:
				footerView.setVisibility(View.GONE);

				// Closing goes through a broadcast, so case 13 of CutterReceiver (stop, drop
				// editor and song, restore service playback) handles it.
				Intent cancelIntent = new Intent("musicmusiccutter_action_for_cutter");
				cancelIntent.putExtra("musicmusiccutter_my_cutter_service_flag", 13);
				getActivity().sendBroadcast(cancelIntent);
				break;

			case R.id.playpauseimageView:
				// The tag holds the last play state; before the first press it is null,
				// String.valueOf gives "null" and parseBoolean returns false, so the first press
				// counts as play.
				Boolean playing = Boolean.parseBoolean(String.valueOf(playPauseButton.getTag()));
				Log.e(logTag, "start values : " + playing);
				if (!playing) {
					playPauseButton.setImageResource(R.drawable.ic_bottom_pause);
					Log.e(logTag, "playing............ ");
				} else {
					playPauseButton.setImageResource(R.drawable.ic_bottom_play);
					Log.e(logTag, "paused !!! ");
				}
				togglePlayback();
				// The tag flips after togglePlayback whether or not playback actually started.
				playPauseButton.setTag(!playing);
				break;

			case R.id.save_icon_imageView:
				if (currentSong != null) {
					// Preview is paused so it does not keep playing behind the name dialog.
					if (player != null && player.isPlaying()) {
						player.pause();
					}

					MusicUtils.DialogFragmentHolder dialogFragment = new MusicUtils.DialogFragmentHolder();
					dialogFragment.setDialog(createSaveDialog(currentSong));
					dialogFragment.show(getChildFragmentManager(), logTag);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e(logTag, "onPause unregisterReceiver......");

		// Matched with registerReceiver in onResume, so broadcasts arrive only while resumed;
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(receiver);

		Log.i(logTag, "OnDestroy");
		stopPlayback();

		// Released here and rebuilt in onResume, so each resume starts with a fresh, unprepared
		// player.
		if (player != null) {
			player.reset();
			player.release();
		}
	}

	private void stopPlayback() {
		// The ticker is removed first so it stops reading a player that is about to be stopped and
		// released.
		handler.removeCallbacks(playbackTicker);
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.e(logTag, "onResume registerReceiver.......");

		getActivity().registerReceiver(receiver, receiverFilter);

		player = new MediaPlayer();
		prepared = false;
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);

		// A new ticker per resume; stopPlayback and resetPlayer remove this instance from the
		// handler.
		playbackTicker = new PlaybackTicker();
	}

	/**
	 * Returns the player to idle so the next togglePlayback loads the source again.
	 */
	private void resetPlayer() {
		if (player != null) {
			player.reset();
			prepared = false;

			handler.removeCallbacks(playbackTicker);
		}
	}

	private void togglePlayback() {
		// Three states: unprepared loads the song and prepares asynchronously (onPrepared then
		// starts it), playing pauses and stops the ticker, and prepared but paused resumes and
		// restarts the ticker after 100 ms.
		if (!prepared) {
			player.reset();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);

			try {
				Uri songUri = null;
				// Local songs keep a URI string in their path, while SoundCloud songs keep a name
				// that StorageHelper maps to a file.
				if (currentSong instanceof LocalSongsObj) {
					songUri = Uri.parse(currentSong.getPath());
				}
				else if (currentSong instanceof SoundCloudObj) {
					songUri = Uri.fromFile(storage.getSongFile(currentSong.getPath()));
				}

				Log.e(logTag, songUri.toString());
				Log.e(logTag, currentSong.getPath());
				player.setDataSource(getActivity(), songUri);
				player.prepareAsync();
				prepared = true;
				System.err.println("---------isPrepared---------------");
			}
			catch (IOException e) {
				// prepared stays false here, so the next press retries the whole setup.
				e.printStackTrace();
			}
		}
		else if (player.isPlaying()) {
			player.pause();
			handler.removeCallbacks(playbackTicker);
		}
		else {
			player.start();
			handler.postDelayed(playbackTicker, 100);
		}

	}

	private Dialog createSaveDialog(final SongsObj songsObj) {
		Context context = getActivity();

		// Prefilled with the song title; the trimmed text becomes both the output file name via
		// getTrimFile and the new title.
		final EditText textfield = new EditText(context);
		textfield.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		textfield.setText(songsObj.getTitle());
		AlertDialog alert = new AlertDialog.Builder(context).setTitle("Name Of trimmed file..")
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancelling the name dialog closes the whole cutter, not just the dialog.
						cancelButton.performClick();
					}
				}).setPositiveButton("Done", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						progressDialog = new ProgressDialog(getActivity());

						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setTitle("Saving...");
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(false);
						progressDialog.show();

						loadingActive = true;

						final String filename = textfield.getText().toString().trim();

						songNameView.setText(filename);

						final File outputFile = storage.getTrimFile(filename);

						Log.e(logTag, "conversion  !!!!!" + rangeSeekBar.getSelectedMinValue().intValue());
						Log.e(logTag, "conversion  !!!!!"
								+ MusicUtils.percentToMilliseconds(rangeSeekBar.getSelectedMinValue().intValue(),
										songsObj.getDuration().intValue()));
						Log.e(logTag, "conversion  !!!!!" + rangeSeekBar.getSelectedMaxValue().intValue());
						Log.e(logTag, "conversion  !!!!!"
								+ MusicUtils.percentToMilliseconds(rangeSeekBar.getSelectedMaxValue().intValue(),
										songsObj.getDuration().intValue()));

						// Selection length in milliseconds: for end and start of 30000 and 10000
						// the expression is 20000.5, and the long cast truncates it to 20000.
						final Long durationMs = (long) (MusicUtils.percentToMilliseconds(rangeSeekBar.getSelectedMaxValue().intValue(),
								songsObj.getDuration().intValue()) - MusicUtils.percentToMilliseconds(rangeSeekBar
								.getSelectedMinValue().intValue(), songsObj.getDuration().intValue()) + 0.5);

						// Frames are computed with the editor opened by loadSong, so saving needs
						// that load to have finished; the cut takes endFrame - startFrame frames
						// beginning at startFrame.
						final int startFrame = MusicUtils.millisecondsToFrames(MusicUtils.percentToMilliseconds(rangeSeekBar
								.getSelectedMinValue().intValue(), songsObj.getDuration().intValue()), audioEditor);
						final int endFrame = MusicUtils.millisecondsToFrames(MusicUtils.percentToMilliseconds(rangeSeekBar
								.getSelectedMaxValue().intValue(), songsObj.getDuration().intValue()), audioEditor);

						new Thread() {
							@Override
							public void run() {
								try {
									audioEditor.cut(outputFile, startFrame, endFrame - startFrame);
									AudioEditor.OnProgressListener listener = new AudioEditor.OnProgressListener() {
										@Override
										public boolean onProgress(double frac) {
											return true;
										}
									};

									// A non-null editor after this block is the success signal
									// checked in the posted step below; either exception sets it
									// to null instead.
									audioEditor = AudioEditor.open(outputFile.getAbsolutePath(), listener);

								}
								catch (FileNotFoundException e) {
									audioEditor = null;
									showError(e);
									e.printStackTrace();
								}
								catch (IOException e) {
									audioEditor = null;
									showError(e);
									e.printStackTrace();
								}

								// The dialog, database, XML and view work is posted through
								// handler rather than done on this worker thread.
								handler.post(new Runnable() {
									@Override
									public void run() {
										progressDialog.dismiss();

										if (audioEditor != null) {
											SoundCloudObj obj = null;
											if (songsObj instanceof LocalSongsObj) {
												obj = new SoundCloudObj((LocalSongsObj) songsObj);
											}
											else if (songsObj instanceof SoundCloudObj) {
												obj = (SoundCloudObj) songsObj;
											}
											// nextInt(Integer.MAX_VALUE) yields an id from 0 to
											// Integer.MAX_VALUE - 1.
											obj.setId(Long.valueOf(new Random().nextInt(Integer.MAX_VALUE)));
											obj.setPath(outputFile.getAbsolutePath());
											obj.setTitle(filename);
											obj.setDataType("TRIM");
											obj.setDuration(durationMs);

											songDatabase.insertSong(obj, 1);
											new MusicUtils().saveTrackXml(getActivity(), obj);

											Log.e(logTag, "conversion done !!!!! +" + obj);

											// Closing through the cancel path also nulls
											// audioEditor and currentSong in CutterReceiver.
											cancelButton.performClick();

											Toast.makeText(getActivity(), "conversion done !!!!!", Toast.LENGTH_SHORT).show();
											Log.e(logTag, "conversion done !!!!!");

										}
									}
								});
							}
						}.start();
					}
				}).create();
		alert.setView(textfield, 10, 1, 10, 10);
		return alert;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		resetPlayer();

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		resetPlayer();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.e(logTag, "player ready");

		if (seekPosition != -1) {
			mp.seekTo(seekPosition);
		}

		mp.start();
		// First tick after 100 ms; the ticker then re-posts itself every 250 ms until the
		// selection end is passed.
		handler.postDelayed(playbackTicker, 100);
	}

	/**
	 * Shared by loadSong (horizontal bar) and the save step (spinner); the latest dialog created
	 * is the one the progress listener and the dismiss calls act on.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Returned by progressListener; cancelling or dismissing the loading dialog sets it false.
	 */
	private boolean loadingActive;

	/**
	 * Written by the loading and saving threads and read on the UI thread; null before a load,
	 * after a failed load or save, and after the cutter closes.
	 */
	private AudioEditor audioEditor;

	private class CutterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();

			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				Log.d(logTag, String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
			}

			// getInt returns 0 when the flag is absent, which falls to the default case.
			int flag = bundle.getInt("musicmusiccutter_my_cutter_service_flag");

			switch (flag) {
				// cutter closed
				case 13:
					// Flag 13 closes the cutter: stop the preview, drop the editor and song, and
					// restore the player-service state saved on opening.
					stopPlayback();
					audioEditor = null;
					currentSong = null;
					toggleServicePlayback(false);
					break;

				// song handed over for cutting
				case 14:
					// Flag 14 opens the cutter: labels show 0 and the full duration, the selection
					// spans 0 to 100, the player is reset, the service state is saved, then the
					// song is loaded into the editor.
					footerView.setVisibility(View.VISIBLE);
					currentSong = bundle.getParcelable("musicmusiccutter_cutter_song_object_flag");
					songNameView.setText(currentSong.getTitle());
					timeElapsedView.setText(MusicUtils.formatTime(0L));
					timeEndView.setText(MusicUtils.formatTime(currentSong.getDuration().longValue()));

					rangeSeekBar.setSelectedMinValue(0);
					rangeSeekBar.setSelectedMaxValue(100);

					resetPlayer();
					toggleServicePlayback(true);

					if (currentSong != null) {
						loadSong(currentSong);
					}
					break;

				default:
					break;
			}

		}
	}

	private class PlaybackTicker implements Runnable {
		@Override
		public void run() {
			if (player != null) {
				Log.d(logTag, player.getCurrentPosition() + " > "
						+ MusicUtils.percentToMilliseconds(rangeSeekBar.getSelectedMaxValue().intValue(), currentSong.getDuration().intValue()));

				// The selection end is recomputed on every tick, so moving the end thumb during
				// playback takes effect at the next tick.
				if (player.getCurrentPosition() > MusicUtils.percentToMilliseconds(rangeSeekBar.getSelectedMaxValue().intValue(), currentSong.getDuration().intValue())) {
					if (player != null && player.isPlaying()) {
						// The simulated click pauses through togglePlayback and switches the icon
						// to play, then the player moves back to the selection start; this branch
						// does not re-post, so ticking stops until playback restarts.
						playPauseButton.performClick();
						player.seekTo(MusicUtils.percentToMilliseconds(rangeSeekBar.getSelectedMinValue().intValue(),
								currentSong.getDuration().intValue()));
					}
				}
				else {
					handler.postDelayed(this, 250);
				}
			}

		}
	}

	private void loadSong(final SongsObj song) {

		// Set to now so the first bar update waits until more than 100 ms have passed.
		lastProgressUpdate = System.currentTimeMillis();
		loadingActive = true;

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("Loading...");
		progressDialog.setCancelable(true);

		// Cancel and dismiss both clear loadingActive, including the worker's own dismiss at the
		// end of loading.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				loadingActive = false;
			}
		});
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				loadingActive = false;
			}
		});

		progressDialog.show();

		final Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					if (song instanceof LocalSongsObj) {
						audioEditor = AudioEditor.open(song.getPath(), progressListener);
					}
					else if (song instanceof SoundCloudObj) {
						audioEditor = AudioEditor.open(storage.getSongFile(song.getPath()).getAbsolutePath(),
								progressListener);
					}
					if (audioEditor != null) {
						Log.d(logTag, "file loaded....." + song);
					}
				}
				catch (FileNotFoundException e) {
					showError(e);
					e.printStackTrace();
				}
				catch (IOException e) {
					showError(e);
					e.printStackTrace();
				}
				// Dismissed whether or not loading succeeded; on failure showError has already
				// posted a toast and a close.
				progressDialog.dismiss();
			}
		};
		thread.start();

	}

	// Called from the loading and saving threads: shows the error and closes the bar on the UI thread.
	private void showError(final Exception e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
				cancelButton.performClick();
			}
		});
	}

	/**
	 * Throttled to one bar update per more than 100 ms: with a max of 100 and a fraction of 0.374,
	 * the bar is set to 37.
	 */
	private AudioEditor.OnProgressListener progressListener = new AudioEditor.OnProgressListener() {
		@Override
		public boolean onProgress(double fractionComplete) {
			long now = System.currentTimeMillis();

			if (now - lastProgressUpdate > 100) {

				int progress = (int) (progressDialog.getMax() * fractionComplete);
				Log.e(logTag, "" + progress);
				progressDialog.setProgress(progress);

				lastProgressUpdate = now;
			}

			// Returning loadingActive reports false back to the editor once the loading dialog is
			// cancelled or dismissed.
			return loadingActive;
		}
	};
	private long lastProgressUpdate;

	private void toggleServicePlayback(boolean opening) {
		// Acts only when statusKey is true; on opening it keeps openCloseKey (true if unset) in
		// wasMusicPlaying and sets it false, and on closing it writes the kept value back.
		if (prefs.getBoolean(prefs.statusKey, false)) {
			if (opening) {
				wasMusicPlaying = prefs.getBoolean(prefs.openCloseKey, true);
				prefs.setBoolean(prefs.openCloseKey, false);
			}
			else {
				prefs.setBoolean(prefs.openCloseKey, wasMusicPlaying);
			}

			// After 200 ms, broadcasts flag 7 to the player-service action, on both opening and
			// closing.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent playPauseIntent = new Intent("musicmusiccutter_action_for_my_player_service");
					playPauseIntent.putExtra("musicmusiccutter_my_play_service_flag", 7);
					getActivity().sendBroadcast(playPauseIntent);
				}
			}, 200);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(logTag, "onError....." + what + "........." + extra);

		// Resetting clears prepared so the next play press sets up the source again; returning
		// false tells MediaPlayer the error was not handled.
		resetPlayer();
		return false;
	}

}

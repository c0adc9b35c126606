/*
 * Shows the now-playing screen for a song played by a separate player service, and adds a cutter
 * mode that previews and trims that song locally. In normal mode the activity talks to the service
 * only through broadcasts: buttons send flagged intents, and PlayerReceiver applies the service's
 * flagged replies to the views and learns the current song from them. The cutter button switches
 * the views, decodes the song into an AudioEditor on a background thread and plays it in the
 * activity's own MediaPlayer, where ProgressTicker stops playback at the range bar's end. The
 * receiver and the MediaPlayer exist from onResume to onPause. The check button's dialog writes
 * the selected range to a trim file and records it as a TRIM song.
 */
package com.vellatec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vellatec.audio.AudioEditor;
import com.vellatec.database.MusicDatabase;
import com.vellatec.media.MediaStoreHelper;
import com.vellatec.media.MusicUtils;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.LocalSongsObj;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;
import com.vellatec.view.RangeSeekBar;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

import mp3.downloader.musicmobile.R;

/**
 * The activity implements the player and seek-bar callbacks itself, so this instance is the
 * listener set on the MediaPlayer, the progress bar and most of the buttons.
 */
public class PlayerActivity extends ActionBarActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private final String tag = getClass().getSimpleName();
    private MediaPlayer mediaPlayer;
    /**
     * True once a data source is set and prepareAsync has been issued, not when preparation
     * finishes. togglePlayback uses it to choose between loading and pause/resume, and
     * resetMediaPlayer clears it.
     */
    private boolean isPrepared = false;
    /**
     * Start of the cutter range in milliseconds. The range bar listener sets it and onPrepared
     * applies it; -1 means no seek, so playback starts from the beginning.
     */
    private int pendingSeek = -1;

    private TextView timeElapsedView, timeEndView, songNameView;
    private TextView cutterTimeElapsedView, cutterTimeEndView;
    private SeekBar progressSeekBar;
    private RangeSeekBar<Number> rangeSeekBar;
    private ImageView previousButton, nextButton, playButton, cutterPlayButton;
    private ImageView shuffleButton, repeatButton;
    private ImageView albumCoverView;

    private ImageView volumeButton, cutterButton, closeButton, checkButton;
    private RelativeLayout cutterView, controllerView;
    private LinearLayout playerSeekBarLayout, cutterSeekBarLayout;

    private EditText startEditText, endEditText;

    private PlayerReceiver receiver;
    private IntentFilter receiverFilter;
    private SearchView searchView;
    private ActionBar actionBar;
    private PlayerPrefs preferenceStore;
    /**
     * Learned from the service's progress broadcasts. It is null until the first broadcast and is
     * cleared again when a cutter load fails, so cutter actions check it before use.
     */
    private SongsObj currentSong = null;
    /**
     * Posts the delayed album art loads. The progress ticker uses the separate handler field
     * instead.
     */
    private Handler uiHandler = new Handler();
    private MusicUtils artworkLoader = new MusicUtils();
    private MediaStoreHelper localArtLoader = new MediaStoreHelper();
    private MusicDatabase songDatabase;
    private Runnable progressUpdater;

    private StorageHelper fileManager;


    /**
     * Shared by the loading and saving flows. Each flow creates a new dialog here, and
     * trimProgressListener updates whichever dialog is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Decoded copy of the song being cut. loadSong fills it, the Done action replaces it with the
     * reopened trim file, and closing cutter mode or a failed save sets it to null.
     */
    private AudioEditor audioTrimmer;
    /**
     * Returned to AudioEditor by trimProgressListener. It is set true when a load or save starts,
     * and false when the loading dialog is cancelled or dismissed.
     */
    private boolean loadingActive;
    /**
     * Time of the last progress dialog update, used to limit updates to one every 100 ms.
     */
    private long lastUpdateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);
        StartAppAd.showSplash(this, savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_player);
        fileManager = new StorageHelper(this);
        songDatabase = new MusicDatabase(this);
        preferenceStore = new PlayerPrefs(this);
        actionBar = getSupportActionBar();
        timeElapsedView = (TextView) findViewById(R.id.timeElapsed);
        timeEndView = (TextView) findViewById(R.id.timeEnd);

        cutterTimeElapsedView = (TextView) findViewById(R.id.cuttertimeElapsed);
        cutterTimeEndView = (TextView) findViewById(R.id.cuttertimeEnd);

        songNameView = (TextView) findViewById(R.id.songs_name_textView);

        startEditText = (EditText) findViewById(R.id.starteditText);
        endEditText = (EditText) findViewById(R.id.endeditText);

        closeButton = (ImageView) findViewById(R.id.ic_close);
        closeButton.setOnClickListener(this);
        checkButton = (ImageView) findViewById(R.id.ic_check);
        checkButton.setOnClickListener(this);

        volumeButton = (ImageView) findViewById(R.id.volume_imageView);
        volumeButton.setOnClickListener(this);
        cutterButton = (ImageView) findViewById(R.id.content_cutter_imageView);
        cutterButton.setOnClickListener(this);

        cutterView = (RelativeLayout) findViewById(R.id.cutter_view);
        controllerView = (RelativeLayout) findViewById(R.id.controller);

        playerSeekBarLayout = (LinearLayout) findViewById(R.id.playerseekbar);
        cutterSeekBarLayout = (LinearLayout) findViewById(R.id.cutterseekbar);

        // The range bar works in percent of the song; cutter mode opens with 0 to 100 selected.
        // Every value is turned into milliseconds using the current song's duration.
        rangeSeekBar = (RangeSeekBar<Number>) findViewById(R.id.progress_rangeseekBar);

        rangeSeekBar.setNotifyWhileDragging(true);
        // While the thumbs are dragged, each change rewrites the cutter time labels and the start
        // and end fields. It also stores the start in pendingSeek, so the next prepared preview
        // begins at the selected start. It dereferences currentSong, so it relies on a song being
        // set while the bar moves.
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Number>() {

            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<Number> rangeSeekBar, Number minValue, Number maxValue) {
                Log.e(tag, "minValue :" + minValue + "   maxValue :" + maxValue);

                int seekPosition = MusicUtils.percentToMilliseconds(minValue.intValue(), currentSong.getDuration().intValue());

                Log.e(tag, "ValuesChanged  !!!!!" + minValue.intValue());
                Log.e(tag, "ValuesChanged  !!!!!" + MusicUtils.percentToMilliseconds(minValue.intValue(), currentSong.getDuration().intValue()));
                Log.e(tag, "ValuesChanged  !!!!!" + maxValue.intValue());
                Log.e(tag, "ValuesChanged  !!!!!" + MusicUtils.percentToMilliseconds(maxValue.intValue(), currentSong.getDuration().intValue()));

                cutterTimeElapsedView.setText(MusicUtils.formatTime(MusicUtils.percentToMilliseconds(minValue.intValue(), currentSong.getDuration().intValue())));
                cutterTimeEndView.setText(MusicUtils.formatTime(MusicUtils.percentToMilliseconds(maxValue.intValue(), currentSong.getDuration().intValue())));

                startEditText.setText(MusicUtils.formatTime(MusicUtils.percentToMilliseconds(minValue.intValue(), currentSong.getDuration().intValue())));
                endEditText.setText(MusicUtils.formatTime(MusicUtils.percentToMilliseconds(maxValue.intValue(), currentSong.getDuration().intValue())));

                if (pendingSeek != seekPosition) {
                    pendingSeek = seekPosition;
                    Log.e(tag, "start values : " + String.valueOf(seekPosition));

                }
            }
        });
        progressSeekBar = (SeekBar) findViewById(R.id.progress_seekBar);

        previousButton = (ImageView) findViewById(R.id.previous_song_imageView);
        nextButton = (ImageView) findViewById(R.id.next_song_imageView);
        playButton = (ImageView) findViewById(R.id.playtogglebutton);
        cutterPlayButton = (ImageView) findViewById(R.id.cutterplaytogglebutton);
        shuffleButton = (ImageView) findViewById(R.id.suffle_songs_imageView);
        repeatButton = (ImageView) findViewById(R.id.repeat_all_songs_imageView);
        albumCoverView = (ImageView) findViewById(R.id.album_cover_imageview);

        actionBar.setTitle("Now Playing");
        // The title shown at start is the last song name kept in the preferences; the service's
        // title broadcast later replaces the action bar text.
        songNameView.setText(preferenceStore.getString(preferenceStore.songNameKey));

        receiver = new PlayerReceiver();
        // Receives the service's status broadcasts. Registration happens in onResume and removal
        // in onPause, so the views are updated only while the activity is in front.
        receiverFilter = new IntentFilter("musicmusiccutter_action_for_service_activity");
    }


    @Override
    protected void onPause() {
        super.onPause();
        // stopPlayback runs first so the ticker is cancelled before the player goes away. The
        // player is then released, and onResume builds a new one because a released MediaPlayer
        // cannot be reused.
        unregisterReceiver(receiver);
        stopPlayback();


        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
        }
    }

    private void stopPlayback() {
        // Cancels the cutter ticker so it does not keep reading the player after playback stops.
        handler.removeCallbacks(progressUpdater);


        // stop is called only while the player is playing; a player in any other state is left to
        // the later reset.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, receiverFilter);

        // Restores the normal-mode seek bar, play button and button listeners on every resume.
        resetPlayerControls();

        // A fresh player for each resume pairs with the release in onPause. Only the prepared and
        // error listeners are attached.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        // The ticker is recreated together with the player it reads.
        progressUpdater = new ProgressTicker();

    }

    /**
     * Puts the controls back into normal mode: the normal seek bar and play button are shown, the
     * cutter play button is hidden with its playing tag set to false, and the shared buttons are
     * wired to onClick again. The shuffle and repeat icons and tags are then rebuilt from the
     * preferences.
     */
    private void resetPlayerControls() {
        cutterSeekBarLayout.setVisibility(View.GONE);
        cutterPlayButton.setVisibility(View.GONE);
        playerSeekBarLayout.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        cutterPlayButton.setOnClickListener(null);
        cutterPlayButton.setTag(false);
        previousButton.setImageResource(R.drawable.ic_skip_previous_white);
        nextButton.setImageResource(R.drawable.ic_skip_next_white);
        playButton.setImageResource(R.drawable.ic_pause_arrow_white);
        cutterPlayButton.setImageResource(R.drawable.ic_pause_arrow_white);
        shuffleButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);

        String shuffle = preferenceStore.getString(preferenceStore.shuffleModeKey);
        // parseBoolean treats null, or any text other than "true" in any case, as false, so a
        // missing preference means shuffle is off.
        if (Boolean.parseBoolean(shuffle)) {
            shuffleButton.setTag(true);
            shuffleButton.setImageResource(R.drawable.ic_shuffle_white_turnon);
        } else {
            shuffleButton.setTag(false);
            shuffleButton.setImageResource(R.drawable.ic_shuffle_white);
        }

        String playMode = preferenceStore.getString(preferenceStore.playModeKey);
        // The off icon is set first, so a null mode or any value other than the two known modes
        // shows repeat as off.
        repeatButton.setImageResource(R.drawable.ic_repeat_white);
        if (playMode != null) {
            if (playMode.equalsIgnoreCase("repeat_all")) {
                repeatButton.setTag("repeat_all");
                repeatButton.setImageResource(R.drawable.ic_repeat_white_turnon);
            } else if (playMode.equalsIgnoreCase("repeat_once")) {
                repeatButton.setTag("repeat_once");
                repeatButton.setImageResource(R.drawable.ic_repeat_once_white);
            }
        }
    }

    /**
     * Shows the cover for currentSong at a square size in dp. Remote songs load their artwork URL
     * through MusicUtils with a callback, and local songs read the album art by album id through
     * MediaStoreHelper. A null bitmap or a load error falls back to the default music icon, and a
     * song of any other type leaves the cover unchanged.
     */
    private void loadAlbumArt() {

        // The dimension resource comes back in pixels, so dividing by density gives dp; for
        // example, 240 px at density 2.0 gives 120.
        final int dp = (int) (getResources().getDimension(R.dimen.player_height_width) / getResources().getDisplayMetrics().density);
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (currentSong instanceof SoundCloudObj) {
                    artworkLoader.loadImageAsync(getBaseContext(), dp, ((SoundCloudObj) currentSong).getArtworkUrl(), new MusicUtils.ImageListener() {

                        @Override
                        public void onImageLoaded(Bitmap bitmap) {
                            Log.e(tag, String.valueOf(bitmap));
                            if (bitmap != null) {
                                albumCoverView.setImageBitmap(bitmap);
                            } else {
                                albumCoverView.setImageResource(R.drawable.default_music_icon);
                            }
                        }

                        @Override
                        public void onImageError(Exception e) {
                            e.printStackTrace();
                            albumCoverView.setImageResource(R.drawable.default_music_icon);

                        }
                    });

                } else if (currentSong instanceof LocalSongsObj) {

                    // This Handler is created inside a run on the UI thread, so the local
                    // album-art lookup also runs on the UI thread, 50 ms later.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            Bitmap bitmap = localArtLoader.getAlbumArt(getBaseContext(), ((LocalSongsObj) currentSong).getAlbumId(), dp, dp);

                            if (bitmap != null) {
                                albumCoverView.setImageBitmap(bitmap);
                            } else {
                                albumCoverView.setImageResource(R.drawable.default_music_icon);
                            }
                        }
                    }, 50);
                }
            }
        }, 10);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.songs, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The action view may be absent, so the hint and listener are set only when a search view
        // exists.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        if (searchView != null) {
            searchView.setQueryHint("Song Titles....");
            searchView.setOnQueryTextListener(queryListener);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Submitting a query shows it in a toast and opens MainActivity with the text as the searchTxt
     * extra. Text changes return false, so the search view handles them itself.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            Toast.makeText(PlayerActivity.this, query, Toast.LENGTH_SHORT).show();
            searchView.clearFocus();
            startActivity(new Intent(PlayerActivity.this, MainActivity.class).putExtra("searchTxt", query));

            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up finishes this screen, and the clock item asks MusicUtils to schedule a sleep timer
        // for this activity. Any other item goes to the superclass, and only that path can return
        // false.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_clock:
                MusicUtils sleepTimer = new MusicUtils();
                sleepTimer.scheduleSleepTimer(this);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Leaves cutter mode: it stops the preview, drops the decoded song and restores the
            // normal controls before clicking play. The order matters because cutter mode removed
            // the play button's listener, and performClick with no listener would do nothing. The
            // click sends the service its play/pause broadcast.
            case R.id.ic_close:
                stopPlayback();
                audioTrimmer = null;
                showPlayerControls();
                playButton.performClick();
                break;
            case R.id.ic_check:
                // Pauses the preview so it does not play under the naming dialog, then shows the
                // dialog built for the current song inside a DialogFragmentHolder.
                if (currentSong != null) {

                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    MusicUtils.DialogFragmentHolder dialogFragment = new MusicUtils.DialogFragmentHolder();
                    dialogFragment.setDialog(buildTrimDialog(currentSong));
                    dialogFragment.show(getSupportFragmentManager(), tag);
                }

                break;
            case R.id.volume_imageView:
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                // ADJUST_SAME with FLAG_SHOW_UI leaves the music volume unchanged and only brings
                // up the system volume panel.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

                break;
            case R.id.content_cutter_imageView:
                // No song yet (no progress broadcast, or a failed load cleared it): nothing to cut.
                if (currentSong == null) {
                    break;
                }
                // This click happens while the play button still has its listener, so the service
                // gets its play/pause broadcast before the listener is removed below.
                playButton.performClick();
                cutterSeekBarLayout.setVisibility(View.VISIBLE);
                cutterPlayButton.setVisibility(View.VISIBLE);
                playerSeekBarLayout.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                cutterView.setVisibility(View.VISIBLE);
                controllerView.setVisibility(View.GONE);

                // The normal-mode buttons are greyed out and unhooked, so during cutting only the
                // cutter play button and the range bar respond.
                shuffleButton.setImageResource(R.drawable.ic_shuffle_white);
                repeatButton.setImageResource(R.drawable.ic_repeat_white);

                previousButton.setImageResource(R.drawable.ic_skip_previous_white_turnoff);
                nextButton.setImageResource(R.drawable.ic_skip_next_white_turnoff);

                shuffleButton.setOnClickListener(null);
                playButton.setOnClickListener(null);
                previousButton.setOnClickListener(null);
                nextButton.setOnClickListener(null);
                repeatButton.setOnClickListener(null);

                // The preview starts stopped. The play icon matches the false tag that
                // resetPlayerControls set.
                cutterPlayButton.setImageResource(R.drawable.ic_play_arrow_white);
                cutterPlayButton.setOnClickListener(cutterPlayListener);

                cutterTimeElapsedView.setText(MusicUtils.formatTime(0));
                cutterTimeEndView.setText(MusicUtils.formatTime(currentSong.getDuration().longValue()));

                startEditText.setText(MusicUtils.formatTime(0));
                endEditText.setText(MusicUtils.formatTime(currentSong.getDuration().longValue()));

                // The full range is selected, matching the labels above, which show 0 and the
                // whole duration.
                rangeSeekBar.setSelectedMinValue(0);
                rangeSeekBar.setSelectedMaxValue(100);

                // Resetting the preview player makes the next cutter play click set the data
                // source again. loadSong then decodes the song for the cut.
                resetMediaPlayer();

                if (currentSong != null) {
                    loadSong(currentSong);
                }
                break;
            case R.id.suffle_songs_imageView:
                // Flips the stored value, so a missing preference or any value other than "true"
                // becomes true.
                boolean shuffle = Boolean.parseBoolean(preferenceStore.getString(preferenceStore.shuffleModeKey));
                if (shuffle) {
                    shuffle = false;
                } else {
                    shuffle = true;
                }
                preferenceStore.setString(preferenceStore.shuffleModeKey, String.valueOf(shuffle));
                shuffleButton.setTag(shuffle);
                if (shuffle) {
                    shuffleButton.setImageResource(R.drawable.ic_shuffle_white_turnon);
                } else {
                    shuffleButton.setImageResource(R.drawable.ic_shuffle_white);
                }
                break;

            case R.id.previous_song_imageView:

                // Previous, play/pause and next reach the player service as broadcasts with flags
                // 8, 7 and 9. The service's replies arrive through PlayerReceiver.
                Intent backwardIntent = new Intent("musicmusiccutter_action_for_my_player_service");
                backwardIntent.putExtra("musicmusiccutter_my_play_service_flag", 8);
                sendBroadcast(backwardIntent);
                break;
            case R.id.playtogglebutton:

                Intent playPauseIntent = new Intent("musicmusiccutter_action_for_my_player_service");
                playPauseIntent.putExtra("musicmusiccutter_my_play_service_flag", 7);
                sendBroadcast(playPauseIntent);
                break;
            case R.id.next_song_imageView:

                Intent forwardIntent = new Intent("musicmusiccutter_action_for_my_player_service");
                forwardIntent.putExtra("musicmusiccutter_my_play_service_flag", 9);
                sendBroadcast(forwardIntent);
                break;
            case R.id.repeat_all_songs_imageView:
                // Cycles the stored mode from null to "repeat_once", then to "repeat_all", and
                // back to null. Any other stored text is left unchanged.
                String playMode = preferenceStore.getString(preferenceStore.playModeKey);
                if (playMode != null) {
                    if (playMode.equalsIgnoreCase("repeat_all")) {
                        preferenceStore.setString(preferenceStore.playModeKey, null);
                        repeatButton.setImageResource(R.drawable.ic_repeat_white);
                    } else if (playMode.equalsIgnoreCase("repeat_once")) {
                        preferenceStore.setString(preferenceStore.playModeKey, "repeat_all");
                        repeatButton.setImageResource(R.drawable.ic_repeat_white_turnon);
                    }
                } else {
                    preferenceStore.setString(preferenceStore.playModeKey, "repeat_once");
                    repeatButton.setImageResource(R.drawable.ic_repeat_once_white);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Also restores the cutter and controller panels, which resetPlayerControls leaves alone, so
     * closing cutter mode needs this method rather than resetPlayerControls alone.
     */
    private void showPlayerControls() {
        cutterSeekBarLayout.setVisibility(View.GONE);
        cutterPlayButton.setVisibility(View.GONE);
        playerSeekBarLayout.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        cutterView.setVisibility(View.GONE);
        controllerView.setVisibility(View.VISIBLE);
        resetPlayerControls();
    }

    /**
     * Applies the service's status broadcasts by flag. Flags 1 and 2 set the play or pause icon, 4
     * carries the times, progress and current song, 5 carries the title and artist, and 6 enables
     * or disables the progress bar; any other flag is ignored.
     */
    private class PlayerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            int flag = bundle.getInt("musicmusiccutter_my_play_service_flag");
            switch (flag) {
                case 1:
                    playButton.setImageResource(R.drawable.ic_play_arrow_white);
                    break;
                case 2:
                    playButton.setImageResource(R.drawable.ic_pause_arrow_white);
                    break;
                case 4:
                    String textCurrent = bundle.getString("musicmusiccutter_current");
                    String textTotal = bundle.getString("musicmusiccutter_total");
                    timeElapsedView.setText(textCurrent);
                    timeEndView.setText(textTotal);

                    int progress = bundle.getInt("musicmusiccutter_position_progress");
                    progressSeekBar.setProgress(progress);

                    // The seek listener is attached only when this extra is true or absent, so no
                    // seek is sent back while the service marks progress as not changeable.
                    if (bundle.getBoolean("musicmusiccutter_seekbar_progress_changeable", true)) {
                        progressSeekBar.setOnSeekBarChangeListener(PlayerActivity.this);
                    } else {
                        progressSeekBar.setOnSeekBarChangeListener(null);
                    }
                    SongsObj songObj = (SongsObj) bundle.getParcelable("musicmusiccutter_current_song_object");

                    // Album art reloads only for the first song, or for a song whose id differs.
                    // Ids are compared as text, so the same song arriving on every tick reloads
                    // nothing, and a null song object after the first leaves currentSong
                    // unchanged.
                    if (currentSong == null) {
                        currentSong = songObj;
                        loadAlbumArt();
                    } else if (songObj != null && !String.valueOf(songObj.getId()).equalsIgnoreCase(String.valueOf(currentSong.getId()))) {
                        currentSong = songObj;
                        loadAlbumArt();
                    }
                    break;
                case 5:
                    String title = bundle.getString("musicmusiccutter_title");
                    String artist = bundle.getString("musicmusiccutter_artist");

                    actionBar.setTitle(title);
                    actionBar.setSubtitle(artist);

                    break;
                case 6:
                    boolean isEnable = bundle.getBoolean("musicmusiccutter_enable");
                    progressSeekBar.setEnabled(isEnable);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The seek is sent only when the drag ends, as flag 11 with the bar position, so dragging does
     * not send a broadcast for each step.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        Intent seekIntent = new Intent("musicmusiccutter_action_for_my_player_service");
        seekIntent.putExtra("musicmusiccutter_my_play_service_flag", 11);
        seekIntent.putExtra("musicmusiccutter_position_change", seekBar.getProgress());
        sendBroadcast(seekIntent);

    }

    /**
     * Resets the local player, which clears isPrepared so the next toggle loads the song again.
     * Returning false reports the error as not handled.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(tag, "onError....." + what + "........." + extra);
        resetMediaPlayer();
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        resetMediaPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        resetMediaPlayer();
    }


    /**
     * Seeks to the range start stored by the range bar, if there is one, then starts playback. It
     * also schedules the ticker that stops the preview at the range end.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e(tag, "player ready");
        if (pendingSeek != -1) {
            mediaPlayer.seekTo(pendingSeek);
        }

        mediaPlayer.start();

        handler.postDelayed(progressUpdater, 100);

    }

    /**
     * Decodes the song into audioTrimmer on a background thread while a horizontal progress dialog
     * shows the progress reported through trimProgressListener. The source file follows the same
     * rule as togglePlayback: a local song uses its own path, while a remote song uses the trim
     * file named by its title when its data type is TRIM and its downloaded song file otherwise.
     */
    private void loadSong(final SongsObj song) {
        lastUpdateTime = System.currentTimeMillis();
        loadingActive = true;

        progressDialog = new ProgressDialog(PlayerActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("Loading...");
        // Cancelling or dismissing the dialog sets loadingActive to false, and
        // trimProgressListener returns that value to AudioEditor on its next callback.
        progressDialog.setCancelable(true);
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
                        audioTrimmer = AudioEditor.open(song.getPath(), trimProgressListener);
                    } else if (song instanceof SoundCloudObj) {

                        if (song.getDataType().equalsIgnoreCase("TRIM")) {
                            audioTrimmer = AudioEditor.open(fileManager.getTrimFile(song.getTitle()).getAbsolutePath(), trimProgressListener);
                        } else {
                            audioTrimmer = AudioEditor.open(fileManager.getSongFile(song.getPath()).getAbsolutePath(), trimProgressListener);
                        }
                    }

                    if (audioTrimmer != null) {
                        Log.d(tag, "file loaded....." + song);
                    }

                } catch (final FileNotFoundException e) {
                    // A failed open shows the message and leaves cutter mode. currentSong is
                    // cleared, so cutter actions ignore the song until the next progress broadcast
                    // sets it again.
                    showLoadError(e);
                    currentSong = null;
                    e.printStackTrace();
                } catch (final IOException e) {
                    showLoadError(e);
                    currentSong = null;
                    e.printStackTrace();
                }
                // Runs after both success and failure. Dismissing the dialog also sets
                // loadingActive to false through its dismiss listener.
                progressDialog.dismiss();
            }
        };
        thread.start();
    }

    // Called from the loading and saving threads; the toast and the views need the UI thread.
    private void showLoadError(final Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PlayerActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                // Clicking close leaves cutter mode and sends the service its play/pause
                // broadcast.
                closeButton.performClick();
            }
        });
    }

    /**
     * Returns the preview player to idle and cancels the ticker. Clearing isPrepared makes the
     * next toggle set the data source again.
     */
    private void resetMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            isPrepared = false;
            handler.removeCallbacks(progressUpdater);

        }
    }

    /**
     * The first call after a reset loads the song: it resets the player, picks the same source
     * file as loadSong and starts asynchronous preparation, and onPrepared then starts playback.
     * Later calls pause or resume, stopping or restarting the ticker along with playback.
     */
    private void togglePlayback() {
        if (!isPrepared) {
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                Uri songUri = null;
                if (currentSong instanceof LocalSongsObj) {
                    songUri = Uri.parse(currentSong.getPath());
                } else if (currentSong instanceof SoundCloudObj) {
                    if (currentSong.getDataType().equalsIgnoreCase("TRIM")) {
                        songUri = Uri.fromFile(fileManager.getTrimFile(currentSong.getTitle()));
                    } else {
                        songUri = Uri.fromFile(fileManager.getSongFile(currentSong.getPath()));
                    }
                }
                Log.e(tag, songUri.toString());
                Log.e(tag, currentSong.getPath());
                mediaPlayer.setDataSource(this, songUri);
                // Only a player that took the data source can prepare; after a failure it stays
                // idle and the next toggle tries again.
                mediaPlayer.prepareAsync();
                isPrepared = true;
                System.err.println("---------isPrepared---------------");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                handler.removeCallbacks(progressUpdater);
            } else {
                mediaPlayer.start();
                handler.postDelayed(progressUpdater, 100);
            }
        }
    }

    /**
     * Runs ProgressTicker. Every post and removal of progressUpdater goes through this handler, so
     * removeCallbacks here is what cancels it.
     */
    private Handler handler = new Handler();

    /**
     * The button's tag records whether the preview is playing; String.valueOf followed by
     * parseBoolean reads a false or null tag as false. Each click flips the icon and the tag, and
     * togglePlayback does the actual load, pause or resume.
     */
    private final View.OnClickListener cutterPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Boolean playing = Boolean.parseBoolean(String.valueOf(cutterPlayButton.getTag()));
            Log.e(tag, "start values : " + playing);

            if (!playing) {
                cutterPlayButton.setImageResource(R.drawable.ic_pause_arrow_white);
                Log.e(tag, "playing............ ");
            } else {
                cutterPlayButton.setImageResource(R.drawable.ic_play_arrow_white);
                Log.e(tag, "paused !!! ");

            }
            togglePlayback();
            cutterPlayButton.setTag(!playing);
        }
    };

    // Stops the cutter preview once playback passes the selected end and rewinds to the selected start.
    private class ProgressTicker implements Runnable {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                Log.d(tag, String.valueOf(mediaPlayer.getCurrentPosition()) + " > " + MusicUtils.percentToMilliseconds(rangeSeekBar.getSelectedMaxValue().intValue(), currentSong.getDuration().intValue()));
                // Suppose the end thumb is at 80%. The ticker reposts itself every 250 ms until
                // the position passes that point. Then, if the player is playing, it clicks the
                // cutter play button, which pauses through togglePlayback and flips the icon and
                // tag, seeks to the range start, and stops reposting.
                if (mediaPlayer.getCurrentPosition() > MusicUtils.percentToMilliseconds(rangeSeekBar.getSelectedMaxValue().intValue(), currentSong.getDuration().intValue())) {
                    if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {

                        cutterPlayButton.performClick();

                        mediaPlayer.seekTo(MusicUtils.percentToMilliseconds(rangeSeekBar.getSelectedMinValue().intValue(), currentSong.getDuration().intValue()));

                    }
                } else {
                    handler.postDelayed(this, 250);
                }
            }
        }
    }

    /**
     * Limits dialog updates to one every 100 ms. Progress is the dialog's maximum times the
     * fraction done; for example, a maximum of 100 and 0.37 done give 37. Each call returns
     * loadingActive, so AudioEditor is told once the dialog has been cancelled.
     */
    private AudioEditor.OnProgressListener trimProgressListener = new AudioEditor.OnProgressListener() {
        @Override
        public boolean onProgress(double fractionComplete) {
            long now = System.currentTimeMillis();
            if (now - lastUpdateTime > 100) {
                int progress = (int) (progressDialog.getMax() * fractionComplete);

                Log.e(tag, "" + progress);
                progressDialog.setProgress(progress);
                lastUpdateTime = now;
            }
            return loadingActive;
        }
    };


    /**
     * Builds the dialog that names the trimmed file. Cancel leaves cutter mode. Done cuts the
     * selected range of audioTrimmer to a trim file and records it as a TRIM song, or shows the
     * error when the file cannot be written or read back.
     */
    private Dialog buildTrimDialog(final SongsObj songsObj) {
        // The name field starts with the song's title, so the trim keeps that title unless the
        // user edits it.
        final EditText textfield = new EditText(this);
        textfield.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textfield.setText(songsObj.getTitle());
        AlertDialog alert = new AlertDialog.Builder(this)
        .setTitle("Name Of trimmed file..")
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                closeButton.performClick();
            }
        }).setPositiveButton("Done", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                progressDialog = new ProgressDialog(PlayerActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setTitle("Saving...");
                progressDialog.setIndeterminate(true);
                // The dialog cannot be cancelled, so loadingActive stays true for the whole save.
                progressDialog.setCancelable(false);
                progressDialog.show();
                loadingActive = true;

                // The trimmed text names the file through getTrimFile and also becomes the new
                // song's title, which matches how togglePlayback finds a TRIM song's file from its
                // title.
                final String filename = textfield.getText().toString().trim();
                final File outputFile = fileManager.getTrimFile(filename);
                Log.e(tag, "conversion  !!!!!" + rangeSeekBar.getSelectedMinValue().intValue());
                Log.e(tag, "conversion  !!!!!" + MusicUtils.percentToMilliseconds(rangeSeekBar.getSelectedMinValue().intValue(), songsObj.getDuration().intValue()));
                Log.e(tag, "conversion  !!!!!" + rangeSeekBar.getSelectedMaxValue().intValue());
                Log.e(tag, "conversion  !!!!!" + MusicUtils.percentToMilliseconds(rangeSeekBar.getSelectedMaxValue().intValue(), songsObj.getDuration().intValue()));

                // Length of the cut in milliseconds. Both ends are ints, so adding 0.5 and casting
                // truncates back to the plain difference; for example, 90000 - 30000 gives 60000.
                final Long durationMs = (long) (MusicUtils.percentToMilliseconds(rangeSeekBar.getSelectedMaxValue().intValue(), songsObj.getDuration().intValue()) - MusicUtils.percentToMilliseconds(rangeSeekBar.getSelectedMinValue().intValue(), songsObj.getDuration().intValue()) + 0.5);

                // The frames are computed with the decoded audioTrimmer, so it must still hold the
                // source song at this point. cut then receives the start frame and a frame count
                // equal to end minus start.
                final int startFrame = MusicUtils.millisecondsToFrames(MusicUtils.percentToMilliseconds(rangeSeekBar.getSelectedMinValue().intValue(), songsObj.getDuration().intValue()), audioTrimmer);
                final int endFrame = MusicUtils.millisecondsToFrames(MusicUtils.percentToMilliseconds(rangeSeekBar.getSelectedMaxValue().intValue(), songsObj.getDuration().intValue()), audioTrimmer);
                // The cut and the reopen run on a thread, so the Saving dialog draws; the UI
                // thread then records the song.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            audioTrimmer.cut(outputFile, startFrame, endFrame - startFrame);
                            AudioEditor.OnProgressListener listener = new AudioEditor.OnProgressListener() {
                                @Override
                                public boolean onProgress(double frac) {
                                    return true;
                                }
                            };
                            // audioTrimmer now refers to the new file. Only a non-null result leads
                            // to the database and XML entries below; a failed write or reopen clears
                            // it, shows the error and leaves cutter mode.
                            audioTrimmer = AudioEditor.open(outputFile.getAbsolutePath(), listener);

                        } catch (final FileNotFoundException e) {
                            audioTrimmer = null;
                            showLoadError(e);
                            e.printStackTrace();
                        } catch (final IOException e) {
                            audioTrimmer = null;
                            showLoadError(e);
                            e.printStackTrace();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();

                                if (audioTrimmer != null) {

                                    SoundCloudObj obj = null;

                                    if (songsObj instanceof LocalSongsObj) {
                                        obj = new SoundCloudObj((LocalSongsObj) songsObj);
                                    } else if (songsObj instanceof SoundCloudObj) {
                                        obj = ((SoundCloudObj) songsObj);
                                    }
                                    // The trim gets a random non-negative int id. For a remote
                                    // source, the same object as currentSong is changed in place.
                                    obj.setId(Long.valueOf(new Random().nextInt(Integer.MAX_VALUE)));
                                    obj.setPath(outputFile.getAbsolutePath());
                                    obj.setTitle(filename);
                                    obj.setDataType("TRIM");
                                    obj.setDuration(durationMs);

                                    // The trim is recorded both in the database and as track XML
                                    // before cutter mode is closed and the done toast appears.
                                    songDatabase.insertSong(obj, 1);
                                    new MusicUtils().saveTrackXml(PlayerActivity.this, obj);

                                    Log.e(tag, "conversion done !!!!! +" + obj);
                                    closeButton.performClick();
                                    Toast.makeText(PlayerActivity.this, "conversion done !!!!!", Toast.LENGTH_SHORT).show();
                                    Log.e(tag, "conversion done !!!!!");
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

}

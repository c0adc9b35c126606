/*
 * Shows a bottom mini-player whose widgets mirror a player service, and sends commands back to
 * that service by broadcast. The inner receiver is registered in onResume and removed in onPause,
 * so updates arrive only between those calls. Each incoming intent carries an integer flag that
 * picks which widgets change. Play/pause, previous, next and seek send flags 7, 8, 9 and 11, each
 * limited to this app's package. Repeat and shuffle clicks only change values in PlayerPrefs and
 * swap icons. The settings object is created in onAttach and read later, so onAttach must come
 * first.
 */
package com.vellatec.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellatec.PlayerActivity;
import com.vellatec.media.PlayerPrefs;

import mp3.downloader.musicmobile.R;

public class ReceiverFragment extends Fragment implements View.OnClickListener {
	private final String logTag=getClass().getSimpleName();
	/**
	 * Action the receiver is registered for in onResume; a sender must use this exact string for
	 * its update to reach the footer.
	 */
	private IntentFilter intentFilter = new IntentFilter("musicmusiccutter_action_for_service_activity");
	private SeekBar seekBar;
	private TextView songNameText, elapsedText, totalTimeText;
	private ImageView previousButton, nextButton, playPauseButton, shuffleButton, repeatButton;
	/**
	 * One instance is reused across resume/pause cycles, so onPause unregisters the same object
	 * that onResume registered.
	 */
	private PlayerReceiver playerReceiver = new PlayerReceiver();
	private RelativeLayout footerView;
	private LinearLayout songInfoLayout;
	private ProgressBar loadingBar;
	private PlayerPrefs settings;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Built from the activity's base context; onResume, onClick and the receiver all read it,
		// so nothing else may run before attachment.
		settings = new PlayerPrefs(activity.getBaseContext());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.bottom_player, container,false);
		footerView = (RelativeLayout) rootView.findViewById(R.id.footerPlayerView);
		
		songInfoLayout = (LinearLayout) rootView.findViewById(R.id.song_title_album_view);
		// Clicks here and on the song name both open the full player through onClick.
		songInfoLayout.setOnClickListener(this);
		
		loadingBar = (ProgressBar)rootView.findViewById(R.id.waitingprogress);
		seekBar = (SeekBar) rootView.findViewById(R.id.progressBar1);
		songNameText = (TextView) rootView.findViewById(R.id.songNametextView);
		songNameText.setOnClickListener(this);

		elapsedText = (TextView) rootView.findViewById(R.id.timeElapsed);
		totalTimeText = (TextView) rootView.findViewById(R.id.timeEnd);
		
		shuffleButton = (ImageView)rootView.findViewById(R.id.suffle_songs_imageView);
		shuffleButton.setOnClickListener(this);

		previousButton = (ImageView) rootView.findViewById(R.id.previous_song_imageView);
		previousButton.setOnClickListener(this);
		
		playPauseButton = (ImageView) rootView.findViewById(R.id.playpauseimageView);
		playPauseButton.setOnClickListener(this);
		
		nextButton = (ImageView) rootView.findViewById(R.id.next_song_imageView);
		nextButton.setOnClickListener(this);
		
		repeatButton= (ImageView)rootView.findViewById(R.id.repeat_songs_imageView);
		repeatButton.setOnClickListener(this);
		
		return rootView;
	}
	@Override
	public void onDetach() {
		super.onDetach();
	}
	@Override
	public void onPause() {
		super.onPause();
		Log.e(logTag,"onPause unregisterReceiver......");
		// Pairs with the registration in onResume; without it the receiver would still update
		// these views after the fragment is paused.
		getActivity().unregisterReceiver(playerReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(logTag,"onResume registerReceiver.......");
		getActivity().registerReceiver(playerReceiver, intentFilter);
		// Restores the last stored title at once, because title broadcasts sent while the fragment
		// was paused were not received.
		songNameText.setText(settings.getString(settings.songNameKey));
	}
	/**
	 * Attached or removed by flag-4 broadcasts, so a seek command is sent only while the service
	 * marks the bar as changeable.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// ask the player service to seek to the chosen position
			Intent seekIntent = new Intent("musicmusiccutter_action_for_my_player_service");
			// setPackage keeps the broadcast to receivers inside this app.
			seekIntent.setPackage(getActivity().getPackageName());
			seekIntent.putExtra("musicmusiccutter_my_play_service_flag",11);
			// Sent only when the thumb is released, so one drag yields a single seek broadcast
			// carrying the raw bar position.
			seekIntent.putExtra("musicmusiccutter_position_change", seekBar.getProgress());
			getActivity().sendBroadcast(seekIntent);
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {

		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.repeat_songs_imageView:
			// Cycles null to repeat_once to repeat_all and back to null; a stored value matching
			// neither string leaves both mode and icon unchanged.
			String playMode = settings.getString(settings.playModeKey);
			if (playMode != null) {
				if (playMode.equalsIgnoreCase("repeat_all")) {
					// play mode is repeat all, to update repeat mode as no repeat mode
					settings.setString(settings.playModeKey,null);
					repeatButton.setImageResource(R.drawable.ic_repeat_icon_off);
				} else if (playMode.equalsIgnoreCase("repeat_once")) {
					// play mode is repeat once, to update repeat mode as repeat all mode
					settings.setString(settings.playModeKey,"repeat_all");
					repeatButton.setImageResource(R.drawable.ic_repeat_icon);
				}
			} else {
				// play mode is none, to update repeat mode as repeat once mode
				settings.setString(settings.playModeKey,"repeat_once");
				repeatButton.setImageResource(R.drawable.ic_repeat_1_icon);
			}
			break;

		case R.id.song_title_album_view:
		case R.id.songNametextView:
			// Both the info layout and the title text open PlayerActivity.
			Intent playerIntent =  new Intent(getActivity().getBaseContext(),PlayerActivity.class);
			getActivity().startActivity(playerIntent);
			break;
		case R.id.playpauseimageView:
			Intent playPauseIntent = new Intent("musicmusiccutter_action_for_my_player_service");
			playPauseIntent.setPackage(getActivity().getPackageName());
			// The icon is not changed here; it changes only when a flag 1 or 2 broadcast arrives.
			playPauseIntent.putExtra("musicmusiccutter_my_play_service_flag",7);
			getActivity().sendBroadcast(playPauseIntent);
			break;
		case R.id.previous_song_imageView:
			Intent backwardIntent = new Intent("musicmusiccutter_action_for_my_player_service");
			backwardIntent.setPackage(getActivity().getPackageName());
			backwardIntent.putExtra("musicmusiccutter_my_play_service_flag",8);
			getActivity().sendBroadcast(backwardIntent);
			break;
		case R.id.next_song_imageView:
			Intent forwardIntent = new Intent("musicmusiccutter_action_for_my_player_service");
			forwardIntent.setPackage(getActivity().getPackageName());
			forwardIntent.putExtra("musicmusiccutter_my_play_service_flag",9);
			getActivity().sendBroadcast(forwardIntent);
			break;
		case R.id.suffle_songs_imageView:
			// parseBoolean gives false for null or anything other than "true" ignoring case, so an
			// unset key counts as off and the first tap turns shuffle on.
			boolean shuffle = Boolean.parseBoolean(settings.getString(settings.shuffleModeKey));
			if (shuffle)
				shuffle = false;
			else
				shuffle = true;

			settings.setString(settings.shuffleModeKey,String.valueOf(shuffle));
			// The view's tag keeps the new shuffle state as a Boolean alongside the icon.
			shuffleButton.setTag(shuffle);
			if (shuffle)
				shuffleButton.setImageResource(R.drawable.ic_shuffle_icon_on);
			else
				shuffleButton.setImageResource(R.drawable.ic_shuffle_icon);
			break;
		default:
			break;
		}
	}
	
	private class PlayerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without extras are ignored; a missing flag reads as 0 and falls to default.
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return;
			}
			int flag = bundle.getInt("musicmusiccutter_my_play_service_flag");
			switch (flag) {
			case 5:
				// song title update
				String title = bundle.getString("musicmusiccutter_title");
				songNameText.setText(title);
				// A null title or the "----" placeholder keeps the spinner showing; any real title
				// hides it.
				if(title != null && !title.equalsIgnoreCase("----")){
					loadingBar.setVisibility(View.GONE);
				}else{
					loadingBar.setVisibility(View.VISIBLE);
				}
				break;
			case 4:
				// playback progress update
				if (settings.getBoolean(settings.openCloseKey,true)) {
					footerView.setVisibility(View.VISIBLE);
				} else {
					footerView.setVisibility(View.GONE);
				}
				String textCurrent = bundle.getString("musicmusiccutter_current");
				String textTotal = bundle.getString("musicmusiccutter_total");
				elapsedText.setText(textCurrent);
				totalTimeText.setText(textTotal);
				int progress = bundle.getInt("musicmusiccutter_position_progress");
				seekBar.setProgress(progress);
				// The extra defaults to true, so a missing key keeps seeking active; false
				// detaches the listener, and releasing the thumb then sends nothing.
				if (bundle.getBoolean("musicmusiccutter_seekbar_progress_changeable",true)) {
					seekBar.setOnSeekBarChangeListener(seekBarListener);
				} else {
					seekBar.setOnSeekBarChangeListener(null);
				}
				break;
			// Flag 1 shows the play icon, flag 2 the pause icon.
			case 1:
				playPauseButton.setImageResource(R.drawable.ic_bottom_play);
				break;

			case 2:
				playPauseButton.setImageResource(R.drawable.ic_bottom_pause);
				break;
			case 6:
				// enable or disable seeking
				boolean isEnable = bundle.getBoolean("musicmusiccutter_enable");
				// Disabling blocks dragging entirely, unlike detaching the listener, which still
				// lets the thumb move.
				seekBar.setEnabled(isEnable);
				break;
			case 3:
				// Flag 3 hides the footer in both branches; the spinner is shown only when
				// openCloseKey is true.
				if (settings.getBoolean(settings.openCloseKey, true)) {
					footerView.setVisibility(View.GONE);
					loadingBar.setVisibility(View.VISIBLE);
				} else {
					footerView.setVisibility(View.GONE);
				}
				break;
			case 12:
				// Flag 12 shows footer and spinner when openCloseKey is true, otherwise hides the
				// footer.
				if (settings.getBoolean(settings.openCloseKey, true)) {
					footerView.setVisibility(View.VISIBLE);
					loadingBar.setVisibility(View.VISIBLE);
				} else {
					footerView.setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}
		}
	}
}

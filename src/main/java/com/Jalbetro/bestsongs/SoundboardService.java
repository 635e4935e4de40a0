/*
 * Plays soundboard sounds through the AudioService base, always from the start, keeping no
 * position or playback-state callbacks. onStartCommand maps action strings to the base class's
 * play, pause, skip, stop, rewind and related calls, and returns START_NOT_STICKY. Audio focus is
 * requested and abandoned through focusHelper, with an AudioFocusRequest on Android O and later
 * and the music stream before that, and focusState changes only when the helper reports success. A
 * becoming-noisy receiver is registered in onCreate and unregistered in onDestroy, and it routes a
 * pause action back through onStartCommand.
 */
package com.Jalbetro.bestsongs;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 *  AudioService for playing the sounds on the Soundboard.
 *  This is not a persistent playback service.
 *
 */

public class SoundboardService extends AudioService {

	/**
	 * Built once and cached, so requestAudioFocus and releaseAudioFocus hand focusHelper the same
	 * request object.
	 */
	protected AudioFocusRequest focusRequest = null;

	// don't save playback position - all sound is played from the beginning
	@Override
	protected final void onPlaybackUpdate(String source, long positionInMS) { }

	/**
	 * These hooks are no-ops, so nothing about a sound's progress or state changes is stored.
	 */
	@Override
	protected final void onSourceChanged(String source) { }
	@Override
	protected final void onPlaybackStopped() { }
	@Override
	protected final void onPlaybackCompleted() { }
	@Override
	protected final void onPlaybackPaused() { }
	@Override
	protected final void onPlaybackResumed() { }
	@Override
	final int getNotificationId() { return 1; }
	@Override
	final int getForegroundType() { return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK; }

	@Override
	public final String getPlayAction() { return "com.Jalbetro.bestsongs.soundboard.action.PLAY"; }
	@Override
	public final String getPauseAction() { return "com.Jalbetro.bestsongs.soundboard.action.PAUSE"; }
	@Override
	public final String getStopAction() { return "com.Jalbetro.bestsongs.soundboard.action.STOP"; }
	@Override
	public final String getSkipAction() { return "com.Jalbetro.bestsongs.soundboard.action.SKIP"; }
	@Override
	public final String getRewindAction() { return "com.Jalbetro.bestsongs.soundboard.action.REWIND"; }

	@SuppressWarnings("deprecation")
	@Override
	final AudioFocusRequest buildFocusRequest() {
		// Lazily built with permanent gain, accepting delayed focus gain and asking to pause when
		// ducked rather than have its volume lowered.
		if(focusRequest == null)
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
							.setAudioAttributes(getAudioAttributes())
							.setAcceptsDelayedFocusGain(true)
							.setWillPauseWhenDucked(true)
							.setOnAudioFocusChangeListener(focusHelper)
							.build();
		return focusRequest;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	final void requestAudioFocus() {
		// Requests focus only when not already held; focusState becomes HAS_FOCUS only when the
		// helper reports success.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState != FocusState.HAS_FOCUS && focusHelper != null) {
				if (focusHelper.requestFocus(buildFocusRequest())) focusState = FocusState.HAS_FOCUS;
			}
		} else {
			if (focusState != FocusState.HAS_FOCUS && focusHelper != null) {
				if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) focusState = FocusState.HAS_FOCUS;
			}
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	final void releaseAudioFocus() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Abandons focus only while it is held; a failed abandon leaves focusState at
			// HAS_FOCUS.
			if(focusState == FocusState.HAS_FOCUS && focusHelper != null) {
				if(focusHelper.abandonFocus(buildFocusRequest())) focusState = FocusState.NO_FOCUS;
			}
		} else {
			if(focusState == FocusState.HAS_FOCUS && focusHelper != null) {
				if(focusHelper.abandonFocus()) focusState = FocusState.NO_FOCUS;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {	return new ServiceBinder<>(this); }

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered on the application context, and onDestroy unregisters it on that same
		// context; a failed registration is silently ignored.
		try { getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); } catch(Exception ignored) { }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try { getApplicationContext().unregisterReceiver(becomingNoisyReceiver); } catch(Exception ignored) { }
	}

	/**
	 * Restarts the current sound from the beginning if it is still playing.
	 *
	 * @param intent		Intent to play with containing URL or audio Uri to play
	 */
	@Override
	final void play(Intent intent) {
		// The seek needs controls to exist and to support SEEK_TO; otherwise the intent goes
		// straight to super.play unchanged.
		if(playbackState == PlaybackState.Playing && controls != null && controls.supports(Capability.SEEK_TO)) {
			controls.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Marks the state Playing, shows a notification with the current title followed by the
		// localized playing suffix, then refreshes it.
		setPlaybackState(PlaybackState.Playing);
		showNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent does nothing, and any action not matched below is ignored.
		if(intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getRewindAction().equals(action)) {
				rewind();
			} else if ("com.Jalbetro.bestsongs.soundboard.action.URL".equals(action)) {
				onUrl(intent);
			} else if ("com.Jalbetro.bestsongs.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.Jalbetro.bestsongs.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// START_NOT_STICKY: if the system kills the service, it is not recreated until another
		// start command arrives.
		return START_NOT_STICKY;
	}

	private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

				// Pause if possible.
				Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
				// Adds an IGNORE_PAUSE_IF_STOPPED extra set to true to the pause intent.
				pauseIntent.putExtra("com.Jalbetro.bestsongs.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// Called directly on this instance, so the pause is dispatched at once through
				// this service's own action switch, and the component named in the intent plays no
				// part.
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};
}

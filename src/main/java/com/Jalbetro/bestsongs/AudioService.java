package com.Jalbetro.bestsongs;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist, or one sound URI, with a MediaPlayer. Screens bind to it to read its
 * state, start it with the actions below and follow it through its local broadcasts. While a track
 * plays the service holds audio focus and runs in the foreground with a notification.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	enum FocusState { HAS_FOCUS, NO_FOCUS }

	enum Capability { SEEK_TO }

	private static final String PREFIX = "com.Jalbetro.bestsongs.";
	private static final String CHANNEL_ID = "audio_playback";

	/** A service waiting for a list that its manager is loading; the managers' static calls reach it here. */
	private static AudioService waiting;

	/** Where the next track starts, in ms; used once, then back to 0. */
	public int startPosition;
	PlaybackState playbackState = PlaybackState.Stopped;
	FocusState focusState = FocusState.NO_FOCUS;
	FocusHelper focusHelper;
	/** The player of the current source; null while nothing is loaded. */
	Controls controls;

	private Playlist playlist;
	private AudioItem currentItem;
	private String source, title, notificationText;
	private boolean autoResume = true, resumeOnFocus;
	private String pendingPlaylistId;
	private int pendingIndex, playerType;

	public String getPlayAction() { return PREFIX + "audio.action.PLAY"; }
	public String getPauseAction() { return PREFIX + "audio.action.PAUSE"; }
	public String getStopAction() { return PREFIX + "audio.action.STOP"; }
	/** Next track. */
	public String getSkipAction() { return PREFIX + "audio.action.SKIP"; }
	/** The track before. */
	public String getPreviousAction() { return PREFIX + "audio.action.PREVIOUS"; }
	/** Back to the start of the track. */
	public String getRewindAction() { return PREFIX + "audio.action.REWIND"; }

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new FocusHelper((AudioManager) getSystemService(AUDIO_SERVICE));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		releaseAudioFocus();
		stopForeground(true);
		if (waiting == this) waiting = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	/** START only binds; PLAY takes TRACK_INDEX (and PLAYLIST_ID with PLAYLIST_LOAD_INTENT for a list it may not have). */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getPreviousAction().equals(action)) {
				previous();
			}
		}
		return START_NOT_STICKY;
	}

	// Called by the playlist managers from their worker threads.
	static void onPlaylistLoaded(Playlist playlist) { deliver(playlist); }

	static void onPlaylistExpanded(Playlist playlist) { deliver(playlist); }

	private static void deliver(final Playlist playlist) {
		if (playlist == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = waiting;
				// Only a list holding tracks is played: the base list of an expansion has none yet.
				if (service != null && playlist.size() > 0 && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
					waiting = null;
					service.pendingPlaylistId = null;
					service.playlist = playlist;
					service.playTrack(service.pendingIndex);
				}
			}
		});
	}

	/** Plays the intent's data URI if it has one, else its TRACK_INDEX of the playlist. */
	void play(Intent intent) {
		playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		Uri data = intent.getData();
		if (data != null) {
			String uri = data.toString();
			if (controls != null && currentItem == null && uri.equals(source)) {
				playIfPaused(intent);
			} else {
				String name = intent.getStringExtra(PREFIX + "extra.TITLE");
				load(null, uri, name != null ? name : data.getLastPathSegment());
			}
			return;
		}
		int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
		String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			// Not our list: its manager loads it, and onPlaylistLoaded plays the track.
			pendingPlaylistId = id;
			pendingIndex = index;
			waiting = this;
			PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
			try {
				if (loadIntent != null) loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				pendingPlaylistId = null;
			}
			return;
		}
		playTrack(index);
	}

	/** Plays the track at index (the current one, or the first, for an index the list lacks); the track already loaded goes on. */
	private void playTrack(int index) {
		if (playlist == null) return;
		if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
		else if (playlist.getCurrentIndex() == -1) playlist.setCurrentIndex(0);
		AudioItem item = playlist.getCurrentItem();
		if (item == null) return;
		if (controls != null && AudioItem.areEqual(item, currentItem)) {
			playIfPaused(null);
		} else {
			load(item, item.uri, item.title != null && item.title.length() > 0 ? item.title : item.uri);
		}
	}

	private void load(AudioItem item, String uri, String name) {
		releasePlayer();
		currentItem = item;
		source = uri;
		title = name;
		controls = new Controls();
		onSourceChanged(uri);
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		MediaPlayer player = controls.player;
		try {
			player.setAudioAttributes(getAudioAttributes());
			if (item != null && item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(uri);
			}
			setPlaybackState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			failed();
		}
	}

	/** Called once the player is ready: starts it where it should start and shows the notification. */
	public void onPrepared(MediaPlayer player) {
		int position = startPosition;
		if (position == 0 && autoResume && source != null) {
			position = (int) getSharedPreferences(PREFIX + "AudioService.positions", MODE_PRIVATE).getLong(source, 0);
		}
		startPosition = 0;
		if (position > 0 && controls.supports(Capability.SEEK_TO)) player.seekTo(position);
		setPlaybackState(PlaybackState.Playing);
		showNotification(getNowPlayingText());
	}

	/** Sets the state, starting or pausing a prepared player to match, and tells the screens. */
	void setPlaybackState(PlaybackState state) {
		if (controls != null && controls.prepared) {
			if (state == PlaybackState.Playing && !controls.player.isPlaying()) {
				requestAudioFocus();
				controls.player.start();
			} else if (state == PlaybackState.Paused && controls.player.isPlaying()) {
				controls.player.pause();
			}
		}
		playbackState = state;
		if (playlist != null) playlist.playerState = state;
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
	}

	/** Pauses a playing track; a pause for a passing loss of focus (byUser false) ends when focus comes back. */
	void pause(boolean byUser) {
		if (playbackState != PlaybackState.Playing) return;
		resumeOnFocus = !byUser;
		setPlaybackState(PlaybackState.Paused);
		onPlaybackUpdate(source, getCurrentPosition());
		onPlaybackPaused();
	}

	void pauseIfPlaying() {
		pause(true);
	}

	void playIfPaused(Intent intent) {
		if (playbackState != PlaybackState.Paused) return;
		setPlaybackState(PlaybackState.Playing);
		onPlaybackResumed();
	}

	void stop() {
		if (source != null) onPlaybackUpdate(source, 0);
		releasePlayer();
		releaseAudioFocus();
		stopForeground(true);
		notificationText = null;
		resumeOnFocus = false;
		if (playbackState != PlaybackState.Stopped) {
			setPlaybackState(PlaybackState.Stopped);
			onPlaybackStopped();
		}
		stopSelf();
	}

	/** Next track of the playlist; a single sound just stops. */
	void skip() {
		if (playlist == null || (currentItem == null && source != null) || !playlist.next(Playlist.AdvanceMode.MANUAL)) {
			stop();
			return;
		}
		releasePlayer();
		playTrack(playlist.getCurrentIndex());
	}

	/** The track before; a single sound starts over. */
	void previous() {
		if (playlist == null || (currentItem == null && source != null)) {
			rewind();
			return;
		}
		playlist.previous();
		releasePlayer();
		playTrack(playlist.getCurrentIndex());
	}

	void rewind() {
		seekTo(0);
	}

	/** Opens the web address the intent holds. */
	void onUrl(Intent intent) {
		if (intent.getData() != null) {
			startActivity(new Intent(Intent.ACTION_VIEW, intent.getData()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	public void seekTo(int positionInMS) {
		if (controls != null && controls.supports(Capability.SEEK_TO)) {
			controls.seekTo(positionInMS);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", positionInMS));
		}
	}

	private void completed() {
		onPlaybackUpdate(source, 0);
		releasePlayer();
		onPlaybackCompleted();
		if (controls == null) stop();
	}

	private void failed() {
		String message = getString(R.string.audio_error_playing, title != null ? title : source);
		stop();
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void releasePlayer() {
		if (controls != null) {
			controls.player.release();
			controls = null;
		}
	}

	// Hooks a subclass may replace.

	/** Keeps where a source got to, so that a later play resumes there while auto-resume is on. */
	protected void onPlaybackUpdate(String source, long positionInMS) {
		getSharedPreferences(PREFIX + "AudioService.positions", MODE_PRIVATE).edit().putLong(source, positionInMS).apply();
	}

	protected void onSourceChanged(String source) {
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
	}

	protected void onPlaybackStopped() {
	}

	/** Goes on with the playlist as its repeat and shuffle modes say; with nothing to follow, the service stops. */
	protected void onPlaybackCompleted() {
		if (currentItem != null && playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
			playTrack(playlist.getCurrentIndex());
		}
	}

	/** A paused track leaves the foreground; its notification stays and may be dismissed. */
	protected void onPlaybackPaused() {
		stopForeground(false);
		updateNotification();
	}

	protected void onPlaybackResumed() {
		showNotification(getNowPlayingText());
	}

	int getNotificationId() { return 2; }

	int getForegroundType() { return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK; }

	// Notification

	void showNotification(String text) {
		notificationText = text;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(getNotificationId(), buildNotification(), getForegroundType());
		} else {
			startForeground(getNotificationId(), buildNotification());
		}
	}

	void updateNotification() {
		if (notificationText != null) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getNotificationId(), buildNotification());
		}
	}

	/** Tapping it opens the screen that owns the playlist. */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(notificationText)
				.setOnlyAlertOnce(true)
				.setShowWhen(false);
		String owner = currentItem != null && playlist != null ? playlist.ownerClassName : null;
		if (owner != null) {
			Intent open = new Intent().setClassName(this, owner).putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	// Audio focus

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	@SuppressLint("NewApi")
	AudioFocusRequest buildFocusRequest() {
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(focusHelper).build();
	}

	@SuppressLint("NewApi")
	void requestAudioFocus() {
		if (focusState == FocusState.HAS_FOCUS || focusHelper == null) return;
		boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHelper.requestFocus(buildFocusRequest())
				: focusHelper.requestFocus(AudioManager.STREAM_MUSIC);
		if (granted) focusState = FocusState.HAS_FOCUS;
	}

	@SuppressLint("NewApi")
	void releaseAudioFocus() {
		if (focusState != FocusState.HAS_FOCUS || focusHelper == null) return;
		boolean released = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHelper.abandonFocus(buildFocusRequest())
				: focusHelper.abandonFocus();
		if (released) focusState = FocusState.NO_FOCUS;
	}

	/** Asks for and gives up audio focus, and pauses or resumes playback as focus comes and goes. */
	class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
		private final AudioManager audioManager;

		FocusHelper(AudioManager audioManager) {
			this.audioManager = audioManager;
		}

		@SuppressLint("NewApi")
		boolean requestFocus(AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@SuppressWarnings("deprecation")
		boolean requestFocus(int stream) {
			return audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@SuppressLint("NewApi")
		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@SuppressWarnings("deprecation")
		boolean abandonFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int change) {
			if (change == AudioManager.AUDIOFOCUS_GAIN) {
				focusState = FocusState.HAS_FOCUS;
				if (resumeOnFocus) {
					resumeOnFocus = false;
					playIfPaused(null);
				}
			} else {
				if (change == AudioManager.AUDIOFOCUS_LOSS) focusState = FocusState.NO_FOCUS;
				pause(change == AudioManager.AUDIOFOCUS_LOSS);
			}
		}
	}

	/** The MediaPlayer of the current source and what it can do. */
	class Controls implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		final MediaPlayer player = new MediaPlayer();
		boolean prepared;

		Controls() {
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}

		/** A live stream cannot seek; nothing can before it is prepared. */
		boolean supports(Capability capability) {
			return capability == Capability.SEEK_TO && prepared && !isLive();
		}

		void seekTo(int positionInMS) {
			player.seekTo(positionInMS);
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			if (controls != this) return;
			prepared = true;
			AudioService.this.onPrepared(mp);
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (controls == this) completed();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (controls == this) failed();
			return true;
		}
	}

	private boolean isLive() {
		return currentItem != null && currentItem.type.isLiveStream();
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	// State for the screens

	public Playlist getPlaylist() { return playlist; }

	public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

	/** The track loaded in the player (null for a single sound or before the first play). */
	public AudioItem getCurrentItem() { return currentItem; }

	public PlaybackState getState() { return playbackState; }

	/** Whether a track starts where it was last paused (unless startPosition says otherwise). */
	public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }

	public boolean isIdle() { return playbackState == PlaybackState.Stopped; }

	public boolean isPlaying() { return playbackState == PlaybackState.Playing; }

	public boolean isPaused() { return playbackState == PlaybackState.Paused; }

	public boolean isPrepared() { return controls != null && controls.prepared; }

	/** Playing from the network rather than from a file or an asset. */
	public boolean isStreaming() { return currentItem != null && currentItem.isRemote(); }

	/** In ms; -1 while unknown (nothing prepared, or a live stream). */
	public int getDuration() { return isPrepared() && !isLive() ? controls.player.getDuration() : -1; }

	/** In ms; -1 while nothing is prepared. */
	public int getCurrentPosition() { return isPrepared() ? controls.player.getCurrentPosition() : -1; }

	String getCurrentTitle() { return title; }

	public String getNowPlayingText() { return title != null ? title : ""; }

	public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
}

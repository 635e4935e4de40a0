/*
 * Exercises AudioService, SoundboardService and the four per-screen playlist manager services
 * under Robolectric, then the Playlist rules they depend on. Services are built through
 * ServiceController and listed so tearDown destroys them. Intents reach them through direct
 * onStartCommand calls, and the main looper is then run by hand with TestHost. One receiver
 * records the local broadcasts of the player and of all four managers' action prefixes.
 * broadcasts() summarises and clears that record, and await removes a single match. The manager
 * classes are handled through reflection wherever the same check applies to every screen.
 */
package com.Jalbetro.bestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.Jalbetro.bestsongs.TestHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Issue 3: AudioService, SoundboardService and the playlist managers as the screens start them, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Package prefix shared by the player actions, extras and broadcasts.
	 */
	private static final String P = "com.Jalbetro.bestsongs.";
	/**
	 * Action and broadcast prefix of the fc4b screen's manager; M8119 is the same for the 8119
	 * screen.
	 */
	private static final String FC4B = P + "Audioplayer_1588988106_fc4b172214.PlaylistManager.";
	private static final String M8119 = P + "Audioplayer_1588985122_8119dc8bdd.PlaylistManager.";
	/**
	 * Extra keys shared by all managers; the prefix carries no screen part.
	 */
	private static final String EXTRA = P + "PlaylistManager.extra.";
	/**
	 * The fc4b manager's saved list file, in the app's files directory.
	 */
	private static final String FILE = "Audioplayer_1588988106_fc4b172214_playlist.json";
	private static final Class<Audioplayer_1588988106_fc4b172214_PlaylistManager> FC4B_M = Audioplayer_1588988106_fc4b172214_PlaylistManager.class;
	private static final Class<Audioplayer_1588985122_8119dc8bdd_PlaylistManager> M_8119 = Audioplayer_1588985122_8119dc8bdd_PlaylistManager.class;
	/**
	 * One day in milliseconds, 86,400,000, used as the maximum age in the freshness checks.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private Application app;
	/**
	 * Every recorded broadcast in arrival order, until broadcasts() clears it or await removes an
	 * entry.
	 */
	private final List<Intent> seen = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			seen.add(intent);
		}
	};
	/**
	 * Each created service, so tearDown can destroy it.
	 */
	private final List<ServiceController<?>> services = new ArrayList<>();
	private HttpServer server;
	private int startId;

	@Before
	public void setUp() {
		TestHost.setUp();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// The player's broadcasts.
		for (String action : "STATE_CHANGED NOW_PLAYING_TEXT_CHANGED POSITION_CHANGED TRACK_CHANGED ERROR".split(" "))
			filter.addAction(P + "broadcast." + action);
		// The managers' broadcasts, under each of the four screens' prefixes.
		for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
			filter.addAction(FC4B + "broadcast." + action);
			filter.addAction(M8119 + "broadcast." + action);
			filter.addAction(P + "Audioplayer_1588986662_f7f769d1ef.PlaylistManager.broadcast." + action);
			filter.addAction(P + "Audioplayer_1588989520_79f893ebcc.PlaylistManager.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Destroyed after the receiver is removed, so nothing sent during shutdown is recorded.
		for (ServiceController<?> service : services) service.destroy();
		if (server != null) server.stop(0);
	}

	// --- AudioService, bound and driven as the fc4b screen does it

	private Playlist screenList() {
		// Built as the fc4b screen builds it: an id, tracks from four parallel resource arrays,
		// AUTOMATIC loading and the owner screen the notification opens. The tests expect 4
		// tracks, "Tone A" first and a stream last.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = "Audioplayer_1588988106_fc4b172214/playlist_2";
		expander = expander.addTracks(app, R.array.Audioplayer_1588988106_fc4b172214_track_files, R.array.Audioplayer_1588988106_fc4b172214_track_titles,
				R.array.Audioplayer_1588988106_fc4b172214_track_descriptions, R.array.Audioplayer_1588988106_fc4b172214_track_types);
		expander.loadType = Playlist.LoadType.AUTOMATIC;
		expander.ownerClassName = Audioplayer_1588988106_fc4b172214.class.getName();
		return expander.build();
	}

	/** A list of bundled tracks titled by their names. */
	private static Playlist list(String... files) {
		// Every entry is a bundled asset; its file name doubles as its title, and its description
		// is null.
		String[] types = new String[files.length];
		Arrays.fill(types, "asset");
		return new Playlist.PlaylistExpander("l", null).expand(files, files, new String[files.length], types).build();
	}

	/** Creates a service as the system does; tearDown destroys it (and a manager's worker thread with it). */
	private <T extends Service> T create(Class<T> cls) {
		// Created without an intent; intents arrive later through onStartCommand.
		ServiceController<T> service = Robolectric.buildService(cls).create();
		services.add(service);
		return service.get();
	}

	/** Binds with the screens' START intent. */
	private AudioService bind() {
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
		// onBind returns a ServiceBinder; the service comes from its weak reference, which holds
		// while the controller keeps the service.
		return (AudioService) ((ServiceBinder<?>) create(AudioService.class).onBind(start)).serviceRef.get();
	}

	/** The screen's playTrack: hands over its list, then sends PLAY with TRACK_INDEX. */
	private void playTrack(AudioService s, Playlist list, int index) {
		s.setPlaylist(list);
		// Start position 0 and auto-resume off, so the track starts from its beginning.
		s.startPosition = 0;
		s.setAutoResume(false);
		send(s, new Intent(s.getPlayAction(), null, app, s.getClass()).putExtra(P + "extra.TRACK_INDEX", index));
	}

	private void send(Service s, Intent intent) {
		s.onStartCommand(intent, 0, ++startId);
		// idle(0) runs the tasks already posted without moving the clock.
		idle(0);
	}

	private void send(AudioService s, String action) {
		send(s, new Intent(action, null, app, s.getClass()));
	}

	private String broadcasts() {
		StringBuilder names = new StringBuilder();
		for (Intent intent : seen) {
			names.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			// Adds ":state" for state changes, so a summary reads like "STATE_CHANGED:Playing".
			if (intent.hasExtra(P + "extra.STATE")) names.append(':').append(intent.getStringExtra(P + "extra.STATE"));
			names.append(' ');
		}
		// Cleared, so each call reports only what came after the one before.
		seen.clear();
		return names.toString().trim();
	}

	@Test
	public void playingATrackTellsTheScreenAndGoesForegroundWithANotificationThatOpensIt() {
		AudioService s = bind();
		Playlist list = screenList();
		// Index 1 is "Tone B". The player moves the current index of the list it was handed, so
		// the caller's list shows 1.
		playTrack(s, list, 1);
		assertEquals(AudioService.PlaybackState.Playing, s.getState());
		assertEquals("Tone B", s.getCurrentItem().title);
		assertEquals(1, list.getCurrentIndex());
		// Read before broadcasts() clears the record: the second broadcast is
		// NOW_PLAYING_TEXT_CHANGED.
		assertEquals("Tone B", seen.get(1).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertEquals("TRACK_CHANGED NOW_PLAYING_TEXT_CHANGED STATE_CHANGED:Preparing STATE_CHANGED:Playing", broadcasts());
		// The player's foreground notification id is 2; the soundboard's is 1.
		assertEquals(2, shadowOf(s).getLastForegroundNotificationId());
		Notification notification = shadowOf(s).getLastForegroundNotification();
		assertEquals("Tone B", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's content intent opens the list's owner screen.
		assertEquals(Audioplayer_1588988106_fc4b172214.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pauseSeekResumeAndStop() {
		AudioService s = bind();
		playTrack(s, screenList(), 0);
		seen.clear();
		// Pausing leaves the foreground but keeps the notification on show.
		send(s, s.getPauseAction());
		assertEquals("STATE_CHANGED:Paused", broadcasts());
		assertTrue(shadowOf(s).isForegroundStopped());
		assertFalse(shadowOf(s).getNotificationShouldRemoved());
		// A seek is broadcast as POSITION_CHANGED with SEEK_POSITION 1500.
		s.seekTo(1500);
		idle(0);
		assertEquals(1500, seen.get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));
		assertEquals("POSITION_CHANGED", broadcasts());
		// the play button: PLAY with the current index resumes where the track is
		send(s, new Intent(s.getPlayAction(), null, app, s.getClass()).putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.PLAYER_TYPE", 0));
		assertEquals("STATE_CHANGED:Playing", broadcasts());
		// Resuming keeps the paused position of 1500 ms and takes the service back into the
		// foreground.
		assertEquals(1500, s.getCurrentPosition());
		assertFalse(shadowOf(s).isForegroundStopped());
		send(s, s.getStopAction());
		assertEquals("STATE_CHANGED:Stopped", broadcasts());
		assertTrue(s.isIdle());
		// Stopping sets the position to -1, stops the service and removes its notification.
		assertEquals(-1, s.getCurrentPosition());
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertTrue(shadowOf(s).getNotificationShouldRemoved());
	}

	@Test
	public void anEndedTrackIsFollowedByTheNextUntilTheListEnds() {
		AudioService s = bind();
		playTrack(s, list("tone_a.wav", "tone_b.wav"), 0);
		// After 3000 ms of looper time the first tone has ended and the second is playing. After
		// another 3000 ms the list has run out, so the player goes idle and stops itself.
		idle(3000);
		assertEquals("tone_b.wav", s.getCurrentItem().uri);
		assertTrue(s.isPlaying());
		idle(3000);
		assertTrue(s.isIdle());
		assertTrue(shadowOf(s).isStoppedBySelf());
	}

	@Test
	public void aTrackThatCannotBePlayedStopsWithAnError() {
		AudioService s = bind();
		playTrack(s, list("missing.wav"), 0);
		// The failure is the last broadcast. Its message names the file, and the player returns to
		// idle.
		Intent error = seen.get(seen.size() - 1);
		assertEquals(P + "broadcast.ERROR", error.getAction());
		assertEquals("Unable to play missing.wav", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertTrue(s.isIdle());
	}

	@Test
	public void skipAndPreviousPlayTheTrackAfterAndBeforeResumingWherePausedWhileAutoResumeIsOn() {
		AudioService s = bind();
		s.setPlaylist(screenList());
		send(s, new Intent(s.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0));
		// 1000 ms of playing, so the pause holds position 1000.
		idle(1000);
		send(s, s.getPauseAction());
		send(s, s.getSkipAction());
		assertEquals("Tone B", s.getCurrentItem().title);
		assertTrue(s.isPlaying());
		// With auto-resume on, going back to "Tone A" resumes at the paused 1000 ms.
		send(s, s.getPreviousAction());
		assertEquals("Tone A", s.getCurrentItem().title);
		assertEquals(1000, s.getCurrentPosition());
		// With auto-resume off, going back starts at startPosition: 0 first, then 500 once it is
		// set.
		s.setAutoResume(false);
		send(s, s.getSkipAction());
		send(s, s.getPreviousAction());
		assertEquals(0, s.getCurrentPosition());
		send(s, s.getSkipAction());
		s.startPosition = 500;
		send(s, s.getPreviousAction());
		assertEquals(500, s.getCurrentPosition());
	}

	@Test
	public void audioFocusLossPausesAndOnlyATransientLossResumesOnGain() {
		AudioService s = bind();
		playTrack(s, screenList(), 0);
		// The listener from the player's most recent audio-focus request, called directly to
		// simulate focus changes.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(s.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(s.isPlaying());
		// After a permanent loss, regaining focus does not resume; only a transient loss resumes.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(s.isPaused());
	}

	/** The screen's "cache, then play" intent names a list the service lacks: its manager loads it and the service plays it. */
	@Test
	public void aPlayIntentForAnotherListHasItsManagerLoadItAndThenPlays() throws Exception {
		Playlist list = screenList();
		// The list is saved to the manager's file, so the load intent the player fires can find
		// it.
		new Playlist.PlaylistLoader(list).save(app, FILE);
		AudioService s = bind();
		Intent load = Audioplayer_1588988106_fc4b172214_PlaylistManager.createLoadIntent(app, FILE);
		// PLAY for track 2 of a list the player lacks. PLAYLIST_LOAD_INTENT is the pending intent
		// that has the fc4b manager load it.
		send(s, new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 2)
				.putExtra(P + "extra.PLAYER_TYPE", 0).putExtra(P + "extra.PLAYLIST_ID", list.id)
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), load, 0)));
		// No list yet: the player waits for the manager.
		assertNull(s.getPlaylist());
		// The next started service is the load intent the player fired. It is run on a new fc4b
		// manager until PLAYLIST_LOADED.
		run(create(FC4B_M), shadowOf(app).getNextStartedService(), FC4B + "broadcast.PLAYLIST_LOADED");
		assertTrue(list.isSameAs(s.getPlaylist()));
		// Once loaded, the player starts the waiting index 2, "Tone C".
		assertEquals("Tone C", s.getCurrentItem().title);
		assertTrue(s.isPlaying());
	}

	// --- SoundboardService

	@Test
	public void soundboardPlaysASoundAndTakesItsActions() {
		SoundboardService s = create(SoundboardService.class);
		String a = P + "soundboard.action.";
		// A single sound given by the intent's data URI, with its title as an extra.
		Intent play = new Intent(a + "PLAY", Uri.parse("http://127.0.0.1:8000/bell.mp3"), app, SoundboardService.class).putExtra(P + "extra.TITLE", "Bell");
		send(s, play);
		assertTrue(s.isPlaying());
		// Foreground under id 1, with "(playing)" after the title.
		assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
		assertEquals("Bell (playing)", shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		idle(1000);
		send(s, play); // the same sound again starts over
		assertEquals(0, s.getCurrentPosition());
		idle(1000);
		// REWIND goes back to 0 ms after 1000 ms of play.
		send(s, new Intent(a + "REWIND"));
		assertEquals(0, s.getCurrentPosition());
		send(s, new Intent(a + "PAUSE"));
		assertTrue(s.isPaused());
		// The conditional actions act only in the named state: PLAY_IF_PAUSED resumes and
		// PAUSE_IF_PLAYING pauses.
		send(s, new Intent(a + "PLAY_IF_PAUSED"));
		assertTrue(s.isPlaying());
		send(s, new Intent(a + "PAUSE_IF_PLAYING"));
		assertTrue(s.isPaused());
		send(s, new Intent(a + "PLAY_IF_PAUSED"));
		// The system's becoming-noisy broadcast pauses the sound.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle(0);
		assertTrue(s.isPaused());
		// URL opens an activity for the intent's data.
		send(s, new Intent(a + "URL", Uri.parse("http://127.0.0.1/")));
		assertEquals(Uri.parse("http://127.0.0.1/"), shadowOf(app).getNextStartedActivity().getData());
		send(s, new Intent(a + "SKIP")); // a single sound has no next one
		assertTrue(s.isIdle());
		send(s, play);
		send(s, new Intent(a + "STOP"));
		assertTrue(s.isIdle());
		// STOP leaves the service idle and stops it.
		assertTrue(shadowOf(s).isStoppedBySelf());
	}

	// --- the playlist managers, started with the intents the screens build

	/** Starts the intent as startService delivers it and waits for the manager's broadcast. */
	private Intent run(Service manager, Intent intent, String broadcast) {
		// Called directly, as startService would deliver the intent, with the next start id.
		manager.onStartCommand(intent, 0, ++startId);
		return await(broadcast);
	}

	/** Runs the main looper until a local broadcast with this action arrives (10 s at most). */
	private Intent await(String broadcast) {
		Intent[] got = new Intent[1];
		TestHost.await(() -> {
			for (Intent intent : seen)
				if (broadcast.equals(intent.getAction())) return seen.remove(got[0] = intent);
			return false;
		});
		return got[0];
	}

	private PlaylistStatus fc4bStatus() {
		// The status the fc4b manager stored in its preferences.
		return Audioplayer_1588988106_fc4b172214_PlaylistManager.readStatus(app);
	}

	private PlaylistStatus status8119() {
		return Audioplayer_1588985122_8119dc8bdd_PlaylistManager.readStatus(app);
	}

	private Intent fc4bLoad(long maxAge) {
		// LOAD with the file and a maximum age; a saved list older than that is reported as STALE.
		return new Intent(FC4B + "action.LOAD", null, app, FC4B_M)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private void stamp(long timestamp) throws Exception {
		// Rewrites the saved JSON's "timestamp" field to pretend the list was saved at that time.
		File file = new File(app.getFilesDir(), FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).put("timestamp", timestamp);
		try (FileWriter out = new FileWriter(file)) {
			out.write(json.toString());
		}
	}

	@Test
	public void managerSavesAndLoadsTheListWhileFreshAndSaysWhyNot() throws Exception {
		Service m = create(FC4B_M);
		String done = FC4B + "broadcast.PLAYLIST_LOADED", notDone = FC4B + "broadcast.PLAYLIST_NOT_LOADED";
		// No file yet: NOT_LOADED with NOT_FOUND, which the manager also stores.
		assertEquals("NOT_FOUND", run(m, fc4bLoad(DAY), notDone).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, fc4bStatus());
		Playlist list = screenList();
		// The manager saves whatever list was handed to it through setCurrentPlaylist.
		Audioplayer_1588988106_fc4b172214_PlaylistManager.setCurrentPlaylist(list);
		run(m, new Intent(FC4B + "action.SAVE", null, app, FC4B_M).putExtra(EXTRA + "FILENAME", FILE),
				FC4B + "broadcast.PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, fc4bStatus());
		// Loaded within a day: LOADED with the list's id, and the stored status is FRESH.
		assertEquals(list.id, run(m, fc4bLoad(DAY), done).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, fc4bStatus());
		Playlist loaded = Audioplayer_1588988106_fc4b172214_PlaylistManager.getCurrentPlaylist();
		// The same tracks, but read into a new object.
		assertTrue(list.isSameAs(loaded) && !list.isSameInstance(loaded));
		// Two days old against a one-day maximum: STALE.
		stamp(System.currentTimeMillis() - 2 * DAY);
		assertEquals("STALE", run(m, fc4bLoad(DAY), notDone).getStringExtra(EXTRA + "STATUS"));
		stamp(System.currentTimeMillis() + DAY); // saved "in the future"
		assertEquals("STALE", run(m, fc4bLoad(DAY), notDone).getStringExtra(EXTRA + "STATUS"));
		run(m, Audioplayer_1588988106_fc4b172214_PlaylistManager.createLoadIntent(app, FILE), done); // max age 0: any age
		assertEquals(PlaylistStatus.FRESH, fc4bStatus());

		// a file that holds no saved list is an error on every screen's manager, not a load that never ends
		try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "bad.json"))) {
			out.write("not a list");
		}
		// The same bad file is loaded by each of the four manager classes.
		for (Class<? extends Service> cls : Arrays.asList(M_8119, Audioplayer_1588986662_f7f769d1ef_PlaylistManager.class, FC4B_M, Audioplayer_1588989520_79f893ebcc_PlaylistManager.class)) {
			Intent load = ReflectionHelpers.callStaticMethod(cls, "createLoadIntent", ReflectionHelpers.ClassParameter.from(Context.class, app),
					ReflectionHelpers.ClassParameter.from(String.class, "bad.json"));
			// The broadcast prefix comes from the class name:
			// "Audioplayer_1588985122_8119dc8bdd_PlaylistManager" gives P +
			// "Audioplayer_1588985122_8119dc8bdd.PlaylistManager.".
			String prefix = P + cls.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
			assertEquals("ERROR_LOADING", run(create(cls), load, prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
			// After the error, the manager reports that it is neither loading nor expanding.
			assertFalse(ReflectionHelpers.<Boolean>callStaticMethod(cls, "isLoadingOrExpanding", ReflectionHelpers.ClassParameter.from(ContextWrapper.class, app)));
		}
	}

	/** What the 8119 screen's expandPlaylist sends, after handing over its base list. */
	private Intent expand8119() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = "Audioplayer_1588985122_8119dc8bdd/playlist_0";
		expander.loadType = Playlist.LoadType.AUTOMATIC;
		expander.ownerClassName = Audioplayer_1588985122_8119dc8bdd.class.getName();
		// The base list handed over holds no tracks; the EXPAND intent names the four resource
		// arrays to build from.
		Audioplayer_1588985122_8119dc8bdd_PlaylistManager.setCurrentPlaylist(expander.build());
		return new Intent(M8119 + "action.EXPAND", null, app, M_8119)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1588985122_8119dc8bdd_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1588985122_8119dc8bdd_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588985122_8119dc8bdd_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1588985122_8119dc8bdd_track_types)
				.putExtra(EXTRA + "FILENAME", "Audioplayer_1588985122_8119dc8bdd_playlist.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * One entry with an EXTINF title and a relative path, then a blank line, then an absolute URL
	 * with no EXTINF line.
	 */
	private static final String M3U = "#EXTM3U\n#EXTINF:3,Served One\none.mp3\n\nhttp://127.0.0.1:8000/two.mp3\n";

	@Test
	public void managerExpandsTheArraysWithTheServedM3uAndSavesAfter() throws Exception {
		// Served on the fixed port 8000, the host and port the absolute entry names.
		server = TestHost.serve(8000, "/playlist.m3u", "audio/x-mpegurl", () -> M3U.getBytes("UTF-8"));
		AudioService s = bind(); // waiting for that list, which it gets expanded
		// PLAY with only a list id: the player has no list and waits for one with that id.
		send(s, new Intent(s.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.PLAYLIST_ID", "Audioplayer_1588985122_8119dc8bdd/playlist_0"));
		Service m = create(M_8119);
		Intent expanded = run(m, expand8119(), M8119 + "broadcast.PLAYLIST_EXPANDED");
		assertEquals("Audioplayer_1588985122_8119dc8bdd/playlist_0", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		await(M8119 + "broadcast.PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status8119());
		Playlist list = Audioplayer_1588985122_8119dc8bdd_PlaylistManager.getCurrentPlaylist();
		// Six tracks in all. Entries 4 and 5 come from the served m3u, after the tracks the arrays
		// give directly.
		assertEquals(6, list.size());
		assertEquals("Served One", list.getItem(4).title);
		// The relative "one.mp3" is resolved against the m3u's address, and the entry keeps its
		// EXTINF title.
		assertEquals("http://127.0.0.1:8000/one.mp3", list.getItem(4).uri);
		// An entry with no EXTINF line takes its URL as its title, and being http it is cacheable.
		assertEquals("http://127.0.0.1:8000/two.mp3", list.getItem(5).title);
		assertTrue(list.getItem(5).isCacheable());
		// the expanded list, and the one saved from it, keep the owner screen that the notification opens
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.open(app, "Audioplayer_1588985122_8119dc8bdd_playlist.json");
		for (Playlist p : Arrays.asList(list, saved.read(app)))
			assertEquals(Audioplayer_1588985122_8119dc8bdd.class.getName(), p.ownerClassName);
		// The waiting player is handed the very object the manager expanded.
		assertSame(list, s.getPlaylist());
	}

	/** Their screens' lists hold no m3u, so only these intents reach the f7f7, fc4b and 79f8 managers. */
	@Test
	public void theOtherManagersExpandSaveAndLoad() throws Exception {
		server = TestHost.serve(8000, "/playlist.m3u", "audio/x-mpegurl", () -> M3U.getBytes("UTF-8"));
		// One empty base list serves all three managers; only its owner changes each round.
		Playlist base = new Playlist.PlaylistExpander("base", null).build();
		for (Class<? extends Service> cls : Arrays.asList(Audioplayer_1588986662_f7f769d1ef_PlaylistManager.class, FC4B_M, Audioplayer_1588989520_79f893ebcc_PlaylistManager.class)) {
			String m = P + cls.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
			AudioService s = bind(); // waiting for that list, which it gets expanded
			send(s, new Intent(s.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.PLAYLIST_ID", "base"));
			// The owner is the screen class, which is the manager's name without
			// "_PlaylistManager".
			base.ownerClassName = cls.getName().replace("_PlaylistManager", "");
			ReflectionHelpers.callStaticMethod(cls, "setCurrentPlaylist", ReflectionHelpers.ClassParameter.from(Playlist.class, base));
			// The 8119 arrays and file name are reused, with the action and class switched to this
			// manager.
			Intent expand = expand8119().setAction(m + "action.EXPAND").setClass(app, cls);
			// The expanded broadcast carries the base list's id "base".
			assertEquals("base", run(create(cls), expand, m + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
			Playlist expanded = ReflectionHelpers.callStaticMethod(cls, "getCurrentPlaylist");
			assertEquals("Served One", expanded.getItem(4).title);
			assertSame(expanded, s.getPlaylist());
			await(m + "broadcast.PLAYLIST_SAVED");
			// Loading the saved file back through the same manager gives equal tracks in a new
			// object, with the same owner.
			run(create(cls), new Intent(m + "action.LOAD", null, app, cls).putExtra(EXTRA + "FILENAME", expand.getStringExtra(EXTRA + "FILENAME")),
					m + "broadcast.PLAYLIST_LOADED");
			Playlist loaded = ReflectionHelpers.callStaticMethod(cls, "getCurrentPlaylist");
			assertTrue(expanded.isSameAs(loaded) && !expanded.isSameInstance(loaded));
			assertEquals(base.ownerClassName, expanded.ownerClassName);
			assertEquals(base.ownerClassName, loaded.ownerClassName);
		}
	}

	@Test
	public void cancelStopsAnExpansionUnderWay() throws Exception {
		// asked opens once the server has the request; answer holds the reply until the test
		// releases it.
		final CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		server = TestHost.serve(8000, "/playlist.m3u", "audio/x-mpegurl", () -> {
			asked.countDown();
			answer.await(10, TimeUnit.SECONDS);
			return M3U.getBytes("UTF-8");
		});
		Service m = create(M_8119);
		m.onStartCommand(expand8119(), 0, ++startId);
		// The expansion is under way, held at the server, when the cancel is sent.
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		assertEquals(PlaylistStatus.EXPANDING, status8119());
		m.onStartCommand(new Intent(M8119 + "action.CANCEL", null, app, M_8119), 0, ++startId);
		// Released after the cancel, so the fetch returns into an expansion that has already been
		// cancelled.
		answer.countDown();
		Intent error = await(M8119 + "broadcast.ERROR");
		// A cancel ends in ERROR with CANCELLED_EXPANDING, the stored status matches, and the
		// manager stops itself.
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status8119());
		assertTrue(shadowOf(m).isStoppedBySelf());
	}

	// --- the rules the jobs rest on

	private static String order(Playlist list) {
		StringBuilder uris = new StringBuilder();
		// Track URIs joined in list order, each followed by a space.
		for (int i = 0; i < list.size(); i++) uris.append(list.getItem(i).uri).append(' ');
		return uris.toString();
	}

	@Test
	public void advanceFollowsTheRepeatAndShuffleModes() {
		Playlist list = list("a", "b", "c");
		list.setCurrentIndex(2); // OFF: the list ends after the last, but the user may go on to the first
		assertFalse(list.next(Playlist.AdvanceMode.AUTOMATIC));
		assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK; // the ended track again; the user still moves on
		assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(1, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS; // past the last, the first
		list.setCurrentIndex(2);
		assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
		list.previous(); // before the first, the last
		assertEquals(2, list.getCurrentIndex());
		// An empty list cannot advance, even by hand.
		assertFalse(list().next(Playlist.AdvanceMode.MANUAL));

		String[] many = new String[12];
		for (int i = 0; i < 12; i++) many[i] = "t" + i;
		// Twelve tracks, so a reshuffle that happens to give the old order is very unlikely.
		Playlist shuffled = list(many);
		shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		String before = order(shuffled);
		shuffled.setCurrentIndex(11);
		assertTrue(shuffled.next(Playlist.AdvanceMode.AUTOMATIC)); // a new round comes in a new order
		assertEquals(0, shuffled.getCurrentIndex());
		// Both orders hold the same URIs; only their order differs.
		assertFalse(before.equals(order(shuffled)));
		assertEquals(new TreeSet<>(Arrays.asList(before.split(" "))), new TreeSet<>(Arrays.asList(order(shuffled).split(" "))));
		shuffled.setCurrentIndex(5); // shuffling keeps the current track current
		AudioItem current = shuffled.getCurrentItem();
		// Reshuffling mid-list keeps the same item current while the order changes.
		shuffled.shuffle();
		assertTrue(current == shuffled.getCurrentItem() && !before.equals(order(shuffled)));
	}

	@Test
	public void aSavedListReadsBackWithItsTracksModesAndTimeAndABadFileIsAnError() throws Exception {
		Playlist list = screenList();
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.setCurrentIndex(2);
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(list);
		saver.save(app, "round.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(app, "round.json");
		assertFalse(loader.hasError());
		// The loader reads back the timestamp the saver wrote.
		assertEquals(saver.timestamp, loader.timestamp);
		Playlist back = loader.read(app);
		assertTrue(list.isSameAs(back));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
		// Repeat mode, shuffle mode, current index 2 and owner all survive the round trip.
		assertEquals(2, back.getCurrentIndex());
		assertEquals(list.ownerClassName, back.ownerClassName);

		try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "bad.json"))) {
			out.write("not a list");
		}
		Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
		bad.open(app, "bad.json");
		// Content that is not a saved list sets the error flag at open.
		assertTrue(bad.hasError());
	}

	@Test
	public void expandingFromArraysTypesEachEntryAndAnUnreachableM3uAddsNone() {
		// The 8119 arrays contain an m3u to expand; the fc4b arrays contain none.
		assertTrue(Playlist.isExpandable(app, R.array.Audioplayer_1588985122_8119dc8bdd_track_types, R.array.Audioplayer_1588985122_8119dc8bdd_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audioplayer_1588988106_fc4b172214_track_types, R.array.Audioplayer_1588988106_fc4b172214_track_files));
		Playlist list = screenList();
		assertEquals(4, list.size());
		assertEquals("Tone A", list.getItem(0).title);
		assertTrue(list.getItem(0).isAsset());
		assertEquals(AudioItem.Type.STREAM, list.getItem(3).type);
		Playlist listed = new Playlist.PlaylistExpander("x", null).expand(new String[] { "tone_a.wav", "http://127.0.0.1:1/none.m3u" },
				new String[] { "A", "M" }, new String[] { "", "" }, new String[] { "asset", "m3u" }).build();
		assertEquals(1, listed.size());
		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("x", null);
		cancelled.cancel();
		// Cancelled before expand runs, the expander adds no tracks and stays cancelled.
		assertEquals(0, cancelled.expand(new String[] { "a" }, new String[] { "a" }, new String[] { "" }, new String[] { "asset" }).build().size());
		assertTrue(cancelled.isCancelled());
	}
}

/*
 * Runs each of the four player screens, chosen by the parameter table, through the launcher under
 * Robolectric and checks its list, playback controls, modes, menus, sharing, sound setting and
 * playlist refresh. Each test shares one bound AudioService, a local HTTP server on port 8000 that
 * serves the m3u text from a field, and the controller of the screen it opened. Tests must call
 * open first, and must drain started services with runServices after any tap, so that the
 * service's answers reach the screen before anything is asserted. tearDown stops the server,
 * destroys the screen and shuts the service down.
 */
package com.Jalbetro.bestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.Jalbetro.bestsongs.TestHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The player screens as the launcher opens them, with AudioService bound and the started services run. The jobs run on
 * all four screens, each its own implementation; 8119's list holds one more row, an m3u entry.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

	/**
	 * The name pattern {1} labels each run by its title. The third value is the row count expected
	 * on that screen, and only the second screen has five rows.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static Collection<Object[]> players() {
		// Each row is the activity class, the action bar title it must show, and its adapter's
		// item count.
		return Arrays.asList(new Object[][]{
				{Audioplayer_1588988106_fc4b172214.class, "Love Songs", 4},
				{Audioplayer_1588985122_8119dc8bdd.class, "Top Hits", 5},
				{Audioplayer_1588986662_f7f769d1ef.class, "Party Mix", 4},
				{Audioplayer_1588989520_79f893ebcc.class, "Chill Out", 4}});
	}

	/**
	 * Set once per run by the parameterized runner from one row of players().
	 */
	private final Class<? extends Activity> player;
	private final String title;
	private final int rowCount;

	public PlayerScreenTest(Class<? extends Activity> player, String title, int rowCount) {
		this.player = player;
		this.title = title;
		this.rowCount = rowCount;
	}

	/**
	 * Set in setUp and reused by every test. controller stays null until open runs, so tearDown
	 * only destroys a screen that exists.
	 */
	private Application app;
	private AudioService audio;
	private ActivityController<? extends Activity> controller;
	private HttpServer server;
	/**
	 * Volatile so that an append made by the test thread is seen when the server's supplier reads
	 * the text to answer a request.
	 */
	private volatile String m3u;

	@Before
	public void setUp() throws Exception {
		// The host is prepared before the application and service are fetched, because both come
		// from it.
		TestHost.setUp();
		app = RuntimeEnvironment.getApplication();
		// The service is bound before any screen opens, so the screen and the test talk to the
		// same instance.
		audio = TestHost.bindAudio();
		// 8119's m3u entry expands into the one song this server lists
		m3u = "#EXTM3U\n#EXTINF:3,Song X\nx.mp3\n";
		// The supplier reads m3u again on every request, so a later append changes what the next
		// fetch of /playlist.m3u returns.
		server = TestHost.serve(8000, "/playlist.m3u", "audio/x-mpegurl", () -> m3u.getBytes("UTF-8"));
	}

	@After
	public void tearDown() {
		// A stop delay of 0 frees port 8000 at once for the next run's setUp.
		server.stop(0);
		// Pause, stop and destroy follow the activity lifecycle order, and are skipped when the
		// test never opened a screen.
		if (controller != null) controller.pause().stop().destroy();
		audio.onDestroy();
	}

	/** Taps the player's row on the launcher and starts the activity it asks for. */
	private Activity open(Class<? extends Activity> player) {
		// A fresh launcher is built for each open.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView list = (RecyclerView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// Without a measure and layout pass the RecyclerView binds no view holders, and
		// findViewHolderForAdapterPosition would return null.
		layout(main);
		// The row position is the player's index in MainActivity.PLAYERS.
		list.findViewHolderForAdapterPosition(Arrays.asList(MainActivity.PLAYERS).indexOf(player)).itemView.performClick();
		// The screen is built from the intent the launcher actually started, so it gets whatever
		// extras the launcher put there.
		controller = Robolectric.buildActivity(player, shadowOf(main).getNextStartedActivity()).setup();
		// Services started while the screen was created run here, before the second layout pass
		// binds its rows.
		runServices();
		layout(controller.get());
		return controller.get();
	}

	private static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Both specs are EXACTLY, so the window is always 480 by 800 pixels, whatever the content
		// asks for.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	private void runServices() {
		TestHost.runServices(audio);
	}

	private static ActionBar actionBar(Activity activity) {
		return ((AppCompatActivity) activity).getSupportActionBar();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static RecyclerView rows(Activity activity) {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private static View row(Activity activity, int position) {
		// Returns a bound row only after a layout pass. An unbound position throws a
		// NullPointerException here.
		return rows(activity).findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void screenOpensWithItsTitleRowsAndControls() {
		Activity screen = open(player);
		assertEquals(title, actionBar(screen).getTitle().toString());
		assertEquals(rowCount, rows(screen).getAdapter().getItemCount());
		// Position 3 is the stream row on all four screens.
		assertEquals("Live Radio", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
		assertTrue(screen.findViewById(R.id.music_controls) instanceof SlidingPanel);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// Before anything plays, the track title and total time show their empty state.
		assertEquals("No track", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_total));
	}

	@Test
	public void tappingARowPlaysItAndTheSeekBarFollowsAndSeeks() {
		Activity screen = open(player);
		row(screen, 1).performClick();
		runServices();
		// Row 1 plays "Tone B". Its 3000 ms length gives the "0:03" total below and the seek bar's
		// maximum of 3000.
		assertEquals("Tone B", audio.getCurrentItem().title);
		assertTrue(audio.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Tone B", text(screen, R.id.track_title));
		assertEquals("0:03", text(screen, R.id.time_total));
		// the playback notification opens this screen
		assertEquals(player.getName(), shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent)
				.getSavedIntent().getComponent().getClassName());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(3000, seekBar.getMax());
		// idle(1000) advances the clock by one second, so the current time reads "0:01".
		idle(1000);
		assertEquals("0:01", text(screen, R.id.time_current));
		// the bar follows the track, one animation frame (15 ms) behind at most
		assertTrue(audio.getCurrentPosition() - seekBar.getProgress() <= 15);
		// The listener is called with fromUser true, as a drag would call it, which must seek the
		// service to 2000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		idle();
		assertEquals(2000, audio.getCurrentPosition());
		assertEquals(2000, seekBar.getProgress());
		assertEquals("0:02", text(screen, R.id.time_current));
	}

	@Test
	public void controlButtonsPauseWithABlinkingTimePlayNextPreviousAndStop() {
		Activity screen = open(player);
		row(screen, 0).performClick();
		runServices();
		View time = screen.findViewById(R.id.time_current);
		click(screen, R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Right after the pause the current time is hidden. It blinks with a 500 ms step: visible
		// at 500 ms, hidden again at 1000 ms.
		assertEquals(View.INVISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		click(screen, R.id.play);
		assertTrue(audio.isPlaying());
		// Playing again stops the blink and leaves the time visible.
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// From "Tone A" at row 0, next gives "Tone B" and prev comes back to "Tone A".
		click(screen, R.id.next);
		assertEquals("Tone B", text(screen, R.id.track_title));
		assertTrue(audio.isPlaying());
		click(screen, R.id.prev);
		assertEquals("Tone A", text(screen, R.id.track_title));
		click(screen, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreRememberedAcrossARestart() {
		Activity screen = open(player);
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		// The filter taken before the first tap is the off state. It is compared again after the
		// restart and after the menu turns shuffle off.
		ColorFilter off = shuffle.getColorFilter();
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		ColorFilter on = shuffle.getColorFilter();
		assertNotEquals(off, on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		// the rows show the list's new order, and a tapped row plays what it shows
		layout(screen);
		RecyclerView list = rows(screen);
		// For each child on screen, the adapter's item at that child's position must carry the
		// same title the row shows.
		for (int i = 0; i < list.getChildCount(); i++)
			assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(list.getChildAdapterPosition(list.getChildAt(i))).title,
					((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		String shown = ((TextView) row(screen, 0).findViewById(R.id.title)).getText().toString();
		row(screen, 0).performClick();
		runServices();
		assertEquals(shown, audio.getCurrentItem().title);
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		// Repeat one uses its own icon but the same tint as shuffle on.
		assertRepeat(screen, R.drawable.ic_repeat_one_black_24dp, on);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		assertRepeat(screen, R.drawable.ic_repeat_black_24dp, on);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

		// recreate destroys and rebuilds the activity. Running services afterwards lets the new
		// screen read back the modes the service kept.
		screen = controller.recreate().get();
		runServices();
		assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertRepeat(screen, R.drawable.ic_repeat_black_24dp, on);
		// The options menu is built by hand because no real action bar inflates one here.
		Menu menu = menu(screen);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(off, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
	}

	@Test
	public void shareFromARowsContextMenuAndFromTheOptionsMenu() {
		Activity screen = open(player);
		contextMenu(screen, 3, "Share");
		// A shared stream row adds its URL on the local test server after the title. A shared
		// playing track gives only its title.
		assertEquals("Listening to Live Radio http://127.0.0.1:8000/stream", sharedText(screen));
		row(screen, 0).performClick();
		runServices();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		assertEquals("Listening to Tone A", sharedText(screen));
	}

	@Test
	public void setAsSoundAsksForSettingsThenStorageThenTheServiceSetsItAndAStreamIsRefused() throws Exception {
		Activity screen = open(player);
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED denies write-settings access, so the screen must first ask to open the
		// system settings page.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(screen, 0, "Set as notification sound");
		Intent settings = confirm(screen.getString(R.string.write_settings_permission_request));
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// With the rationale flag on, a second confirm dialog explains the storage request before
		// the permission is asked.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		// This stands in for the user coming back from the settings page with write access now
		// allowed.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		confirm(screen.getString(R.string.file_save_permission_request));
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// The grant is delivered by calling the callback directly with the request's own code and
		// permission names.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		MediaStoreHost store = new MediaStoreHost();
		// The provider is registered for the "media" authority before the service runs, so its
		// insert lands in store.rows.
		ShadowContentResolver.registerProviderInternal("media", store);
		TestHost.handle(set);
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "tone_a.wav");
		try (InputStream track = app.getAssets().open("tone_a.wav")) {
			// The copy's length is compared with the byte count the asset stream reports as
			// available.
			assertEquals(track.available(), copy.length());
		}
		ContentValues row = store.rows.get(0);
		assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		// store.uri holds the URI of the last inserted row, which must now be the default
		// notification sound.
		assertEquals(store.uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		contextMenu(screen, 3, "Set as alarm sound");
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		// A stream is refused with a toast, and no service is started for it.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void gotoCurrentTrackAndUpReturnsToTheLauncher() {
		Activity screen = open(player);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		// The home-as-up bit must be set in the display options for the Up arrow to show.
		assertTrue((actionBar(screen).getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void refreshExpandsTheM3uAgainWithProgressOnTheMenuItem() {
		Activity screen = open(player);
		MenuItem refresh = menu(screen).findItem(R.id.refresh);
		// Only this player's list holds an m3u entry, so only it offers a refresh item.
		if (player != Audioplayer_1588985122_8119dc8bdd.class) { // nothing in its list expands: no refresh offered
			assertNull(refresh);
			return;
		}
		// Position 4 is the row the server's first playlist expanded into.
		assertEquals("Song X", ((PlaylistAdapter) rows(screen).getAdapter()).getItem(4).title);

		// After this append the next fetch lists two songs.
		m3u += "#EXTINF:3,Song Y\ny.mp3\n";
		assertTrue(screen.onOptionsItemSelected(refresh));
		// While loading, the menu item shows a progress bar as its action view. It is cleared once
		// the services finish.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		runServices();
		assertNull(refresh.getActionView());
		// 6 is the four fixed rows plus the two songs now in the m3u.
		assertEquals(6, rows(screen).getAdapter().getItemCount());
		// The relative y.mp3 is resolved against the playlist's address on the local server.
		assertEquals("http://127.0.0.1:8000/y.mp3", ((PlaylistAdapter) rows(screen).getAdapter()).getItem(5).uri);
	}

	/** The system's media store, as the host: keeps the rows inserted and tells their type. */
	public static class MediaStoreHost extends ContentProvider {
		/**
		 * Index i holds the row with id i + 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();
		Uri uri;

		@Override
		public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }

		@Override
		public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }

		@Override
		public Uri insert(Uri table, ContentValues values) {
			rows.add(values);
			// The id is the list size after the add: the first insert gets 1, the second 2. uri
			// always keeps the latest one.
			return uri = ContentUris.withAppendedId(table, rows.size());
		}

		@Override
		public int delete(Uri uri, String where, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	private void assertPlaying(Activity screen, String title) {
		assertTrue(audio.isPlaying());
		assertEquals(title, audio.getCurrentItem().title);
		assertEquals(title, text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	private static void assertRepeat(Activity screen, int drawable, ColorFilter tint) {
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		// The drawable is identified by the resource id it was created from.
		assertEquals(drawable, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(tint, repeat.getColorFilter());
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		runServices();
	}

	/** The screen's options menu, created and prepared as the action bar does. */
	private static Menu menu(Activity screen) {
		// The menu is created and then prepared, so the checked states set in onPrepareOptionsMenu
		// are present.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Long-presses a row and picks an item of its context menu by its text. */
	private void contextMenu(Activity screen, int position, String item) {
		// The long press shows the context menu as an alert dialog. Its items are matched by their
		// string form.
		row(screen, position).performLongClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (item.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
				menu.clickOnItem(i);
				// idle runs work the item posted before the caller checks toasts, dialogs or
				// intents.
				idle();
				return;
			}
		}
		// Reached only when no item's text matches.
		throw new AssertionError(item + " not in the context menu");
	}

	/** Checks the confirm dialog's message, presses OK and gives the activity it started, if any. */
	private Intent confirm(String message) {
		// The confirm dialog is a support AlertDialog, so the cast gives access to its message
		// view and buttons.
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Returns null when pressing OK started no activity.
		return shadowOf(app).getNextStartedActivity();
	}

	private String sharedText(Activity screen) {
		// Takes the share intent from the queue of started activities, so each share must be read
		// once, in order.
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}
}

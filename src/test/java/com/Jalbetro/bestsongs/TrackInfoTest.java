package com.Jalbetro.bestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.Jalbetro.bestsongs.TestHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Track info from a row's context menu on every player screen: loading dialog (3), then info dialog (2). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private static final String STREAM = "Live Radio", STREAM_DESCRIPTION = "A live stream on this machine";
	private HttpServer server;
	private AudioService audioService;
	private ActivityController<? extends Activity> controller;

	@Before
	public void setUp() {
		TestHost.setUp();
		audioService = TestHost.bindAudio();
		// The info tasks run at once on the calling thread; their results still arrive through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
		if (server != null)
			server.stop(0);
		audioService.onDestroy();
	}

	/** The stream server at the resources' stream address, its status page telling a song title. */
	private void serveStatus(String song) throws Exception {
		server = TestHost.serve(8000, "/7.html", "text/html",
				() -> ("<html><body>5,1,9,50,4,128," + song + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** Opens a screen; tearDown closes it, so nothing it started runs on into the next test. */
	private Activity open(Class<? extends Activity> screen) {
		controller = Robolectric.buildActivity(screen).setup();
		return controller.get();
	}

	/** Long-presses a row and picks Track info from its context menu; the loading dialog shows first. */
	private static Dialog openTrackInfo(Activity screen, int row) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.scrollToPosition(row);
		idle();
		list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Track info", String.valueOf(menu.getAdapter().getItem(0)));
		menu.clickOnItem(0);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** A section's text, or null when the dialog hides it. */
	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static void assertStreamInfo(Dialog info, String song) {
		assertTrue(info.isShowing());
		assertEquals(STREAM + "\n\n" + song, text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 50\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		assertEquals(STREAM_DESCRIPTION, text(info, R.id.description_text));
		assertNull(text(info, R.id.artist_text));
	}

	private static void assertOwnInfo(Dialog info, String title, String description) {
		assertTrue(info.isShowing());
		assertEquals(title, text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
		assertNull(text(info, R.id.album_text));
		assertNull(text(info, R.id.year_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals(description, text(info, R.id.description_text));
	}

	@Test
	public void bundledTrackShowsItsTitleTagsAndDescription() {
		// The bundled tones carry no tags: Robolectric's retriever reads these from the track instead.
		DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
		for (int key : new int[] { MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR })
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), key, "Tag " + key);
		Dialog info = openTrackInfo(open(Audioplayer_1588988106_fc4b172214.class), 0);
		assertEquals("Tone A", text(info, R.id.title_text));
		assertEquals("Tag 2", text(info, R.id.artist_text));
		assertEquals("Tag 1", text(info, R.id.album_text));
		assertEquals("Tag 8", text(info, R.id.year_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("A short low tone", text(info, R.id.description_text));
	}

	@Test
	public void liveStreamShowsSongAndStatusAndSurvivesRotation() throws Exception {
		StringBuilder song = new StringBuilder("Song");
		for (int i = 0; i < 60; i++)
			song.append(" and more");
		serveStatus(song.toString());
		open(Audioplayer_1588988106_fc4b172214.class);
		Dialog info = openTrackInfo(controller.get(), 3);
		assertStreamInfo(info, song.toString());

		ScrollView scroll = (ScrollView) info.findViewById(R.id.scrollview);
		scroll.scrollTo(0, 40);
		assertEquals(40, scroll.getScrollY());
		controller.recreate();
		// Robolectric's showDialog keeps no managed dialogs, so nothing brings dialog 2 back by itself:
		// do what the platform's restore does (create, prepare and show it) on the recreated screen.
		controller.get().showDialog(2);
		idle();
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored != info);
		assertStreamInfo(restored, song.toString());
		assertEquals(40, restored.findViewById(R.id.scrollview).getScrollY());
	}

	@Test
	public void bundledTrackInfoSurvivesRotationWhileTheListStillLoads() {
		for (Class<?> player : MainActivity.PLAYERS) {
			if (controller != null)
				controller.pause().stop().destroy();
			Activity screen = open(player.asSubclass(Activity.class));
			TestHost.runServices(audioService);
			ShadowPausedAsyncTask.overrideExecutor(task -> { }); // still fetching when the screen turns
			openTrackInfo(screen, 0);
			// its manager is still loading the list when the screen comes back
			screen.getSharedPreferences("com.Jalbetro.bestsongs." + player.getSimpleName() + ".PlaylistManager", 0).edit()
					.putString("STATUS", "LOADING").commit();
			controller.recreate();
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			controller.get().showDialog(3); // as the platform's restore does
			idle();
			assertOwnInfo(ShadowDialog.getLatestDialog(), "Tone A", "A short low tone");
		}
	}

	@Test
	public void streamWithoutAStatusPageShowsItsOwnInfoAndIsNotFetchedAgain() throws Exception {
		// The stream's server has no 7.html (held here, so no other server answers for it): as when it can't be reached.
		server = TestHost.serve(8000, "/none", "text/plain", () -> new byte[0]);
		Activity screen = open(Audioplayer_1588988106_fc4b172214.class);
		Dialog info = openTrackInfo(screen, 3);
		assertOwnInfo(info, STREAM, STREAM_DESCRIPTION);
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(info.isShowing());

		// It stays the last bad stream: the same info shows without a new fetch.
		List<Runnable> started = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(started::add);
		assertOwnInfo(openTrackInfo(screen, 3), STREAM, STREAM_DESCRIPTION);
		assertTrue(started.isEmpty());
	}

	@Test
	public void cancellingTheLoadingDialogStopsTheFetch() {
		List<Runnable> started = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(started::add);
		Activity screen = open(Audioplayer_1588988106_fc4b172214.class);
		Dialog loading = openTrackInfo(screen, 3);
		assertEquals(1, started.size());
		loading.cancel();
		idle();
		started.get(0).run();
		idle();
		// The fetch never ran: the loading dialog is gone and no info dialog followed it.
		assertFalse(loading.isShowing());
		assertSame(loading, ShadowDialog.getLatestDialog());
	}

	@Test
	public void inlineCallbacksShowTheStreamOn8119() throws Exception {
		serveStatus("Song");
		Activity screen = open(Audioplayer_1588985122_8119dc8bdd.class);
		// The list holds an m3u entry (not served: it adds no rows), so the screen's manager loads (none saved) and then expands it.
		TestHost.runServices(audioService);
		assertStreamInfo(openTrackInfo(screen, 3), "Song");
	}

	@Test
	public void f7f7ShowsTrackInfoThroughItsHelpers() throws Exception {
		serveStatus("Song");
		assertStreamInfo(openTrackInfo(open(Audioplayer_1588986662_f7f769d1ef.class), 3), "Song");
	}

	@Test
	public void f79f8ShowsTrackInfoThroughItsHelpers() {
		Activity screen = open(Audioplayer_1588989520_79f893ebcc.class);
		assertOwnInfo(openTrackInfo(screen, 1), "Tone B", "A short middle tone");
	}
}

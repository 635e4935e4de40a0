/*
 * Drives AudioCacheService under Robolectric, through its intent actions and its public methods,
 * against a local HttpServer. Nothing the cache starts runs by itself. take drains the shadow's
 * queue of started-service intents, and the test creates and starts FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater by hand with the next startId. A
 * LocalBroadcastManager receiver records every cache broadcast and FileDownloader progress
 * broadcast, and await polls until the expected one is seen. The static cacheMaps registry is
 * cleared before each test, so maps never carry over from one test to the next.
 */
package com.Jalbetro.bestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.Jalbetro.bestsongs.TestHost.await;
import static com.Jalbetro.bestsongs.TestHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.Jalbetro.bestsongs.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** AudioCacheService's jobs, started by its own intent actions and public calls, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of the intent actions AudioCacheService handles; action() appends names such as
	 * DOWNLOAD or DELETE.
	 */
	private static final String ACTION = "com.Jalbetro.bestsongs.AudioCache.action.";
	/**
	 * Prefix of the extra keys, such as FROM_URI, TO_PATH and STATUS.
	 */
	private static final String EXTRA = "com.Jalbetro.bestsongs.extra.";
	/**
	 * Prefix of the actions the cache broadcasts; received() matches against prefix plus name.
	 */
	private static final String BROADCAST = "com.Jalbetro.bestsongs.AudioCache.broadcast.";

	private Application app;
	private HttpServer server;
	/**
	 * Holds the slow server handler mid-body. tearDown counts it down so that handler thread ends
	 * even when a test fails.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Service intents already drained from the shadow queue but not yet claimed by take for their
	 * class.
	 */
	private final List<Intent> started = new ArrayList<>();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * The notification as it stood when a progress broadcast came in, so the test can check it
	 * after the download ends.
	 */
	private Notification progress;
	private ServiceController<FileDownloader> downloader;
	/**
	 * Each startCommand gets the next id, so no two starts in a test share one.
	 */
	private int startId;

	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
			// On progress, the downloader's notification is read right away by its id from the
			// shadow NotificationManager.
			if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS"))
				progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(R.id.audio_download_notification);
		}
	};

	@Before
	public void setUp() {
		TestHost.setUp();
		app = RuntimeEnvironment.getApplication();
		// cacheMaps is static and so outlives a service instance. Nulling it makes each test start
		// as a new process would.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
	}

	@After
	public void tearDown() {
		// Unblocks the slow handler before the server stops.
		release.countDown();
		if (server != null)
			server.stop(0);
	}

	@Test
	public void downloadFetchesTheUrlIntoTheCacheAndSendsTheAutoplayIntent() throws Exception {
		// 40,000 bytes of 7, so the file's content and the progress maximum can both be checked
		// against the body's length.
		byte[] body = new byte[40000];
		Arrays.fill(body, (byte) 7);
		String url = serve("audio/mpeg", body);
		PendingIntent play = PendingIntent.getService(app, 1, new Intent("com.Jalbetro.bestsongs.audio.action.PLAY",
				null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
		// AUTOPLAY with AUTOPLAY_INTENT: once the file is cached, the cache is expected to fire
		// the PLAY pending intent at AudioService.
		Intent intent = action("DOWNLOAD", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play);
		// Starting with DOWNLOAD makes the service start FileDownloader, which runDownloader then
		// runs.
		AudioCacheService cache = startCache(intent).get();
		runDownloader();
		await(() -> received(BROADCAST + "DOWNLOADED") != null);

		// containsAll rather than equals, because PROGRESS may arrive any number of times.
		assertTrue(actions().containsAll(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED")));
		// STATUS_CHANGE broadcasts must report exactly these statuses in this order.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
		String path = cache.getFilePath(url);
		assertEquals(path, received(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(Arrays.equals(body, Files.readAllBytes(new File(path).toPath())));
		assertTrue(cache.getItem(url).cached);
		assertEquals(CacheStatus.DOWNLOADED, cache.getItem(url).status);
		// The notification's maximum is the served length, 40000.
		assertEquals(40000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(new File(path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("com.Jalbetro.bestsongs.audio.action.PLAY", take(AudioService.class).getAction());
	}

	@Test
	public void htmlPageIsRefusedWithError() throws Exception {
		// The HTML content type is what the download must reject. The error message is checked for
		// "text/html".
		String url = serve("text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
		AudioCacheService cache = startCache(action("DOWNLOAD", url)).get();
		runDownloader();
		await(() -> received(BROADCAST + "ERROR") != null);

		assertEquals(url, received(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
		assertTrue(received(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheStatus.ERROR, cache.getItem(url).status);
		// A refused download leaves no file at the cache path.
		assertFalse(new File(cache.getFilePath(url)).exists());
		assertNull(received(BROADCAST + "DOWNLOADED"));

		// refused after its cache was switched away, a download still takes the service out of the foreground
		cache.switchCache("player_cache.dat");
		// Queued while player_cache.dat is current. The foreground must hold until the downloader
		// has run, even after the cache is switched away.
		cache.queueDownload(url + "?again");
		assertFalse(shadowOf(cache).isForegroundStopped());
		cache.switchCache("other_cache.dat");
		runDownloader();
		await(() -> shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cachedFileIsReportedAlreadyInCache() throws Exception {
		// Created without a start command; download() then starts it.
		ServiceController<AudioCacheService> controller = startCache(null);
		String url = download(controller);
		// A second DOWNLOAD of a URL that is already cached.
		controller.withIntent(action("DOWNLOAD", url)).startCommand(0, ++startId);
		idle();

		assertEquals(controller.get().getFilePath(url),
				received(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheStatus.READY, controller.get().getItem(url).status);
		// The cached hit is answered without any FileDownloader start. The service also leaves the
		// foreground and removes its download notification.
		assertNull(take(FileDownloader.class));
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification));
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		// Port 0 lets the system pick a free port; the URL is built from the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Announces 200,000 bytes but sends only 1,000 before blocking on release, so the
			// download stays in DOWNLOADING until it is cancelled.
			exchange.sendResponseHeaders(200, 200000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1000]);
				out.flush();
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[199000]);
			}
			catch (InterruptedException | IOException e) {
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
		AudioCacheService cache = startCache(action("DOWNLOAD", url)).get();
		runDownloader();
		await(() -> cache.getItem(url).status == CacheStatus.DOWNLOADING);

		// cancelDownload starts another FileDownloader intent. runDownloader hands it to the same
		// instance that runs the download.
		cache.cancelDownload(url);
		runDownloader();
		// Released only after the cancel, so the rest of the body cannot finish the download
		// first.
		release.countDown();
		await(() -> cache.getItem(url).status == CacheStatus.CANCELLED);
		assertFalse(new File(cache.getFilePath(url)).exists());
		// Neither the finished file nor its ".part" partial file may remain.
		assertFalse(new File(cache.getFilePath(url) + ".part").exists());
		assertFalse(cache.getItem(url).cached);
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		ServiceController<AudioCacheService> controller = startCache(null);
		String url = download(controller);
		File file = new File(controller.get().getFilePath(url));
		// DELETE for a URL that download() has just cached.
		controller.withIntent(action("DELETE", url)).startCommand(0, ++startId);
		await(() -> received(BROADCAST + "DELETED") != null);

		assertEquals(file.getPath(), received(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(controller.get().getItem(url).cached);
	}

	@Test
	public void savedCacheIsLoadedAfterARestart() throws Exception {
		ServiceController<AudioCacheService> first = startCache(null);
		String url = download(first);
		// The value given to setPosition is expected back as the item's priority after the save
		// and reload.
		first.get().setPosition(url, 7);
		// SAVE_CACHE with FILENAME starts AudioCacheSaver, which is run here by hand.
		first.withIntent(action("SAVE_CACHE", null).putExtra(EXTRA + "FILENAME", "saved.dat")).startCommand(0, ++startId);
		run(AudioCacheSaver.class);
		await(() -> received(BROADCAST + "SAVED") != null);
		first.destroy();

		/* A new process: the registry of maps is gone, the saved file is what remains */
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// LOAD_CACHE starts AudioCacheLoader. The loaded map is registered under its file name,
		// and switchCache then makes it current.
		AudioCacheService cache = startCache(action("LOAD_CACHE", null).putExtra(EXTRA + "FILENAME", "saved.dat")).get();
		run(AudioCacheLoader.class);
		await(() -> AudioCacheService.getMap("saved.dat") != null);
		cache.switchCache("saved.dat");

		// A single LOAD_CACHE start must lead to a single loader.
		assertNull(take(AudioCacheLoader.class));
		assertTrue(cache.getItem(url).cached);
		assertEquals(7, cache.getItem(url).priority);
		assertTrue(new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void preloadMergesTheSharedCacheAndSwitchCacheChangesCaches() throws Exception {
		String shared = "http://127.0.0.1/shared.mp3";
		String own = "http://127.0.0.1/own.mp3";
		// Written straight to audio_cache.dat, as an earlier run would have left it: one
		// downloaded item with a file name.
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.setFileName(shared, "shared.mp3");
		saved.setDownloaded(shared, true);
		File savedFile = app.getFileStreamPath("audio_cache.dat");
		saved.write(savedFile);

		AudioCacheService cache = startCache(null).get();
		// Preloading the shared file and then switching to player_cache.dat leads to two loader
		// starts, and both are run.
		cache.preload("audio_cache.dat");
		cache.switchCache("player_cache.dat");
		// Set before the loaders run; the merge must keep this status.
		cache.setStatus(own, CacheStatus.PLAYING);
		run(AudioCacheLoader.class);
		run(AudioCacheLoader.class);
		// The merge ends with a LOADED broadcast and with audio_cache.dat removed from disk.
		await(() -> received(BROADCAST + "LOADED") != null && !savedFile.exists());

		assertTrue(cache.getItem(shared).cached);
		assertEquals(CacheStatus.PLAYING, cache.getItem(own).status);
		// Once the file is merged, a second preload starts no loader.
		cache.preload("audio_cache.dat");
		assertNull(take(AudioCacheLoader.class));

		cache.switchCache("other_cache.dat");
		// Switching to a cache that holds neither URL hides both items. Switching back shows both
		// again.
		assertFalse(cache.isCached(shared) || cache.isCached(own));
		cache.switchCache("player_cache.dat");
		assertTrue(cache.getItem(shared).cached && cache.isCached(own));
	}

	@Test
	public void downloadFinishingForAnotherCacheIsRecordedByTheUpdater() throws Exception {
		String url = serve("audio/mpeg", new byte[5000]);
		AudioCacheService cache = startCache(null).get();
		cache.switchCache("player_cache.dat");
		// Queued under player_cache.dat. Switching before the downloader runs means the download
		// ends while another cache is current.
		cache.queueDownload(url);
		cache.switchCache("other_cache.dat");
		runDownloader();
		// AudioCacheUpdater writes the result into the saved player_cache.dat file rather than the
		// current map.
		run(AudioCacheUpdater.class);
		await(() -> received(BROADCAST + "DOWNLOADED") != null);

		assertFalse(cache.isCached(url));
		// The file on disk has the item as cached even though the current map does not.
		assertTrue(AudioCacheMap.read(app.getFileStreamPath("player_cache.dat")).getItem(url).cached);
		cache.switchCache("player_cache.dat");
		assertTrue(cache.getItem(url).cached);
		assertTrue(new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void fullMapEvictsTheOldestOfLowestPriorityButNeverTheItemBeingAdded() throws Exception {
		List<String> deleted = new ArrayList<>();
		// A map holding 2 items, whose delete callback records "key success" for each file it
		// removes.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		map.setFileName("a", "a.mp3");
		map.setDownloaded("a", true);
		File a = new File(map.getFilePath("a"));
		// The file must exist so the eviction can delete it and report success as true.
		a.getParentFile().mkdirs();
		assertTrue(a.createNewFile());
		map.setPriority("b", 5);
		// Adding c as a third item: a, with the lowest priority, is evicted and its file deleted.
		map.setStatus("c", CacheStatus.READY);
		// The delete callback may come later, so the test polls for it.
		await(() -> !deleted.isEmpty());
		assertEquals(Arrays.asList("a true"), deleted);
		assertFalse(a.exists());

		map.setPriority("c", 5);
		// d is added with b and c both at priority 5. b, the older of the two, goes, and d, the
		// item being added, stays.
		map.setStatus("d", CacheStatus.QUEUED);
		assertTrue(map.isCached("d"));
		assertFalse(map.isCached("b"));
		assertTrue(map.isCached("c"));
	}

	private String serve(String type, byte[] body) throws IOException {
		// TestHost.serve on port 0; the URL uses the port actually bound.
		server = TestHost.serve(0, "/song.mp3", type, () -> body);
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
	}

	/* Downloads a served file into the cache through the DOWNLOAD action */
	private String download(ServiceController<AudioCacheService> controller) throws IOException {
		String url = serve("audio/mpeg", new byte[3000]);
		controller.withIntent(action("DOWNLOAD", url)).startCommand(0, ++startId);
		runDownloader();
		await(() -> received(BROADCAST + "DOWNLOADED") != null);
		// Cleared so later assertions see only broadcasts after this setup download.
		received.clear();
		return url;
	}

	private Intent action(String action, String uri) {
		Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
		// FROM_URI is added only when a URI is given; SAVE_CACHE and LOAD_CACHE pass null.
		return (uri != null) ? intent.putExtra(EXTRA + "FROM_URI", uri) : intent;
	}

	/* Creates the service (and starts it with the intent, if any), then records the broadcasts after its own receivers */
	private ServiceController<AudioCacheService> startCache(Intent intent) {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
		// FileDownloader's progress action, so the progress notification can be captured.
		IntentFilter filter = new IntentFilter("com.Jalbetro.bestsongs.FileDownloader.broadcast.PROGRESS");
		for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
				"LOADED", "SAVED", "CANCELLED", "ERROR"})
			filter.addAction(BROADCAST + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Unregistering first keeps a test that calls startCache twice from recording each
		// broadcast twice.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		if (intent != null)
			controller.startCommand(0, ++startId);
		return controller;
	}

	/* The one FileDownloader instance takes every request, so CANCEL reaches the running download */
	private void runDownloader() {
		// Waits until the cache has started a FileDownloader, then delivers that intent.
		Intent intent = awaitStarted(FileDownloader.class);
		if (downloader == null)
			downloader = Robolectric.buildService(FileDownloader.class, intent).create();
		downloader.withIntent(intent).startCommand(0, ++startId);
	}

	private <T extends Service> void run(Class<T> cls) {
		// A fresh instance each call, started with the intent the cache sent to that class.
		Robolectric.buildService(cls, awaitStarted(cls)).create().startCommand(0, ++startId);
	}

	private Intent awaitStarted(Class<?> cls) {
		Intent[] found = new Intent[1];
		// The one-element array carries the intent out of the polled lambda.
		await(() -> (found[0] = take(cls)) != null);
		return found[0];
	}

	/* The next service intent started for the class; the others stay for later */
	private Intent take(Class<?> cls) {
		// getNextStartedService removes each intent it returns, so all of them are moved into
		// started, where intents for other classes wait for later calls.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			started.add(intent);
		for (Intent intent : started)
			if (intent.getComponent().getClassName().equals(cls.getName())) {
				// Removing and then returning at once ends the loop, so the list is never iterated
				// after it changes.
				started.remove(intent);
				return intent;
			}
		return null;
	}

	private Intent received(String action) {
		for (Intent intent : received)
			if (intent.getAction().equals(action))
				return intent;
		return null;
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received)
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return actions;
	}

	private List<String> statuses() {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : received)
			if (intent.getAction().endsWith("STATUS_CHANGE"))
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
		return statuses;
	}
}

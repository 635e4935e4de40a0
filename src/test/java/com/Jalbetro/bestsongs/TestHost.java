package com.Jalbetro.bestsongs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The host's part for tests: media durations, mounted storage, the main looper, the services the screens start, an HTTP server on 127.0.0.1. */
final class TestHost {

	/** Robolectric's MediaPlayer plays nothing unless told a source's duration: every source lasts 3 s. */
	static void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// LocalBroadcastManager is a process singleton: a new one per test, so no earlier test's receivers hear this one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper this long on Robolectric's clock. */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, while background threads work (10 s at most). */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		boolean met;
		while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", met);
	}

	/** The AudioService the screens get when they bind it; call its onDestroy() in @After. */
	static AudioService bindAudio() {
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		return audio;
	}

	/** Runs what the screens started: the AudioService commands on audio, the playlist managers' intents at once. */
	static void runServices(AudioService audio) {
		idle();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
			String cls = intent.getComponent().getClassName();
			if (cls.equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, 1);
			} else if (cls.endsWith("_PlaylistManager")) {
				handle(intent);
			}
		}
	}

	/** Handles an IntentService's intent on this thread, then destroys the service, which ends its worker thread. */
	static void handle(Intent intent) {
		try {
			ServiceController<? extends IntentService> service = Robolectric.buildService(
					Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create();
			Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			m.setAccessible(true);
			m.invoke(service.get(), intent);
			service.destroy();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Serves a body, made at each request (it may wait), at a path on 127.0.0.1:port (0 = any free port); stop it with stop(0). */
	static HttpServer serve(int port, String path, String contentType, Callable<byte[]> body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, exchange -> {
			byte[] bytes;
			try {
				bytes = body.call();
			} catch (Exception e) {
				throw new IOException(e);
			}
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}
}

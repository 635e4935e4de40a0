package com.Jalbetro.bestsongs;

import android.os.Environment;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part for tests: media durations, mounted storage, and an HTTP server on 127.0.0.1. */
final class TestHost {

	/** Robolectric's MediaPlayer plays nothing unless told a source's duration: every source lasts 3 s. */
	static void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Serves one body at a path on 127.0.0.1:port (0 = any free port); stop it with stop(0). */
	static HttpServer serve(int port, String path, String contentType, byte[] body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}

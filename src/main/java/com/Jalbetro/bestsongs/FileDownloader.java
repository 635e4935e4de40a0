/*
 * One AsyncTask per source address runs on the thread pool, and a second start for an address
 * already downloading is ignored. Each task writes into a .part file, throttles progress
 * broadcasts and renames the file when it is whole. The service stops itself once no download
 * remains.
 */
package com.Jalbetro.bestsongs;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/* Fetches FROM_URI over http into TO_PATH, reporting DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * and ERROR as local broadcasts that carry the request's extras (the cache service shows the
 * progress notification and sends AUTOPLAY_INTENT). Action CANCEL stops the download of FROM_URI. */
public class FileDownloader extends Service
{
	private static final String EXTRA = "com.Jalbetro.bestsongs.extra.";

	/* Running downloads by FROM_URI; touched on the main thread only */
	private final Map<String, Download> downloads = new HashMap<>();
	/**
	 * Handing the latest start id to stopSelf keeps the service running if a newer start request
	 * has arrived since.
	 */
	private int lastStartId;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		lastStartId = startId;
		// A request without FROM_URI finds nothing in the map and starts no download.
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		Download running = downloads.get(from);
		if ("com.Jalbetro.bestsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			if (running != null)
				running.cancelled = true;
			// Nothing runs for the key: report it cancelled, so the cache does not wait for it.
			else new Download(intent).broadcast("CANCELLED", 0, 0, null);
		}
		else if (running == null && from != null) {
			Download download = new Download(intent);
			downloads.put(from, download);
			download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// A cancel, or a start that began nothing, with no downloads running lets the service stop
		// at once.
		if (downloads.isEmpty())
			stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private class Download extends AsyncTask<Void, Void, Void>
	{
		final Intent request;
		final String from;
		final String to;
		/**
		 * Set on the main thread and read by the worker between chunks, hence volatile.
		 */
		volatile boolean cancelled;

		Download(Intent request)
		{
			this.request = request;
			from = request.getStringExtra(EXTRA + "FROM_URI");
			to = request.getStringExtra(EXTRA + "TO_PATH");
		}

		void broadcast(String action, long bytes, long total, String error)
		{
			Intent intent = new Intent("com.Jalbetro.bestsongs.FileDownloader.broadcast." + action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Copying the request's extras lets receivers match each broadcast to its FROM_URI and
			// TO_PATH.
			intent.putExtras(request);
			intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
			intent.putExtra(EXTRA + "TOTAL_BYTES", total);
			if (error != null)
				intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
		}

		@Override
		protected Void doInBackground(Void... args)
		{
			File target = new File(to);
			File part = new File(to + ".part");
			try {
				// A cancel that arrives before the task runs skips the connection entirely.
				if (cancelled) {
					broadcast("CANCELLED", 0, 0, null);
					return null;
				}
				HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
				try {
					String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
					if (accept != null)
						connection.setRequestProperty("Accept", accept);
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(30000);
					int code = connection.getResponseCode();
					// Only 2xx passes: 200 or 206 continue, while 304 or 404 end in ERROR such as
					// "HTTP 404: <address>".
					if (code / 100 != 2) {
						broadcast("ERROR", 0, 0, "HTTP " + code + ": " + from);
						return null;
					}
					String type = connection.getContentType();
					// Parameters and case are dropped, so "Text/HTML; charset=UTF-8" becomes
					// "text/html". A missing header becomes "".
					type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
					ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
					if (refused != null && refused.contains(type)) {
						broadcast("ERROR", 0, 0, "Unacceptable content type " + type + ": " + from);
						return null;
					}
					// getContentLength gives -1 when the length is unknown, so total is 0 in that
					// case.
					long total = Math.max(connection.getContentLength(), 0);
					broadcast("DOWNLOADING", 0, total, null);
					long bytes = 0;
					// Starting at 0 makes the first chunk always send PROGRESS, and later ones at
					// most every 500 ms.
					long reported = 0;
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(part);
					try {
						byte[] buffer = new byte[16384];
						// Cancellation is seen only between reads, so a blocked read waits up to
						// the 30 s read timeout.
						for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
							out.write(buffer, 0, n);
							bytes += n;
							long now = System.currentTimeMillis();
							if (now - reported >= 500) {
								broadcast("PROGRESS", bytes, total, null);
								reported = now;
							}
						}
					}
					finally {
						out.close();
						in.close();
					}
					if (cancelled) {
						// The partial file is removed so that a cancelled download leaves nothing
						// behind.
						part.delete();
						broadcast("CANCELLED", bytes, total, null);
						return null;
					}
					// The file appears under its name only once it is whole.
					if (!part.renameTo(target))
						throw new IOException("Unable to write " + to);
					broadcast("DOWNLOADED", bytes, total, null);
				}
				finally {
					connection.disconnect();
				}
			}
			catch (Exception e) {
				// Any failure, including a failed rename, removes the partial file and reports
				// zero bytes.
				part.delete();
				broadcast("ERROR", 0, 0, e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the main thread after every outcome, so a later start for the same address
			// begins a fresh download.
			downloads.remove(from);
			if (downloads.isEmpty())
				stopSelf(lastStartId);
		}
	}
}

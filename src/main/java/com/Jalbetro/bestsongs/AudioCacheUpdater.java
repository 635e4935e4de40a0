/*
 * Records a finished download in an audio cache and reports the result by local broadcast. Each
 * start enters the foreground at once, then on a worker thread finds or loads the map, marks the
 * key downloaded and saves the map, then broadcasts on the main thread and ends that start.
 */
package com.Jalbetro.bestsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/* SET_DOWNLOADED: records the file PATH downloaded for KEY in the cache AUDIO_CACHE_FILENAME (the
 * registered map, else the saved one, else a new one), saves that cache and reports SAVED or
 * ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT */
public class AudioCacheUpdater extends Service
{
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		// Started with startForegroundService; the channel is the cache service's.
		startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
		// The same name is the map's registry key and its file in the app's files.
		final String name = intent.getStringExtra("com.Jalbetro.bestsongs.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.Jalbetro.bestsongs.extra.KEY");
		final String path = intent.getStringExtra("com.Jalbetro.bestsongs.extra.PATH");
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... args) {
				try {
					File file = getFileStreamPath(name);
					// A registered map is used first, so changes already held in memory are saved
					// and not replaced by the file; a map read or created here is registered for
					// later lookups.
					AudioCacheMap map = AudioCacheService.getMap(name);
					if (map == null) {
						map = file.exists() ? AudioCacheMap.read(file) :
								new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
						AudioCacheService.registerMap(name, map);
					}
					// Only the file's name is kept, for example "x_song.mp3" from
					// ".../audio/x_song.mp3"; getFilePath joins it to the map's directory again.
					map.setFileName(key, new File(path).getName());
					map.setDownloaded(key, true);
					map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
					map.write(file);
					return "SAVED";
				}
				catch (Exception e) {
					// Any failure, such as an unreadable file, bad JSON or a failed rename, ends
					// as ERROR.
					return "ERROR";
				}
			}

			@Override
			protected void onPostExecute(String action) {
				Intent broadcast = new Intent("com.Jalbetro.bestsongs.AudioCacheUpdater.broadcast." + action);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.Jalbetro.bestsongs.extra.KEY", key);
				broadcast.putExtra("com.Jalbetro.bestsongs.extra.PATH", path);
				broadcast.putExtra("com.Jalbetro.bestsongs.extra.AUTOPLAY",
						intent.getBooleanExtra("com.Jalbetro.bestsongs.extra.AUTOPLAY", false));
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.Jalbetro.bestsongs.extra.AUTOPLAY_INTENT");
				broadcast.putExtra("com.Jalbetro.bestsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
				LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(broadcast);
				// Passing startId stops the service only if no later start has arrived meanwhile.
				stopSelf(startId);
			}
		}.execute();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}

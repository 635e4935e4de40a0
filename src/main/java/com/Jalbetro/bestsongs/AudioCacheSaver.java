package com.Jalbetro.bestsongs;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/* Writes the audio cache map registered under FILENAME to that file in the app's files and
 * reports SAVED, CANCELLED (no such map) or ERROR with FILENAME */
public class AudioCacheSaver extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		// Started with startForegroundService; the channel is the cache service's.
		startForeground(4, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build());
		final String name = intent.getStringExtra("com.Jalbetro.bestsongs.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getMap(name);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... args) {
				if (map == null)
					return "CANCELLED";
				try {
					map.write(getFileStreamPath(name));
					return "SAVED";
				}
				catch (Exception e) {
					return "ERROR";
				}
			}

			@Override
			protected void onPostExecute(String action) {
				Intent broadcast = new Intent("com.Jalbetro.bestsongs.AudioCacheSaver.broadcast." + action);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.Jalbetro.bestsongs.extra.FILENAME", name);
				LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(broadcast);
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

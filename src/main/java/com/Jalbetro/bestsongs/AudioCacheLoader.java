package com.Jalbetro.bestsongs;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/* Reads a saved audio cache map from the app's files, registers it under its file name and
 * reports LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE */
public class AudioCacheLoader extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		final String name = intent.getStringExtra("com.Jalbetro.bestsongs.extra.FILENAME");
		final boolean mergeAndDelete = intent.getBooleanExtra("com.Jalbetro.bestsongs.extra.MERGE_AND_DELETE", false);
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... args) {
				try {
					File file = getFileStreamPath(name);
					return file.exists() ? AudioCacheMap.read(file) : "FILE_NOT_FOUND";
				}
				catch (Exception e) {
					return "ERROR";
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				String action = "LOADED";
				if (result instanceof AudioCacheMap)
					AudioCacheService.registerMap(name, (AudioCacheMap) result);
				else action = (String) result;
				Intent broadcast = new Intent("com.Jalbetro.bestsongs.AudioCacheLoader.broadcast." + action);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.Jalbetro.bestsongs.extra.FILENAME", name);
				broadcast.putExtra("com.Jalbetro.bestsongs.extra.MERGE_AND_DELETE", mergeAndDelete);
				// Delivered at once, so the cache service takes up this map before a later load
				// registers the next one.
				LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcastSync(broadcast);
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

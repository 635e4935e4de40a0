/*
 * Keeps one active AudioCacheMap, selected by a cache name, and drives downloads, deletes, saves
 * and loads for it by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services, then reacting to their local broadcasts through four inner
 * receivers. Each result updates the map's item status, which the map reports back through
 * mapStatusListener, and is re-broadcast as an AudioCache broadcast for the rest of the app. The
 * cache name, the in-flight save and load names, the pending download set and a foreground counter
 * are shared by the public methods and the receivers, and together decide when the cache is saved
 * and when the download notification is removed. A static name-to-map registry holds maps beyond
 * the life of this instance. onCreate must run before any broadcast is sent or received, because
 * it creates the LocalBroadcastManager and registers the receivers.
 */
package com.Jalbetro.bestsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.Jalbetro.bestsongs.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests arrive two ways: as calls through the AudioCache interface on a bound instance, or as
 * action intents handled in onStartCommand. All results leave as local broadcasts.
 */
public class AudioCacheService extends Service
								implements AudioCache
{
	/**
	 * An empty name means no cache has been chosen yet; switchCache then adopts the new name and
	 * merges the unnamed map's items into it instead of saving.
	 */
	private String currentCacheName = "";
	/**
	 * When this is non-empty after a save finishes, is cancelled or fails, the saver receiver
	 * loads it; loadFile and a matching LOADED broadcast reset it to empty.
	 */
	private String pendingLoadName = "";

	/* A map to keep track of caches, by name */
	private static Map<String, AudioCacheMap> cacheMaps = null;

	/* Listener that reports deletions from the audio cache map */
	private AudioCacheMap.EntryDeleteListener deleteCallback =
			new AudioCacheMap.EntryDeleteListener() {
		// Called by the map after it deletes an entry's file. On success it broadcasts DELETED;
		// otherwise it broadcasts ERROR with a localized message that contains the path.
		@Override
		public final void onEntryDeleted(
				String key,
				String path,
				boolean success) {
			if (success == true)
				broadcastDeleted(key, path);
			else broadcastErrorMessage(key,
					getString(R.string.unable_to_delete_file, path));
		}
	};

	/* The currently active audio cache */
	private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

	/* A class user that wants to be notified of status changes to the audio cache items */
	private StatusListener externalListener;

	/* An internal status listener which ensures that broadcasts are generated */
	private StatusListener mapStatusListener = new AudioCache.StatusListener() {
		// Every status change in the current map passes through here, so this is the only place
		// where lastChangeTime moves forward.
		@Override
		public final void onStatusChanged(
				String key,
				CacheStatus newStatus) {
			// Advancing the change time makes hasUnsavedChanges true until a later SAVED broadcast
			// sets lastSavedTime past it.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.Jalbetro.bestsongs.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			// The status is sent as the enum constant name, so receivers rebuild it with
			// CacheStatus.valueOf.
			intent.putExtra("com.Jalbetro.bestsongs.extra.STATUS",
					newStatus.name());
			intent.putExtra("com.Jalbetro.bestsongs.extra.FILE",
					key);
			// The broadcast uses the manager created in onCreate, so a status change must not
			// reach this listener before onCreate has run.
			localBroadcastManager.sendBroadcast(intent);
			if (externalListener != null)
				externalListener.onStatusChanged(key, newStatus);
		}
	};

	/* Time that the cache was last changed */
	private long lastChangeTime;

	/* Time that the cache was last saved */
	private long lastSavedTime;

	/* For receiving FileDownloader status broadcasts */
	private FileDownloaderReceiver downloaderReceiver;

	/* For receiving AudioCacheSaver status broadcasts */
	private AudioCacheSaverReceiver saverReceiver;

	/* For receiving AudioCacheLoader status broadcasts */
	private AudioCacheLoaderReceiver loaderReceiver;

	/* For receiving AudioCacheUpdater status broadcasts */
	private AudioCacheUpdaterReceiver updaterReceiver;

	/* Keep track of maps by name */
	public static void registerMap(
			String cacheName,
			AudioCacheMap map)
	{
		// An empty name is ignored, and a null map removes the entry. These checks also keep nulls
		// out of ConcurrentHashMap, which rejects null keys and values.
		if (cacheName == null || cacheName.length() <= 0)
			return;
		// The registry is static and created on first use, so maps stay reachable by name across
		// service instances for as long as the process lives.
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null)
			return;
		if (map != null)
			cacheMaps.put(cacheName, map);
		else cacheMaps.remove(cacheName);
	}

	/* Get a previously register map by name */
	public static AudioCacheMap getMap(
			String cacheName)
	{
		// Returns null for an empty name, before any map has been registered, or when the name is
		// not registered.
		if (cacheName == null || cacheName.length() <= 0)
			return null;
		return (cacheMaps != null) ? cacheMaps.get(cacheName) : null;
	}

	/* Remember if a file hasn't been present */
	private static void markNotFound(
			Context context,
			String fileName)
	{
		// Sets the flag "notfound_" plus the cache name in the private "AudioCacheService"
		// preferences; preload reads it to skip caches that turned out to be missing or were
		// already merged away. apply() writes to disk in the background.
		if (fileName == null || fileName.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences(
				"AudioCacheService",
				MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		String key = "notfound_" + fileName;
		editor.putBoolean(key, true);
		editor.apply();
	}

	/* Foreground notification builder support */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Assigned in onCreate; PROGRESS handling uses it to post updates under the same id as the
	 * foreground notification.
	 */
	private NotificationManager notificationManager;
	private int foregroundCount;

	/* Get the notification builder (shared among all foreground audio cache operations) */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused, so each progress update changes the same builder; download()
		// resets the content text to empty before it starts a new download. The "audio_cache"
		// channel id must match the channel that onCreate creates on Android O and later.
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat
					.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}

	/* Support for foreground notifications */
	private void startForegroundNotification(
			Notification notification)
	{
		// foregroundCount goes up once for each download() call that starts a download.
		// It goes down only in the DOWNLOADED, CANCELLED and ERROR handlers. When it drops to 0
		// the cache is saved and the notification is removed. Every call uses the same
		// notification id, so repeated startForeground calls replace the notification rather than
		// add new ones.
		foregroundCount++;
		// Callers pass a notification from getNotificationBuilder, so this is the same
		// notification that progress updates later replace by id.
		startForeground(R.id.audio_download_notification, notification);
	}

	/* Keep track of in-progress downloads in this cache map */
	private Set<String> pendingDownloads;

	/* Supply a default cache size constraint */
	static int defaultCacheSize()
	{
		// Used as the size constraint for every AudioCacheMap that this service creates.
		return 1024;
	}

	/* Start the audio cache saver service */
	private String saveFileName;
	/**
	 * Starts a save only for a non-empty name and a non-null map. saveFileName records the save in
	 * flight, and the saver receiver only honours results whose name matches it.
	 */
	private void startSaver(
			String name,
			AudioCacheMap map)
	{
		if (name == null || name.length() <= 0)
			return;
		if (map == null)
			return;
		/* Already being saved? */
		if (name.equals(saveFileName))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is registered before the saver starts, so it can be found by name through getMap
		// even if the current map changes in the meantime.
		registerMap(name, map);
		intent.putExtra(
				"com.Jalbetro.bestsongs.extra.FILENAME",
				name);
		saveFileName = name;
		// A foreground-service start, so on Android O and later the saver has a short time limit
		// to call startForeground itself.
		ContextCompat.startForegroundService(this, intent);
	}

	/* Start the audio cache loader service */
	private String loadFileName;
	/**
	 * loadFileName stays set until the loader answers with LOADED for the current cache,
	 * CANCELLED, FILE_NOT_FOUND or ERROR; until then a repeat call for the same name does nothing.
	 */
	final void loadFile(String name)
	{
		if (name == null || name.length() <= 0)
			return;
		/* Already being loaded? */
		if (name.equals(loadFileName))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(
				"com.Jalbetro.bestsongs.extra.FILENAME",
				name);
		loadFileName = name;
		startService(intent);
		// A load that actually starts satisfies any deferred request for the same name.
		if (name.equals(pendingLoadName))
			pendingLoadName = "";
	}

	/* Set the named cache as the current cache */
	private void setCurrentCache(
			String name,
			boolean keepPrevious)
	{
		// There are two paths. If nothing is registered under the name, a fresh empty map becomes
		// current and a load from the saved file is requested. If a map is registered, it becomes
		// current after the service's listeners are attached to it.
		AudioCacheMap map = getMap(name);
		if (map == null) {
			currentMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			currentMap.statusListener = mapStatusListener;
			registerMap(name, currentMap);
			/* Load any existing file with the saved cache status from the previous session */
			loadFile(name);
		}
		else {
			// The listeners are rebound so that a map registered by other code reports status
			// changes and deletions to this instance.
			map.deleteListener = deleteCallback;
			map.statusListener = mapStatusListener;
			/* Merge any items from the previous cache into the newly selected one */
			if (keepPrevious == true)
				if (currentMap != null)
					if (map != currentMap)
						map.merge(currentMap);
			currentMap = map;
		}
		currentCacheName = name;
	}

	/* Merge any items from the previous cache into the newly selected one and delete */
	private boolean mergeAndDelete(
			String name)
	{
		// Returns false for an empty name, for the current cache's own name, or when no map is
		// registered under the name; only a true result makes the LOADED handler mark a change and
		// broadcast.
		if (name == null || name.length() <= 0)
			return false;
		if (name.equals(currentCacheName))
			return false;
		AudioCacheMap map = getMap(name);
		if (map == null)
			return false;
		// The named map absorbs the current map's items and then becomes current, but it is
		// registered under the current cache name. The current name therefore points to the
		// combined content, and the merged name disappears.
		if (map != null) {
			map.deleteListener = deleteCallback;
			map.statusListener = mapStatusListener;
			if (map != currentMap)
				if (currentMap != null)
					map.merge(currentMap);
			currentMap = map;
			registerMap(currentCacheName, currentMap);
		}
		// getFileStreamPath resolves the name inside the app's private files directory, where the
		// saved cache file lives. The delete runs asynchronously, and its result is ignored.
		File file = getFileStreamPath(name);
		final String path = file.getAbsolutePath();
		if (file.exists())
			new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
				@Override
				public final void onDeleted(boolean success) {
				}
			}).execute(new String[]{
					path
											   });
		// Example: current cache "a" and preload("b"). The loaded map for "b" gets the items of
		// "a" and is registered as "a". The file for "b" is deleted and "notfound_b" is set, so a
		// later preload("b") starts no loader.
		markNotFound(AudioCacheService.this, name);
		// cacheMaps cannot be null here, because getMap returned a registered map above.
		cacheMaps.remove(name);
		return true;
	}

	/* Keep track of broadcasts from FileDownloader */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
			super();
		}

		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			/* Downloads for another cache file are passed on to the audio cache updater */
			String action = intent.getAction();
			String name = intent.getStringExtra("com.Jalbetro.bestsongs.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (name != null && name.equals(currentCacheName));
			/* DOWNLOADING */
			if ("com.Jalbetro.bestsongs.FileDownloader.broadcast.DOWNLOADING".equals(action) == true) {
				String fromKey = intent.getStringExtra(
						"com.Jalbetro.bestsongs.extra.FROM_URI");
				if (fromKey == null || fromKey.length() <= 0)
					return;
				/* Is the item still in this cache? */
				if (isCurrent == false)
					if (currentMap.isCached(fromKey) == false)
						return;
				String toPath = intent.getStringExtra(
						"com.Jalbetro.bestsongs.extra.TO_PATH");
				/* Update the cache status */
				currentMap.setStatus(fromKey, CacheStatus.DOWNLOADING);
				// Recording the key as pending lets the DOWNLOADED, CANCELLED and ERROR handlers
				// count this download against foregroundCount, even when it was tagged with
				// another cache.
				addPendingDownload(fromKey);
				/* Re-broadcast that downloading is in progress */
				broadcastDownloading(fromKey, toPath);
			}

			/* DOWNLOADED */
			if ("com.Jalbetro.bestsongs.FileDownloader.broadcast.DOWNLOADED".equals(action) == true) {
				String fromKey = intent.getStringExtra(
						"com.Jalbetro.bestsongs.extra.FROM_URI");
				if (fromKey == null || fromKey.length() <= 0)
					return;
				/* Is the item still in this cache? */
				if (isCurrent == true || currentMap.isCached(fromKey) == true) {
					String toPath = intent.getStringExtra(
							"com.Jalbetro.bestsongs.extra.TO_PATH");
					/* Update the cache status */
					currentMap.setDownloaded(fromKey, true);
					currentMap.setStatus(fromKey, CacheStatus.DOWNLOADED);
					/* Autoplay the file now if requested */
					boolean autoplay = intent.getBooleanExtra(
							"com.Jalbetro.bestsongs.extra.AUTOPLAY",
							false);
					/* To autoplay, start the play command intent */
					if (autoplay == true) {
						// The caller supplied the PendingIntent with the download request. A
						// cancelled PendingIntent is ignored, so the download still counts as
						// complete.
						PendingIntent playIntent = intent.getParcelableExtra(
								"com.Jalbetro.bestsongs.extra.AUTOPLAY_INTENT");
						if (playIntent != null)
							try {
								playIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
					}
					// The foreground count is only decremented for downloads of the current cache
					// or ones this instance recorded as pending. Other caches' downloads are
					// settled through the updater receiver.
					boolean reqNotifyUpdate = isCurrent;
					if (reqNotifyUpdate == false)
						if (isPendingDownload(fromKey) == true)
							reqNotifyUpdate = true;
					// The pending set is set back to null when it empties, so null means that no
					// downloads are pending.
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromKey);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(fromKey, toPath);
					if (reqNotifyUpdate == true) {
						foregroundCount--;
						// A count at or below zero is reset to zero, so extra completion
						// broadcasts cannot push it negative. The last completion saves changes
						// before it removes the notification.
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				/* Record the download in the cache file it belongs to */
				if (isCurrent == false) {
					String toPath = intent.getStringExtra(
							"com.Jalbetro.bestsongs.extra.TO_PATH");
					String cacheName = intent.getStringExtra(
							"com.Jalbetro.bestsongs.extra.AUDIO_CACHE_FILENAME");
					if (cacheName == null ||
								cacheName.isEmpty() == true)
								return;
					if (fromKey == null || fromKey.isEmpty() == true)
						return;
					if (toPath == null || toPath.isEmpty() == true)
						return;
					/* Start the audio cache updater to record the changes */
					Intent updaterIntent = new Intent(
							"com.Jalbetro.bestsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
							null,
							getApplicationContext(),
							AudioCacheUpdater.class);
					// All downloader extras, including any autoplay extras, are copied first, and
					// the explicit cache name, key and path are put on top of them.
					if (intent != null)
						updaterIntent.putExtras(intent.getExtras());
					updaterIntent.putExtra(
							"com.Jalbetro.bestsongs.extra.AUDIO_CACHE_FILENAME",
							cacheName);
					updaterIntent.putExtra(
							"com.Jalbetro.bestsongs.extra.KEY",
							fromKey);
					updaterIntent.putExtra(
							"com.Jalbetro.bestsongs.extra.PATH",
							toPath);
					// This is a foreground-service start, like the one used for the saver.
					ContextCompat.startForegroundService(AudioCacheService.this,
							updaterIntent);
				}
			}

			/* PROGRESS */
			if ("com.Jalbetro.bestsongs.FileDownloader.broadcast.PROGRESS".equals(action) == true) {
				String fromKey = intent.getStringExtra(
						"com.Jalbetro.bestsongs.extra.FROM_URI");
				if (fromKey == null || fromKey.length() <= 0)
					return;
				/* Is the item still in this cache? */
				if (isCurrent == false)
					if (currentMap.isCached(fromKey) == false)
						return;
				// Missing extras default to 0. setProgress takes ints, so the byte counts are cast
				// to int.
				long bytes = intent.getLongExtra(
						"com.Jalbetro.bestsongs.extra.PROGRESS_BYTES",
						0);
				long total = intent.getLongExtra(
						"com.Jalbetro.bestsongs.extra.TOTAL_BYTES",
						0);
				String path = intent.getStringExtra(
						"com.Jalbetro.bestsongs.extra.TO_PATH");
				// The notification text is the last path segment. For example,
				// "/files/audio/song.mp3" becomes "song.mp3". A backslash is only searched when
				// there is no forward slash, and a path with neither separator is shown whole.
				String title = "";
				if (path != null) {
					title = path;
					int lastSeparator = title.lastIndexOf('/');
					if (lastSeparator < 0)
						lastSeparator = title.lastIndexOf('\\');
					if (lastSeparator >= 0)
						title = title.substring(lastSeparator + 1);
				}
				Notification notification = getNotificationBuilder()
						.setContentText(title)
						.setProgress((int) total, (int) bytes, false)
						.build();
				// Posting under the foreground notification's id replaces that notification in
				// place, so no new entry appears.
				notificationManager.notify(R.id.audio_download_notification,
						notification);
			}

			/* CANCELLED */
			if ("com.Jalbetro.bestsongs.FileDownloader.broadcast.CANCELLED".equals(action) == true) {
				String fromKey = intent.getStringExtra(
						"com.Jalbetro.bestsongs.extra.FROM_URI");
				if (fromKey == null || fromKey.length() <= 0)
					return;
				/* Is the item still in this cache? */
				if (isCurrent == true || currentMap.isCached(fromKey) == true)
					/* Update the cache status */
					currentMap.setStatus(fromKey, CacheStatus.CANCELLED);
				boolean reqNotifyUpdate = isCurrent;
				if (reqNotifyUpdate == false)
					if (isPendingDownload(fromKey) == true)
						reqNotifyUpdate = true;
				if (reqNotifyUpdate == true) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromKey);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			/* ERROR */
			if ("com.Jalbetro.bestsongs.FileDownloader.broadcast.ERROR".equals(action) == true) {
				String fromKey = intent.getStringExtra(
						"com.Jalbetro.bestsongs.extra.FROM_URI");
				if (fromKey == null || fromKey.length() <= 0)
					return;
				/* Is the item still in this cache? */
				if (isCurrent == true || currentMap.isCached(fromKey) == true) {
					/* Update the cache status */
					currentMap.setStatus(fromKey, CacheStatus.ERROR);
					/* Re-broadcast the error */
					String errorMessage = intent.getStringExtra(
							"com.Jalbetro.bestsongs.extra.ERROR_MESSAGE");
					// With a message, ERROR carries both the key and the message. Without one,
					// broadcastError sends ERROR with an empty FILE extra.
					if (errorMessage != null && errorMessage.length() > 0)
						broadcastErrorMessage(fromKey, errorMessage);
					else broadcastError();
				}
				boolean reqNotifyUpdate = isCurrent;
				if (reqNotifyUpdate == false)
					if (isPendingDownload(fromKey) == true)
						reqNotifyUpdate = true;
				if (reqNotifyUpdate == true) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromKey);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/* The receiver is created in onCreate() */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver()
		{
			super();
		}

		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			// Each of the three outcomes only applies when its name matches saveFileName, so
			// results of saves started before a newer startSaver call are ignored.
			String action = intent.getAction();
			/* SAVED */
			if ("com.Jalbetro.bestsongs.AudioCacheSaver.broadcast.SAVED".equals(action) == true) {
				String name = intent.getStringExtra("com.Jalbetro.bestsongs.extra.FILENAME");
				if (name != null && name.equals(saveFileName) == true) {
					// Stamping the save time here makes hasUnsavedChanges false until the next
					// status change advances lastChangeTime.
					lastSavedTime = System.currentTimeMillis();
					broadcastSaved(name);
					saveFileName = "";
					/* Anything pending to be loaded? */
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						loadFile(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			/* CANCELLED */
			if ("com.Jalbetro.bestsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action) == true) {
				String name = intent.getStringExtra("com.Jalbetro.bestsongs.extra.FILENAME");
				if (name != null && name.equals(saveFileName) == true) {
					broadcastCancelled(name);
					saveFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						loadFile(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			/* ERROR */
			if ("com.Jalbetro.bestsongs.AudioCacheSaver.broadcast.ERROR".equals(action) == true) {
				String name = intent.getStringExtra("com.Jalbetro.bestsongs.extra.FILENAME");
				if (name != null && name.equals(saveFileName) == true) {
					broadcastError();
					saveFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						loadFile(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}
	}

	/* The receiver is created in onCreate() */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver()
		{
			super();
		}

		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			// Loader broadcasts come either from loadFile, which switches to the loaded map, or
			// from preload, whose MERGE_AND_DELETE flag folds the saved cache into the current
			// one.
			String action = intent.getAction();
			/* LOADED */
			if ("com.Jalbetro.bestsongs.AudioCacheLoader.broadcast.LOADED".equals(action) == true) {
				String name = intent.getStringExtra("com.Jalbetro.bestsongs.extra.FILENAME");
				if (name == null || name.length() <= 0)
					return;
				boolean mergeAndDelete = intent.getBooleanExtra("com.Jalbetro.bestsongs.extra.MERGE_AND_DELETE",false);
				/* Merge and delete file instead of load? */
				if (mergeAndDelete == true) {
					if (mergeAndDelete(name) == true) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(name);
					}
				}
				/* Regular operation - switch to new map */
				else if (name.equals(currentCacheName) == true) {
					setCurrentCache(name, true);
					if (name.equals(pendingLoadName) == true)
						pendingLoadName = "";
					// Stamping the change time here makes hasUnsavedChanges true, so the next
					// saveIfChanged writes out the merged result.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(name);
					loadFileName = "";
				}
			}
			/* CANCELLED */
			if ("com.Jalbetro.bestsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action) == true) {
				String name = intent.getStringExtra("com.Jalbetro.bestsongs.extra.FILENAME");
				if (name != null && name.equals(loadFileName) == true) {
					broadcastCancelled(name);
					loadFileName = "";
				}
			}
			/* FILE_NOT_FOUND */
			if ("com.Jalbetro.bestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) == true) {
				String name = intent.getStringExtra("com.Jalbetro.bestsongs.extra.FILENAME");
				// For a preload, a missing file is remembered so the same name is not requested
				// again. A missing file for a regular load is reported as a plain error.
				boolean mergeAndDelete = intent.getBooleanExtra("com.Jalbetro.bestsongs.extra.MERGE_AND_DELETE",false);
				/* Merge and delete file instead of load? */
				if (mergeAndDelete == true)
					markNotFound(AudioCacheService.this, name);
				/* Regular operation - load file */
				else if (name != null && name.equals(loadFileName) == true) {
					broadcastError();
					loadFileName = "";
				}
			}
			/* ERROR */
			if ("com.Jalbetro.bestsongs.AudioCacheLoader.broadcast.ERROR".equals(action) == true) {
				String name = intent.getStringExtra("com.Jalbetro.bestsongs.extra.FILENAME");
				// A failed preload is deliberately silent; only a regular load reports the error
				// and frees loadFileName.
				boolean mergeAndDelete = intent.getBooleanExtra("com.Jalbetro.bestsongs.extra.MERGE_AND_DELETE",false);
				/* Merge and delete file instead of load? */
				if (mergeAndDelete == true)
					;
				/* Regular operation - load file */
				else if (name != null && name.equals(loadFileName) == true) {
					broadcastError();
					loadFileName = "";
				}
			}
		}
	}

	/* Keep track of broadcasts from AudioCacheUpdater */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public AudioCacheUpdaterReceiver()
		{
			super();
		}

		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			// These broadcasts answer the updater started for downloads of a cache that is not
			// current. Each one settles the key's pending entry and foreground count when the key
			// is pending.
			String action = intent.getAction();

		/* SAVED */
			if ("com.Jalbetro.bestsongs.AudioCacheUpdater.broadcast.SAVED".equals(action) == true) {
				String key = intent.getStringExtra(
						"com.Jalbetro.bestsongs.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				String path = intent.getStringExtra(
						"com.Jalbetro.bestsongs.extra.PATH");
				// Autoplay is read from this broadcast's extras, so it only fires when the
				// updater's SAVED broadcast carries the AUTOPLAY extras.
				boolean autoplay = intent.getBooleanExtra(
						"com.Jalbetro.bestsongs.extra.AUTOPLAY",
						false);
				if (autoplay == true) {
					PendingIntent playIntent = intent.getParcelableExtra(
							"com.Jalbetro.bestsongs.extra.AUTOPLAY_INTENT");
					if (playIntent != null)
						try {
							playIntent.send();
						}
						catch (PendingIntent.CanceledException e) {
						}
				}
				boolean reqNotifyUpdate = isPendingDownload(key);
				if (reqNotifyUpdate == true) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					// DOWNLOADED is broadcast whether or not the key was pending; only the
					// foreground bookkeeping depends on it.
					broadcastDownloaded(key, path);
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else broadcastDownloaded(key, path);
			}

		/* CANCELLED */
			if ("com.Jalbetro.bestsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action) == true) {
				String key = intent.getStringExtra(
						"com.Jalbetro.bestsongs.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				boolean reqNotifyUpdate = isPendingDownload(key);
				if (reqNotifyUpdate == true) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

		/* ERROR */
			if ("com.Jalbetro.bestsongs.AudioCacheUpdater.broadcast.ERROR".equals(action) == true) {
				String key = intent.getStringExtra(
						"com.Jalbetro.bestsongs.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				boolean reqNotifyUpdate = isPendingDownload(key);
				if (reqNotifyUpdate == true) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/* Public management */

	/* Merge a saved cache into the current one in the background */
	public final void preload(
			String name)
	{
		// The name must not be null. The loader reads the saved file and answers with
		// MERGE_AND_DELETE set, so the loader receiver takes the mergeAndDelete path. A name
		// flagged as not found, or the current cache's name, starts nothing.
		if (name.length() <= 0)
			return;
		/* Skip caches already known to be missing */
		boolean notFound = false;
		if (name.length() > 0) {
			SharedPreferences prefs = getSharedPreferences(
					"AudioCacheService",
					MODE_PRIVATE);
			if (prefs != null) {
				String key = "notfound_" + name;
				notFound = prefs.getBoolean(key, false);
			}
		}
		if (notFound == false && name.equals(currentCacheName) == false) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(
					"com.Jalbetro.bestsongs.extra.FILENAME",
					name);
			intent.putExtra(
					"com.Jalbetro.bestsongs.extra.MERGE_AND_DELETE",
					true);
			startService(intent);
		}
	}

	/* Switch to another audio cache */
	public final void switchCache(
			String name)
	{
		// The name must not be null. There are three cases. The same name does nothing. With no
		// name yet, the new cache adopts the unnamed map's items. Otherwise the old map is
		// registered under its old name and saved, and the new cache starts without the old items.
		if (name.length() <= 0)
			return;
		if (currentMap != null) {
			if (name.equals(currentCacheName))
				return;
			// Example: items queued before any cache was chosen live in the unnamed map;
			// switchCache("x") then merges them into the map registered as "x", or keeps the
			// unnamed map as "x" if none is registered.
			if (currentCacheName == null || currentCacheName.length() <= 0) {
				setCurrentCache(name, true);
				return;
			}
			else {
				// The old map is registered before the save so the saver can still find it by name
				// after currentMap is replaced below.
				registerMap(currentCacheName, currentMap);
				saveCache(currentCacheName);
			}
		}
		setCurrentCache(name, false);
	}

	/* Save the cache */
	private void saveCache(String name)
	{
		/* Start the audio cache saver service to save the cache */
		startSaver(name, currentMap);
	}

	/* Request an idle check on any pending saves */
	private void saveIfChanged()
	{
		/* hasUnsavedChanges() check happens here */
		if (hasUnsavedChanges() == true) {
			// Called when the last foreground download settles and from onDestroy. It saves only
			// when a status change is newer than the last completed save.
			startSaver(currentCacheName, currentMap);
		}
	}

	/* Set the download status */
	public final void setDownloaded(
			String key,
			boolean downloaded)
	{
		if (currentMap != null)
			currentMap.setDownloaded(key, downloaded);
	}

	/* Download a file and cache it including autoplay */
	public final boolean download(
			String key,
			boolean overwrite,
			boolean autoplay,
			PendingIntent autoplayIntent)
	{
		// A key already pending counts as success and starts no second download.
		if (isPendingDownload(key)) {
			return true;
		}
		// Returns true when the file is already cached on disk or a download was started. Returns
		// false for an empty key, a missing map, or when CachePrefs reports the cache as
		// unavailable.
		if (currentMap != null && key != null && key.length() > 0) {
			/* Skip the redownload if not overwriting an existing file */
			if (overwrite == false && currentMap.hasFile(key) == true) {
				String path = currentMap.getFilePath(key);
				File f = new File(path);
				if (f.exists()) {
					currentMap.setStatus(key, CacheStatus.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}
			if (CachePrefs.isCacheAvailable()) {
				// The service goes into the foreground before the downloader starts, and each
				// started download increments foregroundCount exactly once.
				startForegroundNotification(getNotificationBuilder()
						.setContentText("").build());
				/* Set the cache status to queued */
				currentMap.setStatus(key, CacheStatus.QUEUED);
				/* Ensure the target directory exists */
				File cacheDir = new File(currentMap.getDirectory());
				// The file name is recorded before getFilePath is called below, so TO_PATH points
				// at the newly built name.
				cacheDir.mkdirs();
				/* Build a file name for the download */
				String filename = currentMap.buildFileName(key);
				/* Record the file name for the key */
				currentMap.setFileName(key, filename);
				/* Start the file download service */
				Intent intent = new Intent(this,
					FileDownloader.class);
				intent.putExtra(
						"com.Jalbetro.bestsongs.extra.FROM_URI",
						key);
				intent.putExtra(
						"com.Jalbetro.bestsongs.extra.TO_PATH",
						currentMap.getFilePath(key));
				intent.putExtra(
						"com.Jalbetro.bestsongs.extra.ACCEPT_HEADER",
						"audio/*");
				intent.putExtra(
						"com.Jalbetro.bestsongs.extra.AUTOPLAY",
						autoplay);
				// The cache name is included so the receiver can later tell whether the result
				// belongs to the cache that is current at that time.
				intent.putExtra(
						"com.Jalbetro.bestsongs.extra.AUDIO_CACHE_FILENAME",
						currentCacheName);
				intent.putExtra(
						"com.Jalbetro.bestsongs.extra.TIMESTAMP",
						System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra(
							"com.Jalbetro.bestsongs.extra.AUTOPLAY_INTENT",
							autoplayIntent);
				// The downloader is always told not to overwrite. The overwrite argument only
				// decides whether the existing-file shortcut above is skipped.
				intent.putExtra(
						"com.Jalbetro.bestsongs.extra.OVERWRITE",
						false);
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.Jalbetro.bestsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(intent);
				// The key is marked pending only after the downloader has been started, and the
				// first check in this method tests this mark.
				addPendingDownload(key);
				return true;
			}
		}
		return false;
	}

	/* Download a file and cache it */
	public final boolean queueDownload(
			String key)
	{
		return download(key, false, false, null);
	}

	/* Cancel a previous download operation by key */
	public final void cancelDownload(
			String key)
	{
		// Only QUEUED or DOWNLOADING items get a cancel request. The status and foreground count
		// change later, when the downloader broadcasts CANCELLED.
		if (currentMap != null && key != null && key.length() > 0) {
			CacheStatus status = currentMap.getStatus(key);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				Intent cancelIntent = new Intent(
						"com.Jalbetro.bestsongs.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(),
						FileDownloader.class);
				/* Pass through the from URI */
				cancelIntent.putExtra("com.Jalbetro.bestsongs.extra.FROM_URI",
						key);
				cancelIntent.putExtra("com.Jalbetro.bestsongs.extra.TIMESTAMP",
						System.currentTimeMillis());
				cancelIntent.putExtra(
						"com.Jalbetro.bestsongs.extra.AUDIO_CACHE_FILENAME",
						currentCacheName);
				startService(cancelIntent);
			}
		}
	}

	/* Delete a cached file */
	public final boolean delete(
			final String key)
	{
		// Returns true whenever the cache is available and the map records a file for the key,
		// even when the path is empty or the asynchronous delete has not finished yet; the outcome
		// is reported by broadcast.
		if (currentMap != null && key != null && key.length() > 0)
			if (CachePrefs.isCacheAvailable() && currentMap.hasFile(key) == true) {
				final String path = currentMap.getFilePath(key);
				if (path != null && path.length() > 0) {
					File f = new File(path);
					if (f.exists()) {
						new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
							@Override
							public final void onDeleted(
									boolean success) {
								if (success == true) {
									/* Remove the record of the file from the cache */
									currentMap.setDownloaded(key, false);
									currentMap.setStatus(key, CacheStatus.READY);
									/* Broadcast that the file was deleted successfully */
									broadcastDeleted(key, path);
								}
								else {
									broadcastErrorMessage(key,
											getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(new String[]{
								path
													   });
					}
					else {
						/* Remove the record of the file from the cache */
						currentMap.setDownloaded(key, false);
						currentMap.setStatus(key, CacheStatus.READY);
					}
				}
				return true;
			}
		return false;
	}

	/* Cache status */
	public final CacheItem getItem(
			String key)
	{
		// When there is no current map, an empty CacheItem is returned instead of null.
		return ((currentMap != null) ?
						currentMap.getItem(key) :
						CacheItem.empty());
	}

	/**
	 * Despite its name, this method forwards the value as the item's priority.
	 */
	public final void setPosition(
			String key,
			int priority)
	{
		if (currentMap != null)
			currentMap.setPriority(key, priority);
	}

	public final void setPriorityAndStatus(
			String key,
			int priority,
			CacheStatus status)
	{
		if (currentMap != null)
			currentMap.setPriorityAndStatus(key, priority, status);
	}

	public final void setStatus(
			String key,
			CacheStatus status)
	{
		if (currentMap != null)
			currentMap.setStatus(key, status);
	}

	public final boolean isCached(
			String key)
	{
		return (currentMap != null) ?
							   currentMap.isCached(key) :
							   false;
	}

	public final boolean hasFile(
			String key)
	{
		return (currentMap != null) ?
							   currentMap.hasFile(key) :
							   false;
	}

	public final String getFilePath(
			String key)
	{
		return (currentMap != null) ?
							   currentMap.getFilePath(key) :
							   "";
	}

	public final String getFileKey(
			String filename)
	{
		return (currentMap != null) ?
							   currentMap.getFileKey(filename) :
							   "";
	}

	/* Return the cache directory */
	public final String getCacheDirectory()
	{
		return (currentMap != null) ?
								currentMap.getDirectory() :
								"";
	}

	/* Housekeeping */

	/* Have any changes taken place that need to be saved? */
	private boolean hasUnsavedChanges()
	{
		// Timestamps come from System.currentTimeMillis. For example, a change at 1000 after a
		// save at 900 returns true; a SAVED broadcast at 1200 then makes it false.
		return (lastChangeTime > lastSavedTime);
	}

	/* Keep track of in-progress downloads in this cache map */
	final boolean isPendingDownload(
			String key)
	{
		// A null set means nothing is pending; the completion handlers reset the set to null
		// whenever it empties.
		return (pendingDownloads != null &&
				key != null &&
				pendingDownloads.contains(key));
	}
	private void addPendingDownload(
			String key)
	{
		// ArraySet keeps the small number of concurrent keys compact, and adding a duplicate key
		// leaves a single entry.
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	/* Broadcast notifications */
	final void broadcastDownloading(
			String key,
			String path)
	{
		// Each broadcast method sends an implicit intent with CATEGORY_DEFAULT and delivers it
		// only within this process through LocalBroadcastManager.
		Intent intent = new Intent();
		intent.setAction("com.Jalbetro.bestsongs.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Jalbetro.bestsongs.extra.FROM_URI",
				key);
		intent.putExtra("com.Jalbetro.bestsongs.extra.TO_PATH",
				path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(
			String key,
			String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.Jalbetro.bestsongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Jalbetro.bestsongs.extra.FROM_URI",
				key);
		intent.putExtra("com.Jalbetro.bestsongs.extra.TO_PATH",
				path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(
			String key,
			String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.Jalbetro.bestsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Jalbetro.bestsongs.extra.FROM_URI",
				key);
		intent.putExtra("com.Jalbetro.bestsongs.extra.TO_PATH",
				path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(
			String key,
			String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.Jalbetro.bestsongs.AudioCache.broadcast.DELETED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Jalbetro.bestsongs.extra.FROM_URI",
				key);
		intent.putExtra("com.Jalbetro.bestsongs.extra.TO_PATH",
				path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(
			String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.Jalbetro.bestsongs.AudioCache.broadcast.LOADED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Jalbetro.bestsongs.extra.FILENAME",
				filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(
			String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.Jalbetro.bestsongs.AudioCache.broadcast.SAVED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Jalbetro.bestsongs.extra.FILENAME",
				filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(
			String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.Jalbetro.bestsongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Jalbetro.bestsongs.extra.FILENAME",
				filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.Jalbetro.bestsongs.AudioCache.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// A general error carries an empty FILE extra; keyed errors use broadcastErrorMessage
		// instead.
		intent.putExtra("com.Jalbetro.bestsongs.extra.FILE",
				"");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(
			String fromKey,
			String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.Jalbetro.bestsongs.AudioCache.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Jalbetro.bestsongs.extra.ERROR_MESSAGE",
				errorMessage);
		intent.putExtra("com.Jalbetro.bestsongs.extra.FILE",
				fromKey);
		localBroadcastManager.sendBroadcast(intent);
	}

	/* Broadcasting support */
	LocalBroadcastManager localBroadcastManager;

	/* Service lifecycle */

	@Override
	public void onCreate()
	{
		super.onCreate();
		// This must run before any status change or receiver callback, because every broadcast
		// path depends on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from Android O, and foreground notifications need one there.
		// Its id must match "audio_cache" in getNotificationBuilder, and low importance keeps it
		// silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel =
					new NotificationChannel("audio_cache",
						getString(R.string.audio_manager_notification_channel),
						NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		/* Create a fresh map if there is none yet */
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		/* Ensure that the map status listener gets set for the current map */
		currentMap.statusListener = mapStatusListener;
		/* Prepare for broadcasts from FileDownloader service */
		if (downloaderReceiver == null) {
			// All receivers register only with the local manager, so only broadcasts sent through
			// LocalBroadcastManager in this process reach them.
			IntentFilter receiverFilter = new IntentFilter(
					"com.Jalbetro.bestsongs.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.Jalbetro.bestsongs.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.Jalbetro.bestsongs.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("com.Jalbetro.bestsongs.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.Jalbetro.bestsongs.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(
					android.content.Intent.CATEGORY_DEFAULT);
			downloaderReceiver =
					new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(
					downloaderReceiver,
					receiverFilter);
		}

		/* Prepare for broadcasts from AudioCacheSaver service */
		if (saverReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(
					"com.Jalbetro.bestsongs.AudioCacheSaver.broadcast.SAVED");
			receiverFilter.addAction("com.Jalbetro.bestsongs.AudioCacheSaver.broadcast.CANCELLED");
			receiverFilter.addAction("com.Jalbetro.bestsongs.AudioCacheSaver.broadcast.ERROR");
			receiverFilter.addCategory(
					android.content.Intent.CATEGORY_DEFAULT);
			saverReceiver =
					new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(
					saverReceiver,
					receiverFilter);
				// The in-flight guards start empty, so the first save and the first load of any
				// name always proceed.
				saveFileName = "";
			}
		}

		/* Prepare for broadcasts from AudioCacheLoader service */
		if (loaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(
					"com.Jalbetro.bestsongs.AudioCacheLoader.broadcast.LOADED");
			receiverFilter.addAction("com.Jalbetro.bestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			receiverFilter.addAction("com.Jalbetro.bestsongs.AudioCacheLoader.broadcast.CANCELLED");
			receiverFilter.addAction("com.Jalbetro.bestsongs.AudioCacheLoader.broadcast.ERROR");
			receiverFilter.addCategory(
					android.content.Intent.CATEGORY_DEFAULT);
			loaderReceiver =
					new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(
					loaderReceiver,
					receiverFilter);
				loadFileName = "";
			}
		}

		/* Prepare for broadcasts from AudioCacheUpdater service */
		if (updaterReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(
					"com.Jalbetro.bestsongs.AudioCacheUpdater.broadcast.SAVED");
			receiverFilter.addAction("com.Jalbetro.bestsongs.AudioCacheUpdater.broadcast.CANCELLED");
			receiverFilter.addAction("com.Jalbetro.bestsongs.AudioCacheUpdater.broadcast.ERROR");
			receiverFilter.addCategory(
					android.content.Intent.CATEGORY_DEFAULT);
			updaterReceiver =
					new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(
					updaterReceiver,
					receiverFilter);
		}
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(
			Intent intent,
			int flags,
			int startId)
	{
		// The action is matched against fixed strings. START and SET_ITEM do nothing beyond making
		// sure the service is created.
		String action = intent.getAction();
		if (action.equals("com.Jalbetro.bestsongs.AudioCache.action.START")) {
		/* Nothing to do */
		}

		/* Save the cache */
		else if (action.equals("com.Jalbetro.bestsongs.AudioCache.action.SAVE_CACHE")) {
			String name = intent.getStringExtra("com.Jalbetro.bestsongs.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE fall back to the current cache when no file name is given.
			// ONLY_IF_CHANGED skips the save when nothing changed since the last completed save.
			if ((name == null || name.length() == 0) &&
						currentCacheName != null &&
						currentCacheName.length() > 0)
				name = currentCacheName;
			/* Options if changed only */
			boolean onlyIfChanged = intent.getBooleanExtra(
					"com.Jalbetro.bestsongs.extra.ONLY_IF_CHANGED",
					false);
			if (onlyIfChanged == false || hasUnsavedChanges() == true)
				saveCache(name);
		}

		/* Load the cache file */
		else if (action.equals("com.Jalbetro.bestsongs.AudioCache.action.LOAD_CACHE")) {
			String name = intent.getStringExtra("com.Jalbetro.bestsongs.extra.FILENAME");
			/* Load the current cache instead */
			if ((name == null || name.length() == 0) &&
						currentCacheName != null &&
						currentCacheName.length() > 0)
				name = currentCacheName;
			loadFile(name);
		}

		/* Nothing to do for item details */
		else if (action.equals("com.Jalbetro.bestsongs.AudioCache.action.SET_ITEM")) {
		}

		/* Download an item to the cache */
		else if (action.equals("com.Jalbetro.bestsongs.AudioCache.action.DOWNLOAD")) {
			String key =
					intent.getStringExtra(
					"com.Jalbetro.bestsongs.extra.FROM_URI");
			boolean overwrite =
					intent.getBooleanExtra(
					"com.Jalbetro.bestsongs.extra.OVERWRITE",
					false);
			boolean autoplay =
					intent.getBooleanExtra(
					"com.Jalbetro.bestsongs.extra.AUTOPLAY",
					false);
			// The PendingIntent extra is passed on unchanged to download and may be null when no
			// autoplay intent was sent.
			PendingIntent playIntent =
					intent.getParcelableExtra(
					"com.Jalbetro.bestsongs.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, playIntent);
		}

		/* Delete the file from the cache */
		else if (action.equals("com.Jalbetro.bestsongs.AudioCache.action.DELETE")) {
			String key =
					intent.getStringExtra(
					"com.Jalbetro.bestsongs.extra.FROM_URI");
			delete(key);
		}

		/* Do not restart the service */
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind instead of onBind when clients bind
		// again.
		return true;
	}

	@Override
	public void onDestroy()
	{
		/* Stop listening for broadcasts from FileDownloader service */
		if (downloaderReceiver != null) {
			// The receivers are unregistered first, so no result can change state while the
			// service shuts down.
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		/* Stop listening for broadcasts from AudioCacheSaver service */
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFileName = "";
		}

		/* Stop listening for broadcasts from AudioCacheLoader service */
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFileName = "";
		}

		/* Stop listening for broadcasts from AudioCacheUpdater service */
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		/* Save the active audio cache state */
		saveIfChanged();

		/* Detach the listeners from the current map */
		if (currentMap != null) {
			// The listeners are detached so a map kept in the registry no longer calls into this
			// destroyed instance.
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder that wraps this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
}

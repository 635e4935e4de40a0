/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each request arrives as an intent whose action is the prefix plus action.LOAD, action.EXPAND,
 * action.SAVE or action.CANCEL. Every step records a PlaylistStatus both in a field and in private
 * shared preferences under STATUS, so the static readStatus helpers can report progress to other
 * components. Results go out as local broadcasts with filename, playlist id or status extras. The
 * loaded or expanded playlist is kept in a static field that later EXPAND and SAVE requests read,
 * and CANCEL is acted on in onStartCommand by flagging the current loader or expander.
 */
package com.Jalbetro.bestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588988106_fc4b172214_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError copies its current name into the error intent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save, and the expander on each expand, so onStartCommand and
	 * onDestroy can cancel whichever one is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared, so later LOAD or EXPAND intents handled by this
	 * same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so it outlives the service instance; LOAD and EXPAND store their result here, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1588988106_fc4b172214_PlaylistManager() {
		super("Audioplayer_1588988106_fc4b172214_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for this service; the max age of 0 turns off the staleness check,
	 * unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1588988106_fc4b172214_PlaylistManager.class);
		intent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable or the load is cancelled; the
	 * stored status tells these apart. On a loader cancel the status is left as the caller set
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so age counts from the start of the load; a
				// timestamp 25 hours old (90,000,000 ms) against a 24-hour maximum (86,400,000 ms)
				// gives STALE.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = now - loader.timestamp;
					// a non-positive maximum age disables the staleness check
					if (maxAgeMillis > 0) {
						// A negative age means the stored timestamp is later than now, which is
						// treated as stale too.
						if (age < 0 || age > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return result;
						}
					}
					result = loader.read(this);
					// FRESH is set only after read returns, so an IOException thrown by read
					// leaves ERROR_LOADING instead.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return result;
	}
	
	/**
	 * Reads the value written by setStatus, so any component with a context can query it; gives
	 * UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.Jalbetro.bestsongs.Audioplayer_1588988106_fc4b172214.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				// The stored string comes from name() in storeStatus, so valueOf maps it back to
				// the same constant.
				result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));								
			}
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.Jalbetro.bestsongs.Audioplayer_1588988106_fc4b172214.PlaylistManager.";
	}
		
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1588988106_fc4b172214_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails with ERROR_SAVING before anything is
		// written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		} else {
			setStatus(PlaylistStatus.SAVING);		
			// Made the current loader; onDestroy leaves it uncancelled while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}				
			}			
		}		
	}
	
	/**
	 * Every status change goes to both the field and shared preferences, so readStatus elsewhere
	 * sees the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);		
	}
	
	private void storeStatus(String keyName, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.Jalbetro.bestsongs.Audioplayer_1588988106_fc4b172214.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(keyName, value.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before any broadcast that follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * status.name() is read when the intent is built, so callers set the failing status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {			
			intent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);		
	}
		
	/**
	 * These helpers read the stored value rather than the field, so they need no running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;		
	}
		
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcaster is ready for every send
		// below.
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}
		
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running loader is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}			
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored before the filename is checked, so readers see the request as
				// busy at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILENAME");
				// Without the extra the maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
				long maxAgeMillis = intent.getLongExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is tested before the result, so a playlist read just before a
					// CANCEL is not made current and CANCELLED_LOADING is broadcast instead.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as NOT_FOUND, STALE or
						// ERROR_LOADING, so receivers can tell the causes apart.
						notLoadedIntent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					boolean autoSave = false;
					String playlistId = playlist.id;
					// The four ids name string-array resources that are read below and passed to
					// expand in this order.
					int filesResId = intent.getIntExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILENAME");
					// Only the empty string is excluded here; a null filename can still enable
					// autoSave, and savePlaylist then answers with ERROR_SAVING.
					if (!"".equals(filename)) {
						autoSave = intent.getBooleanExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// Checked before the expander is built, so an earlier cancel skips the
					// resource reads.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// The current playlist's metadata is copied onto the expander before
							// it expands from the resource arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;						
								expander.ownerClassName = playlist.ownerClassName;
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over any result, so a built playlist is not
					// made current.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before the optional save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);		
						}
						// The save runs on this same thread, so the status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (autoSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist was last loaded or expanded; if there is none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);				
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still handed to super afterwards, and onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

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

/**
 * Service that loads, expands and saves playlists in the background.
 */
public class Audioplayer_1588985122_8119dc8bdd_PlaylistManager extends IntentService {
	// actions
	public static final String ACTION_LOAD	 = "com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE	 = "com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL	= "com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.action.CANCEL";
	
	// extras
	private static final String EXTRA_MAX_AGE_MILLISECS	= "com.Jalbetro.bestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME	= "com.Jalbetro.bestsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID	= "com.Jalbetro.bestsongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID	= "com.Jalbetro.bestsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Jalbetro.bestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID	  = "com.Jalbetro.bestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Jalbetro.bestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// PLAYLIST_LOADED carries the filename and the id, PLAYLIST_EXPANDED only the id.
	// PLAYLIST_NOT_LOADED carries the filename; ERROR carries the filename and the id only when they are known.
	public static final String EXTRA_PLAYLIST_ID  = "com.Jalbetro.bestsongs.PlaylistManager.extra.PLAYLIST_ID";	// included inside playlist object
	public static final String EXTRA_STATUS		= "com.Jalbetro.bestsongs.PlaylistManager.extra.STATUS";
	
	// broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED		= "com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= "com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED			= "com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR					= "com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.broadcast.ERROR";

	/**
	 * The status is copied to these prefs so other components can read it through readStatus
	 * without binding to the service.
	 */
	private static final String SHARED_PREFS_NAME = "com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager";
	private static final String SHARED_PREFS_STATUS = "STATUS";
	
	// currently loaded playlist
	private static Playlist currentPlaylist;
	
	// status and Playlist loader (so it can be cancelled from outside the thread, e.g. from onDestroy or onStartCommand)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	// broadcaster
	private LocalBroadcastManager broadcaster;
	
	public Audioplayer_1588985122_8119dc8bdd_PlaylistManager() {
		super("Audioplayer_1588985122_8119dc8bdd_PlaylistManager");
	}

	/**
	 * Creates an intent which loads a playlist.<br>
	 * Max age is set to 0, which means the playlist file will be loaded whatever its age.
	 * 
	 * @param context			context used to create the intent
	 * @param filename			filename
	 * @return intent used to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1588985122_8119dc8bdd_PlaylistManager.class);
		intent.putExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * @return prefix of the service's action names
	 */
	public static String getPackagePrefix() {
		// This prefix matches the action and broadcast constants only; the extras use a shorter
		// prefix without the numbered segment.
		return "com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist
	 * 
	 * @param playlist	playlist to set as current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The playlist is static, so it outlives a single service instance; load and expand
		// replace it.
		currentPlaylist = playlist;
	}
	
	/**
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the status from shared prefs (copy saved by setStatus)<br>
	 * This is used by other parts to know what is going on in the service
	 * 
	 * @param context	context used to get the shared prefs
	 * @return status copy
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Before the first setStatus the key is absent and UNKNOWN is returned. storeStatus writes
		// only enum names, so valueOf maps them back.
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.SHARED_PREFS_STATUS)) {
			ps = PlaylistStatus.valueOf(
					sharedPrefs.getString(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name())
					);
		}
		
		return ps;
	}
	
	/**
	 * Gets whether it is expanding or not.
	 * 
	 * @param context	context to read the shared preferences
	 * @return true if it is expanding; otherwise, false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets whether it is loading or expanding.
	 * 
	 * @param context	context to read the shared preferences
	 * @return true if it is loading or expanding; otherwise, false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets whether it is saving or expanding.
	 * 
	 * @param context	context to read the shared preferences
	 * @return true if it is saving or expanding; otherwise, false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every result is sent through this local broadcaster, so it must be ready before any
		// intent is handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left running here; only an open or a read in progress is
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// cancel the expander if it is still working
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (Audioplayer_1588985122_8119dc8bdd_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is set before the work starts, so isLoadingOrExpanding is true for
				// observers during it.
				this.setStatus(PlaylistStatus.LOADING);
				
				// The one-day default is 86,400,000 ms (24 × 60 × 60 × 1000). It applies only when
				// the intent carries no max-age extra; createLoadIntent always passes 0, which
				// accepts any age.
				final String filename = intent.getStringExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_FILENAME);
				// one day by default
				final long maxAgeMillisecs = intent.getLongExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
						86400000L);

				Playlist newPlaylist = null;
				
				// A null or empty filename skips loading; a null filename is left out of the error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					newPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
					
					// if the service, the loader or the expander was cancelled, report it as an error instead
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						// This check runs after loadPlaylist, so CANCELLED_LOADING replaces
						// whatever status the load set, FRESH included, and no LOADED broadcast is
						// sent.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}
					
					if (newPlaylist != null) {
						Intent broadcastIntent = null;
						if (newPlaylist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							Audioplayer_1588985122_8119dc8bdd_PlaylistManager.currentPlaylist = newPlaylist;
							
							broadcastIntent.putExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// playlist not loaded (not found, stale or failed to load)
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left, for example STALE, NOT_FOUND
						// or ERROR_LOADING, so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_FILENAME, filename);
						
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (Audioplayer_1588985122_8119dc8bdd_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on the playlist left by an earlier load. With none,
				// ERROR_EXPANDING is broadcast with neither a filename nor an id.
				Playlist basePlaylist = Audioplayer_1588985122_8119dc8bdd_PlaylistManager.currentPlaylist;
				
				if (basePlaylist != null) {
					Playlist expandedPlaylist = null;
					
					final String playlistId = basePlaylist.id;
					final int filesResId = intent.getIntExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// saved after expanding only if it is requested and the filename isn't empty
					final String filename = intent.getStringExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) 
							&& intent.getBooleanExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// if the service was cancelled, do not expand
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander is stored in the field before expand runs, so
							// onStartCommand or onDestroy can cancel it from the main thread.
							this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								this.expander.creator = basePlaylist.creator;
								this.expander.info = basePlaylist.info;
								this.expander.annotation = basePlaylist.annotation;
								this.expander.image = basePlaylist.image;
								this.expander.ownerClassName = basePlaylist.ownerClassName;
								
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// if the expander was cancelled, report it as an error instead
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						// EXPANDED is set before any save; if a save follows, the status moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// This call receives the expanded playlist and runs before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// currentPlaylist is replaced before the broadcast, so receivers read
							// the expanded playlist, not the base one.
							Audioplayer_1588985122_8119dc8bdd_PlaylistManager.currentPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// save after expanding it (if it is required to do so)
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (Audioplayer_1588985122_8119dc8bdd_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				
				// The current playlist is written out; a null playlist or an empty or null
				// filename ends in ERROR_SAVING.
				Playlist playlist = Audioplayer_1588985122_8119dc8bdd_PlaylistManager.currentPlaylist;
				
				String filename = intent.getStringExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_FILENAME);
				
				this.savePlaylist(playlist, filename);
			}
			else if (Audioplayer_1588985122_8119dc8bdd_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before this intent is queued, so a cancel
				// takes effect while an earlier intent is still being handled.
				; // has been handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audioplayer_1588985122_8119dc8bdd_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// mark service as cancelled and cancel the loader or expander if necessary
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				// stopSelf() without a start id stops the service even with intents still queued;
				// onDestroy then cancels a running loader or expander.
				this.stopSelf();
			}
		}
		
		// The super call queues every intent, CANCEL included, for onHandleIntent on the worker
		// thread, where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads a playlist with a given filename if it exists and it isn't older than maxAgeMillisecs
	 * 
	 * @param filename			playlist filename
	 * @param maxAgeMillisecs	max age in milliseconds from when the playlist can be considered fresh (0 or less: any age)
	 * @return playlist loaded or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();		// must set to a field at this point (in case it's required to cancel it from other thread, e.g. from onDestroy)
		if (this.loader != null) {
			// Now is taken before open, so the time spent opening does not count toward the file's
			// age.
			long now = System.currentTimeMillis();
			
			try {
				this.loader.open(this, filename);
				
				// A cancelled open sets no status here and null is returned; a failed one is
				// ERROR_LOADING.
				if (!(this.loader.isCancelled() || this.loader.hasError())) {
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// age exceeds maxAge and the file is STALE. A timestamp later than now gives a
					// negative age, which is also STALE unless maxAge is 0 or less.
					long age = now - this.loader.timestamp;
					
					if ( (maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs) ) {
						playlist = this.loader.read(this);
						
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasError()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass; the other order would not compile.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Saves a playlist to a file, if the playlist isn't null and the filename isn't null or empty
	 * 
	 * @param playlist	playlist to save
	 * @param filename	playlist filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);		// must set to a field at this point (in case it's required to cancel it from other thread, e.g. from onStartCommand)
			if (this.loader == null) {
				return;
			}
			
			try {
				this.loader.save(this, filename);
				
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				// error saving the file
				e.printStackTrace();
				
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Sets the status of the loading or saving<p>
	 * 
	 * By calling this method, a "copy" of the status is saved to shared preferences,
	 * so other parts can know what is that status the service is at
	 * 
	 * @param status	status to set
	 */
	private void setStatus(PlaylistStatus status) {
		// commit() in storeStatus writes synchronously, so readStatus elsewhere sees the new value
		// once this returns.
		this.status = status;
		
		this.storeStatus(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.SHARED_PREFS_STATUS, status);
	}
	
	/**
	 * Broadcasts playlist saved successfully
	 * 
	 * @param filename	playlist filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_FILENAME, filename);
		
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts an error when loading, expanding or saving a playlist
	 * 
	 * @param filename	playlist filename
	 * @param playlistId id (either for a loaded playlist, an expanded one or the one failed when saving)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
		// The status is read at broadcast time, so callers set it before calling this method.
		broadcastIntent.putExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Stores status in shared preferences
	 * 
	 * @param key		preference key
	 * @param status	status to store
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(Audioplayer_1588985122_8119dc8bdd_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
